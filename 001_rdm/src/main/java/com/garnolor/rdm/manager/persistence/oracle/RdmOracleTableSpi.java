/*
 * Builds the Oracle statements that move rows between an entity's edit table, its target table,
 * its representants table and its input tables, all as MERGE statements, several of them keyed on
 * Oracle rowid. Confirming adds the merge into the target table, the history update and the
 * history insert to one compound execute, in that order. The other overrides copy edited values
 * from the representants table into the edit table, and replace temporary negative gpks in input
 * and representants rows with the gpks of inserted edit rows. Bind values are gathered in lists in
 * the order of their '?' placeholders and set from index 1.
 */
package com.garnolor.rdm.manager.persistence.oracle;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class RdmOracleTableSpi extends RdmDefaultTableSpi {

  public RdmOracleTableSpi(IRdmPersistenceLayer persistenceLayer, RdmPhysicalDescriptionsForEntity table, IRdmConfirmStrategySpi confirmStrategy) {
    super(persistenceLayer, table, confirmStrategy);
  }

  @Override
  public IRdmExecute createConfirmRows(IRdmTransaction tran, CaseCapableString username, Long hcn, Date now, IRdmAuxiliaryGpksTableHandle idsTable) {
    // The three statements are added in this order: the merge into the table, then the history
    // update, then the history insert.
    RdmCompoundExecute execute = new RdmCompoundExecute();
    IRdmExecute mergeIntoTable = tran.createExecute(createMergeSql(tran, idsTable));
    execute.addExecute(mergeIntoTable);
    // prev is only a final alias of now, so the history update and the inserted history rows get
    // the same timestamp.
    final Date prev = now;
    IRdmExecute updateHistory = createUpdateHistoryExecute(tran, prev, hcn, idsTable);
    execute.addExecute(updateHistory);
    // createInsertHistorySql fills this collection while it writes the SQL, so binding must happen
    // after that call, from index 1 upward.
    Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
    IRdmExecute insertHistory = tran.createExecute(createInsertHistorySql(tran, idsTable, parameters, username, hcn, now));
    int i = 1;
    for (IRdmSelect.RdmSelectParameter p : parameters) {
      insertHistory.setValue(i++, p.getValue(), p.getType());
    }
    execute.addExecute(insertHistory);
    return execute;
  }

  private IRdmSqlBuilder createMergeSql(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
    IRdmSqlBuilder b = tran.createSqlBuilder();
    b.append("merge into ").append(getTable().getTable()).append(" o using (")
        .append(createMergeEditSelect(tran, true, idsTable, b.createBuilder())).append(") n ");
    // Rows are matched by gpk: edit rows whose gpk already exists update the table, and the others
    // are inserted.
    b.append(" on (n.").append(table.getGpkColumn()).append(" = o.").append(table.getGpkColumn());
    b.append(" ) when matched then update set ");
    boolean first = true;
    for (IRdmTableNaturalColumn c : getUpdateColumns()) {
      if (first) {
        first = false;
      } else {
        b.append(",");
      }
      b.append("o.").append(c).append(" = n.").append(c);
    }
    // Oracle's DELETE WHERE in the matched branch removes a row after it is updated when its
    // delete flag is 1; it does not apply to rows from the not-matched branch.
    b.append(" delete where n.").append(table.getDeleteColumn()).append(" = 1 ");
    b.append(" when not matched then insert  (");
    first = true;
    // The insert column list and the values list walk the same getColumns collection, so positions
    // line up only while both loops keep the same order.
    for (IRdmTableNaturalColumn c : getTable().getColumns()) {
      if (first) {
        first = false;
      } else {
        b.append(",");
      }
      b.append(c);
    }
    b.append(") values(");
    first = true;
    for (IRdmTableNaturalColumn c : getTable().getColumns()) {
      if (first) {
        first = false;
      } else {
        b.append(",");
      }
      b.append("n.").append(c);
    }
    b.append(")");
    return b;
  }

  @Override
  protected void addRowidColumn(IRdmSqlBuilder b, final IRdmTableNaturalColumn rowidColumn) {
    // Selects Oracle's rowid pseudo-column of alias c; the trailing comma requires the caller to
    // append another select item after it.
    b.append(" c.rowid as ").append(rowidColumn).append(",");
  }

  @Override
  protected void createUpdateEditedRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran, List<RdmColumn> columns, RdmCompoundExecute compoundExecute, boolean moveToPublish,
                                                              RdmEditedState[] mergeEditStates, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle idsRepresentantsTable, Collection<String> rowsSqlRestrictions) {
    // Only the CHANGED and DELETED edit states are merged here; without either one there is
    // nothing to copy, so no statement is added.
    if (!RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class) && !RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class)) {
      return;
    }
    // Generated columns are dropped; if none remain there is nothing to copy and no statement is
    // added.
    columns = columns.stream().filter(c -> !c.isGenerated()).collect(Collectors.toList());
    if (columns.isEmpty()) {
      return;
    }

    IRdmSqlBuilder b = tran.createSqlBuilder();
    Collection<Rdm1NRelationship> relationships = getRelationships(columns);
    Collection<RdmMNRelationship> allowedMNRelationships = getMNRelationships(columns);
    b.append("merge into ").append(getTable().getEditTable()).append(" o using ");
    b.append(" (select '");
    // The workflow state goes into the SQL as a quoted literal rather than a bind value, so it
    // adds no entry to parameters.
    b.append(computeWorkflowState(moveToPublish)).append("' as ").append(getTable().getWorkflowStateColumn()).append(",");
    // A representant row in the DELETED state sets the delete flag to 1 and keeps the edit row's
    // current values; any other state takes the representant's values. Example: for column X,
    // state DELETED yields e.X, while state CHANGED yields i.X.
    b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn())
     .append(" then 1 else 0 end as ")
     .append(getTable().getDeleteColumn()).append(",");
    b.append("e.").append(table.getGpkColumn());
    for (RdmColumn c : columns) {
      b.append(",");
      b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn())
       .append(" then e.").append(c.asNaturalColumn()).append(" else i.").append(c.asNaturalColumn()).append(" end as ");
      b.append(c.asNaturalColumn());
    }
    // These calls must yield columns in n named by each relationship's FK ggid or ggids column,
    // because the update list at the end reads them from n using the same relationship
    // collections.
    appendGeneratedFkNotEqualColumns("e", relationships, b);
    appendGeneratedMNNotEqualColumns("e", allowedMNRelationships, b);
    b.append(" from ");
    List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
    // The representants table SQL may add bind values here; they come before the username value
    // because this text appears earlier in the statement.
    appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);
    b.append(" i ");
    b.append(" inner join (select te.* from ");
    b.append(getTable().getEditTable());
    b.append(" te ");
    // The restrictions are applied inside the edit-table subquery and are given no parameter list,
    // so they add no bind values.
    appendRowsSqlRestrictions(rowsSqlRestrictions, b);
    b.append(") e on e.").append(getTable().getGpkColumn()).append(" = i.").append(getTable().getGpkColumn());
    // Only edit rows owned by the session user are merged.
    b.append(" and e.").append(table.getUsernameColumn()).append(" = ? ");
    parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getEditTable().getUsernameColumn().getType(), session.getUsername()));
    // The join with the ids table limits the merge to the gpks listed in it.
    b.append(" inner join ").append(idsRepresentantsTable).append(" ids on ids.").append(idsRepresentantsTable.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
    // These two conditions also get no parameter list, so the bind order stays:
    // representants-table values first, then the username.
    appendMergeEqualCondition(columns, b, "e", "i", moveToPublish);
    appendMergeRepresentantEditStateCondition(mergeEditStates, b);
    // Merged back by gpk, so each selected row updates the edit row with the same gpk.
    b.append(") n on ( n.").append(table.getGpkColumn()).append(" = o.").append(table.getGpkColumn()).append(") when matched then update set ");
    b.append(getTable().getWorkflowStateColumn()).append(" = n.").append(getTable().getWorkflowStateColumn()).append(",");
    b.append(getTable().getDeleteColumn()).append(" = n.").append(getTable().getDeleteColumn());
    for (RdmColumn c : columns) {
      b.append(",");
      b.append(c.asNaturalColumn()).append(" = n.").append(c.asNaturalColumn());
    }
    for (Rdm1NRelationship r : relationships) {
      b.append(",");
      b.append(r.getFkGgidColumn()).append(" = n.").append(r.getFkGgidColumn());
    }
    for (RdmMNRelationship r : allowedMNRelationships) {
      b.append(",");
      b.append(r.getGgidsColumn()).append(" = n.").append(r.getGgidsColumn());
    }
    IRdmExecute execute = tran.createExecute(b);
    // Indexes follow the parameters list, which matches the order of '?' in the statement.
    int i = 1;
    for (IRdmSelect.RdmSelectParameter p : parameters) {
      execute.setValue(i++, p.getValue(), p.getType());
    }
    compoundExecute.addExecute(execute);
  }

  @Override
  protected void updateInputGeneratedPkFromInsertedEditedRows(IRdmTransaction tran, long pkIncrement,
                                                              RdmCompoundExecute compoundExecute, RdmPhysicalDescriptionsForInput input) {
    IRdmSqlBuilder b = tran.createSqlBuilder();
    // Edit rows hold gpk = pkIncrement - input gpk, so the join tests e.gpk - pkIncrement =
    // -r.gpk. Example: with pkIncrement 1000, input gpk -3 matches edit gpk 1003, and the input
    // row's gpk becomes 1003.
    b.append("merge into ").append(input.getTable()).append(" n using (").
        append("select r.rowid as r, e.").append(table.getGpkColumn()).append(" from ").
        append(input.getTable());
    // Inner join: an input row with a negative gpk and no matching edit row keeps its gpk.
    b.append(" r inner join ").append(getTable().getEditTable()).append(" e on e.").
        append(table.getGpkColumn()).append(" - ? = -r.").append(table.getGpkColumn());
    // Only negative gpks are rewritten; positive gpks are left unchanged.
    b.append(" where r.").append(table.getGpkColumn()).append(" < 0 ");
    // Matching on rowid updates exactly the input row found by the subquery.
    b.append(") e1 on (e1.r = n.rowid) ");
    b.append(" when matched then update set ").append(table.getGpkColumn()).append(" = e1.").append(table.getGpkColumn());
    IRdmExecute updateExecute = tran.createExecute(b);
    // The only placeholder is pkIncrement in the join, and it is bound with the gpk column's type.
    updateExecute.setValue(1, pkIncrement, getTable().getGpkColumn().getType());
    compoundExecute.addExecute(updateExecute);
  }

  @Override
  protected void updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long pkIncrement, RdmCompoundExecute compoundExecute, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
    // Template variables are resolved through the provider: names starting with e refer to the
    // edit table and names starting with r to the representants table, as paired in the array.
    IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"e", getTable().getEditTable(), "r", representantsTable}));
    b.at("merge into $rrepresentantsTable$ o using (select r.rowid as r, e.$epk$ from ");
    List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
    // The representants table's bind values are added first because its SQL comes before the
    // pkIncrement placeholder.
    appendRepresentantsTable(username, representantsTable, b, parameters);
    // Uses the same negative-to-real gpk mapping as for input rows: e.pk - pkIncrement = -r.pk
    // with r.pk below zero, and the representant row is then updated through its rowid.
    b.at(" r inner join $eeditTable$ e on e.$epk$ - ? = -r.$rpk$ and r.$rpk$ < 0) n on (n.r = o.rowid) when matched then update set o.$rpk$ = n.$epk$");
    // pkIncrement is bound last, with the type of the edit table's primary key column.
    parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getEditTable().getPrimaryKeyColumn().getType(), pkIncrement));
    IRdmExecute execute = tran.createExecute(b);
    int i = 1;
    for (IRdmSelect.RdmSelectParameter p : parameters) {
      execute.setValue(i++, p.getValue(), p.getType());
    }
    compoundExecute.addExecute(execute);
  }
}
