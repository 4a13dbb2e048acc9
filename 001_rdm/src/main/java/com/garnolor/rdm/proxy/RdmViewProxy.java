/*
 * Adapts a view to the generic entity proxy contract. Row lookup, counting, history, editing,
 * validation, deletion and bulk id providers are delegated to the view, and most are combined with
 * a security filter built here from the user's column permissions and row restrictions. Edit and
 * create calls first check the entity permission and pass the incoming fields through checkFields
 * before anything reaches the view. The converter for root data is fetched once in the constructor
 * and handed to every edit and new-row call.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.model.view.RdmViewColumn;
import com.garnolor.rdm.manager.model.view.RdmViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View Proxy.
 *
 */
public class RdmViewProxy extends RdmEntityProxy {

  private final RdmView view;
  
  private final RdmView.IRootDataConvertor convertor;
  
  /* (non-Javadoc)
   * @see com.garnolor.rdm.proxy.RdmEntityProxy#createFilter()
   */
  @Override
  public RdmTableFilter createFilter() {
    return view.createFilter(null);
  }

  /**
   * Constructor.
   * 
   * @param view
   * @param securityUser
   * @param context
   * @param dataManager 
   */
  public RdmViewProxy(RdmView view, RdmSecurityUserInstance securityUser, RdmOperationContext context, RdmManager dataManager) {
    // The converter is obtained from the view with the same manager and user given here and kept
    // for the proxy's lifetime, so editRow and newRow convert root data consistently.
    super(view, securityUser, context, dataManager);
    this.view = view;
    convertor = view.getRootDataConvertor(dataManager, securityUser);
  }

  @Override
  public RdmRow findRowByGeneratedPk(long id, RdmRowSelectionInfo si, RdmSecurityFilter filter, RdmSession session) {
    // The view's structure root is passed as the level the generated key is looked up from.
    return view.getRowByGeneratedPk(view.getStrucureRoot(), id, si, filter,session);
  }

  @Override
  protected RdmRowResultSet findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo rsi, long[] outErrorCounts, RdmSecurityFilter allowableRows, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
    // Arguments are reordered to the view's signature and read under the proxy's own session; the
    // cart ids provider is not forwarded to the view.
    return view.findRows(offset, count, rsi, outErrorCounts, filter, allowableRows, getSession());
  }

  @Override
  public RdmResultSetProxy findDetailHistory(long detailId, RdmSecurityFilter viewFilter, int getStart, int getCount, long[] outTotalPtr) {
    // The viewFilter argument is not used: the history query always gets a fresh non-edit security
    // filter for the current user, and the raw result set is wrapped with the entity name and user
    // so callers receive a proxy.
    return new RdmResultSetProxy(view.findDetailHistory(detailId, 
                                                      createSecurityFilter(false, this.getUserSecurity()), 
                                                      getStart, 
                                                      getCount, 
                                                      outTotalPtr, 
                                                      getUserSecurity().getSession()), this.getEntityName(),getUserSecurity());
  }

  @Override
  protected Collection<IRdmColumn> getColumns() {
    // Copies the view's column array into a new list, so changes to the returned collection do not
    // touch the array.
    List<IRdmColumn> listColumns = new ArrayList<>();
    listColumns.addAll(Arrays.asList(view.getColumns()));
    return listColumns;
  }

  @Override
  protected RdmTable getRootTable() {
    return view.getRootTable();
  }

  /**
   * Each affecting table is resolved by name through the shared context; a null array from the
   * view yields an empty list.
   */
  public List<RdmEntityProxy> getAffectingEntities() throws RdmException {
    RdmTable[] ents = view.getAffectingEntities();
    List<RdmEntityProxy> out = new ArrayList<>();
    if (ents != null) {
      for (RdmTable ent : ents) {
        out.add(getContext().getEntity(ent.getName()));
      }
    }
    return out;
  }

  /**
   * True when any affecting table's name is in ents; for example tables A and B with ents {B}
   * gives true, and a null on either side gives false at once.
   */
  public boolean isAffectedByAnyOf(Collection<String> ents) {
    RdmTable[] tables = view.getAffectingEntities();
    if ((tables == null) || (ents == null)) {
      return false;
    }
    for (RdmTable t : tables) {
      if (ents.contains(t.getName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public RdmEditRowMessengerProxy editRow(Long id, RdmRowToSaveDataProxy fields, boolean confirmMandatoryLinks) throws RdmSecurityException, RdmException {
    // The permission check comes before field checking, so nothing reaches the view when the user
    // cannot edit this entity.
    if (!canEditEntity()) {
      throw new RdmSecurityException((RdmMessageTO) serverMessages.viewCannotEdit(view.getName()));
    }
    RdmRowToSaveData checkedFields = checkFields(fields);
    // Both an edit-only security filter and an edit-only filter provider go to the view along with
    // the stored converter; the result is wrapped in a messenger bound to this proxy.
    return new RdmEditRowMessengerProxy(view.editRow(id, checkedFields, getSession(), createSecurityFilter(true, getUserSecurity()), createSecurityFilterProvider(true), confirmMandatoryLinks, convertor), this);
  }

  @Override
  public RdmValidationResultContainer validateEditRow(Long id, RdmRowToSaveDataProxy fields) throws RdmSecurityException, RdmException {
    if (!canEditEntity()) {
      throw new RdmSecurityException((RdmMessageTO) serverMessages.viewCannotEdit(view.getName()));
    }
    RdmRowToSaveData checkedFields = checkFields(fields);
    return view.validateEditRow(id, checkedFields, dataManager, getSession(), this.getUserSecurity(), createSecurityFilter(true, getUserSecurity()));
  }

  @Override
  public RdmValidationResultContainer validateNewRow(RdmRowToSaveDataProxy fields) throws RdmSecurityException, RdmException {
    // Unlike validateEditRow, this path performs no permission check of its own; only checkFields
    // runs before the view validates.
    RdmRowToSaveData checkedFields = checkFields(fields);
    return view.validateNewRow(checkedFields,
                                     dataManager, 
                                      getSession(), 
                                      getUserSecurity(), 
                                      createSecurityFilter(true, getUserSecurity()));
  }

  /**
   * Pairs the row loaded for a view level with that level; getChildren returns the level's
   * getParentData list as it is.
   */
  public static class RdmLoadAffectedColumnsDataMessenger {

    private final RdmRow row;

    private final RdmViewModel.RdmViewLevel level;

    public RdmLoadAffectedColumnsDataMessenger(RdmRow row, RdmViewModel.RdmViewLevel level) {
      this.row = row;
      this.level = level;
    }

    public List<RdmViewModel.RdmViewLevel> getChildren() {
      return level.getParentData();
    }

    public RdmViewModel.RdmViewLevel getLevel() {
      return level;
    }

    public RdmRow getRow() {
      return row;
    }
  }

  /**
   * Fails with an unknown-level message when the id matches no level. The filter passed to the
   * view carries only the column names the user may see, with empty row restrictions.
   */
  public RdmLoadAffectedColumnsDataMessenger loadAffectedColumnsData(String modelId, Long rowGroupIds) throws RdmException {
    RdmViewModel.RdmViewLevel root  = view.findLevelById(modelId);
    if (root == null) {
      throw new RdmException((RdmMessageTO) serverMessages.viewLevelIdUnknown(modelId));
    }
    RdmSecurityFilter allowedColumns = new RdmSecurityFilter(this.calculateSecurityRootViewColumns(getUserSecurity(), false), Collections.emptyList(), Collections.emptyList(), this.view);
    RdmRow row = view.loadAffectedColumnsData(root, rowGroupIds, allowedColumns, getUserSecurity().getSession());
    return new RdmLoadAffectedColumnsDataMessenger(row, root);
  }

  @Override
  public RdmNewEditRowMessengerProxy newRow(RdmRowToSaveDataProxy fields) throws RdmException, RdmSecurityException {
    // Creation is gated by canCreateNew rather than canEditEntity, and uses the inherited
    // one-argument createSecurityFilter overload.
    if (!canCreateNew()) {
      throw new RdmSecurityException((RdmMessageTO) serverMessages.viewCannotCreate(view.getName()));
    }
    RdmRowToSaveData checkedFields = checkFields(fields);
    return new RdmNewEditRowMessengerProxy(view.newRow(checkedFields, getSession(),createSecurityFilter(true), convertor),this);
  }

  /**
   * Collects the names of view columns whose permission for this user is anything other than NONE.
   * With collectRootTableNames true, a column tied to a root relation contributes that relation's
   * child column names instead of its own; for example, a relation with child columns X and Y adds
   * X and Y. Both callers in this class pass false, so each permitted column adds its own name.
   */
  private Set<String> calculateSecurityRootViewColumns(RdmSecurityUserInstance securityUser, boolean collectRootTableNames) {
    Set<String> out = new HashSet<>();
    RdmViewColumn[] columns = view.getColumns();
    for (IRdmColumn col : columns) {
      RdmColumnPermissionsEnum perm = securityUser.getColumnPermissions(getEntityName(), col.getName());
      if (!RdmColumnPermissionsEnum.NONE.equals(perm)) {
        // The cast holds because the loop walks an RdmViewColumn array, even though the variable
        // has the interface type.
        Rdm1NRelationship relation = ((RdmViewColumn) col).getRootRelation();
        if (collectRootTableNames) {
          if (relation == null) {
            out.add(col.getName());
          } else {
            out.addAll(Arrays.asList(relation.getChildColumnNames()));
          }
        } else {
          out.add(col.getName());
        }
      }
    }
    return out;
  }

  @Override
  public String[] getWorkflowStateNames() {
    return view.getWorkflowStateNames();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.garnolor.rdm.proxy.RdmEntityProxy#getInputNames()
   */
  @Override
  public String[] getInputNames() {
    return view.getInputNames();
  }

  /* (non-Javadoc)
   * @see com.garnolor.rdm.proxy.RdmEntityProxy#getTags()
   */
  @Override
  public String[] getTags() {
    return view.getTags();
  }
  
  /* (non-Javadoc)
   * @see com.garnolor.rdm.proxy.RdmEntityProxy#addTags(java.lang.String, java.util.Set)
   */
  @Override
  public void addTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) {
    view.addTags(tag, ids);
  }
  
  /* (non-Javadoc)
   * @see com.garnolor.rdm.proxy.RdmEntityProxy#removeTags(java.lang.String, java.util.Set)
   */
  @Override
  public void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) {
    view.removeTags(tag, ids);
  }

  @Override
  public void joinInputRows(Long authKey, Set<IRdmEntity.RdmInputId> manualCases) {
    // Users who cannot work with inputs get a silent return, so the call has no effect for them.
    if (!getUserSecurity().canWorkWithInputs()) {
      return;
    }
    view.joinInputRows(authKey, manualCases, getUserSecurity().getSession());
  }

  /**
   * Row restrictions are requested for the passed user with the editOnly flag as given, but the
   * column set is computed from getUserSecurity(), so only the restrictions follow the argument.
   */
  protected RdmSecurityFilter getViewSecurityFilter(boolean editOnly, RdmSecurityUserInstance userSecurity) {
    Collection<String> rowRestrictions = userSecurity.getRowRestrictions(getEntityName(), editOnly);
    return new RdmSecurityFilter(this.calculateSecurityRootViewColumns(getUserSecurity(), false), rowRestrictions, Collections.emptyList(), this.view);
  }

  /**
   * Routes the base class's user-specific filter creation to the view filter built above.
   */
  @Override
  protected RdmSecurityFilter createSecurityFilter(boolean editOnly, RdmSecurityUserInstance userSecurity) {
    return getViewSecurityFilter(editOnly, userSecurity);
  }

  @Override
  public RdmOperationsScheduler.RdmOperationResult deleteRows(RdmBulkOperationSelector selector, RdmSession session, IRdmSecurityFilterProvider securityFilterProvider, boolean ignoreDependencies) {
    // Uses the session and filter provider supplied by the caller, not the proxy's own.
    return this.view.deleteRows(selector, session, securityFilterProvider, ignoreDependencies);
  }

  @Override
  public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createIdsProvider(Collection<Long> rowFilter, RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException {
    // The selector combines the requested ids, a filter derived from the table filter and an
    // edit-only security filter; the view turns it into the id provider for the bulk operation.
    return view.createEditableRowsIdsProvider(new RdmBulkOperationSelector(rowFilter, createSecurityFilter(filter), createSecurityFilter(true), rsi, view));
  }

  public RdmViewModel.RdmViewLevel findLevelById(String id){
    return this.view.findLevelById(id);
  }

  public RdmTableFilter.IRdmDataColumnProvider getColumnProvider() {
    return view.getColumnProvider();
  }

  @Override
  public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createReturnToEditIdsProvider(Collection<Long> rowFilter, RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException {
    // Builds the same selector as createIdsProvider and adds the context's username values
    // provider.
    return view.createReturnToEditIdsProvider(new RdmBulkOperationSelector(rowFilter, createSecurityFilter(filter), createSecurityFilter(true), rsi, view), context.getUsernameValuesProvider());
  }

  @Override
  public String getDescription(){
    return view.getDescription();
  }

  /**
   * Counts rows based on provided filter.
   *
   * @param si             Filter selection info.
   * @param filter         Column filter.
   * @param cartIdsProvider Cart ids provider.
   * @return Number of rows.
   */
  @Override
  public Long countRows(RdmRowSelectionInfo si, RdmTableFilter filter, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException {
    // The cart ids provider is not forwarded; rows are counted under the non-edit security filter
    // and the user's session.
    return this.view.countRows(filter, si, createSecurityFilter(false), getUserSecurity().getSession());
  }

  /**
   * Fills the generated primary keys of the view's root table into an auxiliary table.
   */
  @Override
  public IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction trans, RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser) {
    // Delegates straight to the root table without adding this proxy's security filters, so only
    // the selector passed in narrows the rows.
    return this.getRootTable().fillGpksIntoAuxTable(selector, trans, session, onlyEditedRows, editedOnlyByCurrentUser);
  }
  
  @Override
  public RdmRowSelectionInfo.RdmViewMode[] getAllowedModes() {
    // ALL_HISTORY is offered only when the view supports incremental mode; otherwise CONFIRMED,
    // EDIT and HISTORY are returned.
    if (this.view.supportsIncrementalMode()){
      return new RdmRowSelectionInfo.RdmViewMode[]{RdmRowSelectionInfo.RdmViewMode.CONFIRMED,RdmRowSelectionInfo.RdmViewMode.EDIT,RdmRowSelectionInfo.RdmViewMode.HISTORY,RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY};
    }
    else{
      return new RdmRowSelectionInfo.RdmViewMode[]{RdmRowSelectionInfo.RdmViewMode.CONFIRMED,RdmRowSelectionInfo.RdmViewMode.EDIT,RdmRowSelectionInfo.RdmViewMode.HISTORY};
    }
  }
}
