package com.garnolor.rdm.manager.persistence;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.gwt.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.RdmRegisterColumnsSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalValidationTableForEntity;
import java.util.Collection;
import java.util.Collections;

/**
 * Builds the SQL for finding, copying and confirming rows of one entity. It works over the
 * published table, its edit table, its validation table and its history table, as described by the
 * physical descriptions passed in.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

    protected final IRdmPersistenceLayer persistenceLayer;
    protected final RdmPhysicalDescriptionsForEntity table;

    public final IRdmBusinessDatesSpi businessDatesSpi;

    private IRdmSequence sequence;

    private IRdmSequence groupSequence;

	protected final IRdmConfirmStrategySpi confirmStrategySpi;

    public RdmDefaultTableSpi(IRdmPersistenceLayer persistenceLayer, RdmPhysicalDescriptionsForEntity table, IRdmConfirmStrategySpi confirmStrategySpi) {
        this.persistenceLayer = persistenceLayer;
        this.table = table;
        // businessDatesSpi stays null for entities without business dates. Every date filter below
        // checks for null before using it.
        if (table.hasBusinessDates()) {
            businessDatesSpi = new RdmDefaultBusinessDatesSpi(table.getBusinessFromColumn(), table.getBusinessToColumn(), persistenceLayer, table.getFromInfinity(), table.getToInfinity(), table.getToFromDifferenceUnit());
        } else {
            businessDatesSpi = null;
        }
		this.confirmStrategySpi = confirmStrategySpi;
    }

    @Override
    public IRdmSelect createMoveExpiredRowsSelect(IRdmTransaction tran) {
        // Moves expired rows with the full edit-table view, including deleted and hidden values
        // and a generated validation column, and with no date or id filter.
        IRdmSqlSelectBuilder b = createFindRowsSql(false, true, true, null, null, null, null);
        return tran.createSelect(b);
    }

    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly,
            boolean showDeleted, IRdmTransaction tran, RdmInfiniteDate businessDate,
            IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        return createFindRowsSelect(confirmedOnly, showDeleted, tran, gpksAuxTable, null, businessDate, false);
    }
    
    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly,
            boolean showDeleted, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long gpk,
            RdmInfiniteDate businessDate) {
        return createFindRowsSelect(confirmedOnly, showDeleted, tran, gpksAuxTable, gpk, businessDate, false);
    }

    private IRdmSelect createFindRowsSelect(boolean confirmedOnly,
        boolean showDeleted, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long gpk,
        RdmInfiniteDate businessDate, boolean editedRowsOnly) {
    	
        IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        createFindRowsSql(confirmedOnly, showDeleted, true, true, gpksAuxTable, gpk, businessDate, b, null, editedRowsOnly, null);
        // Orders rows by gpk so that callers always get them in a stable order.
        b.registerOrderColumn(table.getGpkColumn());
        return tran.createSelect(b);
    }

    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly, boolean showDeleted, IRdmTransaction tran,
            IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        createFindRowsSql(confirmedOnly, showDeleted, true, true, gpksAuxTable, null, null, b, null, false, null);
        b.registerOrderColumn(table.getGpkColumn());
        return tran.createSelect(b);
    }

    @Override
    public IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
            boolean showDeleted, boolean showHidden, RdmInfiniteDate businessDate, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, Collection<String> restrictiveConditions) { // generates validation column
    	return createFindRowsSql(confirmedOnly, showDeleted, showHidden, businessDate, validationColumn, outColumns, restrictiveConditions, null);
    }	

    
    private IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
        boolean showDeleted, boolean showHidden, RdmInfiniteDate businessDate, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, Collection<String> restrictiveConditions, IRdmAuxiliaryGpksTableHandle gpksAuxTable) { // if validation column not presented, it is generated

        IRdmSqlSelectBuilder b = new RdmRegisterColumnsSqlSelectBuilder(persistenceLayer.createSqlSelectBuilder(), outColumns);
        return createFindRowsSql(confirmedOnly, showDeleted, showHidden, true, gpksAuxTable, null, businessDate, b, validationColumn, false, restrictiveConditions);
    }    
    
    /**
     * Wraps the table in a subselect filtered on its primary key only when both gpk and parameters
     * are given. The bound value is added to parameters at the moment its "?" is written, so
     * callers must call this in the same order the SQL text is built.
     */
    private void appendTableFilteredById(IRdmSqlBuilder b, RdmPhysicalDescriptionsForEntity.RdmPhysicalIdTableForEntity table, Long gpk, Collection<RdmSelectParameter> parameters) {
        if (gpk == null || parameters == null) {
            b.append(table);
        } else {
            b.append("(select t.* from ").append(table).append(" t where t.");
            b.append(table.getPrimaryKeyColumn());
            b.append(" = ? ) ");
            parameters.add(new RdmSelectParameter(table.getPrimaryKeyColumn().getType(), gpk));
        }
    }

    private IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
            boolean showDeleted, boolean showHidden, boolean addValidations, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long id,
            RdmInfiniteDate businessDate, IRdmSqlSelectBuilder b, IRdmTableNaturalColumn validationColumn, boolean editedRowsOnly, Collection<String> restrictiveConditions) {
        // An empty restrictions collection is treated like null, so no wrapper and no empty
        // "where" is written.
        boolean restrictiveConditionsUsed = restrictiveConditions != null && restrictiveConditions.size() > 0;

        // The wrappers are opened in the order restrictions, gpk list, business date and closed in
        // reverse order below, so the parentheses nest. Each layer reuses the alias "a" for the
        // layer inside it.
        if (restrictiveConditionsUsed) {
        	b.append("select * from (");
        }
        if (gpksAuxTable != null) {
            b.append("select * from (select a.* from (");
        }
        if (businessDatesSpi != null && businessDate != null) {
            b.append("select a.* from (");
        }
        createFindRowsInjection(confirmedOnly, showDeleted, showHidden, addValidations, id, b, validationColumn, editedRowsOnly);
        if (businessDatesSpi != null && businessDate != null) {
            b.append(") a where ");
            // The date parameters are appended after those added by the inner select, which
            // matches where their placeholders appear in the SQL text.
            businessDatesSpi.appendDateInInterval(b, "a", b.getParameters(), businessDate);
        }
        if (gpksAuxTable != null) {
            b.append(") a inner join ").append(gpksAuxTable).append(" ids on ids.").append(gpksAuxTable.getGpkColumn()).append(" = a.").append(table.getGpkColumn()).append(") a ");
        }
        if (restrictiveConditionsUsed) {
            b.append(") a where ");
            // Each condition is parenthesised before joining with " or ", so "and" or "or" inside
            // a condition cannot bind across neighbours.
            GwtIterableUtils.appendJoinCollection(b, restrictiveConditions, " or ", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmSqlSelectBuilder b, String i) {
                    b.append("(").append(i).append(")");
                }
            });
        }
        return b;
    }

	/**
	 * Confirmed-only reads the published table alone. Otherwise, published (c) and edit (e) rows
	 * are joined on primary key, and the edited value wins whenever an edit row exists. The edit
	 * columns, published columns and hidden columns are matched by index, so the three arrays must
	 * have the same length and order.
	 */
	protected void createFindRowsInjection(boolean confirmedOnly, boolean showDeleted, boolean showHidden, boolean addValidations, Long gpk, IRdmSqlSelectBuilder b,
			IRdmTableNaturalColumn validationColumn, boolean editedRowsOnly) {
		if (confirmedOnly) {
		    IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
		    b.append("select ");
		    persistenceLayer.appendSelectNoMergeHint(b);
		    b.append(" ");
		    for (int i = 0; i < naturalColumns.length; i++) {
		        if (i > 0) {
		            b.append(",");
		        }
		        b.append(b.registerColumn(naturalColumns[i]));
		    }
		    b.append(" from ").append(getTable().getTable());
		} else {
			IRdmTableNaturalColumn[] editNaturalColumns = getTable().getEditTable().getColumns();
			IRdmTableNaturalColumn[] naturalColumns = getTable().getTable().getColumns();
			IRdmTableNaturalColumn[] editNaturalHiddenValueColumns = getTable().getEditTable().getHiddenColumns();
		    
		    b.append("select * from (select ");
		    persistenceLayer.appendSelectNoMergeHint(b);
		    b.append(" ");
		    for (int i = 0; i < editNaturalColumns.length; i++) {
				IRdmTableNaturalColumn eCol = editNaturalColumns[i];
				IRdmTableNaturalColumn col = naturalColumns[i];
				
		        b.append(" case when e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" is null then c.").append(col);
		        b.append(" else e.").append(eCol).append(" end as ").append(b.registerColumn(eCol)).append(",");
		        if (showHidden) {
			        // Keeps the published value beside the edited one under the hidden column's
			        // name.
			        b.append("c.").append(col).append(" as ").append(b.registerColumn(editNaturalHiddenValueColumns[i])).append(",");		        	
		        }
		    }
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getDeleteColumn())).append(", e.").append(b.registerColumn(getTable().getEditTable().getUsernameColumn())).append(",");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getStatementsColumn())).append(", ");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getWorkflowStateColumn())).append(", ");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getExpiryDateColumn())).append(", ");
			if (addValidations) {
				// When no validation column is passed, a new INTEGER column name is generated so
				// it cannot clash with an existing column.
				IRdmTableNaturalColumn computedValidationColumn = validationColumn != null ? validationColumn : b.generateNonExistingColumns(RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER)[0];
	            addValidColumn("vc", b, computedValidationColumn);
	        	b.append(",");
			}
		    appendEditStateExpression(b);
		    b.append(" as ").append(b.registerColumn(getTable().getEditStateColumn()));
		    b.append(" from ");
		    // With a gpk, each of the up to three tables is filtered separately. Each filter adds
		    // its own parameter, so the same gpk may be bound up to three times.
		    appendTableFilteredById(b, getTable().getTable(), gpk, b.getParameters());
		    // Right join keeps only rows that have an edit row. Full join also keeps published
		    // rows that have no edit row and new rows that have no published row.
		    b.append(" c ").append(editedRowsOnly ? " right ": " full ").append(" outer join ");
		    appendTableFilteredById(b, getTable().getEditTable(), gpk, b.getParameters());
		    b.append(" e on c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" = e.").append(getTable().getEditTable().getPrimaryKeyColumn());
		    if (addValidations) {
			    b.append(" left join ");
			    b.append(" (select t.").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(" from ");
			    appendTableFilteredById(b, getTable().getValidationTable(), gpk, b.getParameters());
			    // Grouping by key leaves at most one validation row per key, so the left join
			    // cannot duplicate result rows.
			    b.append(" t group by ").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(") ");
			    // In a full outer join either key can be null, so the published key is used with
			    // the edit key as fallback.
			    b.append(" vc on case when c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is not null then c.").append(getTable().getTable().getPrimaryKeyColumn());
			    b.append(" else e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" end = vc.").append(getTable().getValidationTable().getPrimaryKeyColumn());
		    }
		    if (!showDeleted) {
		        // Rows without an edit row have a null delete flag and must stay visible, hence
		        // the "is null" branch.
		        b.append(" where e.").append(getTable().getEditTable().getDeleteColumn()).append(" = 0 or e.").append(getTable().getEditTable().getDeleteColumn()).append(" is null");
		    }
		    b.append(") a ");
		}
	}

    /**
     * Yields 0 when the key appears in the validation table and 1 otherwise. The column is
     * registered only when the builder is a select builder.
     */
    protected void addValidColumn(String alias, IRdmSqlBuilder b, IRdmTableNaturalColumn validationValidColumn) {
        b.append(" case when ").append(alias).append(".").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(" is not null then ");
        b.append(0).append(" else ").append(1).append(" end as ");
        b.append(validationValidColumn);
        if (b instanceof IRdmSqlSelectBuilder) {
        	((IRdmSqlSelectBuilder)b).registerColumn(validationValidColumn);
        }
    }

    @Override
    public IRdmSelect createFindRowsWaitingForConfirm(IRdmTransaction t, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			RdmSecurityFilter securityFilter, Boolean validationNeeded) {
    	IRdmSqlSelectBuilder b = t.createSqlSelectBuilder();
    	// A null security filter means no row restriction, because the empty list skips the where
    	// clause.
    	appendFindEditedRowsSelect(gpksAuxTable, b, securityFilter == null ? Collections.<String>emptyList() :  securityFilter.getCompiledPublishRowRestrictions(), validationNeeded);
    	return t.createSelect(b);
	}
    
	/**
	 * Starts from the edit table, so only rows with pending edits are returned. validationNeeded
	 * is unboxed, so it must not be null.
	 */
	private void appendFindEditedRowsSelect(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmSqlSelectBuilder b, Collection<String> rowConditions, Boolean validationNeeded) {
		RdmPhysicalTableForEntity t = getTable().getTable();
		IRdmTableNaturalColumn[] naturalColumns = t.getColumns();
		RdmPhysicalEditTableForEntity et = getTable().getEditTable();
		IRdmTableNaturalColumn[] editNaturalColumns = et.getColumns();
		IRdmTableNaturalColumn[] naturalHiddenValueColumns = t.getHiddenColumns();
        
        b.append("select ");
        b.append("e.").append(b.registerColumn(et.getUsernameColumn())).append(",");
        b.append("e.").append(b.registerColumn(et.getWorkflowStateColumn())).append(",");
        b.append("e.").append(b.registerColumn(et.getStatementsColumn()));
        for (int i = 0; i < naturalColumns.length; i++) {
            b.append(",");
            // The edited value is returned under the published column name and the published value
            // under the hidden column name. This relies on the arrays being index-aligned.
            b.append("e.").append(editNaturalColumns[i]).append(" as ").append(b.registerColumn(naturalColumns[i]));
            b.append(",");
            b.append("c.").append(naturalColumns[i]).append(" as ").append(b.registerColumn(naturalHiddenValueColumns[i]));
        }
        IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING)[0]);
            // The order of the branches matters. A delete flag of 1 wins over "new", so a deleted
            // row that was never published still reads as DELETED.
            b.append(",case when e.").append(et.getDeleteColumn()).append(" = 1 then '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ");
        b.append(" when c.").append(t.getPrimaryKeyColumn()).append(" is null then '").append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
        b.append(" else '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER);
        b.append("' end as ").append(editStateColumn);
        if (validationNeeded) {
            b.append(",");
            IRdmTableNaturalColumn validationValidColumn = b.generateNonExistingColumns(RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER)[0];
            addValidColumn("v", b, validationValidColumn);
        }
        b.append(" from (select * from ");
        b.append(et);
        if (rowConditions.size() > 0) {
            b.append(" where ");
            GwtIterableUtils.appendJoinCollection(b, rowConditions, " or ", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmSqlSelectBuilder b, String i) {
                    b.append("(").append(i).append(")");
                }
            });
        }
        b.append(") e left join ").append(t).append(" c on e.").append(et.getPrimaryKeyColumn());
        b.append(" = c.").append(t.getPrimaryKeyColumn());
        if (validationNeeded) {
        	RdmPhysicalValidationTableForEntity vt = getTable().getValidationTable();
        	// Distinct keys keep each edit row matched at most once.
        	b.append(" left join (select distinct ").append(vt.getPrimaryKeyColumn()).append(" from ").append(vt.getPhysicalTable()).append(") v on v.").append(vt.getPrimaryKeyColumn()).append(" = e.").append(et.getPrimaryKeyColumn());
        }
        if (gpksAuxTable != null) {
        	b.append(" inner join ").append(gpksAuxTable).append(" crt on e.").append(table.getGpkColumn()).append(" = crt.").append(gpksAuxTable.getGpkColumn());
        }
	}

    
    @Override
    public IRdmExecute createCopyRowToEditTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        // gpksAuxTable is dereferenced here, so it must not be null.
        return tran.createExecute(getInsertDelete(gpksAuxTable, gpksAuxTable.getGpkColumn(), tran));
    }

    private IRdmSqlBuilder getInsertDelete(IRdmAuxiliaryGpksTableHandle idsTableName, IRdmTableNaturalColumn gpkColumn, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("insert into ").append(getTable().getEditTable().getPhysicalTable()).append("(");
        b.append(getTable().getUsernameColumn()).append(",").append(getTable().getDeleteColumn()).append(",");
        b.append(getTable().getWorkflowStateColumn());
        IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
        for (IRdmTableNaturalColumn c : naturalColumns) {
            b.append(",");
            b.append(c);
        }

        b.append(") select ");
        // The username is bound as the only parameter. Copied rows get a delete flag of 1 and the
        // workflow state "Edited".
        b.append("?, 1,'").append("Edited").append("'");
        for (IRdmTableNaturalColumn c : naturalColumns) {
            b.append(",");
            b.append(c);
        }
        // Only published rows whose gpk is listed in the auxiliary table are copied.
        b.append(" from ").append(getTable().getTable()).append(" where ").append(getTable().getGpkColumn()).append(" in (select ").append(gpkColumn).append(" from ").append(idsTableName).append(")");
        return b;
    }    
    
    @Override
    public IRdmSelect createGetEditedIdsSelect() {
        IRdmSqlBuilder b = persistenceLayer.createSqlBuilder(getTable().getEditTable());
        return persistenceLayer.createSelect(b.at("select $pk$ from $editTable$"), new IRdmTableNaturalColumn[]{getTable().getGpkColumn()}, null);
    }
    
    @Override
    public IRdmSelect createMaxHcnSelect(IRdmTransaction tran) {
        return tran.createSelect(createMaxHcnSql(tran), new IRdmTableNaturalColumn[]{getTable().getHistoryTable().getHistoryConfirmNumberColumn()}, null);
    }

	private IRdmSqlBuilder createMaxHcnSql(IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getHistoryTable());
		// On an empty history table, max yields one row with a null value rather than no row.
		return b.at("select max($historyConfirmNumberColumn$) as $historyConfirmNumberColumn$ from $historyTable$");
	}
    
    protected IRdmSqlBuilder createMergeEditSelect(IRdmTransaction tran, boolean dontCheckUsername, IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmSqlBuilder b) {
		// Built in a separate builder so it can be nested as a subselect. It keeps only the edit
		// rows that the confirm strategy reports as waiting for confirmation.
		IRdmSqlBuilder confirmedSelect = b.createBuilder();
		confirmedSelect.append("(select * from ").append(getTable().getEditTable().getPhysicalTable()).append(" e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(confirmedSelect, false, "e");
		confirmedSelect.append(") ");
		b.append("select c.* from ").append(confirmedSelect);
		b.append(" c inner join ").append(gpksAuxTable).append(" ids on c.").append(table.getGpkColumn()).append(" = ids.").append(gpksAuxTable.getGpkColumn());
        if (!dontCheckUsername) {
            // Leaves a "?" for the username that the caller must bind.
            b.append(" where ");
            b.append("a.").append(table.getUsernameColumn()).append(" = ? ");
        }
        return b;
    }
    
    @Override
    public IRdmExecute creatUndoDelete(IRdmTransaction tran, CaseCapableString username, IRdmAuxiliaryGpksTableHandle idsTable) {
    	RdmCompoundExecute compoundExecute = new RdmCompoundExecute();
        IRdmExecute deleteEditedRowsExecute = tran.createExecute(confirmDeleteSql(username, idsTable, tran));
        // The values are bound by position: 1 is the username and 2 is the "Edited" workflow
        // state.
        deleteEditedRowsExecute.setValue(1, username, table.getUsernameColumn().getType());
        deleteEditedRowsExecute.setValue(2, "Edited", table.getWorkflowStateColumn().getType());
		// The executes run in the order they are added, edit rows first and validation rows
		// second.
		compoundExecute.addExecute(deleteEditedRowsExecute);
    	IRdmExecute deleteValidationRowsExecute = tran.createExecute(deleteValidationRowsSql(username, idsTable, tran));
		compoundExecute.addExecute(deleteValidationRowsExecute);
    	return compoundExecute;
    }
}
