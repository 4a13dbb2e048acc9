/*
 * Builds the ordered list of columns for a data export of one entity, plus a parallel list of
 * header labels, and wraps both as arrays in a GetExportColumnsMessenger. getExportColumns either
 * follows a caller-supplied column list, filtered by the security filter and the system-column
 * flag, or falls back to a fixed set of system columns followed by every permitted entity column.
 * Small helpers append one column and its label to both lists at once, so index i of the two
 * arrays always describes the same column. System columns come from the physical table
 * description, and which ones appear depends on the view mode in the row selection.
 */
package com.garnolor.rdm.manager.data.export;

import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmExportHeadersType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmGetExportColumnsMessengerCreator {
  /**
   * Used only when wrapping the entity's own data columns, never for the physical system columns.
   */
  private final IRdmPersistenceLayer persistenceLayer;
  private final IRdmEntity entity;
  /**
   * Supplies the physical system columns: primary key, ggid, history from and to, username, edit
   * state and workflow state.
   */
  private final RdmPhysicalDescriptionsForEntity physicalTable;

  public RdmGetExportColumnsMessengerCreator(
      IRdmPersistenceLayer persistenceLayer, IRdmEntity entity, RdmPhysicalDescriptionsForEntity physicalTable) {
    this.persistenceLayer = persistenceLayer;
    this.entity = entity;
    this.physicalTable = physicalTable;
  }

  public GetExportColumnsMessenger getExportColumns(
      RdmSecurityFilter allowedColumnNames,
      RdmRowSelectionInfo si,
      RdmExportHeadersType headersType,
      Collection<RdmExportIdColumn> wantedColumnsToExport,
      boolean includeSystemColumns, SerializerFormat format) {
    List<RdmExportColumn> exportColumns = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // The explicit path needs both a wanted-column list and a filter; if either is null the
    // default layout below is used, and there a null filter lets every entity column through.
    if ((wantedColumnsToExport != null) && (allowedColumnNames != null)) {
      for (RdmExportIdColumn idColumn : wantedColumnsToExport) {
        RdmExportColumnType type = idColumn.getType();
        // With system columns turned off, only NORMAL entries pass; every other type is skipped
        // before the switch.
        if (!includeSystemColumns && (type != RdmExportColumnType.NORMAL)) {
          continue;
        }
        switch (type) {
          case NORMAL:
            if ((allowedColumnNames != null) && !allowedColumnNames.contains(idColumn.getName())) {
              continue;
            }
            // A wanted name that the entity does not know is dropped without an error or a label.
            IRdmColumn column = entity.getColumn(idColumn.getName());
            if (column != null) {
              addExportColumn(headersType, exportColumns, labels, column, format);
            }
            break;
          case DATE_FROM:
            // The mode-dependent helpers may add nothing: DATE_FROM in EDIT mode yields neither a
            // column nor a label.
            addFromColumn(exportColumns, labels, si.getState(), format);
            break;
          case DATE_TO:
            addToColumn(exportColumns, labels, si.getState(), format);
            break;
          case EDIT_STATE:
            addEditStateColumn(exportColumns, labels, si.getState());
            break;
          case ID:
            addColumn(exportColumns, labels, physicalTable.getGpkColumn(), null);
            break;
          case GID:
            addColumn(exportColumns, labels, physicalTable.getGgidColumn(), null);
            break;
          case USERNAME:
            addUsernameColumn(exportColumns, labels, si.getState());
            break;
          case WORKFLOWSTATE:
            addWorkflowStateColumn(exportColumns, labels, si.getState(), null);
        }
      }
    } else {
      // The default order is gpk, ggid, history from, history to, username, edit state; in EDIT
      // mode this shrinks to gpk, ggid, edit state, because the history and username helpers add
      // nothing there.
      if (includeSystemColumns) {
        addColumn(exportColumns, labels, physicalTable.getGpkColumn(), null);
        addColumn(exportColumns, labels, physicalTable.getGgidColumn(), null);
        addFromColumn(exportColumns, labels, si.getState(), format);
        addToColumn(exportColumns, labels, si.getState(), format);
        addUsernameColumn(exportColumns, labels, si.getState());
        addEditStateColumn(exportColumns, labels, si.getState());
      }
      // Entity columns follow the system columns, in the order getColumns returns them.
      for (IRdmColumn c : entity.getColumns()) {
        if ((allowedColumnNames == null) || allowedColumnNames.contains(c.getName())) {
          addExportColumn(headersType, exportColumns, labels, c, format);
        }
      }
    }
    // Both arrays come from lists filled in lockstep, so they always have the same length.
    return new GetExportColumnsMessenger(exportColumns.toArray(new RdmExportColumn[0]), labels.toArray(new String[0]));
  }

  private void addWorkflowStateColumn(
      List<RdmExportColumn> exportColumns,
      List<String> labels,
      RdmViewMode mode, SerializerFormat format) {
    // Adds the workflow state column whatever the view mode is.
    addColumn(exportColumns, labels, physicalTable.getWorkflowStateColumn(), format);
  }

  /**
   * Adds the username column only for ALL_HISTORY and HISTORY views.
   */
  private void addUsernameColumn(List<RdmExportColumn> exportColumns, List<String> labels, RdmViewMode mode) {
    if (RdmRowSelectionInfo.ALL_HISTORY.equals(mode) || RdmRowSelectionInfo.HISTORY.equals(mode)) {
      IRdmTableNaturalColumn usernameCol = physicalTable.getUsernameColumn();
      addColumn(exportColumns, labels, usernameCol, null);
    }
  }

  /**
   * Shared by every system column; its label is always the physical column name, whatever headers
   * type the caller asked for.
   */
  private void addColumn(
      List<RdmExportColumn> exportColumns,
      List<String> labels,
      IRdmTableNaturalColumn naturalColumn, SerializerFormat format) {
    exportColumns.add(new RdmExportColumn(naturalColumn, RdmStepColumnType.TO, format));
    labels.add(naturalColumn.getName());
  }

  private void addToColumn(List<RdmExportColumn> exportColumns, List<String> labels, RdmViewMode mode, SerializerFormat format) {
    if (RdmRowSelectionInfo.ALL_HISTORY.equals(mode) || RdmRowSelectionInfo.HISTORY.equals(mode)) {
      IRdmTableNaturalColumn toHistory = physicalTable.getHistoryTable().getToHistoryColumn();
      addColumn(exportColumns, labels, toHistory, format);
    }
  }

  /**
   * Edit state appears in ALL_HISTORY and EDIT views, while the history and username columns need
   * ALL_HISTORY or HISTORY.
   */
  private void addEditStateColumn(List<RdmExportColumn> exportColumns, List<String> labels, RdmViewMode mode) {
    if (RdmRowSelectionInfo.ALL_HISTORY.equals(mode) || RdmRowSelectionInfo.EDIT.equals(mode)) {
      IRdmTableNaturalColumn stateCol = physicalTable.getEditTable().getEditStateColumn();
      addColumn(exportColumns, labels, stateCol, null);
    }
  }

  private void addFromColumn(List<RdmExportColumn> exportColumns, List<String> labels, RdmViewMode mode, SerializerFormat format) {
    if (RdmRowSelectionInfo.ALL_HISTORY.equals(mode) || RdmRowSelectionInfo.HISTORY.equals(mode)) {
      IRdmTableNaturalColumn fromHistory = physicalTable.getHistoryTable().getFromHistoryColumn();
      addColumn(exportColumns, labels, fromHistory, format);
    }
  }

  /**
   * The header is the column label only when headersType is LABELS; any other value, null
   * included, falls back to the column name.
   */
  private void addExportColumn(
      RdmExportHeadersType headersType,
      List<RdmExportColumn> exportColumns,
      List<String> labels,
      IRdmColumn c, SerializerFormat format) {
    exportColumns.add(new RdmExportColumn(c, persistenceLayer, format));
    if (RdmExportHeadersType.LABELS.equals(headersType)) {
      labels.add(c.getLabel());
    } else {
      labels.add(c.getName());
    }
  }
}
