/*
 * Generates the SQL for one entity over its published, edit, validation, history and representant
 * tables, whose names and columns all come from the physical descriptions held in table. Read
 * methods build text in an IRdmSqlBuilder, register the output columns and collect parameters in
 * placeholder order, then hand the text to the transaction or persistence layer. Write methods
 * return IRdmExecute objects, often several queued in an RdmCompoundExecute so that each step sees
 * the rows written by the step before it. The confirm strategy decides which edit rows count as
 * waiting for confirm, the business-dates SPI adds interval conditions, and the gpk and ggid
 * sequences set up by createSequences supply keys for rows that are merged, split or versioned.
 * Many helpers rely on the published, edit, hidden and history column arrays being aligned by
 * index.
 */
package com.garnolor.rdm.manager.persistence;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.gwt.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.mdm.gwt.IGwtStringBuilder;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmSelectRowProcessor;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.RdmRegisterColumnsSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmDefaultColumnValues;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalValidationTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.utils.RdmUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation of table services interface.
 * <p>
 * Builds the SQL for finding, copying and confirming rows of one entity. It works over the
 * published table, its edit table, its validation table and its history table, as described by the
 * physical descriptions passed in.
 * <p>
 * Builds the SQL that confirms edited rows into the base and history tables and reads back their
 * change history.
 * <p>
 * Builds SQL over the master table, its input tables and the representants table. Parameters are
 * always collected in the order their placeholders appear in the text.
 * <p>
 * Table SPI for one entity. It builds the statements that merge rows from a representants table
 * into the edit table, with keys derived from the gpk and ggid sequences.
 * <p>
 * Builds the SQL for one entity's physical tables (main, edit, validation and history) and chains
 * the statements for edit and import steps.
 * <p>
 * Default table implementation. Among other things it queues history-table updates
 * (confirm numbers and group keys) into a compound execute and delegates the
 * waiting-for-confirm condition to the confirm strategy.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

    /**
     * Supplies builders, selects, sequences and every fragment whose text depends on the database:
     * string concatenation, typed null literals, nvl, equality tests, row numbering, text
     * conversion and the no-merge hint. Methods here write fixed SQL keywords themselves and
     * delegate everything else to this object.
     */
    protected final IRdmPersistenceLayer persistenceLayer;
    /**
     * Physical descriptions of every table of the entity. It names all tables and columns used
     * below and also appends key columns itself through appendPk and appendGPk. getTable() returns
     * this same object, so table and getTable() are used interchangeably.
     */
    protected final RdmPhysicalDescriptionsForEntity table;

    /**
     * Set in the constructor only when the entity has business dates, otherwise null. Callers test
     * it through useBusinessDate or ignoreBusinessDate before they add interval conditions. The
     * split, versioning, gap-filling and parent-label methods call it directly, so they require an
     * entity with business dates.
     */
    public final IRdmBusinessDatesSpi businessDatesSpi;

	/** Sequence for generating GPKs for the tables. */
    private IRdmSequence sequence;

	/** Sequence for generating GGIDs for the tables. */
    private IRdmSequence groupSequence;

	/**
	 * Supplies the waiting-for-confirm condition used by confirm, merge and reject-select
	 * statements, and the workflow state that merged rows receive.
	 */
	protected final IRdmConfirmStrategySpi confirmStrategySpi;

    /**
     * Keeps references only; the sequences are not created here, so createSequences must run
     * before nextGpk, nextGgid, merges, splits, versioning or the history repair use them.
     */
    public RdmDefaultTableSpi(IRdmPersistenceLayer persistenceLayer, RdmPhysicalDescriptionsForEntity table, IRdmConfirmStrategySpi confirmStrategySpi) {
        this.persistenceLayer = persistenceLayer;
        this.table = table;
        if (table.hasBusinessDates()) {
            // The business-dates SPI gets the entity's from and to columns, their infinity values
            // and the from-to difference unit, which it uses later to shift interval bounds by one
            // unit.
            businessDatesSpi = new RdmDefaultBusinessDatesSpi(table.getBusinessFromColumn(), table.getBusinessToColumn(), persistenceLayer, table.getFromInfinity(), table.getToInfinity(), table.getToFromDifferenceUnit());
        } else {
            businessDatesSpi = null;
        }
		this.confirmStrategySpi = confirmStrategySpi;
    }

    /**
     * Selects every row of the merged published and edit view, including deleted rows and hidden
     * published values, with a generated validity column. No business date, id table or extra
     * conditions apply.
     */
    @Override
    public IRdmSelect createMoveExpiredRowsSelect(IRdmTransaction tran) {
        // Goes through the public seven-argument createFindRowsSql, which builds its builder from
        // the persistence layer rather than from tran. Only the finished builder is turned into a
        // select by the transaction.
        IRdmSqlSelectBuilder b = createFindRowsSql(false, true, true, null, null, null, null);
        return tran.createSelect(b);
    }

    /**
     * Delegates with no single gpk and editedRowsOnly false, so published rows without an edit row
     * are included as well.
     */
    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly,
            boolean showDeleted, IRdmTransaction tran, RdmInfiniteDate businessDate,
            IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        return createFindRowsSelect(confirmedOnly, showDeleted, tran, gpksAuxTable, null, businessDate, false);
    }
    
    /**
     * Same as the overload above, but it can narrow each joined table to one gpk. The gpk becomes
     * a bound parameter inside createFindRowsInjection.
     */
    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly,
            boolean showDeleted, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long gpk,
            RdmInfiniteDate businessDate) {
        return createFindRowsSelect(confirmedOnly, showDeleted, tran, gpksAuxTable, gpk, businessDate, false);
    }

    /**
     * Common path of the find-rows selects. It builds the merged view with a validity column into
     * a transaction builder and registers the gpk as the order column, so pages taken through a
     * filter come back in gpk order.
     */
    private IRdmSelect createFindRowsSelect(boolean confirmedOnly,
        boolean showDeleted, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long gpk,
        RdmInfiniteDate businessDate, boolean editedRowsOnly) {
    	
        IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        // showHidden and addValidations are both true here. No validation column is passed, so one
        // is generated, and no restrictive conditions apply.
        createFindRowsSql(confirmedOnly, showDeleted, true, true, gpksAuxTable, gpk, businessDate, b, null, editedRowsOnly, null);
        b.registerOrderColumn(table.getGpkColumn());
        return tran.createSelect(b);
    }

    /**
     * Variant without a business date or a single gpk; otherwise it matches the private overload
     * with editedRowsOnly false.
     */
    @Override
    public IRdmSelect createFindRowsSelect(boolean confirmedOnly, boolean showDeleted, IRdmTransaction tran,
            IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        createFindRowsSql(confirmedOnly, showDeleted, true, true, gpksAuxTable, null, null, b, null, false, null);
        b.registerOrderColumn(table.getGpkColumn());
        return tran.createSelect(b);
    }

    /**
     * Public entry used for nested selects, such as the child rows in createFindParentLabelsSql.
     * Restrictive conditions, if any, are ORed around the whole result.
     */
    @Override
    public IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
            boolean showDeleted, boolean showHidden, RdmInfiniteDate businessDate, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, Collection<String> restrictiveConditions) { // generates validation column
    	return createFindRowsSql(confirmedOnly, showDeleted, showHidden, businessDate, validationColumn, outColumns, restrictiveConditions, null);
    }	

    
    /**
     * The builder wraps a persistence-layer select builder in an
     * RdmRegisterColumnsSqlSelectBuilder together with outColumns. Validations are always added,
     * using validationColumn when one is given and a generated column otherwise.
     */
    private IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
        boolean showDeleted, boolean showHidden, RdmInfiniteDate businessDate, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, Collection<String> restrictiveConditions, IRdmAuxiliaryGpksTableHandle gpksAuxTable) { // if validation column not presented, it is generated

        IRdmSqlSelectBuilder b = new RdmRegisterColumnsSqlSelectBuilder(persistenceLayer.createSqlSelectBuilder(), outColumns);
        return createFindRowsSql(confirmedOnly, showDeleted, showHidden, true, gpksAuxTable, null, businessDate, b, validationColumn, false, restrictiveConditions);
    }    
    
    /**
     * Appends a table reference. With both a gpk and a parameter list, it appends instead a
     * subquery limited to that primary key, (select t.* from T t where t.PK = ? ), and adds the
     * gpk to parameters. The parameter is added at the moment its placeholder is written, so list
     * order matches text order.
     */
    private void appendTableFilteredById(IRdmSqlBuilder b, RdmPhysicalDescriptionsForEntity.RdmPhysicalIdTableForEntity table, Long gpk, Collection<RdmSelectParameter> parameters) {
        // A placeholder could not be bound without a list, so a null list falls back to the plain
        // table even when a gpk is given.
        if (gpk == null || parameters == null) {
            b.append(table);
        } else {
            b.append("(select t.* from ").append(table).append(" t where t.");
            b.append(table.getPrimaryKeyColumn());
            b.append(" = ? ) ");
            parameters.add(new RdmSelectParameter(table.getPrimaryKeyColumn().getType(), gpk));
        }
    }

    /**
     * Wraps the view from createFindRowsInjection in up to three layers, each opened before and
     * closed after it, so the parentheses nest. The order is restrictive conditions outermost,
     * then the auxiliary gpk join, then the business-date filter innermost. With all three the
     * text reads select * from (select * from (select a.* from (select a.* from (VIEW) a where
     * DATE) a inner join IDS ids on ...) a ) a where (c1) or (c2).
     */
    private IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly,
            boolean showDeleted, boolean showHidden, boolean addValidations, IRdmAuxiliaryGpksTableHandle gpksAuxTable, Long id,
            RdmInfiniteDate businessDate, IRdmSqlSelectBuilder b, IRdmTableNaturalColumn validationColumn, boolean editedRowsOnly, Collection<String> restrictiveConditions) {
        // A null or empty collection adds nothing. Non-empty conditions are ORed, so a row passes
        // if it meets any one of them.
        boolean restrictiveConditionsUsed = restrictiveConditions != null && restrictiveConditions.size() > 0;

        if (restrictiveConditionsUsed) {
        	b.append("select * from (");
        }
        if (gpksAuxTable != null) {
            b.append("select * from (select a.* from (");
        }
        // The date layer needs both an SPI (the entity has business dates) and a date. Without
        // either, rows of every interval are returned.
        if (businessDatesSpi != null && businessDate != null) {
            b.append("select a.* from (");
        }
        createFindRowsInjection(confirmedOnly, showDeleted, showHidden, addValidations, id, b, validationColumn, editedRowsOnly);
        if (businessDatesSpi != null && businessDate != null) {
            b.append(") a where ");
            // The interval parameters go into the builder's own list after any gpk parameters of
            // the view, which matches their position in the text.
            businessDatesSpi.appendDateInInterval(b, "a", b.getParameters(), businessDate);
        }
        if (gpksAuxTable != null) {
            // The inner join keeps only rows whose gpk is listed in the auxiliary table. A gpk
            // listed twice would return its row twice.
            b.append(") a inner join ").append(gpksAuxTable).append(" ids on ids.").append(gpksAuxTable.getGpkColumn()).append(" = a.").append(table.getGpkColumn()).append(") a ");
        }
        if (restrictiveConditionsUsed) {
            b.append(") a where ");
            // Each condition is wrapped in parentheses so that and/or inside it cannot bind across
            // the joining or.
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
	 * Appends the core row view. For confirmedOnly this is a plain select of the published
	 * columns. Otherwise it is an outer join of published rows (alias c) with edit rows (alias e)
	 * on the primary key, taking each value from the edit row when one exists. It adds edit
	 * metadata, an optional validity flag and a computed edit state, and wraps everything as (...)
	 * a.
	 */
	protected void createFindRowsInjection(boolean confirmedOnly, boolean showDeleted, boolean showHidden, boolean addValidations, Long gpk, IRdmSqlSelectBuilder b,
			IRdmTableNaturalColumn validationColumn, boolean editedRowsOnly) {
		if (confirmedOnly) {
		    IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
		    b.append("select ");
		    // Whatever no-merge hint the persistence layer provides goes right after select,
		    // before the column list.
		    persistenceLayer.appendSelectNoMergeHint(b);
		    b.append(" ");
		    for (int i = 0; i < naturalColumns.length; i++) {
		        if (i > 0) {
		            b.append(",");
		        }
		        // registerColumn returns the column it registers, so each output column is both
		        // written into the text and recorded as an output of the builder in one step.
		        b.append(b.registerColumn(naturalColumns[i]));
		    }
		    b.append(" from ").append(getTable().getTable());
		} else {
			// The three arrays are read with the same index i. The edit table's columns, the
			// published columns and the edit table's hidden columns must therefore list the same
			// fields in the same order.
			IRdmTableNaturalColumn[] editNaturalColumns = getTable().getEditTable().getColumns();
			IRdmTableNaturalColumn[] naturalColumns = getTable().getTable().getColumns();
			IRdmTableNaturalColumn[] editNaturalHiddenValueColumns = getTable().getEditTable().getHiddenColumns();
		    
		    b.append("select * from (select ");
		    persistenceLayer.appendSelectNoMergeHint(b);
		    b.append(" ");
		    for (int i = 0; i < editNaturalColumns.length; i++) {
				IRdmTableNaturalColumn eCol = editNaturalColumns[i];
				IRdmTableNaturalColumn col = naturalColumns[i];
				
		        // When the edit row is missing (e.pk is null) the published value is used;
		        // otherwise the edited value is used, even if it is null. For example, published
		        // NAME 'A' with an edit row holding a null NAME yields null.
		        b.append(" case when e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" is null then c.").append(col);
		        b.append(" else e.").append(eCol).append(" end as ").append(b.registerColumn(eCol)).append(",");
		        // With showHidden the published value is also output under the matching hidden
		        // column, so old and new values travel in the same row.
		        if (showHidden) {
			        b.append("c.").append(col).append(" as ").append(b.registerColumn(editNaturalHiddenValueColumns[i])).append(",");		        	
		        }
		    }
		    // Delete flag, user, statements, workflow state and expiry come only from e; for rows
		    // without an edit row they are null.
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getDeleteColumn())).append(", e.").append(b.registerColumn(getTable().getEditTable().getUsernameColumn())).append(",");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getStatementsColumn())).append(", ");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getWorkflowStateColumn())).append(", ");
		    b.append(" e.").append(b.registerColumn(getTable().getEditTable().getExpiryDateColumn())).append(", ");
			if (addValidations) {
				// A validation column supplied by the caller wins. Otherwise a fresh INTEGER
				// column is generated under the VALID generated name, so it does not collide with
				// the registered columns.
				IRdmTableNaturalColumn computedValidationColumn = validationColumn != null ? validationColumn : b.generateNonExistingColumns(RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER)[0];
	            addValidColumn("vc", b, computedValidationColumn);
	        	b.append(",");
			}
		    // appendEditStateExpression supplies the edit-state case; its branch order decides how
		    // new, deleted and edited rows are labelled.
		    appendEditStateExpression(b);
		    b.append(" as ").append(b.registerColumn(getTable().getEditStateColumn()));
		    b.append(" from ");
		    // With a gpk each side is filtered before the join, so the parameters appear in the
		    // order published, edit, validation table, the same order as their placeholders.
		    appendTableFilteredById(b, getTable().getTable(), gpk, b.getParameters());
		    // A right outer join keeps only rows that have an edit row (editedRowsOnly). A full
		    // outer join also keeps published rows without edits and edit rows without a published
		    // row, which are new rows.
		    b.append(" c ").append(editedRowsOnly ? " right ": " full ").append(" outer join ");
		    appendTableFilteredById(b, getTable().getEditTable(), gpk, b.getParameters());
		    b.append(" e on c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" = e.").append(getTable().getEditTable().getPrimaryKeyColumn());
		    if (addValidations) {
			    b.append(" left join ");
			    // The validation table is reduced to distinct primary keys with group by. A row
			    // with several validation messages therefore joins once and is not duplicated.
			    b.append(" (select t.").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(" from ");
			    appendTableFilteredById(b, getTable().getValidationTable(), gpk, b.getParameters());
			    b.append(" t group by ").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(") ");
			    // Validation rows are matched on the published key when there is one, else on the
			    // edit key. This covers new rows that exist only in the edit table.
			    b.append(" vc on case when c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is not null then c.").append(getTable().getTable().getPrimaryKeyColumn());
			    b.append(" else e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" end = vc.").append(getTable().getValidationTable().getPrimaryKeyColumn());
		    }
		    if (!showDeleted) {
		        // Without showDeleted, rows flagged deleted in the edit table are dropped. Rows
		        // without an edit row have a null flag after the outer join and are kept.
		        b.append(" where e.").append(getTable().getEditTable().getDeleteColumn()).append(" = 0 or e.").append(getTable().getEditTable().getDeleteColumn()).append(" is null");
		    }
		    b.append(") a ");
		}
	}

    /**
     * Appends case when alias.pk is not null then INVALID else VALID end as column, so any
     * matching validation row marks the row invalid. The column is registered only when the
     * builder is a select builder; a plain builder just receives the text.
     */
    protected void addValidColumn(String alias, IRdmSqlBuilder b, IRdmTableNaturalColumn validationValidColumn) {
        b.append(" case when ").append(alias).append(".").append(getTable().getValidationTable().getPrimaryKeyColumn()).append(" is not null then ");
        b.append(INVALID).append(" else ").append(VALID).append(" end as ");
        b.append(validationValidColumn);
        if (b instanceof IRdmSqlSelectBuilder) {
        	((IRdmSqlSelectBuilder)b).registerColumn(validationValidColumn);
        }
    }

    /**
     * Selects edit rows with their old and new values. A null security filter means no publish-row
     * restrictions apply; otherwise the filter's compiled publish restrictions limit the edit
     * rows.
     */
    @Override
    public IRdmSelect createFindRowsWaitingForConfirm(IRdmTransaction t, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			RdmSecurityFilter securityFilter, Boolean validationNeeded) {
    	IRdmSqlSelectBuilder b = t.createSqlSelectBuilder();
    	// validationNeeded is passed on as a Boolean and unboxed in appendFindEditedRowsSelect, so
    	// it must not be null.
    	appendFindEditedRowsSelect(gpksAuxTable, b, securityFilter == null ? Collections.<String>emptyList() :  securityFilter.getCompiledPublishRowRestrictions(), validationNeeded);
    	return t.createSelect(b);
	}
    
	/**
	 * Builds select ... from (edit rows, filtered by rowConditions) e left join published c on the
	 * key. Every surviving edit row appears once, with its published counterpart when there is
	 * one. New values are output under the published column names and published values under the
	 * published table's hidden columns, both read by the same index.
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
            b.append("e.").append(editNaturalColumns[i]).append(" as ").append(b.registerColumn(naturalColumns[i]));
            b.append(",");
            b.append("c.").append(naturalColumns[i]).append(" as ").append(b.registerColumn(naturalHiddenValueColumns[i]));
        }
        // The state column is generated with a name that avoids registered columns. The case that
        // follows checks the delete flag first, so a new row flagged deleted is reported DELETED.
        // Next, a missing published row gives NEW, and anything else gives CHANGED. There is no
        // UNCHANGED branch because every row here has an edit row.
        IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING)[0]);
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
        // Row conditions are ORed inside the edit-table subquery, so a row needs to pass only one.
        // An empty collection keeps every edit row.
        if (rowConditions.size() > 0) {
            b.append(" where ");
            GwtIterableUtils.appendJoinCollection(b, rowConditions, " or ", new IRdmItemAppender<String, IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmSqlSelectBuilder b, String i) {
                    b.append("(").append(i).append(")");
                }
            });
        }
        // The left join keeps new edit rows whose published row does not exist; their old values
        // come out null.
        b.append(") e left join ").append(t).append(" c on e.").append(et.getPrimaryKeyColumn());
        b.append(" = c.").append(t.getPrimaryKeyColumn());
        if (validationNeeded) {
        	RdmPhysicalValidationTableForEntity vt = getTable().getValidationTable();
        	// select distinct keeps the validation join to at most one row per key, whatever the
        	// number of messages.
        	b.append(" left join (select distinct ").append(vt.getPrimaryKeyColumn()).append(" from ").append(vt.getPhysicalTable()).append(") v on v.").append(vt.getPrimaryKeyColumn()).append(" = e.").append(et.getPrimaryKeyColumn());
        }
        // With a gpk table only listed edit rows remain; without one every edit row that passed
        // the conditions is returned.
        if (gpksAuxTable != null) {
        	b.append(" inner join ").append(gpksAuxTable).append(" crt on e.").append(table.getGpkColumn()).append(" = crt.").append(gpksAuxTable.getGpkColumn());
        }
	}

    
    /**
     * Copies the listed published rows into the edit table, flagged deleted with workflow state
     * Edited. The statement's only placeholder is the username, which the caller must bind at
     * index 1. gpksAuxTable must not be null, since its gpk column is read here.
     */
    @Override
    public IRdmExecute createCopyRowToEditTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
        return tran.createExecute(getInsertDelete(gpksAuxTable, gpksAuxTable.getGpkColumn(), tran));
    }

    /**
     * The column list and the select list are both written from the same getColumns array in the
     * same order, so each value lands in its own column. Only published rows whose gpk is in
     * idsTableName are read.
     */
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
        // The username placeholder comes first, then delete flag 1 and workflow state Edited as
        // literals, matching the first three target columns.
        b.append("?, 1,'").append("Edited").append("'");
        for (IRdmTableNaturalColumn c : naturalColumns) {
            b.append(",");
            b.append(c);
        }
        b.append(" from ").append(getTable().getTable()).append(" where ").append(getTable().getGpkColumn()).append(" in (select ").append(gpkColumn).append(" from ").append(idsTableName).append(")");
        return b;
    }    
    
    /**
     * Lists every gpk present in the edit table. $pk$ and $editTable$ are resolved from the
     * edit-table description passed to the builder.
     */
    @Override
    public IRdmSelect createGetEditedIdsSelect() {
        IRdmSqlBuilder b = persistenceLayer.createSqlBuilder(getTable().getEditTable());
        return persistenceLayer.createSelect(b.at("select $pk$ from $editTable$"), new IRdmTableNaturalColumn[]{getTable().getGpkColumn()}, null);
    }
    
    /**
     * Returns a single row holding the highest history confirm number. On an empty history table,
     * SQL max over no rows gives null.
     */
    @Override
    public IRdmSelect createMaxHcnSelect(IRdmTransaction tran) {
        return tran.createSelect(createMaxHcnSql(tran), new IRdmTableNaturalColumn[]{getTable().getHistoryTable().getHistoryConfirmNumberColumn()}, null);
    }

	/**
	 * Template variables resolve against the history-table description; the alias repeats the
	 * column name so the result maps back onto that column.
	 */
	private IRdmSqlBuilder createMaxHcnSql(IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getHistoryTable());
		return b.at("select max($historyConfirmNumberColumn$) as $historyConfirmNumberColumn$ from $historyTable$");
	}
    
    /**
     * Selects edit rows waiting for confirm (alias c) restricted to gpks in the auxiliary table.
     * Every caller in this class passes dontCheckUsername true, so no username placeholder is
     * added and confirm works across users.
     */
    protected IRdmSqlBuilder createMergeEditSelect(IRdmTransaction tran, boolean dontCheckUsername, IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmSqlBuilder b) {
		IRdmSqlBuilder confirmedSelect = b.createBuilder();
		// The waiting-for-confirm condition follows where directly, so appendAnd is false and the
		// strategy must not start it with and.
		confirmedSelect.append("(select * from ").append(getTable().getEditTable().getPhysicalTable()).append(" e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(confirmedSelect, false, "e");
		confirmedSelect.append(") ");
		b.append("select c.* from ").append(confirmedSelect);
		b.append(" c inner join ").append(gpksAuxTable).append(" ids on c.").append(table.getGpkColumn()).append(" = ids.").append(gpksAuxTable.getGpkColumn());
        if (!dontCheckUsername) {
            b.append(" where ");
            b.append("a.").append(table.getUsernameColumn()).append(" = ? ");
        }
        return b;
    }
    
    /**
     * Queues two deletes. The first removes edit rows of the listed gpks that belong to the user
     * and are still Edited. The second removes validation rows of those gpks that no longer have
     * an edit row. The second can find orphaned validations only once the first has removed the
     * edit rows, which is why it is queued after it.
     */
    @Override
    public IRdmExecute createUndoDelete(IRdmTransaction tran, CaseCapableString username, IRdmAuxiliaryGpksTableHandle idsTable) {
    	RdmCompoundExecute compoundExecute = new RdmCompoundExecute();
        IRdmExecute deleteEditedRowsExecute = tran.createExecute(confirmDeleteSql(username, idsTable, tran));
        // Binds the placeholders of confirmDeleteSql in text order: username at 1, workflow state
        // at 2.
        deleteEditedRowsExecute.setValue(1, username, table.getUsernameColumn().getType());
        deleteEditedRowsExecute.setValue(2, "Edited", table.getWorkflowStateColumn().getType());
		compoundExecute.addExecute(deleteEditedRowsExecute);
    	IRdmExecute deleteValidationRowsExecute = tran.createExecute(deleteValidationRowsSql(username, idsTable, tran));
		compoundExecute.addExecute(deleteValidationRowsExecute);
    	return compoundExecute;
    }

	/**
	 * Appends one select of history rows tagged with tableName, each with a row id of the form
	 * gpk_hcn, its from and to times and its user. With editState, rows come from the combined
	 * history view and are kept only when their computed state equals editState. greaterHcn keeps
	 * versions confirmed after that number, and each restrictive condition is ANDed.
	 */
	@Override
	public void appendChangedRowidsSql(Long greaterHcn, RdmRowEditState editState,
			IRdmStatements.IRdmSqlSelectBuilder b,
			IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn rowidColumn,
			IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn,
			IRdmTableNaturalColumn toDateColumn, String tableName, Collection<String> restrictiveSqlConditions) {

		// The table name is written as a string literal column, so rows produced for several
		// tables can be told apart by that column.
		b.append("select '").append(tableName).append("' as ").append(tableNameColumn).append(",");
		b.append("c.").append(rowidColumn).append(",");
		b.append("c.").append(getTable().getHistoryTable().getFromHistoryColumn()).append(" as ").append(fromDateColumn)
				.append(",");
		b.append("c.").append(getTable().getHistoryTable().getUsernameColumn()).append(" as ").append(usernameColumn)
				.append(",");
		b.append("c.").append(getTable().getHistoryTable().getToHistoryColumn()).append(" as ").append(toDateColumn);
		b.append(" from (select ");
		// addRowidColumn ends with a comma, which is why c.* can follow directly.
		addRowidColumn(b, rowidColumn);
		b.append(" c.* ");
		// Without an edit state the plain history table is read; with one, the history view that
		// exposes previous and next versions is needed to compute the state.
		if (editState == null) {
			b.append(" from ").append(getTable().getHistoryTable()).append(" c ");
		} else {
			appendAllHistoryFromTables(b);
			b.append(" where ");
			RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
					getTable().getHistoryTable().getToHistoryColumn());
			// The state is compared through a placeholder, and the parameter is registered right
			// after it so the two stay in step.
			b.append(" = ? ");
			b.registerParameter(table.getEditStateColumn().getType(), editState.toString());
		}
		b.append(") c");

		// appendAndOp returns the flag for the next call. Only the first condition opens the where
		// clause and later ones are joined by and; with no conditions, no where clause is written.
		boolean firstAndOp = true;
		if (greaterHcn != null) {
			firstAndOp = appendAndOp(b, firstAndOp);
			b.append(" (c.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(" > ?) ");
			b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), greaterHcn);
		}
		if (restrictiveSqlConditions != null && !restrictiveSqlConditions.isEmpty()) {
			for (String c : restrictiveSqlConditions) {

				firstAndOp = appendAndOp(b, firstAndOp);
				b.append("(").append(c).append(")");
			}
		}
	}

	/**
	 * Lists every history version with its previous values. Each version c is joined to its
	 * predecessor p (p.thcn = c.hcn) and its successor n (n.hcn = c.thcn) for the same key. The
	 * conditions p.hcn <> c.hcn and n.hcn <> c.hcn stop a row from matching itself.
	 */
	private void createChangesSql(IRdmStatements.IRdmSqlSelectBuilder b,
			RdmTable.IRdmRowIdAuxiliaryGpksTableHandle rowIdsAuxHandle) {
		b.append("select a.* from ( ");
		b.append("select ");

		// First, add columns common for both expression.
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmTableNaturalColumn pk = ht.getPrimaryKeyColumn();

		b.append("c.").append(b.registerColumn(ht.getUsernameColumn())).append(",");
		IRdmTableNaturalColumn hcn = ht.getHistoryConfirmNumberColumn();
		b.append("c.").append(b.registerColumn(hcn)).append(",");
		b.append("c.").append(b.registerColumn(ht.getFromHistoryColumn())).append(",");
		b.append("c.").append(b.registerColumn(ht.getToHistoryColumn())).append(",");
		b.append("c.").append(b.registerColumn(ht.getStatementsColumn())).append(",");
		IRdmTableNaturalColumn thcn = ht.getToHistoryConfirmNumberColumn();
		b.append("c.").append(b.registerColumn(thcn)).append(",");
		// The row id column is generated as a string so it can hold the gpk_hcn text built by
		// addRowidColumn.
		IRdmTableNaturalColumn rowidColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN,RdmColumnType.STRING})[0]);
		addRowidColumn(b,rowidColumn);
		// now iterate over all the natural columns which are in the table and add 'current' and 'previous' value.
		IRdmTableNaturalColumn[] naturalColumns = ht.getColumns();
		IRdmTableNaturalColumn[] naturalHiddenValueColumns = ht.getHiddenColumns();
		for (int i = 0; i < naturalColumns.length; i++) {
			IRdmTableNaturalColumn c = naturalColumns[i];

			// The current value is output under the column's own name and the predecessor's value
			// under the hidden column with the same index. For a first version the hidden values
			// are null.
			b.append("c.").append(b.registerColumn(c));
			b.append(",p.").append(c).append(" as ").append(b.registerColumn(naturalHiddenValueColumns[i])).append(
					",");
		}

		// compute edit state of the row
		b.append("case when p.").append(pk).append(" is null then 'NEW' ");
		// State rule: no predecessor gives NEW; no successor with a closed to-time gives DELETED;
		// anything else gives CHANGED. For versions hcn 3 (thcn 7) and hcn 7 (open), version 3 is
		// NEW and version 7 is CHANGED.
		b.append("when n.").append(pk).append(" is null and c.").append(ht.getToHistoryColumn()).append(
				" is not null then 'DELETED' ");
		IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE,RdmColumnType.STRING})[0]);
		b.append(" else 'CHANGED' end as ").append(editStateColumn);

		// edit state column
		// Now finish the whole expression.
		// select from table c
		b.append(" from ").append(ht).append(" c left join ").append(ht);
		// get previous version
		b.append(" p on p.").append(pk).append(" = c.").append(pk).append(" and p.").append(thcn).append(" = c.")
				.append(hcn);
		// exclude
		b.append(" and p.").append(hcn).append(" <> c.").append(hcn);
		// Successor join: the version whose confirm number equals this version's
		// to-confirm-number.
		b.append(" left join ").append(ht).append(" n on n.").append(pk).append(" = c.").append(pk).append(" and n.");
		// and next version
		b.append(hcn).append(" = c.").append(thcn);
		// exclude
		b.append(" and n.").append(hcn).append(" <> c.").append(hcn);
		b.append(" ) a ");
		// With a rowid handle only versions whose gpk_hcn id is listed in it are returned; without
		// one every version is returned.
		if (rowIdsAuxHandle != null) {
			b.append(" inner join ").append(rowIdsAuxHandle.getPhysicalTable()).append(" rowids on rowids.").append(
					rowIdsAuxHandle.getRowidColumn()).append(" = a.").append(rowidColumn);

		}
	}

	/**
	 * Deletes validation rows of the listed gpks whose edit row no longer exists, found with a
	 * left join and e.pk is null.
	 */
	private IRdmSqlBuilder deleteValidationRowsSql(CaseCapableString username, IRdmAuxiliaryGpksTableHandle idsTable,
			IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity et = getTable().getEditTable();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalValidationTableForEntity vt = getTable().getValidationTable();

		// The delete works through an in-list subquery so that the join with the ids table and the
		// edit table stays inside the select.
		b.append("delete from ").append(vt.getPhysicalTable()).append(" where ").append(vt.getPrimaryKeyColumn()).append(
				" in (select v.");
		b.append(vt.getPrimaryKeyColumn()).append(" from ").append(vt).append(" v inner join ");
		b.append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = v.").append(
				et.getPrimaryKeyColumn());
		b.append(" left join ").append(et.getPhysicalTable()).append(" e on e.").append(et.getPrimaryKeyColumn())
				.append(" = v.").append(vt.getPrimaryKeyColumn());
		b.append(" where e.").append(et.getPrimaryKeyColumn()).append(" is null ");
		b.append(" ) ");
		return b;
	}

	/**
	 * Deletes the listed edit rows, but only those that belong to the bound username and are still
	 * in the bound workflow state. Rows of other users, and rows already moved to another state,
	 * are left alone.
	 */
	private IRdmSqlBuilder confirmDeleteSql(CaseCapableString username, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity et = getTable().getEditTable();
		b.append("delete from ").append(et.getPhysicalTable()).append(" where ").append(et.getPrimaryKeyColumn())
				.append(" in (select ");
		b.append(gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable);
		b.append(" ) ");
		// username and workflow state are bound as parameters by the caller
		b.append(" and ").append(et.getUsernameColumn()).append(" = ?");
		// The workflow-state placeholder is the second and last one; createUndoDelete binds Edited
		// there.
		b.append(" and ").append(et.getWorkflowStateColumn()).append(" = ? ");
		return b;
	}

	/**
	 * Inserts one history version per confirmed edit row: the user as a literal, a to-time and
	 * to-confirm-number only for deleted rows, from-time now, confirm number hcn, and the delete
	 * flag, statements and data copied from the edit row. The persistence layer decides whether
	 * each literal is inlined or added to parameters; the caller binds whatever it added in
	 * collection order.
	 */
	protected IRdmSqlBuilder createInsertHistorySql(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			Collection<IRdmSelect.RdmSelectParameter> parameters, CaseCapableString username, Long hcn, Date now) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(getTable().getHistoryTable()).append("(");
		b.append(table.getUsernameColumn()).append(",");
		b.append(table.getHistoryTable().getToHistoryColumn()).append(",");
		b.append(table.getHistoryTable().getFromHistoryColumn()).append(",");
		b.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
		b.append(getTable().getHistoryTable().getToHistoryConfirmNumberColumn()).append(",");
		b.append(table.getDeleteColumn()).append(",");
		b.append(table.getStatementsColumn());
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			b.append(",");
			b.append(c);
		}
		b.append(") select ");
		// The username is written inline by the persistence layer; no parameter list is passed for
		// it.
		persistenceLayer.appendStringLiteral(b, username, getTable().getUsernameColumn());
		// The to-history expression is built in a child builder before the from-history literal is
		// appended. Any parameter it adds therefore precedes the from-history one, the same order
		// the two take in the text.
		b.append(", ").append(
				getInsertHistorySqlToHistoryExpression(b.createBuilder(), parameters, tran, now)).append(" , ");
		persistenceLayer.appendDateLiteral(b, now, getTable().getHistoryTable().getFromHistoryColumn(), parameters);

		b.append(",");
		// The confirm number is typed as the confirm-number column; every new version shares this
		// one number.
		persistenceLayer.appendLiteral(b, hcn, getTable().getHistoryTable().getHistoryConfirmNumberColumn(), parameters);

		b.append(",").append(
				getInsertHistorySqlConfirmNumberToHistoryExpression(b.createBuilder(), parameters, hcn)).append(",");
		b.append(table.getDeleteColumn()).append(",");
		b.append(table.getStatementsColumn());
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			b.append(",");
			b.append(c);
		}
		// Source rows come from createMergeEditSelect wrapped as a, so only edit rows waiting for
		// confirm and listed in the gpk table produce versions.
		b.append(" from (").append(
				createMergeEditSelect(tran, true, gpksAuxTable, b.createBuilder())).append(") a");
		return b;
	}

	/**
	 * case when delete = 1 then hcn else null end. A deleted row's version is opened and closed by
	 * the same confirm; for hcn 12 it gets hcn 12 and thcn 12. Other rows stay open.
	 */
	protected IRdmSqlBuilder getInsertHistorySqlConfirmNumberToHistoryExpression(IRdmSqlBuilder b,
			Collection<IRdmSelect.RdmSelectParameter> parameters, Long hcn) {
		b.append(" case when ").append(table.getDeleteColumn()).append(" = 1 then ");
		persistenceLayer.appendLiteral(b, hcn, getTable().getHistoryTable().getToHistoryConfirmNumberColumn(),
				parameters);
		b.append(" else null end ");
		return b;
	}

	/**
	 * A deleted row's version ends at the same instant it starts, while other rows keep a null
	 * to-time as the open version.
	 */
	protected IRdmSqlBuilder getInsertHistorySqlToHistoryExpression(IRdmSqlBuilder b,
			Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmTransaction tran, Date now) {
		b.append(" case when ").append(table.getDeleteColumn()).append(" = 1 then ");
		persistenceLayer.appendDateLiteral(b, now, getTable().getHistoryTable().getToHistoryColumn(), parameters);
		b.append(" else null end ");
		return b;
	}

	/**
	 * All data columns except the gpk. These form the set list when published rows are updated
	 * from edit rows; the gpk is the join key and is not rewritten.
	 */
	protected IRdmTableNaturalColumn[] getUpdateColumns() {
		List<IRdmTableNaturalColumn> cols = new ArrayList<IRdmTableNaturalColumn>();
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			if (!table.isGpk(c)) {
				cols.add(c);
			}
		}
		return cols.toArray(new IRdmTableNaturalColumn[0]);
	}

	/**
	 * Closes the open history version (to-time null) of every gpk being confirmed, setting its
	 * to-time to prev and its to-confirm-number to hcn. The source lists the keys and confirm
	 * numbers of those open versions, joined to the confirmed edit rows. The where clause matches
	 * target rows by gpk and confirm number through the source alias n.
	 */
	protected IRdmExecute createUpdateHistoryExecute(IRdmTransaction tran, Date prev, long hcn,
			IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity hn = getTable().getHistoryTable();
		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(hn.getToHistoryColumn(), new IRdmSelect.RdmSelectParameter(hn
				.getToHistoryColumn().getType(), prev)));
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(hn.getToHistoryConfirmNumberColumn(), new IRdmSelect.RdmSelectParameter(hn
				.getToHistoryConfirmNumberColumn().getType(), Long.valueOf(hcn))));
		IRdmSqlBuilder whereClauseB = tran.createSqlBuilder();
		whereClauseB.append(hn).append(".").append(getTable().getGpkColumn()).append(" = n.").append(
				getTable().getGpkColumn()).append(" and ");
		whereClauseB.append(hn).append(".").append(hn.getHistoryConfirmNumberColumn()).append(" = n.").append(
				hn.getHistoryConfirmNumberColumn());
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(whereClauseB);
		// Only gpks that are waiting for confirm and listed in the auxiliary table take part, the
		// same rows that the inserts of the confirm handle.
		IRdmSqlBuilder editSelectB = createMergeEditSelect(tran, true, gpksAuxTable, tran.createSqlBuilder());
		IRdmSqlBuilder srcSqlB = editSelectB.createBuilder();
		srcSqlB.append("(select h.").append(hn.getPrimaryKeyColumn()).append(", h.").append(
				hn.getHistoryConfirmNumberColumn());
		srcSqlB.append(" from (").append(editSelectB).append(") s inner join ");
		srcSqlB.append(hn).append(" h on h.").append(hn.getPrimaryKeyColumn()).append(" = s.").append(
				hn.getPrimaryKeyColumn());
		// Only open versions are closed; earlier versions keep their existing to-values.
		srcSqlB.append(" where h.").append(hn.getToHistoryColumn()).append(" is null");
		srcSqlB.append(")");
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(srcSqlB);
		return tran.createUpdate(hn.getPhysicalTable(), srcSql, whereClause, setColumns, table
				.getHistoryTableKeyColumns());
	}

	/**
	 * Builds the confirm as five statements in queue order. First, edit rows new to the published
	 * table are inserted. Next, published rows are updated from the other edit rows, and published
	 * rows whose edit row is flagged deleted are deleted. Then the open history versions are
	 * closed, and finally the new versions are inserted. Closing has to come before inserting;
	 * otherwise the freshly inserted open versions, which share gpk and hcn, would be closed as
	 * well.
	 */
	@Override
	public IRdmExecute createConfirmRows(IRdmTransaction tran, CaseCapableString username, Long hcn, Date now,
			IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		RdmCompoundExecute mergeExecute = new RdmCompoundExecute();
		IRdmExecute newRecordsExecute = tran.createExecute(createNewRecordsSql(gpksAuxTable, tran));
		mergeExecute.addExecute(newRecordsExecute);

		IRdmExecute editedRecordsExecute = createConfirmRowsUpdatedEditedExecute(tran, gpksAuxTable);
		mergeExecute.addExecute(editedRecordsExecute);

		IRdmExecute deletedRecordsExecute = tran.createExecute(createDeleteOfConfirmedRows(gpksAuxTable, tran));
		mergeExecute.addExecute(deletedRecordsExecute);

		// prev and now are the same instant, so a closed version ends exactly when its successor
		// begins.
		Date prev = now;
		IRdmExecute updateHistory = createUpdateHistoryExecute(tran, prev, hcn, gpksAuxTable);
		mergeExecute.addExecute(updateHistory);

		// Filled while createInsertHistorySql builds the text, then bound from index 1 in list
		// order.
		Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

		IRdmExecute insertHistory = tran.createExecute(createInsertHistorySql(tran, gpksAuxTable, parameters,
				username, hcn, now));

		int i = 1;
		for (IRdmSelect.RdmSelectParameter p : parameters) {
			insertHistory.setValue(i++, p.getValue(), p.getType());
		}

		mergeExecute.addExecute(insertHistory);

		return mergeExecute;
	}

	/**
	 * Updates published rows from edit rows that are waiting for confirm and listed in idsTable,
	 * matched on gpk. The where clause refers to the source as n, the alias createUpdate gives it.
	 * Every non-gpk column is set to the source column of the same name.
	 */
	protected IRdmExecute createConfirmRowsUpdatedEditedExecute(IRdmTransaction tran,
			IRdmAuxiliaryGpksTableHandle idsTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append(" n.").append(table.getGpkColumn()).append(" = ").append(getTable().getTable()).append(".").append(
				table.getGpkColumn());
		IRdmSqlBuilder srcSqlB = tran.createSqlBuilder();
		srcSqlB.append("(select e.* from ").append(getTable().getEditTable().getPhysicalTable()).append(" e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(srcSqlB, false, "e");
		// appendGpksCondition starts with and, which is why the confirm condition before it is
		// appended with appendAnd false, directly after where.
		appendGpksCondition(srcSqlB, idsTable, "e");
		srcSqlB.append(")");
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(srcSqlB);
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b);

		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
		for (IRdmTableNaturalColumn c : getUpdateColumns()) {
			setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(c, c));
		}
		return tran.createUpdate(getTable().getTable().getPhysicalTable(), srcSql,
				whereClause, setColumns, getTable().getKeyColumn());
	}

	/**
	 * An empty prefix resolves variables from the published table, and prefix e from the edit
	 * table ($eeditTable$, $epk$, $edeleteColumn$). Deletes published rows whose edit row is
	 * flagged deleted and waiting for confirm. New rows flagged deleted never match the inner join
	 * with the published table, so they delete nothing.
	 */
	private IRdmSqlBuilder createDeleteOfConfirmedRows(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", getTable().getTable(),
				"e", getTable().getEditTable()}));

		b
				.at("delete from $table$ where $pk$ in (select n.$pk$ from $eeditTable$ n inner join $table$ c on n.$epk$ = c.$pk$ where n.$edeleteColumn$ = 1 ");
		// true: the condition follows another condition, so the strategy must begin it with and.
		confirmStrategySpi.appendWaitingForConfirmCondition(b, true, "n");
		appendGpksCondition(b, gpksAuxTable, "n");
		b.append(")");
		return b;
	}

	/**
	 * Inserts into the published table the edit rows that have no published row (anti-join on c.pk
	 * is null) and are waiting for confirm. The published and edit column arrays are written in
	 * two parallel loops, so they must have equal length and the same order.
	 */
	private IRdmSqlBuilder createNewRecordsSql(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(getTable().getTable()).append(" (");
		boolean first = true;
		for (IRdmTableNaturalColumn c : getTable().getTable().getColumns()) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c);
		}
		b.append(") select ");
		first = true;
		for (IRdmTableNaturalColumn c : getTable().getEditTable().getColumns()) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("n.").append(c);
		}
		b.append(" from ").append(getTable().getEditTable().getPhysicalTable()).append(" n left join ").append(
				getTable().getTable()).append(" c on n.").append(getTable().getEditTable().getPrimaryKeyColumn());
		b.append(" = c.").append(getTable().getTable().getPrimaryKeyColumn());
		b.append(" where c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is null ");
		confirmStrategySpi.appendWaitingForConfirmCondition(b, true, "n");
		appendGpksCondition(b, gpksAuxTable, "n");
		return b;
	}

	/**
	 * Appends and alias.gpk in (select t.gpk from ids t). It always begins with and, so it must
	 * follow an existing condition.
	 */
	private void appendGpksCondition(IRdmSqlBuilder b, IRdmAuxiliaryGpksTableHandle gpksAuxTable, String alias) {
		b.append(" and ").append(alias).append(".").append(getTable().getGpkColumn()).append(" in (select t.").append(
				gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable).append(" t)");
	}

	/**
	 * Case order: no edit row gives UNCHANGED; delete flag 1 gives DELETED; no published row gives
	 * NEW; otherwise CHANGED. A new row flagged deleted therefore shows DELETED, and a published
	 * row with an edit row shows CHANGED even if no value differs.
	 */
	private void appendEditStateExpression(IRdmSqlBuilder b) {
		b.append(" case when e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" is null then '")
				.append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER).append("' ");
		b.append(" when e.").append(getTable().getEditTable().getDeleteColumn()).append(" = 1 then '")
				.append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ");
		b.append(" when c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is  null then '")
				.append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
		b.append(" else ").append(" '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' end ");
	}

	/**
	 * Appends c.gpk and c.hcn converted to text and joined by an underscore, then as column and a
	 * trailing comma. gpk 42 with hcn 7 gives 42_7. The history row must be aliased c.
	 */
	protected void addRowidColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn rowidColumn) {
		IRdmSqlBuilder gpkToTextColumnExpr =  convertTextInUnion(b.createBuilder().append("c.").append(table.getGpkColumn()),getTable().getGpkColumn(),b.createBuilder());
		IRdmSqlBuilder underScoreExpr = b.createBuilder().append("'_'");
		IRdmSqlBuilder hcnToTextColumnExpr = convertTextInUnion(b.createBuilder().append("c.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()),getTable().getHistoryTable().getHistoryConfirmNumberColumn(),b.createBuilder());
		// Concatenation syntax differs between databases, so the three parts are handed to the
		// persistence layer rather than joined here.
		persistenceLayer.appendStringConcatantion(b,new IRdmSqlBuilder[]{gpkToTextColumnExpr,underScoreExpr,hcnToTextColumnExpr});
		b.append(" as ").append(rowidColumn).append(",");
	}

	/**
	 * Writes the text conversion of exp into b and returns b, so the result can serve as one
	 * operand of the concatenation.
	 */
	protected IRdmSqlBuilder convertTextInUnion(IRdmSqlBuilder exp, IRdmTableNaturalColumn column, IRdmSqlBuilder b) {
		persistenceLayer.appendToTextConvertedExpression(b, null, column, exp);
		return b;
	}

	/**
	 * Uses a persistence-layer builder rather than a transaction builder. With a null handle every
	 * history version is returned.
	 */
	@Override
	public IRdmSelect createFindChangesSelect(RdmTable.IRdmRowIdAuxiliaryGpksTableHandle auxTableHandle) {
		IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();
		createChangesSql(b, auxTableHandle);
		return persistenceLayer.createSelect(b);
	}

	/**
	 * The auxiliary table's gpk column holds gpks, which are compared directly with the validation
	 * key.
	 */
	@Override
	public IRdmExecute clearValidationsByIds(IRdmTransaction tran, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		return clearValidations(tran, validationType, names, null, gpksAuxTable, RdmGidIdType.ID);
	}

	/**
	 * The auxiliary table's gpk column is read as holding ggids. clearValidations maps these ggids
	 * to gpks through the published and edit rows.
	 */
	@Override
	public IRdmExecute clearValidationsByGgids(IRdmTransaction tran, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle ggidsAuxTable) {
		return clearValidations(tran, validationType, names, null, ggidsAuxTable, RdmGidIdType.GID);
	}

	/**
	 * A single gpk is compared directly; no auxiliary table is used.
	 */
	@Override
	public IRdmExecute clearValidationsById(IRdmTransaction tran, String validationType, Collection<String> names, Long gpk) {
		return clearValidations(tran, validationType, names, gpk, null, RdmGidIdType.ID);
	}

	/**
	 * A single ggid is mapped to gpks through the published and edit rows.
	 */
	@Override
	public IRdmExecute clearValidationsByGgid(IRdmTransaction tran, String validationType, Collection<String> names, Long ggid) {
		return clearValidations(tran, validationType, names, ggid, null, RdmGidIdType.GID);
	}

	/**
	 * Deletes validations of child rows whose foreign-key ggid column points to the given parent
	 * ggid, or to any ggid in parentGgidsTable, optionally narrowed by type and name. Conditions
	 * are joined through appendAndOp. The placeholders are bound afterwards in the order they were
	 * written: type, name, parent ggid.
	 */
	@Override
	public IRdmExecute clearValidationsByParentIds(IRdmTransaction tran, String validationType, String name, Long parentGgid, IRdmTableSpi parentSpi, IRdmTableNaturalColumn fkGgidColumn, IRdmAuxiliaryGpksTableHandle parentGgidsTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder();

		// The delete text ends at the table name, so the first appendAndOp call must open the
		// where clause.
		b.append(" delete from ").append(getTable().getValidationTable());

		boolean first = true;
		// type
		if (validationType != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationTypeColumn()).append(" = ? ");
		}

		// name
		if (name != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationNameColumn()).append(" = ? ");
		}

		// parent ggids table
		if (parentGgidsTable != null) {
			first = appendAndOp(b, first);

			// delete validations for gpks whose parent ggid is in the table
			b.append(table.getGpkColumn()).append(" in (select c.").append(table.getGpkColumn()).append(" from ");
			// Children are looked up in the merged published and edit view with deleted rows
			// included, so validations of pending and deleted rows are cleared too.
			appendTableToSql(b, false, true);
			// Joins children to the listed parent ggids through the given foreign-key column; this
			// adds no placeholder.
			b.append(" c inner join ").append(parentGgidsTable).append(" ids on ids.").append(parentGgidsTable.getGgidColumn()).append(" = c.").append(fkGgidColumn);
			b.append(")");
		}

		// parent ggid
		if (parentGgid != null) {
			first = appendAndOp(b, first);

			// delete validations for gpks with the given parent ggid
			b.append(table.getGpkColumn()).append(" in (select c.").append(table.getGpkColumn()).append(" from ");
			appendTableToSql(b, false, true);
			// This placeholder is bound last, with the foreign-key column's type.
			b.append(" c where c.").append(fkGgidColumn).append(" = ? ");
			b.append(")");
		}

		IRdmExecute updStmt = tran.createExecute(b);

		int i = 1;
		if (validationType != null) {
			updStmt.setValue(i++, validationType, getTable().getValidationTypeColumn().getType());
		}
		if (name != null) {
			updStmt.setValue(i++, name, getTable().getValidationNameColumn().getType());
		}
		if (parentGgid != null) {
			updStmt.setValue(i++, parentGgid, fkGgidColumn.getType());
		}

		return updStmt;
	}

	/**
	 * Tells clearValidations whether the single id or the auxiliary-table values are gpks (ID) or
	 * ggids (GID).
	 */
	private static enum RdmGidIdType {
		GID, ID
	}

	/**
	 * Builds a delete on the validation table with up to four ANDed conditions: a type, a single
	 * gpk or ggid, a name list, and an auxiliary table. A ggid is turned into gpks through the
	 * union of published and edit rows, so pending rows count. With none of the arguments given,
	 * no where clause is written and the whole validation table is cleared.
	 */
	private IRdmExecute clearValidations(IRdmTransaction tran, String validationType, Collection<String> names, Long gpkOrGgid, IRdmAuxiliaryGpksTableHandle gpkdOrGgidAuxTable, RdmGidIdType gidIdType) {
		IRdmSqlBuilder b = tran.createSqlBuilder();

		// delete from validation table
		b.append(" delete from ").append(getTable().getValidationTable());

		// Set to false by the first appended condition; later conditions are then joined with and.
		boolean first = true;
		// type
		if (validationType != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationTypeColumn()).append(" = ? ");
		}

		// ggid/gpk
		if (gpkOrGgid != null) {
			first = appendAndOp(b, first);
			// id
			table.appendPk(b);

			switch (gidIdType) {
				case GID: {
					// update only if existing ggid exist
					b.append(" in (select t.");
					table.appendPk(b);
					b.append(" from (select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getTable()).append(" union all select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getEditTable()).append(") t where t.");
					table.appendGPk(b).append(" = ? )");
					break;
				}
				case ID:
					// ID mode compares the key directly with the bound value.
					b.append(" = ? ");
					break;
			}
		}

		// names
		if (names != null && names.size() > 0) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationNameColumn()).append(" in (");
			// One placeholder per name; the names are bound in iteration order further down.
			b.append(RdmSqlUtil.createSqlPlaceHoldersList(names.size()));
			b.append(") ");
		}

		// ids
		if (gpkdOrGgidAuxTable != null) {
			// Auxiliary-table condition: in ID mode its values are taken as gpks, in GID mode they
			// are mapped through t like the single ggid.
			first = appendAndOp(b, first);
			b.append(getTable().getGpkColumn()).append(" in ");

			switch (gidIdType) {
				case GID: {
					b.append(" (select t.");
					table.appendPk(b);
					b.append(" from ").append(gpkdOrGgidAuxTable);
					b.append(" ids inner join (select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getTable()).append(" union all select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getEditTable()).append(") t on t.");
					table.appendGPk(b);
					b.append(" = ids.");
					b.append(gpkdOrGgidAuxTable.getGpkColumn());
					b.append(")");
					break;
				}
				case ID:
					b.append(" (select ").append(gpkdOrGgidAuxTable.getGpkColumn()).append(" from ").append(gpkdOrGgidAuxTable).append(")");
					break;
			}
		}

		// Binding follows text order: type, then the gpk or ggid, then each name. The auxiliary
		// table adds no placeholder.
		IRdmExecute updStmt = tran.createExecute(b);

		int i = 1;
		if (validationType != null) {
			updStmt.setValue(i++, validationType, getTable().getValidationTypeColumn().getType());
		}

		if (gpkOrGgid != null) {
			updStmt.setValue(i++, gpkOrGgid, getTable().getGpkColumn().getType());
		}

		if (names != null && names.size() > 0) {
			for (String n : names) {
				updStmt.setValue(i++, n, getTable().getValidationNameColumn().getType());
			}
		}

		return updStmt;
	}

	/**
	 * The persistence layer appends the joining keyword that the first flag calls for and returns
	 * the flag to pass to the next call.
	 */
	private boolean appendAndOp(IRdmSqlBuilder b, boolean first) {
		return persistenceLayer.appendAndOp(b, first);
	}

	/**
	 * Three paths. With deleteValidations, every validation of the type for the gpk is removed,
	 * and a new row is inserted only if storeValidations is set. Without it, nothing happens
	 * unless storeValidations is set. In that case an existing row with the same gpk, type and
	 * name is updated, or a new one is inserted. Each statement runs immediately rather than being
	 * returned.
	 */
	@Override
	public void setValidations(IRdmTransaction tran, Long gpk, String type, String name, String messages, boolean deleteValidations, boolean storeValidations) {

		// remove existing validations
		if (deleteValidations) {
			IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getValidationTable());
			// The name is not part of this delete, so every message of this type for the gpk is
			// removed.
			IRdmExecute delStmt = tran.createExecute(b.at("delete from $validationTable$ where $validationTypeColumn$ = ? and $pk$ = ?"));
			delStmt.setValue(1, type, table.getValidationTypeColumn().getType());
			delStmt.setValue(2, gpk, table.getGpkColumn().getType());
			delStmt.execute();
			// no validations to store
			if (!storeValidations) {
				return;
			}
		} else {
			if (!storeValidations) {
				return;
			}

			// Search existing validation
			IRdmSelect select = tran.createSelect(tran.createSqlBuilder(getTable().getValidationTable()).at("select * from $validationTable$"),
					new IRdmTableNaturalColumn[]{getTable().getGpkColumn()}, null);
			// The filter asks for at most one row, which is enough to know whether a match exists.
			RdmFilterDefinition f = select.createFilter(0, 1);
			RdmFilterDefinition.IRdmMultiOperator andOp = f.createMultiOperator("and");
			// gpk
			andOp.addExpression(f.createBinaryOperator("=", f.createColumnExpression(getTable().getGpkColumn()), f.createLiteralExpression(gpk, getTable().getGpkColumn().getType())));
			// type
			andOp.addExpression(
					f.createBinaryOperator("=", f.createColumnExpression(getTable().getValidationTypeColumn()), f.createLiteralExpression(type, getTable().getValidationTypeColumn().getType())));
			// name
			andOp.addExpression(
					f.createBinaryOperator("=", f.createColumnExpression(getTable().getValidationNameColumn()), f.createLiteralExpression(name, getTable().getValidationNameColumn().getType())));
			// set root expression
			f.setRootExpression(andOp);

			// select() runs the filtered query; any row means this gpk, type and name triple is
			// already stored.
			if (select.select().size() > 0) {
				// update old one
				IRdmSqlBuilder b = tran.createSqlBuilder(table.getValidationTable());
				// Placeholders follow the text order: messages, gpk, type, name.
				IRdmExecute exec = tran.createExecute(b.at("update $validationTable$ set $validationResultColumn$ = ? where $pk$ = ? and $validationTypeColumn$ = ? and $validationNameColumn$ = ? "));
				exec.setValue(1, messages, getTable().getValidationResultColumn().getType());
				exec.setValue(2, gpk, getTable().getGpkColumn().getType());
				exec.setValue(3, type, getTable().getValidationTypeColumn().getType());
				exec.setValue(4, name, getTable().getValidationNameColumn().getType());
				exec.execute();
				return;
			}
		}

		// insert new validation to database
		IRdmExecute exec = tran.createExecute(createValidationSql(tran));
		exec.setValue(1, gpk, getTable().getGpkColumn().getType());
		exec.setValue(2, type, getTable().getValidationTypeColumn().getType());
		exec.setValue(3, name, getTable().getValidationNameColumn().getType());
		exec.setValue(4, messages, getTable().getValidationResultColumn().getType());
		exec.execute();
	}

	private IRdmSqlBuilder createValidationSql(IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getValidationTable());
		return b.at("insert into $validationTable$ ($pk$, $validationTypeColumn$, $validationNameColumn$, $validationResultColumn$) values(?, ?, ?, ?)");
	}

	/**
	 * Shortcut without a history date, parameter list, ids table or business date.
	 */
	@Override
	public void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, boolean showDeleted) {
		appendTableToSql(b, confirmedOnly, null, null, showDeleted, null);
	}

	/**
	 * Same as the private overload without an ids table; the placeholders of the history and
	 * business dates are added to nullColumnTypes.
	 */
	@Override
	public void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, List<IRdmSelect.RdmSelectParameter> nullColumnTypes, boolean showDeleted, RdmInfiniteDate businessDate) {
		appendTableToSql(b, confirmedOnly, historyDate, nullColumnTypes, showDeleted, null, businessDate);
	}

	/**
	 * Appends ( select a.* from (ROWS) a ), where ROWS are either published or history columns
	 * (confirmedOnly) or the merged published and edit view. ROWS can additionally be filtered by
	 * business date under the inner alias b and joined to an ids table. The fragment is fully
	 * parenthesised so callers can alias it.
	 */
	private void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, boolean showDeleted, IRdmAuxiliaryGpksTableHandle idsTable,
			RdmInfiniteDate businessDate) {
		b.append(" (select ");

		persistenceLayer.appendSelectNoMergeHint(b);

		b.append(" a.* ");
		// sub query
		b.append("from (select ");

		//select a.* from (select b.* from (select
		if (useBusinessDate(businessDate)) {
			// With a business date one more level is opened, so the date condition can be applied
			// to alias b before the rows reach a.
			b.append(" b.* ").append("from (select ");
		}

		if (confirmedOnly) {
			// confirmed columns
			GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

				@Override
				public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
					b.append(c);
				}
			});
			// In history mode the version's confirm number is output as well, since the rows then
			// come from the history table.
			if (historyDate != null) {
				b.append(",").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			}
			b.append(" from ");
			// Any placeholders for the history date are recorded in nullColumnTypes.
			appendConfirmedTableClause(b, historyDate, nullColumnTypes, businessDate);
		} else {
			// The merged view leaves out the confirm number, so this branch has no history mode.
			appendTableEditedToSql(b, showDeleted);
		}

		if (useBusinessDate(businessDate)) {
			b.append(") b ");
			b.append("where ");
			// The interval parameters go into the same list after any history-date ones, matching
			// the text order.
			businessDatesSpi.appendDateInInterval(b, "b", nullColumnTypes, businessDate);
			b.append(") a ");
		} else {
			b.append(") a ");
		}

		if (idsTable == null) {
			b.append(")");
		} else {
			// The inner join keeps only gpks present in the ids table. The closing parenthesis
			// follows the join so that it stays inside the fragment.
			b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = a.").append(table.getGpkColumn()).append(")");
		}
	}

	/**
	 * A business date applies only when the entity has business dates and a date was given.
	 */
	private boolean useBusinessDate(RdmInfiniteDate businessDate) {
		return businessDatesSpi != null && businessDate != null;
	}

	/**
	 * Appends a select of the confirmed table full outer joined with the edit table on the gpk, preferring edited values.
	 *
	 * @param b
	 * @param showDeleted
	 *            If <code>true</code> then deleted records are kept and the delete column is appended.
	 */
	protected void appendTableEditedToSql(IRdmSqlBuilder b, boolean showDeleted) {
		appendResultSetToSql(b, showDeleted);
		// confirmed table is aliased c, edit table e
		b.append(" from ").append(getTable().getTable());
		// A full outer join keeps published rows without edits and edit rows without a published
		// row.
		b.append(" c ").append(" full outer join ");
		b.append(getTable().getEditTable());
		b.append(" e ");
		// join edit table with confirmed table by pk
		b.append(" on e.").append(table.getGpkColumn()).append(" = c.").append(table.getGpkColumn());

		if (!showDeleted) {
			b.append(" where e.").append(table.getGpkColumn()).append(" is null or e.").append(getTable().getDeleteColumn()).append(" = 0 or ").append(getTable().getDeleteColumn()).append(" is null ");
		}
	}

	/**
	 * Creates select columns for entity table from edit and confirm table and appends them to builder, for example:
	 * <code>
	 * case when e.id is not null then e.name else c.name end as name
	 * </code>
	 *
	 * @param b
	 * @param showDeleted
	 */
	protected void appendResultSetToSql(IRdmSqlBuilder b, boolean showDeleted) {

		// Each column becomes case when e.gpk is not null then e.col else c.col end as col, so an
		// existing edit row overrides the published value even when its value is null.
		GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
				// if the record is in edit then return the edited value, otherwise the confirmed one
				b.append(" case when e.").append(RdmDefaultTableSpi.this.getTable().getGpkColumn()).append(" is not null then e.").append(c).append(" else c.");
				b.append(c).append(" end as ").append(c);

			}
		});

		// With showDeleted the delete flag is normalised to 0 or 1: a missing edit row or a flag
		// of 0 or null gives 0, and anything else gives 1.
		if (showDeleted) {
			b.append(", case when e.").append(getTable().getGpkColumn()).append(" is null or e.").append(getTable().getDeleteColumn()).append(" = 0 or e.");
			b.append(getTable().getDeleteColumn()).append(" is null then ").append(0);
			b.append(" else ").append(1).append(" end as ").append(getTable().getDeleteColumn());
		}
	}

	/**
	 * Without a history date the published table is used as is. With one, the history versions
	 * valid at that moment are chosen: the date lies between from and to, or the version is open
	 * (to null) and started at or before it. For a version from 10 to 20, time 15 qualifies; time
	 * 25 qualifies only for an open version with from 10.
	 */
	private void appendConfirmedTableClause(IRdmSqlBuilder b, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmInfiniteDate businessDate) {
		// without a history date the confirmed table is used
		if (historyDate == null) {
			b.append(getTable().getTable());
		} else {
			RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
			b.append(ht).append(" where ").append("(").append("? between ").append(ht.getFromHistoryColumn()).append(
					" and ").append(ht.getToHistoryColumn());
			b.append(") or ").append("(").append(ht.getToHistoryColumn()).append(" is null and ").append("? >= ")
			.append(ht.getFromHistoryColumn()).append(")");

			// Both placeholders take the same date, typed as the from-history column. They are
			// recorded only when a list is given.
			if (nullColumnTypes != null) {
				nullColumnTypes.add(new IRdmSelect.RdmSelectParameter(ht.getFromHistoryColumn().getType(), historyDate));
				nullColumnTypes.add(new IRdmSelect.RdmSelectParameter(ht.getFromHistoryColumn().getType(), historyDate));
			}
		}
	}

	/**
	 * Builds the all-history select with its parameter list. The output columns come from
	 * createAllHistoryColumns, and the gpk and confirm-number columns are passed as the second
	 * column array.
	 */
	@Override
	public IRdmSelect createAllHistorySelect(IRdmTransaction tran, Set<String> tags, Boolean withoutTags, IRdmManagerSpi managerSpi, Long atHcn, Long publishedAtHcn, RdmInfiniteDate businessDate) {
		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		return tran.createSelect(createAllHistorySelect(tags, managerSpi, withoutTags, atHcn, publishedAtHcn, parameters, tran, businessDate), createAllHistoryColumns(),
				new IRdmTableNaturalColumn[]{getTable().getGpkColumn(), getTable().getHistoryTable().getHistoryConfirmNumberColumn()}, parameters);
	}

	/**
	 * Output columns: data columns, then the hidden columns holding previous values, then the
	 * user, the computed edit state, statements, to-time, from-time, confirm number and
	 * to-confirm-number.
	 */
	private IRdmTableNaturalColumn[] createAllHistoryColumns() {
		List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
		// from table
		IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
		Collections.addAll(columns, naturalColumns);
		naturalColumns = getTable().getHiddenColumns1();
		Collections.addAll(columns, naturalColumns);

		// from history table
		columns.add(getTable().getHistoryTable().getUsernameColumn());
		columns.add(getTable().getEditStateColumn());
		columns.add(getTable().getHistoryTable().getStatementsColumn());
		columns.add(getTable().getHistoryTable().getToHistoryColumn());
		columns.add(getTable().getHistoryTable().getFromHistoryColumn());
		columns.add(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
		columns.add(getTable().getHistoryTable().getToHistoryConfirmNumberColumn());

		return columns.toArray(new IRdmTableNaturalColumn[]{});
	}

	/**
	 * Selects every history version (alias c) with its predecessor's values (alias p, supplied by
	 * appendAllHistoryFromTables) and a computed edit state. The result is then narrowed by tags,
	 * by the absence of tags, by a confirm number, by a published confirm number and by a business
	 * date. Parameters are added to the list in the order their placeholders are written.
	 */
	private IRdmSqlBuilder createAllHistorySelect(Set<String> tags, IRdmManagerSpi managerSpi, Boolean withoutTags, Long atHcn,
		Long publishedAtHcn, List<IRdmSelect.RdmSelectParameter> parameters, IRdmTransaction tran, RdmInfiniteDate businessDate) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = table.getHistoryTable();
		b.append("select ");
		b.append("c.").append(ht.getToHistoryColumn()).append(",");
		b.append("c.").append(ht.getFromHistoryColumn()).append(",");
		b.append("c.").append(ht.getUsernameColumn()).append(",");
		b.append("c.").append(ht.getStatementsColumn()).append(",");
		b.append("c.").append(ht.getHistoryConfirmNumberColumn()).append(",");
		b.append("c.").append(ht.getToHistoryConfirmNumberColumn()).append(",");
		// The state expression sees the history key and to-time and is output under the entity's
		// edit-state column.
		RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getToHistoryColumn());
		b.append(" as ").append(getTable().getEditStateColumn());
		IRdmTableNaturalColumn[] columns = getTable().getColumns();
		for (IRdmTableNaturalColumn c : columns) {
			b.append(",").append("c.").append(c);
		}
		IRdmTableNaturalColumn[] hiddenColumns = getTable().getHiddenColumns1();
		// Previous values go under getHiddenColumns1, aligned by index with getColumns.
		for (int i = 0; i < columns.length; i++) {
			IRdmTableNaturalColumn c = columns[i];
			b.append(",").append("p.").append(c).append(" as ").append(hiddenColumns[i]);
		}
		appendAllHistoryFromTables(b);

		boolean whereNotAdded = true;
		// Tag filter: only versions carrying one of the tags at their own confirm number are kept;
		// the left join combined with is not null acts as an inner join. A version carrying two of
		// the tags appears twice.
		if (tags != null && tags.size() > 0) {
			IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
			b.append(" left join ").append(tagTable.getName()).append(" t on t.").append(tagTable.getTagNameColumn());
			b.append(" in  (");
			for (int i = 0; i < tags.size(); i++) {
				if (i > 0) {
					b.append(",");
				}
				b.append("?");
			}
			// Tags are bound in the set's iteration order, the same order in which the
			// placeholders were counted out above.
			for (String tag : tags) {
				parameters.add(new IRdmSelect.RdmSelectParameter(tagTable.getTagNameColumn().getType(), tag));
			}
			b.append(") and t.").append(tagTable.getHistoryConfirmNumberColumn()).append(" = c.")
			.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			b.append(" and t.").append(tagTable.getPrimaryKeyColumn()).append(" = c.").append(getTable().getGpkColumn());
			b.append(" where t.").append(tagTable.getTagNameColumn()).append(" is not null ");
			whereNotAdded = false;
		}

		// withoutTags is unboxed, so it must not be null. It keeps versions with no tag at all at
		// their confirm number.
		if (withoutTags) {
			IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
			b.append(" left join ").append(tagTable.getName()).append(" tw on ");
			b.append(" tw.").append(tagTable.getHistoryConfirmNumberColumn()).append(" = c.")
			.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			b.append(" and tw.").append(tagTable.getPrimaryKeyColumn()).append(" = c.")
			.append(getTable().getGpkColumn());
			b.append(" where tw.").append(tagTable.getTagNameColumn()).append(" is null ");
			whereNotAdded = false;
		}

		// Versions current at confirm number N: started at or before N and not ended by N. For N =
		// 5, a version with hcn 3 and thcn 7 qualifies, while one with thcn 5 does not.
		if (atHcn != null) {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			IRdmTableNaturalColumn thcn = table.getHistoryTable().getToHistoryConfirmNumberColumn();
			IRdmTableNaturalColumn hcn = table.getHistoryTable().getHistoryConfirmNumberColumn();
			b.append("((c.").append(hcn).append(" <= ? ");
			b.append(") and (c.").append(thcn).append(" is null or ? < c.").append(thcn).append("))");
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), atHcn));
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), atHcn));
		}

		// Keeps only versions created by exactly that confirm.
		if (publishedAtHcn != null) {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			IRdmTableNaturalColumn hcn = table.getHistoryTable().getHistoryConfirmNumberColumn();
			b.append("(c.").append(hcn).append(" = ?)");
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), publishedAtHcn));
		}

		// The business filter from <= d and to >= d is inclusive at both ends; an interval from 1
		// to 10 contains d = 10.
		if (ignoreBusinessDate(businessDatesSpi, businessDate)) {
			// NOP
		} else {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			b.append("(c.").append(businessDatesSpi.getFromColumn().getName()).append(" <= ? and c.")
			.append(businessDatesSpi.getToColumn().getName()).append(" >=?)");
			parameters.add(new IRdmSelect.RdmSelectParameter(businessDatesSpi.getFromColumn().getType(), businessDate.getDate()));
			parameters.add(new IRdmSelect.RdmSelectParameter(businessDatesSpi.getToColumn().getType(), businessDate.getDate()));
		}
		return b;
	}

	/**
	 * Lets the persistence layer write the from clause over the history table, with predecessor
	 * access through thcn and hcn on the key. The select lists around it refer to the current
	 * version as c and, in createAllHistorySelect, to the predecessor as p.
	 */
	private void appendAllHistoryFromTables(IRdmSqlBuilder b) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmTableNaturalColumn thcn = ht.getToHistoryConfirmNumberColumn();
		IRdmTableNaturalColumn hcn = ht.getHistoryConfirmNumberColumn();
		IRdmTableNaturalColumn gpk = ht.getPrimaryKeyColumn();
		persistenceLayer.appendAllHistoryFromTables(b, ht.getPhysicalTable(), thcn, hcn, new IRdmTableNaturalColumn[]{gpk});
	}

	/**
	 * Builds a view comparing master rows with the selected input tables. The first part lists
	 * every master row (published or edited, plus new representants when showRepresentants) with
	 * an edit state aggregated over the inputs. A union all part per input then adds that input's
	 * rows whose key is not in the master, as NEW rows. The select, its paging filter and the
	 * column aliases are returned in the messenger.
	 */
	@Override
	public RdmCreateFindInputsMainRowsMessenger createFindInputsMainRows(Collection<RdmTableInput> selectedInputTables,
		IRdmTransaction tran, int offset, int count, CaseCapableString username, boolean incrementalCompare, boolean editedMode,
		Date historyDate, boolean showRepresentants, Collection<String> comparedColumnNames, IRdmAuxiliaryGpksTableHandle idsTable, RdmInfiniteDate businessDate, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		// An empty prefix resolves $pk$ and $gpk$ from the published table.
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getTable()});
		IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(vp);
		// Aliases i1, i2, ... are created for the entity columns and the mapped input columns; the
		// select lists below output under these aliases.
		RdmCreateFindInputsMainRowsMessenger m = createInputsMainAliases(selectedInputTables, true, b);

		// Registers the output columns: gpk, ggid, edit state, the confirm number in history mode,
		// every alias, and finally the generated SOURCEID, ROWID and ORDER columns, which the next
		// lines fetch back by name.
		createInputsMainRowsColumns(b, m, selectedInputTables, historyDate, !editedMode, true, false);
		IRdmTableNaturalColumn sourceIdColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.SOURCEID);

		IRdmTableNaturalColumn orderColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ORDER_COLUMN);

		IRdmTableNaturalColumn rowidColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN);

		// Short aliases for the per-gpk sums in subquery c: d counts inputs that say DELETED, c
		// counts inputs that differ, ctt counts inputs that have the row.
		String deletedColname = "d";
		String changedColname = "c";
		String countColname = "ctt";
		// select i.Pk as pk, i.gpk as gpk, i.order, i.confirmNo
		b.at("select i." + "$pk$" + ",");
		b.at("i.$gpk$,");
		// Master rows have no order value; the input union parts fill this column from the input's
		// order column instead.
		persistenceLayer.appendNullLiteral(b, b.getParameters(), orderColumn);
		b.append(" as ").append(orderColumn).append(",");
		// The confirm number is output only when published data is read at a history date.
		if (inputsHistoryMode(editedMode, historyDate)) {
			b.append("i.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
		}

		// case when i={i1.gpk ... in} then N when c={c.cnt} then D when {c.dcnt =
		// c.cnt} then D when c.c>0 then C else U
		List<InputTableOrRepresentantTable> inputsIncludingRepresentants = new ArrayList<RdmDefaultTableSpi.InputTableOrRepresentantTable>();
		// inputs holds only real input tables; inputsIncludingRepresentants may also start with
		// the representants part, which has index 0 in the aliases i0, i1, ...
		List<InputTableOrRepresentantTable> inputs = new ArrayList<RdmDefaultTableSpi.InputTableOrRepresentantTable>();
		if (showRepresentants) {
			inputsIncludingRepresentants.add(new InputTableOrRepresentantTable());
		}
		for (RdmTableInput it : selectedInputTables) {
			inputsIncludingRepresentants.add(new InputTableOrRepresentantTable(it));
			inputs.add(new InputTableOrRepresentantTable(it));
		}
		int inputsIncludingRepresentantsSize = inputsIncludingRepresentants.size();
		// Edit state of a master row, checked in order: the new-record condition on the gpk gives
		// NEW; no input has the row gives DELETED; every input that has it says DELETED gives
		// DELETED; some input differs gives CHANGED; otherwise UNCHANGED. With two inputs, one
		// equal and one differing, ctt is 2, d is 0 and c is 1, so the state is CHANGED.
		if (inputsIncludingRepresentantsSize > 0) {
			b.append("case ").append("when i.").append(table.getGpkColumn())
			.append(RdmSqlUtil.isImportedRecordNewByGpkCondition()).append("then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(countColname).append(" = 0 then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(countColname).append(" = c.").append(deletedColname).append(" then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(changedColname).append(" > 0 then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.CHANGED.toString(), getTable().getEditStateColumn());
			b.append(" else ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.UNCHANGED.toString(), getTable().getEditStateColumn());
			b.append(" end as ").append(getTable().getEditStateColumn()).append(",");
		} else {
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" as ").append(getTable().getEditStateColumn()).append(",");
		}
		// select i.gpk as rowid, table name as sourceid
		b.append("i.").append(table.getGpkColumn()).append(" as ").append(rowidColumn).append(",");
		// Master rows use their gpk as row id and the entity's name as source id, so a row can be
		// traced back to the table it came from.
		persistenceLayer.appendStringLiteral(b, getTable().getName1(), sourceIdColumn);
		b.append(" as ").append(sourceIdColumn);

		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
			b.append(",");
			b.append("i.").append(c);
			b.append(" as ").append(alias);
		}
		// Input columns do not exist for master rows, so typed null literals fill their aliases.
		for (RdmTableInput it : selectedInputTables) {
			for (RdmInputColumn c : it.getInputColumns(true)) {
				IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
				b.append(",");
				persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
				b.append(" as ").append(alias);
			}
		}

		b.append(" from ");
		// The master union is written here as i and again as m inside the count subquery; each
		// copy adds its own parameters at its own position.
		appendTableUnionRepresentantsTableToSql(editedMode, historyDate, b, b.getParameters(), showRepresentants, idsTable, businessDate,
			username, representantsTable);
		b.append(" i ");


		// Subquery c yields one row per gpk with the three sums. These are computed over the
		// master joined to each input i0, i1, ... by key and then grouped.
		if (inputsIncludingRepresentantsSize > 0) {
			// per-row sums of deleted, changed and present inputs
			b.append(" inner join (");
			b.append("select ").append(table.getGpkColumn()).append(",");
			b.append("sum(o.").append(deletedColname).append(") as ").append(deletedColname).append(",");
			b.append("sum(o.").append(changedColname).append(") as ").append(changedColname).append(",");
			b.append("sum(o.").append(countColname).append(") as ").append(countColname);

			b.append(" from (");
			b.append("select ");
			b.append("m.").append(table.getGpkColumn()).append(",");

			// d gets one term per input: 1 when that input's row is marked DELETED, otherwise 0.
			for (int i = 0; i < inputsIncludingRepresentantsSize; i++) {
				String inputAlias = "i" + i;
				if (i > 0) {
					b.append(" + ");
				}
				b.append("case when ");
				b.append(inputAlias).append(".").append(getTable().getEditStateColumn());
				b.append(" = '").append(RdmRowEditState.DELETED.toString()).append("' then 1 ");
				b.append(" else 0 end ");
			}
			b.append(" as ").append(deletedColname).append(',');
			// ctt gets one term per input: 1 when that input has a row with this key.
			for (int i = 0; i < inputsIncludingRepresentantsSize; i++) {
				String inputAlias = "i" + i;
				if (i > 0) {
					b.append(" + ");
				}
				b.append("case when ");
				b.append(inputAlias).append(".").append(table.getGpkColumn());
				b.append(" is not null then 1 else 0 end ");
			}
			b.append(" as ").append(countColname).append(',');

			// Without compared columns every master row adds 1 to c. The outer case still tests
			// NEW and the delete counts before it, so such a row ends up CHANGED unless one of
			// those applies.
			if (comparedColumnNames.size() == 0) {
				b.append(" 1 ");
			} else {
				int ia = 0;
				for (InputTableOrRepresentantTable input:inputsIncludingRepresentants) {
					// Presence is tested on the order column for inputs and on the gpk for the
					// representants part, which has no order column.
					IRdmTableNaturalColumn notNullColumn = input.hasOrderColumn()?input.getOrderColumn():table.getGpkColumn();
					String inputAlias = "i" + ia++;
					if (ia>1) {
						b.append(" + ");
					}
					b.append("case when ");
					b.append(inputAlias).append('.').append(notNullColumn);
					b.append(" is null ");
					
					// An input adds 0 when it has no row, or when all compared columns it maps
					// equal the master's. If it maps none of the compared columns, only its
					// presence decides.
					Collection<InputColumn> mappedInputColumns = input.getMappedInputColumns(comparedColumnNames);
					if (!mappedInputColumns.isEmpty()) {
						b.append(" or (");
						GwtIterableUtils.appendJoinCollection(b,
							mappedInputColumns,
								" and ",
								new GwtIterableUtils.IRdmItemAppender<InputColumn, IRdmSqlBuilder>() {
	
									@Override
									public void append(IRdmSqlBuilder b, InputColumn c) {
										appendEqualsCond(b, inputAlias, "m", c.getNaturalColumn(), c.getMappedColumnName());
									}
								});
						b.append(" ) ");
					}
					b.append(" then 0 else 1 end ");
				}
			}
			b.append(" as ").append(changedColname);
			b.append(" from ");
			
			appendTableUnionRepresentantsTableToSql(editedMode, historyDate, b, b.getParameters(), showRepresentants, idsTable, businessDate,
				username, representantsTable);
			b.append(" m ");

			int ia = 0;
			// Aliases i0, i1, ... are assigned in the same order as in the sums above; both loops
			// walk inputsIncludingRepresentants.
			for (final InputTableOrRepresentantTable input:inputsIncludingRepresentants) {
				final String inputAlias = "i" + ia++;
				b.append(" left join ");
				input.appendFromSelect(b, b.getParameters(), username, representantsTable);
				b.append(" ").append(inputAlias);
				b.append(" on ");
				b.append(inputAlias).append(".").append(input.getPrimaryKeyColumn()).append(" = m.").append(table.getGpkColumn());
			}
			// Grouping by gpk collapses the joined rows to one per key.
			b.append(") o ").append("group by ").append("o.").append(table.getGpkColumn()).append(") ").append("c");
			b.append(" on ");
			b.append("c.").append(table.getGpkColumn());
			b.append(" = i.").append(table.getGpkColumn());
			// incrementalCompare keeps only master rows that at least one input contains.
			if (incrementalCompare) {
				b.append(" and c.").append(countColname).append(" <> 0 ");
			}
		}
		// With no inputs there is nothing to compare, so the always-false condition drops every
		// master row.
		if (inputsIncludingRepresentantsSize==0 && incrementalCompare) {
			// no inputs to compare with, so no stored rows are returned
			b.append(" where 0 = 1 ");
		}
		
		// For each input, rows whose key is neither a master gpk nor a new representant gpk are
		// added as NEW. That input's own columns are filled and every other input's columns are
		// null.
		for (InputTableOrRepresentantTable unionIt : inputs) {
			IRdmTableNaturalColumn editStateColumnName = table.getEditStateColumn();
			b.append(" union ").append(" all ");
			b.append("select ");
			String inputAlias = "i";
			b.append(inputAlias).append(".").append(unionIt.getPrimaryKeyColumn()).append(",");
			// ggid
			IRdmTableNaturalColumn ggidColumn = unionIt.getGroupPrimaryColumn();
			// Input tables have no ggid, so a typed null keeps the union's column count and types
			// aligned.
			if (ggidColumn == null) {
				persistenceLayer.appendNullLiteral(b, b.getParameters(), table.getGgidColumn());
				b.append(" as ").append(table.getGgidColumn()).append(",");
			} else {
				b.append(inputAlias).append(".").append(ggidColumn);
				b.append(",");
			}
			// order
			if (unionIt.hasOrderColumn()) {
				b.append(inputAlias).append('.').append(unionIt.getOrderColumn()).append(" as ").append(orderColumn).append(",");
			} else {
				persistenceLayer.appendNullLiteral(b, b.getParameters(), orderColumn);
				b.append(" as ").append(orderColumn).append(" ,");
			}
			// confirmNo
			if (inputsHistoryMode(editedMode, historyDate)) {
				persistenceLayer.appendNullLiteral(b, b.getParameters(),
					getTable().getHistoryTable().getHistoryConfirmNumberColumn());
				b.append(" as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
			}
			// EDIT_STATE
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
			b.append(" as ").append(getTable().getEditStateColumn()).append(",");
			// ROWID_COLUMN
			b.append(inputAlias).append('.').append(unionIt.getOrderColumn()).append(" as ").append(rowidColumn).append(",");
			// SOURCEID
			persistenceLayer.appendStringLiteral(b, unionIt.getName(), sourceIdColumn);
			b.append(" as ").append(sourceIdColumn);

			// Entity columns the input does not map become typed nulls; mapped ones are read from
			// the input under the same column name.
			for (IRdmTableNaturalColumn c : getTable().getColumns()) {
				IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
				if (unionIt.isMappedColumn(c)) {
					b.append(",");
					b.append(inputAlias).append(".").append(c);
					b.append(" as ").append(alias);
				} else {
					b.append(",");
					persistenceLayer.appendNullLiteral(b, b.getParameters(), c);
					b.append(" as ").append(alias);
				}
			}

			for (InputTableOrRepresentantTable it : inputs) {
				// Only the input being unioned supplies its mapped columns; the others get typed
				// nulls so every union part lists the same columns in the same order.
				if (ObjectUtils.objectsEqual(it, unionIt)) {
					for (InputColumn c : it.getMappedInputColumns(null)) {
						IRdmTableNaturalColumn alias = c.getAlias(m);
						b.append(", ");
						b.append(inputAlias).append(".").append(c.getNaturalColumn());
						b.append(" as ").append(alias);
					}
				} else {
					for (InputColumn c : it.getMappedInputColumns(null)) {
						IRdmTableNaturalColumn alias = c.getAlias(m);
						b.append(",");
						persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
						b.append(" as ").append(alias);
					}
				}
			}
			// The input is read through appendFromSelect, which applies the user filter for inputs
			// that have a username column.
			b.append(" from ");
			unionIt.appendFromSelect(b, b.getParameters(), username, representantsTable);
			b.append(" ").append(inputAlias);
			// Anti-join: ids lists master gpks (confirmed or edited, depending on editedMode)
			// plus, with representants, new representant gpks. Input rows matching any of them are
			// skipped by the is null test.
			b.append(" left join (").append("select ids2.").append(table.getGpkColumn()).append(" from (");
			appendAllIdsSelect(b, !editedMode, historyDate, b.getParameters(), businessDate);
			b.append(") ids2 ");
			if (showRepresentants) {
				b.append(" union all ");
				// only new records of the representants table
				b.append("select ids1.").append(table.getGpkColumn()).append(" from ");
				appendRepresentantsTable(username, representantsTable, b, b.getParameters());
				b.append(" ids1 where ids1.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());
			}
			b.append(" ) ids on ").append(inputAlias).append(".");
			b.append(unionIt.getPrimaryKeyColumn());
			b.append(" = ").append("ids").append(".").append(table.getGpkColumn());
			b.append(" where ").append("ids").append(".").append(table.getGpkColumn()).append(" is null ");
			// Inputs with a username column are read only for the current user; the parameter is
			// registered right after its placeholder.
			if (unionIt.getUsernameColumn() != null) {
				b.append(" and ").append(inputAlias).append(".").append(unionIt.getUsernameColumn()).append(" = ").append("? ");
				b.registerParameter(unionIt.getUsernameColumn().getType(), username);
			}
			// Rows that the input marks DELETED are not offered as new; rows with a null state
			// are.
			b.append(" and (").append("i").append(".").append(editStateColumnName).append(" <> '")
			.append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ").append("or ").append(inputAlias).append(".").append(editStateColumnName)
			.append(" is null)");
		}
		
		// Paging goes through a filter. The messenger translates column names for that filter and
		// keeps the select and filter for the caller.
		IRdmSelect select = tran.createSelect(b);
		RdmFilterDefinition filter = select.createFilter(offset, count);
		filter.setColumnNamesTranslator(m);
		m.setFilter(filter);
		m.setSelect(select);
		return m;
	}

    /**
     * Implementace rozhraní {@link IRdmTableSpi}.
     */

    /**
     * Pro účely union selectů
     */
    public static class InputColumn {
        /**
         * Exactly one of the two fields is set: an input column mapped to the entity, or an entity
         * column used by the representants part.
         */
        private final RdmInputColumn inputColumn;
        private final IRdmTableNaturalColumn column;

        public InputColumn(RdmInputColumn inputColumn) {
            this.inputColumn = inputColumn;
            column = null;
        }

        public InputColumn(IRdmTableNaturalColumn column) {
            this.column = column;
            inputColumn = null;
        }

        /**
         * The column as it is named in its own table, input or entity.
         */
        public IRdmTableNaturalColumn getNaturalColumn() {
            if (inputColumn != null)
                return inputColumn.getNaturalColumn();
            else
                return column;
        }

        /**
         * The entity column it is compared with: the column itself, or the entity column that the
         * input column is mapped to.
         */
        public IRdmTableNaturalColumn getMappedColumnName() {
            if (column != null)
                return column;
            else
                return inputColumn.getMappedColumn().asNaturalColumn();
        }

        /**
         * Type of whichever column is set.
         */
        public RdmColumnType getType() {
            if (inputColumn != null)
                return inputColumn.getType();
            else
                return column.getType();
        }

        /**
         * The alias registered in the messenger for whichever of the two is set.
         */
        public IRdmTableNaturalColumn getAlias(RdmCreateFindInputsMainRowsMessenger m) {
            if (inputColumn == null)
                return m.getAliasForColumn(column);
            return m.getAliasForColumn(inputColumn);
        }
    }


    /**
     * Pro účely union selectů
     */
    private class InputTableOrRepresentantTable {
        /**
         * null pro representantsTable
         */
        private final RdmTableInput input;
        /**
         * Columns of the input, or, for the representants part, every non-generated data column of
         * the entity.
         */
        private final List<InputColumn> columns = new ArrayList<InputColumn>();

        /**
         * Representants part: input stays null, which the accessors below test to fall back on the
         * entity's representants values.
         */
        InputTableOrRepresentantTable() {
            this.input = null;

            for (IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                this.columns.add(new InputColumn(c));
            }
        }

        /**
         * Input part: mapped input columns only, the same set used for its aliases.
         */
        InputTableOrRepresentantTable(RdmTableInput input) {
            this.input = input;

            for (RdmInputColumn c : input.getInputColumns(true)) {
                this.columns.add(new InputColumn(c));
            }
        }

        /**
         * Representant rows have no order column.
         */
        public boolean hasOrderColumn() {
            return input != null;
        }

        public IRdmTableNaturalColumn getOrderColumn() {
            return input != null ? input.getOrderColumn() : null;
        }

        /**
         * Used as the literal source id, so union rows can be traced to their table.
         */
        public String getName() {
            if (input == null)
                return table.getRepresentantsTable().getSqlName();
            else
                return input.getName();
        }

        /**
         * An input with a username column is wrapped in a subquery filtered by the user and adds
         * one parameter at that point; representants are appended by appendRepresentantsTable.
         */
        public void appendFromSelect(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters,
                CaseCapableString username,
                RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
            if (input != null) {
                if (input.getUsernameColumn() == null) {
                    b.append(input.getPhysicalTable().getTable());
                } else {
                    b.append("(")
                            .append("select * from ").append(input.getPhysicalTable().getTable()).append(" where ")
                            .append(input.getUsernameColumn()).append(" = ?")
                            .append(")");
                    parameters.add(new IRdmSelect.RdmSelectParameter(input.getUsernameColumn().getType(), username));
                }
            } else {
                appendRepresentantsTable(username, representantsTable, b, parameters);
            }
        }

        /**
         * For the representants part every entity column counts as mapped.
         */
        public boolean isMappedColumn(IRdmTableNaturalColumn c) {
            if (input == null)
                return true;
            return input.getMappedColumn(c) != null;
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            if (input != null) {
                return input.getUsernameColumn();
            }
            return null;
        }

        /**
         * Key used to match the part against master gpks: the entity gpk for representants, the
         * input table's primary column otherwise.
         */
        public IRdmTableNaturalColumn getPrimaryKeyColumn() {
            if (input == null)
                return table.getGpkColumn();
            else
                return input.getPhysicalTable().getPrimaryColumn();
        }

        /**
         * Only representants carry a ggid; input parts output a typed null instead.
         */
        public IRdmTableNaturalColumn getGroupPrimaryColumn() {
            if (input == null)
                return table.getGgidColumn();
            else
                return null;
        }

        /**
         * null returns all columns, the same list object held by this part. Otherwise only columns
         * whose natural name is listed are returned; {NAME} keeps only the NAME column.
         */
        public Collection<InputColumn> getMappedInputColumns(Collection<String> columnNames) {
            Collection<InputColumn> comparedColumns = new ArrayList<>();

            if (columnNames == null)
                return columns;

            for (InputColumn ic : this.columns) {
                if (columnNames.contains(ic.getNaturalColumn().getName()))
                    comparedColumns.add(ic);
            }
            return comparedColumns;
        }
    }

    /**
     * History mode applies only when published data is read at a history date, not in edited mode;
     * the confirm number column is then added.
     */
    private boolean inputsHistoryMode(boolean editedMode, Date historyDate) {
        return !editedMode && historyDate != null;
    }

    /**
     * Appends (select ii.cols [, ii.hcn] from VIEW ii [union all select r.cols [, null hcn] from
     * representants r where new]). This gives the master rows, published or merged with edits
     * according to editedMode, plus new representant rows. Both parts list the same columns so
     * that union all lines up.
     */
    private void appendTableUnionRepresentantsTableToSql(boolean editedMode, final Date historyDate, IRdmSqlBuilder b,
            Collection<IRdmSelect.RdmSelectParameter> parameters, boolean showRepresentants,
            IRdmAuxiliaryGpksTableHandle idsTable, RdmInfiniteDate businessDate, CaseCapableString username,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
        b.append("(select ");
        //appedjoin columns společné
        GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",",
                new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn i) {
                b.append("ii.").append(i);
            }
        });

        //sloupec s verzní historií
        if (inputsHistoryMode(editedMode, historyDate))
            b.append(",").append("ii.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());

        b.append(" from ");
        // editedMode false reads confirmed rows only, possibly at historyDate. Deleted rows are
        // excluded in both modes.
        appendTableToSql(b, !editedMode, historyDate, parameters, false, idsTable, businessDate);
        b.append(" ii ");

        // Only new representant rows are added, selected by the new-record condition on the gpk;
        // existing ones are already part of the master.
        if (showRepresentants) {
            b.append(" union all select ");
            //appedjoin columns společné

            GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",",
                    new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                @Override
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn i) {
                    b.append("r.").append(i);
                }
            });

            //sloupec s verzní historií
            if (inputsHistoryMode(editedMode, historyDate)) {
                b.append(",");
                persistenceLayer.appendNullLiteral(b, parameters,
                        getTable().getHistoryTable().getHistoryConfirmNumberColumn());
                b.append(" as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
            }

            b.append(" from ");
            appendRepresentantsTable(username, representantsTable, b, parameters);
            b.append(" r where r.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());
        }
        b.append(") ");
    }

    /**
     * The plain table without any user filter; createFindInputsDependentRows adds the user
     * condition itself.
     */
    private void appendSelectedInputs(IRdmSqlBuilder b, RdmTableInput input) {
        b.append(input.getPhysicalTable().getTable());
    }

    /**
     * Assigns sequential aliases i1, i2, ... first to every entity column and then to each input
     * column, each generated so it does not clash with existing names. Entity columns also get a
     * string alias ci1, ci2, ... for their changed flag. With three entity columns and one input
     * column the aliases are i1 to i3 (ci1 to ci3) and i4.
     */
    private RdmCreateFindInputsMainRowsMessenger createInputsMainAliases(Collection<RdmTableInput> selectedInputTables,
            boolean mappedOnly, IRdmStatements.IRdmSqlSelectBuilder b) {

        RdmCreateFindInputsMainRowsMessenger m = new RdmCreateFindInputsMainRowsMessenger();

        int aliasIndex = 1;

        //hlavní tabulka
        //k tomu alias na změněny columns
        for (IRdmTableNaturalColumn c : getTable().getColumns()) {
            String alias = "i" + (aliasIndex++);
            IRdmTableNaturalColumn aliasCol =
                    b.generateNonExistingColumns(new Object[] { alias, c.getType() })[0];

            IRdmTableNaturalColumn aliasChangedCol = b.generateNonExistingColumns(
                    new Object[] { "c" + alias, RdmColumnType.STRING })[0];

            m.put(c, aliasCol, getTable().isNonGenerated(c), aliasChangedCol);
        }
        for (RdmTableInput it : selectedInputTables) {
            for (RdmInputColumn c : it.getInputColumns(mappedOnly)) {
                String alias = "i" + (aliasIndex++);
                IRdmTableNaturalColumn aliasCol =
                        b.generateNonExistingColumns(new Object[] { alias, c.getType() })[0];

                m.put(c, aliasCol);
            }
        }
        return m;
    }

    /**
     * confirmedOnly lists gpks from the published table or from the history at the given date.
     * Otherwise it lists gpk and ggid of published rows union edit rows.
     */
    private void appendAllIdsSelect(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmInfiniteDate businessDate) {
        if (confirmedOnly) {
            b.append(" select ");
            b.append(table.getGpkColumn()).append(" from ");
            appendConfirmedTableClause(b, historyDate, nullColumnTypes, businessDate);
        } else {
            appendAllEditedIdsSelect(b);
        }
    }

    @Override
    public void appendAllEditedIdsSelect(IRdmSqlBuilder b) {
        appendAllEditedIdsSelect(b, true, false);
    }

    /**
     * Lists published gpks union edit gpks, with their ggid when gpk is true. union removes
     * duplicate pairs, so a row that is both published and edited appears once when both carry the
     * same ggid. With editedRowsOnlyInEditedState only published rows without an edit row and edit
     * rows in state Edited are listed.
     */
    private void appendAllEditedIdsSelect(IRdmSqlBuilder b, boolean gpk, boolean editedRowsOnlyInEditedState) {
        b.append(" select c.");
        b.append(table.getGpkColumn());
        if (gpk)
            b.append(",c.").append(table.getGgidColumn());

        b.append(" from ").append(getTable().getTable()).append(" c ");
        if (editedRowsOnlyInEditedState) {
            //left join
            b.append(" left join ").append(table.getEditTable()).append(" e on e.").append(table.getGpkColumn())
            .append(" = c.").append(table.getGpkColumn());
            //ktere nemaji zaznam v editacni tabulce
            b.append(" where e.").append(table.getGpkColumn()).append(" is null ");
        }

        b.append(" union select e.").append(table.getGpkColumn());
        if (gpk)
            b.append(", e.").append(table.getGgidColumn());

        b.append(" from ").append(getTable().getEditTable()).append(" e ");
        if (editedRowsOnlyInEditedState)
            b.append(" where e.").append(table.getWorkflowStateColumn()).append(" = '").append("Edited").append("'");
    }

    /**
     * Registers the columns the messenger will translate. These are the keys and edit state, the
     * confirm number in history mode, each entity alias with its changed-flag alias when asked,
     * the input aliases, and three generated columns whose references are stored in the messenger.
     */
    private void createInputsMainRowsColumns(IRdmStatements.IRdmSqlSelectBuilder b, RdmCreateFindInputsMainRowsMessenger m, Collection<RdmTableInput> selectedInputTables,
            final Date historyDate, boolean confirmedOnly, boolean mappedOnly, boolean addChangedColumns) {

        b.registerColumn(getTable().getGpkColumn());
        b.registerColumn(getTable().getGgidColumn());
        b.registerColumn(getTable().getEditStateColumn());

        if (historyDate != null && confirmedOnly) {
            //v historickem modu se vraci i ConfirmNumber
            b.registerColumn(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
        }

        //hlavní tabulka
        for (IRdmTableNaturalColumn c : getTable().getColumns()) {
            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
            b.registerColumn(alias);

            if (addChangedColumns) {
                IRdmTableNaturalColumn changedAlias = m.getChangedAliasForColumn(c);
                b.registerColumn(changedAlias);
            }
        }
        for (RdmTableInput unionIt : selectedInputTables) {
            for (RdmInputColumn c : unionIt.getInputColumns(mappedOnly)) {
                b.registerColumn(m.getAliasForColumn(c));
            }
        }

        // Generated in name and type pairs: index 0 is SOURCEID (string), 1 is ROWID and 2 is
        // ORDER (both long).
        IRdmTableNaturalColumn[] generatedColumns = b.generateNonExistingColumns(
                new Object[] { IRdmSelect.RdmGeneratedColumnNames.SOURCEID, RdmColumnType.STRING, IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.ORDER_COLUMN, RdmColumnType.LONG_INTEGER });

        b.registerColumn(m.setSourceIdColumn(generatedColumns[0]));
        b.registerColumn(generatedColumns[1]);
        b.registerColumn(m.setOrderColumn(generatedColumns[2]));
    }

    /**
     * Vrací select řádků ze vstupních tabulek (a případně representantů) pro jeden gpk,
     * porovnaných s hlavní tabulkou.
     */
    @Override
    public RdmCreateFindInputsMainRowsMessenger createFindInputsDependentRows(IRdmTransaction tran,
            Collection<RdmTableInput> selectedInputTables, int offset, int count, CaseCapableString username, Long gpk,
            boolean editMode, final Date historyDate, boolean showRepresentants, Collection<String> comparedColumnNames,
            RdmInfiniteDate businessDate,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {

        // Builds a select over a, the rows of every selected input (and of representants) for one
        // gpk, inner joined to the master row m with that gpk. Each row's state is DELETED when
        // the input says so, UNCHANGED when all compared columns equal the master, and CHANGED
        // otherwise. Every entity column also gets its own changed flag.
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();

        RdmCreateFindInputsMainRowsMessenger m = createInputsMainAliases(selectedInputTables, false, b);
        // Changed-flag aliases are registered here, and all input columns are covered, not only
        // mapped ones.
        createInputsMainRowsColumns(b, m, selectedInputTables, null, !editMode, false, true);

        IRdmTableNaturalColumn rowIdColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN);
        IRdmTableNaturalColumn sourceIdColumn = m.getSourceIdColumn();
        IRdmTableNaturalColumn orderColumn = m.getOrderColumn();


        b.append("select ");

        //nasstavuje zmenovy stavy
        b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = a.")
        .append(getTable().getEditStateColumn()).append(" then '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER);
        b.append("' when ");

        // The compared columns are picked from the entity by name; a null result is treated below
        // as comparing every column.
        Collection<IRdmTableNaturalColumn> comparedColumns = table.getColumns(comparedColumnNames);
        // Writes 0 = 0 followed by the equality of each compared non-gpk column, so a row with
        // nothing to compare is UNCHANGED.
        appendInputsEqualsCondition(b, "a", "m", m, comparedColumns);

        b.append(" then '").append(RdmRowEditState.UNCHANGED.toString()).append("' ");
        b.append(" else '").append(RdmRowEditState.CHANGED.toString()).append("' ");
        b.append(" end ").append(getTable().getEditStateColumn());
        b.append(",a.").append(table.getGpkColumn()).append(",");
        b.append("a.").append(table.getGgidColumn()).append(",");
        b.append("a.").append(orderColumn).append(",");
        b.append("a.").append(rowIdColumn).append(",");

        // In history mode a parameter bound to null supplies the confirm number column.
        if (inputsHistoryMode(editMode, historyDate)) {
            b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
            b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), null);
        }

        for (IRdmTableNaturalColumn alias : m.getAllAliases()) {
            b.append("a.").append(alias).append(",");
        }

        b.append("a.").append(sourceIdColumn);



        // One flag per entity column: case when a.alias equals m.column then UNCHANGED else
        // CHANGED, output under its changed alias.
        for (IRdmTableNaturalColumn cn : m.getColumns()) {
            b.append(",");

            IRdmTableNaturalColumn al = m.getAliasForColumn(cn);
            IRdmTableNaturalColumn alc = m.getChangedAliasForColumn(cn);

            // Columns that are not compared are always flagged UNCHANGED.
            if (comparedColumns == null ||comparedColumns.contains(cn)) {
                b.append("case when ");
                appendEqualsCond(b, "a", "m", al, cn);
                b.append(" then '").append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER)
                .append("' else '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' end ");
            } else {
                b.append("'").append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER).append("'");
            }
            b.append(" as ").append(alc);
        }

        b.append(" from (");

        //namapovane na default columny

        GwtIterableUtils.appendJoinCollection(b, selectedInputTables, "union all",
                new GwtIterableUtils.IRdmItemAppender<RdmTableInput, IRdmStatements.IRdmSqlSelectBuilder>() {

            @Override
            public void append(IRdmStatements.IRdmSqlSelectBuilder b, RdmTableInput unionIt) {

                // Each input part selects the input's rows whose key equals the bound gpk; the
                // parts are joined with union all.
                b.append(" select ");
                b.append("i.").append(unionIt.getPhysicalTable().getPrimaryColumn()).append(",");
                persistenceLayer.appendNullLiteral(b, b.getParameters(), table.getGgidColumn());
                b.append(" as ").append(table.getGgidColumn()).append(",");

                // The input's order column serves as both order and row id, so each input row
                // stays distinguishable.
                b.append("i.").append(unionIt.getPhysicalTable().getOrderColumn()).append(" as ").append(orderColumn).append(",");
                b.append("i.").append(unionIt.getPhysicalTable().getOrderColumn()).append(" as ").append(rowIdColumn).append(",");

                //stav upravy
                b.append("i.").append(getTable().getEditStateColumn()).append(",");

                //prazdne cislo potvrzeni pro historicky mod
                if (historyDate != null) {
                    b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
                    b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), null);
                }

                persistenceLayer.appendStringLiteral(b, unionIt.getName(), sourceIdColumn);
                b.append(" as ").append(sourceIdColumn);

                for (IRdmTableNaturalColumn c : getTable().getColumns()) {
                    IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                    RdmInputColumn mappedColumn = unionIt.getMappedColumn(c);
                    b.append(",");
                    if (mappedColumn != null) {
                        b.append("i.");
                        b.append(c);
                    } else {
                        persistenceLayer.appendNullLiteral(b, b.getParameters(), c);
                    }

                    b.append(" as ").append(alias);
                }

                //namapovane natural
                for (RdmTableInput it : selectedInputTables) {
                    if (ObjectUtils.objectsEqual(it, unionIt)) {
                        //vzdy vse
                        for (RdmInputColumn c : it.getInputColumns(false)) {
                            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);

                            b.append(", i.").append(c.getNaturalColumn());
                            b.append(" as ").append(alias);
                        }
                    } else {
                        for (RdmInputColumn c : it.getInputColumns(false)) {
                            IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                            b.append(",");
                            persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
                            b.append(" as ").append(alias);
                        }
                    }
                }
                b.append(" from ");
                appendSelectedInputs(b, unionIt);
                b.append(" i ");

                // Each input part registers its own gpk parameter, so there is one per input, in
                // text order.
                b.append(" where  i.").append(unionIt.getPhysicalTable().getPrimaryColumn()).append(" = ? ");
                b.registerParameter(getTable().getGpkColumn().getType(), gpk);

                if (unionIt.getUsernameColumn() != null) {
                    b.append(" and i.").append(unionIt.getUsernameColumn()).append(" = ? ");
                    b.registerParameter(unionIt.getUsernameColumn().getType(), username);
                }

            }
        });


        // The representants part has no key filter of its own; the join with m on the bound gpk
        // restricts it, and only rows with a positive gpk are taken.
        if (showRepresentants) {
            if (selectedInputTables.size() > 0)
                b.append(" union all ");

            b.append(" select ");
            b.append("i.").append(table.getGpkColumn()).append(",");
            b.append("i.").append(table.getGgidColumn()).append(",");
            b.append("i.").append(table.getGpkColumn()).append(" as ").append(orderColumn).append(",");
            b.append("i.").append(table.getGpkColumn()).append(" as ").append(rowIdColumn).append(",");

            //stav upravy
            b.append("i.").append(getTable().getEditStateColumn()).append(",");

            if (historyDate != null) {
                b.append("? as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
                b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(),
                        null);
            }

            persistenceLayer.appendStringLiteral(b, table.getRepresentantsTable().getSqlName(), sourceIdColumn);
            b.append(" as ").append(sourceIdColumn);

            for (IRdmTableNaturalColumn c : getTable().getColumns()) {
                IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                b.append(",i.").append(c).append(" as ").append(alias);
            }

            for (RdmTableInput it : selectedInputTables) {
                for (RdmInputColumn c : it.getInputColumns(false)) {
                    IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
                    b.append(",");
                    persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
                    b.append(" as ").append(alias);
                }
            }

            b.append(" from ");
            appendRepresentantsTable(username, representantsTable, b, b.getParameters());
            b.append(" i ");

            b.append(" where i.").append(table.getGpkColumn()).append(" > 0 ");
        }

        // The master union, aliased m, is written with its own parameters after all the input
        // ones.
        b.append(") a inner join ");
        //join s mastrem
        appendTableUnionRepresentantsTableToSql(editMode, historyDate, b, b.getParameters(), showRepresentants, null, businessDate,
                username, representantsTable);

        // The master gpk placeholder comes last and is registered right after it.
        b.append(" m on m.").append(table.getGpkColumn()).append(" = ? and a.").append(table.getGpkColumn())
        .append(" = m.").append(table.getGpkColumn());
        b.registerParameter(getTable().getGpkColumn().getType(), gpk);

        IRdmSelect select = tran.createSelect(b);
        RdmFilterDefinition filter = select.createFilter(offset, count);
        filter.setColumnNamesTranslator(m);

        m.setFilter(filter);
        m.setSelect(select);

        return m;
    }

	/**
	 * Appends 0 = 0 and then, when there are compared non-gpk entity columns, and (aliasT.alias =
	 * mainT.column ...) through the persistence layer. The gpk is skipped because both sides are
	 * already joined on it.
	 */
	private void appendInputsEqualsCondition(final IRdmSqlBuilder b, final String aliasT, final String mainT, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger m, Collection<IRdmTableNaturalColumn> columnNames) {
		b.append(" 0 = 0 ");

		List<IRdmTableNaturalColumn> cols1 = new ArrayList<>();
		List<IRdmTableNaturalColumn> cols2 = new ArrayList<>();

		// The messenger limits the comparison to non-generated entity columns that are also among
		// columnNames.
		for (final IRdmTableNaturalColumn cn : m.getMainNonGeneratedColumns(columnNames)) {
			if (table.isGpk(cn)) {
				continue;
			}

			cols1.add(m.getAliasForColumn(cn));
			cols2.add(cn);
		}

		if (!cols1.isEmpty()) {
			b.append(" and (");
			persistenceLayer.appendEqualsCond(b, (b1, params) -> { b1.append(aliasT); }, (b1, params) -> { b1.append(mainT);}, cols1.toArray(new IRdmTableNaturalColumn[0]), cols2.toArray(new IRdmTableNaturalColumn[0]), null, true);
			b.append(") ");
		}
	}

	/**
	 * Equality of one column pair under two aliases, written by the persistence layer.
	 */
	private void appendEqualsCond(IRdmSqlBuilder b, final String alias1, final String alias2, IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2) {
		persistenceLayer.appendEqualsCond(b, (b1, params) -> { b1.append(alias1);}, (b1, params) -> { b1.append(alias2);}, column1, column2, null, true);
	}

	/**
	 * Quotes a source id as an SQL literal, doubling any embedded quote: a'b becomes 'a''b'.
	 */
	protected String getSourceIdClause(final String sourceId) {
		// quotes are doubled so the id stays a single SQL literal
		return "'" + (sourceId == null ? null : sourceId.replace("'", "''")) + "'";
	}

	/**
	 * Merges representant rows into the edit table in queue order. It copies changed or deleted
	 * published rows, updates existing edit rows, records the touched edit ids, inserts new rows
	 * when NEW is requested, and deletes new rows flagged deleted. Columns named in
	 * unmergedColumnNames are left out; if no allowed column remains, an empty compound is
	 * returned.
	 */
	@Override
	public IRdmExecute createMergeFromRepresentantsTable(IRdmTransaction tran, IRdmTableNaturalColumn idsRepresentantsColumn, List<RdmColumn> allowedColumns, RdmSession session, List<RdmPhysicalDescriptionsForInput> inputTables, String[] unmergedColumnNames, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmDefaultColumnValues defaultValues, IRdmAuxiliaryGpksTableHandle outImportedIdsTable, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle idsRepresentantsTable, Collection<String> rowsSqlRestrictions) {
		RdmCompoundExecute execute = new RdmCompoundExecute();

		final Set<String> unmergedColumnNamesSet = new HashSet<>();
		if (unmergedColumnNames != null) {
			unmergedColumnNamesSet.addAll(Arrays.asList(unmergedColumnNames));
		}

		final List<RdmColumn> allowedColumnsMerged = new ArrayList<>();
		for (RdmColumn c : allowedColumns) {
			if (!unmergedColumnNamesSet.contains(c.getName())) {
				allowedColumnsMerged.add(c);
			}
		}
		if (allowedColumnsMerged.size() > 0) {
			// Both sequences are updated before the next() calls made while the statements below
			// are built.
			sequence.update(tran);
			groupSequence.update(tran);

			createInsertPublishedRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, moveToPublish, mergeEditStates, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);

			createUpdateEditedRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, moveToPublish, mergeEditStates, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);

			// Queued after the copy and update steps, so the recorded ids include edit rows that
			// those steps create.
			addEMergeFromRepresentantsEditedIds(outImportedIdsTable, tran, execute, idsRepresentantsTable);

			if (RdmUtil.contains(mergeEditStates, RdmEditedState.NEW, RdmEditedState.class)) {
				createInsertNewRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, inputTables, moveToPublish, defaultValues, outImportedIdsTable, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);
			}

			// Edit rows flagged deleted that have no published row are removed last, after every
			// insert and update.
			addDeleteNewDeletedRecords(tran, idsRepresentantsTable, execute, rowsSqlRestrictions);
		}
		return execute;
	}

	/**
	 * Records every edit row whose key is in the allowed representant ids into
	 * outImportedIdsTable, with 0 in its ggid column. Nothing is queued without an output table.
	 * The template variables are served from a map built once per call.
	 */
	private void addEMergeFromRepresentantsEditedIds(IRdmAuxiliaryGpksTableHandle outImportedIdsTable, IRdmTransaction tran, RdmCompoundExecute execute, final IRdmAuxiliaryGpksTableHandle gpksRepresentantsTable) {
		if (outImportedIdsTable != null) {
			IRdmSqlBuilder b = tran.createSqlBuilder();
			b.append("insert into $ids$ ($idspk$, $idsgpk$) select e.$pk$, 0 from $et$ e inner join $allowedids$ r on r.$rpk$ = e.$pk$", new IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider() {
				private Map<String, Object> vn2v = RdmUtil.asMap(
						"ids", outImportedIdsTable,
						"idspk", outImportedIdsTable.getGpkColumn(),
						"idsgpk", outImportedIdsTable.getGgidColumn(),
						"pk", getTable().getEditTable().getPrimaryKeyColumn(),
						"et", getTable().getEditTable(),
						"allowedids", gpksRepresentantsTable,
						"rpk", gpksRepresentantsTable.getGpkColumn());

				@Override
				public Collection<String> variableNames() {
					return vn2v.keySet();
				}

				@Override
				public Object getValue(String variable) {
					return vn2v.get(variable);
				}
			});
			execute.addExecute(tran.createExecute(b));
		}
	}

	/**
	 * Inserts new representant rows into the edit table under real keys. The gpk becomes the next
	 * sequence value minus the representant gpk, and the ggid is kept when positive or shifted the
	 * same way otherwise. With gpkIncrement 1000 a representant gpk of -3 becomes 1003. The queued
	 * follow-ups rewrite input and representant keys to the new gpks, fill generated columns and
	 * output ids, and update both sequences.
	 */
	private void createInsertNewRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran, List<RdmColumn> columns, RdmCompoundExecute compoundExecute, List<RdmPhysicalDescriptionsForInput> inputTables, boolean moveToPublish, RdmDefaultColumnValues defaultValues, IRdmAuxiliaryGpksTableHandle outImportedIdsTable, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, Collection<String> rowsSqlRestrictions) {
		Collection<Rdm1NRelationship> allowedRelationships = getRelationships(columns);
		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

		IRdmSqlBuilder b = tran.createSqlBuilder();

		b.append("insert into ").append(getTable().getEditTable()).append("(");

		b.append(getTable().getEditTable().getUsernameColumn());
		b.append(",");

		b.append(getTable().getEditTable().getWorkflowStateColumn());
		b.append(",");

		b.append(getTable().getEditTable().getDeleteColumn());
		b.append(",");

		b.append(getTable().getGpkColumn());
		b.append(",");

		b.append(getTable().getGgidColumn());
		for (RdmColumn c : columns) {
			b.append(",");
			b.append(c.asNaturalColumn());
		}

		// Complement default values cover columns outside the merge list; they are inserted as
		// literals so the new rows still get them.
		for (RdmColumnValue cv : defaultValues.getComplementColumnValues(columns)) {
			b.append(",");
			b.append(cv.getColumn());
		}

		// columns with foreign key references
		for (Rdm1NRelationship r : allowedRelationships) {
			// Foreign-key ggid columns of 1:N relationships are inserted as null.
			b.append(",");
			b.append(r.getFkGgidColumn());
		}

		// The username placeholder comes first; the workflow state from the confirm strategy
		// follows as a literal.
		b.append(") select ?,'").append(computeWorkflowState(moveToPublish));
		b.append("',");

		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getUsernameColumn().getType(), session.getUsername()));

		b
				.append("case when '")
				.append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER)
				.append("' = ")
				.append(table.getEditStateColumn())
				.append(" then ")
				.append(1)
				.append(" else ").append(0)
				.append(" end");
		b.append(",");

		// ? - i.gpk, where the placeholder is bound to gpkIncrement.
		b.append("? - i.").append(table.getGpkColumn());
		b.append(",");

		// next() is taken once for the whole statement. Distinct negative representant gpks give
		// distinct edit gpks above the increment: -3 and -5 give 1003 and 1005.
		final long gpkIncrement = sequence.next();
		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getGpkColumn().getType(), Long.valueOf(gpkIncrement)));

		// Positive group ids are kept, so a new row can join an existing group; other ggids are
		// shifted by the next group value.
		b.append("case when i.").append(getTable().getGgidColumn()).append(">0 then i.").append(getTable().getGgidColumn()).append(" else ? - i.").append(getTable().getGgidColumn()).append(" end ");

		final long ggidIncrement = groupSequence.next();
		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getGgidColumn().getType(), Long.valueOf(ggidIncrement)));

		for (final RdmColumn c : columns) {
			b.append(",");
			// A column with an nvl default gets nvl(i.col, default) through the persistence layer;
			// other columns are copied as they are.
			final RdmColumnValue defaultColumnValue = defaultValues.getNvlValue(c);
			if (defaultColumnValue != null) {
				persistenceLayer.appendNvl(
						new IRdmPersistenceLayer.IRdmSqlFragmentAppender() {
							@Override
							public void append(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters) {
								b.append("i.").append(c.asNaturalColumn());
							}
						},
						new IRdmPersistenceLayer.IRdmSqlExpressionAppender() {
							@Override
							public void append(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters) {
								persistenceLayer.appendLiteral(b, defaultColumnValue.getValue(), defaultColumnValue.getColumn(), parameters);
							}

							@Override
							public RdmColumnType getType() {
								return c.getType();
							}

							@Override
							public Integer getDbSizeType() {
								return c.asNaturalColumn().getDbSizeType();
							}
						}
				).append(b, parameters);
			} else {
				b.append("i.").append(c.asNaturalColumn());
			}
		}

		for (RdmColumnValue cv : defaultValues.getComplementColumnValues(columns)) {
			b.append(",");

			persistenceLayer.appendLiteral(b, cv.getValue(), cv.getColumn(), parameters);
		}

		// columns with foreign key references
		for (Rdm1NRelationship r : allowedRelationships) {
			b.append(",");
			persistenceLayer.appendNullLiteral(b, null, r.getFkGgidColumn());
		}

		b.append(" from ");

		// appendRepresentantsTable may add the user parameter here, after all the parameters
		// above, in text order.
		appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);

		b.append(" i ");
		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn());
		b.append(" = i.").append(table.getGpkColumn());

		// Only new representant rows, and only those listed in the allowed ids table.
		b.append(" where i.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());

		IRdmExecute execute = tran.createExecute(b);

		// Parameters were added in text order during building, so they are bound from index 1 in
		// list order.
		int i = 1;
		for (IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i ++, p.getValue(), p.getType());
		}

		compoundExecute.addExecute(execute);

		// For each input table, rows with generated negative keys are given the matching new edit
		// gpk.
		for (RdmPhysicalDescriptionsForInput input : inputTables) {
			updateInputGeneratedPkFromInsertedEditedRows(tran, gpkIncrement, compoundExecute, input);
		}

		// Representant rows get the same rewrite, so they keep pointing at their new edit rows.
		updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, compoundExecute, representantsTable, session.getUsername());

		// Generated columns of the new rows are filled one row at a time after the insert.
		updateGeneratedColumnsAfterMerge(tran, defaultValues.getComplementGeneratedColumnValues(columns), gpkIncrement, compoundExecute);

		addMergeFromRepresentantsIdsAferInsert(compoundExecute, gpkIncrement, tran, outImportedIdsTable);

		// The sequence updates are queued last so they run after the inserted rows exist.
		updateSequence(tran, compoundExecute, sequence);
		updateSequence(tran, compoundExecute, groupSequence);
	}

	/**
	 * Queues an execute that, when run, selects every edit gpk above gpkIncrement and updates each
	 * row with freshly generated values, one update per row. Nothing is queued when there are no
	 * generated columns. setValue does nothing because the execute binds its own values.
	 */
	private void updateGeneratedColumnsAfterMerge(final IRdmTransaction tran, final Collection<RdmColumnValue> generatedColumns, final long gpkIncrement, RdmCompoundExecute compoundExecute) {
		if (generatedColumns.size() > 0) {
			compoundExecute.addExecute(new IRdmExecute() {
				@Override
				public void setValue(int i, Object id, RdmColumnType type) {
				}

				@Override
				public long execute() {

					IRdmSqlBuilder updateBuilder = tran.createSqlBuilder(table.getEditTable());
					updateBuilder.at("update $editTable$ set ");
					GwtIterableUtils.appendJoinCollection(updateBuilder, generatedColumns, ",", new GwtIterableUtils.IRdmItemAppender<RdmColumnValue, IRdmSqlBuilder>() {
						@Override
						public void append(IRdmSqlBuilder b, RdmColumnValue i) {
							b.append(i.getColumn()).append(" = ? ");
						}
					});
					updateBuilder.at(" where $pk$ = ?");

					final IRdmExecute updateStmt = tran.createExecute(updateBuilder);
					IRdmStatements.IRdmSqlSelectBuilder selectBuilder = tran.createSqlSelectBuilder(table.getEditTable());
					// The edit rows above gpkIncrement include every row created by the insert,
					// since their gpks are gpkIncrement plus a positive amount.
					selectBuilder.at("select $pk$ from $editTable$ where $pk$ > ?");
					selectBuilder.registerColumn(table.getGpkColumn());
					IRdmSelect selectStmt = tran.createSelect(selectBuilder);
					RdmFilterDefinition filter = selectStmt.createFilter();
					filter.setValue(1, gpkIncrement, table.getGpkColumn().getType());
					// selectBig feeds rows to the processor one by one; returning true asks it to
					// continue.
					selectStmt.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
						@Override
						public boolean process(IRdmRow r) {
							Long gpk = table.getGpk(r);
							int i = 1;
							for (RdmColumnValue c : generatedColumns) {
								updateStmt.setValue(i ++, c.generate(tran), c.getColumn().getType());
							}
							updateStmt.setValue(i ++, gpk, table.getGpkColumn().getType());
							updateStmt.execute();
							return true;
						}
					});
					return 0;
				}
			});
		}
	}

	/**
	 * Records the newly inserted edit rows, those with gpk above gpkIncrement, in the output ids
	 * table with 0 in its ggid column.
	 */
	private void addMergeFromRepresentantsIdsAferInsert(RdmCompoundExecute compoundExecute, final long gpkIncrement, final IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle outImportedIdsTable) {
		if (outImportedIdsTable != null) {
			IRdmSqlBuilder b = tran.createSqlBuilder();
			b.append("insert into $ids$($idspk$, $idsgpk$) select e.$pk$,0 from $ed$ e where e.$pk$ > ?",
					new IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider() {
				private final Map<String, Object> vn2v = RdmUtil.asMap(
						"ids", outImportedIdsTable,
						"idspk", outImportedIdsTable.getGpkColumn(),
						"idsgpk", outImportedIdsTable.getGgidColumn(),
						"pk", getTable().getEditTable().getPrimaryKeyColumn(),
						"ed", getTable().getEditTable());

				@Override
				public Collection<String> variableNames() {
					return vn2v.keySet();
				}

				@Override
				public Object getValue(String variable) {
					return vn2v.get(variable);
				}
			});
			IRdmExecute execute = tran.createExecute(b);
			execute.setValue(1, gpkIncrement, getTable().getEditTable().getPrimaryKeyColumn().getType());
			compoundExecute.addExecute(execute);
		}
	}

	protected void updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmCompoundExecute compoundExecute, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
		compoundExecute.addExecute(updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, representantsTable, username));
	}

	/**
	 * Same as below with bound variables.
	 */
	protected IRdmBatchUpdate updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
		return updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, representantsTable, username, true);
	}

	/**
	 * Rewrites negative representant keys to the new edit gpks. A representant row with pk -3
	 * matches the edit row with gpk 1003 when gpkIncrement is 1000, because 1003 - 1000 = 3 =
	 * -(-3). User representants are restricted to the user. With useBoundVariables false the
	 * increment and the quoted username are written into the text instead of being bound.
	 */
	protected IRdmBatchUpdate updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username, boolean useBoundVariables) {
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(tran.createSqlBuilder().append(getTable().getEditTable()));

		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

		IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] {"e", getTable().getEditTable(), "r", representantsTable}));
		b.at("n.$epk$ - ");
		if (useBoundVariables) {
			b.append("?");
			parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getEditTable().getPrimaryKeyColumn().getType(), Long.valueOf(gpkIncrement)));
		}
		else {
			b.append(Long.toString(gpkIncrement));
		}
		// Only rows with a negative key are touched, which keeps existing representants unchanged.
		b.at(" = -$rrepresentantsTable$.$rpk$ and $rrepresentantsTable$.$rpk$ < 0");
		if (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity) {
			b.at(" and $rrepresentantsTable$.$rusernameColumn$ = ");
			if (useBoundVariables) {
				parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getUsernameColumn().getType(), username));
				b.append("?");
			}
			else {
				b.append("'").append(username).append("'");
			}
		}
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, parameters);

		// The representant key takes the edit table's key from the matched source row.
		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = Collections.singletonList(
				new IRdmStatements.RdmUpdateColumnsPair(getTable().getRepresentantsTable().getPrimaryKeyColumn(), getTable().getEditTable().getPrimaryKeyColumn()));

		IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[] {getTable().getRepresentantsTable().getPrimaryKeyColumn()};

		return tran.createUpdate(representantsTable.getPhysicalTable(), srcSql, whereClause, setColumns, dstKeyColumns);
	}

	/**
	 * Same rewrite for an input table. The increment is written literally, so the where part
	 * carries no parameters, and only keys meeting the new-record condition are changed.
	 */
	protected void updateInputGeneratedPkFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmCompoundExecute compoundExecute, RdmPhysicalDescriptionsForInput input) {
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(tran.createSqlBuilder().append(getTable().getEditTable()));

		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append(" n.").append(getTable().getGpkColumn()).append(" - ");

		b.append(Long.toString(gpkIncrement));

		b.append(" = -").append(input.getTable()).append(".").append(input.getPrimaryColumn());
		// check for generated id
		b.append(" and ").append(input.getTable()).append(".").append(input.getPrimaryColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());

		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, Collections.emptyList());

		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<>();
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(input.getPrimaryColumn(), getTable().getGpkColumn()));

		IRdmExecute updateExecute = tran.createUpdate(input.getTable().getPhysicalTable(), srcSql, whereClause, setColumns, input.getKeyColumns());

		compoundExecute.addExecute(updateExecute);
	}

	/**
	 * Wraps localSequence.update(tran) in an execute, so it runs at its place in the compound
	 * queue rather than while statements are being built.
	 */
	private static void updateSequence(final IRdmTransaction tran, RdmCompoundExecute compoundExecute, final IRdmSequence localSequence) {
		compoundExecute.addExecute(new IRdmExecute() {
			@Override
			public void setValue(int i, Object id, RdmColumnType type) {
			}

			@Override
			public long execute() {
				localSequence.update(tran);
				return 1;
			}
		});
	}

	/**
	 * Returns not allowed columns from given list of allowed columns
	 */
	private List<IRdmTableNaturalColumn> getNotAllowedColumns(List<RdmColumn> allowedColumns) {
		// Data columns that are neither gpk nor group key and are not contained in any allowed
		// column. They are copied unchanged from the published row.
		List<IRdmTableNaturalColumn> notAllowedColumns = new ArrayList<>();
		for (IRdmTableNaturalColumn nc : getTable().getColumns()) {
			// add to not allowed columns those which are neither keys nor allowed
			if (!table.isGpk(nc) && !table.isGroupPrimaryKey(nc) && !containsColumn(nc, allowedColumns)) {
				notAllowedColumns.add(nc);
			}
		}
		return notAllowedColumns;
	}

	private boolean containsColumn(IRdmTableNaturalColumn nc, List<RdmColumn> allowedColumns) {
		for (RdmColumn c : allowedColumns) {
			if (c.containsColumn(nc)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compute work flow state of merged rows.
	 */
	protected String computeWorkflowState(boolean moveToPublish) {
		return confirmStrategySpi.computeWorkflowState(moveToPublish);
	}

	/**
	 * Copies published rows into the edit table for representant rows that match a published gpk
	 * and have no edit row yet. The rows must also be listed in the allowed ids, pass the state
	 * filter, and either differ from the published row or be marked deleted. Allowed columns take
	 * the representant's values (the published ones for deletions); keys and columns that are not
	 * allowed come from the published row. The method returns early when neither CHANGED nor
	 * DELETED is requested.
	 */
	private void createInsertPublishedRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran, List<RdmColumn> allowedColumns, RdmCompoundExecute compoundExecute, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmPhysicalRepresentantsTableForEntity representantsTable, final IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, final Collection<String> rowsSqlRestrictions) {
		if (!RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class) && 
			!RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class)) {
			return;
		}
		List<IRdmTableNaturalColumn> notAllowedColumns = getNotAllowedColumns(allowedColumns);
		Collection<Rdm1NRelationship> allowedRelationships = getRelationships(allowedColumns);
		Collection<RdmMNRelationship> allowedMNRelationships = getMNRelationships(allowedColumns);
		
		IRdmSqlBuilder b = tran.createSqlBuilder();
		
		List<RdmSelectParameter> parameters = new ArrayList<>();
	
		b.append(" select ps.* from ");
		b.append(" (select ");
		
		// The username is written inline, as is the workflow state after it.
		persistenceLayer.appendStringLiteral(b, session.getUsername(), getTable().getUsernameColumn());
		b.append(" as ").append(getTable().getUsernameColumn()).append(","); 
		b.append("'").append(computeWorkflowState(moveToPublish)).append("' as ").append(getTable().getWorkflowStateColumn()).append(","); // workflow_state
		// The delete flag is 1 when the representant is marked DELETED.
		b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); 
		b.append(" then ").append(1).append(" else ").append(0).append(" end").append(" as ").append(getTable().getDeleteColumn()).append(","); // delete
		b.append("p.").append(getTable().getGgidColumn()); // ggid
		b.append(",p.").append(getTable().getGpkColumn()); // gpk
		for (RdmColumn c : allowedColumns) {
			b.append(",");
			// For a deletion the published value is kept, so a deleted row is stored unchanged
			// apart from its flag.
			b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); // state_change
			b.append(" then ").append("p.").append(c.asNaturalColumn()).append(" else ").append("i.").append(c.asNaturalColumn()).append(" end");
			b.append(" as ");
			b.append(c.asNaturalColumn()); // any allowed column				
		}

		// Relationship ggid columns are kept from the published row only when the columns that
		// define them are unchanged; otherwise they become null.
		appendGeneratedFkNotEqualColumns("p", allowedRelationships, b);
		appendGeneratedMNNotEqualColumns("p", allowedMNRelationships, b);

		for (IRdmTableNaturalColumn c : notAllowedColumns) {
			b.append(",");
			b.append("p").append(".").append(c);
		}

		b.append(" from (select * from ");
		b.append(representantsTable);
		// For user representants only the current user's rows are read, through a bound parameter.
		if (representantsTable instanceof RdmPhysicalUserRepresentantsTableForEntity) {
			RdmPhysicalUserRepresentantsTableForEntity userRepresentantsTable = (RdmPhysicalUserRepresentantsTableForEntity) representantsTable;
			b.append(" where ").append(userRepresentantsTable.getUsernameColumn()).append(" = ? ");
			parameters.add(new RdmSelectParameter(userRepresentantsTable.getUsernameColumn().getType(), session.getUsername()));
		}
		b.append(") i ");
		b.append(" left join ").append(getTable().getEditTable()).append(" e on e.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		b.append(" inner join ").append(getTable().getTable()).append(" p on p.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		// Rows that already have an edit row are handled by
		// createUpdateEditedRowsFromRepresentantsTable instead.
		b.append(" where e.").append(table.getGpkColumn()).append(" is null "); // must not exists edited record for the same gpk
		
		appendMergeRepresentantEditStateCondition(mergeEditStates, b);
		appendMergeEqualCondition(allowedColumns, b, "p", "i", false);
		b.append(" ) ps "); 		
		// The restrictions apply to the assembled rows ps, so they can refer to any column of the
		// new edit row.
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		
		
		// Column list in the same order as the select list. It declares the select's columns and
		// also serves as both source and target column list of the insert.
		Collection<IRdmTableNaturalColumn> columns = new ArrayList<>();
		columns.add(getTable().getUsernameColumn());
		columns.add(getTable().getWorkflowStateColumn());
		columns.add(getTable().getDeleteColumn());
		columns.add(getTable().getGgidColumn());
		columns.add(getTable().getGpkColumn());
		
		for (RdmColumn c : allowedColumns) {
			columns.add(c.asNaturalColumn());
		}
		registerGeneratedFkColumns(allowedRelationships, columns);
		registerGeneratedMNColumns(allowedMNRelationships, columns);		
		columns.addAll(notAllowedColumns);
		
		// The select is created now, but its rows are read only when the queued execute calls
		// insertIntoTable, so earlier steps in the queue are already applied.
		final IRdmSelect selectInsert = tran.createSelect(b, columns.toArray(new IRdmTableNaturalColumn[0]), null, parameters);
		compoundExecute.addExecute(new IRdmExecute() {
			
			@Override
			public void setValue(int i, Object value, RdmColumnType type) {
			}
			
			@Override
			public long execute() {
				return selectInsert.insertIntoTable(table.getEditTable().getPhysicalTable(), columns.toArray(new IRdmTableNaturalColumn[0]), columns.toArray(new IRdmTableNaturalColumn[0]), false, Optional.empty());
			}
		});
		
	}

	/**
	 * Append rows sql restrictions if not empty
	 */
	protected void appendRowsSqlRestrictions(final Collection<String> rowsSqlRestrictions, IRdmSqlBuilder b) {
		// ANDs every restriction, each in parentheses, as a where clause. Nothing is appended for
		// an empty collection; the collection itself must not be null.
		if (!rowsSqlRestrictions.isEmpty()) {
			b.append(" where ");
			GwtIterableUtils.appendJoinCollection(b, rowsSqlRestrictions, " and ", new IRdmItemAppender<String, IGwtStringBuilder>() {
				@Override
				public void append(IGwtStringBuilder b, String i) {
					b.append("(").append(i).append(")");
				}
			});
		}
	}

	/**
	 * Adds a state filter only when exactly one of CHANGED and DELETED is requested. CHANGED alone
	 * keeps CHANGED or null states, and DELETED alone keeps DELETED. With both, every state
	 * passes; with neither, nothing is appended.
	 */
	protected void appendMergeRepresentantEditStateCondition(RdmEditedState[] mergeEditStates, IRdmSqlBuilder b) {
		if (!(RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class) && RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class))) {
			if (RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class)) {
				b.append(" and (").append("i.").append(table.getEditStateColumn()).append(" = '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' ");
				b.append(" or ").append("i.").append(table.getEditStateColumn()).append(" is null").append(") ");
			}
			if (RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class)) {
				b.append(" and ").append("i.").append(table.getEditStateColumn()).append(" = '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ");
			}
		}
	}

	private void registerGeneratedMNColumns(Collection<RdmMNRelationship> allowedRelationships, Collection<IRdmTableNaturalColumn> columns) {
		for (RdmMNRelationship r : allowedRelationships) {
			r.registerMNColumn(columns);
		}
	}

	private void registerGeneratedFkColumns(Collection<Rdm1NRelationship> allowedRelationships, Collection<IRdmTableNaturalColumn> columns) {
		for (Rdm1NRelationship r : allowedRelationships) {
			r.registerFkColumn(columns);
		}
	}

	/**
	 * For each M:N relationship, the stored ggids column is kept from tableAlias when the
	 * relationship's first column is equal between representant i and tableAlias; otherwise it
	 * becomes null.
	 */
	protected void appendGeneratedMNNotEqualColumns(String tableAlias, Collection<RdmMNRelationship> allowedRelationships, IRdmSqlBuilder b) {
		for (RdmMNRelationship r : allowedRelationships) {
			b.append(",");
			b.append("case when ");			
			appendEqualsCond(b, "i", tableAlias, r.getColumn1(), r.getColumn1());
			b.append(" then ");
			r.appendMNColumn(b, tableAlias);
			b.append(" else ");
			persistenceLayer.appendNullLiteral(b, null, r.getGgidsColumn());
			b.append(" end as ");
			r.appendMNColumn(b, null);

		}
	}
	
	/**
	 * For each 1:N relationship, the foreign-key ggid is kept from tableAlias when all its child
	 * columns are equal between representant i and tableAlias; otherwise it becomes null.
	 */
	protected void appendGeneratedFkNotEqualColumns(final String tableAlias, Collection<Rdm1NRelationship> allowedRelationships, IRdmSqlBuilder b) {
		for (final Rdm1NRelationship r : allowedRelationships) {
			b.append(",");
			b.append("case when ");
			IRdmTableNaturalColumn[] cols = r.getChildColumns().toArray(new IRdmTableNaturalColumn[0]);
			persistenceLayer.appendEqualsCond(b, (b1, params) -> b1.append("i"), (b1, params) -> b1.append(tableAlias), cols, cols, null, true);
			b.append(" then ");
			r.appendFkColumn(b, tableAlias);
			b.append(" else ");
			persistenceLayer.appendNullLiteral(b, null, r.getFkGgidColumn());
			b.append(" end as ");
			r.appendFkColumn(b, null);
		}
	}

	/**
	 * Distinct relationships referenced by the allowed columns; a HashSet drops repeats when
	 * several columns share one.
	 */
	protected Collection<Rdm1NRelationship> getRelationships(List<RdmColumn> allowedColumns) {
		Collection<Rdm1NRelationship> rels = new HashSet<>();
		for (RdmColumn c : allowedColumns) {
			if (c.getRelationship() != null) {
				rels.add(c.getRelationship());
			}
		}
		return rels;
	}

	protected Collection<RdmMNRelationship> getMNRelationships(List<RdmColumn> allowedColumns) {
		Collection<RdmMNRelationship> rels = new HashSet<>();
		for (RdmColumn c : allowedColumns) {
			if (c.getMnRelationship() != null) {
				rels.add(c.getMnRelationship());
			}
		}
		return rels;
	}

	/**
	 * Appends and ((DELETED = alias2.state) [or (alias1.workflow = 'Edited')] or (not(eq c1) or
	 * not(eq c2) ...)). A row passes when it is marked deleted, when it is already Edited (if
	 * asked), or when any allowed column differs. Nothing is appended for an empty column list.
	 */
	protected void appendMergeEqualCondition(List<RdmColumn> allowedColumns, IRdmSqlBuilder b, final String alias1, final String alias2, boolean addWorkflowStateCondition) {
		if (allowedColumns.size() > 0) {
			b.append(" and ");

			b.append("(");
			b.append("('").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = ").append(alias2).append('.').append(table.getEditStateColumn());
			if (addWorkflowStateCondition) {
				b.append(" ) or ").append("( ").append(alias1).append(".").append(table.getWorkflowStateColumn());
				b.append(" = '").append("Edited").append("'"); 
			}
			b.append(" ) or ").append("( ");

			GwtIterableUtils.appendJoinCollection(b, allowedColumns, " or ", new IRdmItemAppender<RdmColumn, IRdmSqlBuilder>() {

				@Override
				public void append(IRdmSqlBuilder b, RdmColumn c) {

					b.append(" not (");

					appendEqualsCond(b, alias1, alias2, c.asNaturalColumn(), c.asNaturalColumn());						

					b.append(" ) ");
				}
			});
			b.append(" ) )");
		}
	}

	/**
	 * Updates the user's existing edit rows from matching representant rows: username, workflow
	 * state, delete flag, allowed non-generated columns and relationship ggids. Applies only when
	 * CHANGED or DELETED is requested and some non-generated column remains.
	 */
	protected void createUpdateEditedRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran,List<RdmColumn> columns, RdmCompoundExecute compoundExecute, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmPhysicalRepresentantsTableForEntity representantsTable, final IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, final Collection<String> rowsSqlRestrictions) {
		if (!RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class) && 
			!RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class)) {
			return;
		}
		// remove generated columns
		columns = columns.stream().filter(c -> !c.isGenerated()).collect(Collectors.toList());
		// With only generated columns left there is nothing to merge.
		if (columns.isEmpty() ) {
			return;
		}				

		IRdmSqlBuilder b = tran.createSqlBuilder();
		
		Collection<Rdm1NRelationship> allowedRelationships = getRelationships(columns);
		Collection<RdmMNRelationship> allowedMNRelationships = getMNRelationships(columns);

		b.append(" (select ");
		persistenceLayer.appendStringLiteral(b, computeWorkflowState(moveToPublish), getTable().getWorkflowStateColumn());
		b.append(" as ").append(getTable().getWorkflowStateColumn()); // workflow_state
		b.append(",i.").append(representantsTable.getEditStateColumn()); // state_change

		// delete flag 

		b.append(",").append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()).append(" then 1 else 0 end as ").append(getTable().getDeleteColumn());

		// The source key comes from the edit row, e, and is used by the where clause against n.
		b.append(",e.").append(getTable().getGpkColumn());

		for (RdmColumn c : columns) {						
			b.append(",");
			b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); // state_change
			b.append(" then ").append("e.").append(c.asNaturalColumn()).append(" else ").append("i.").append(c.asNaturalColumn()).append(" end");
			b.append(" as ");
			b.append(c.asNaturalColumn()); // any allowed column
		}

		appendGeneratedFkNotEqualColumns("e", allowedRelationships, b);
		appendGeneratedMNNotEqualColumns("e", allowedMNRelationships, b);

		List<RdmSelectParameter> parameters = new ArrayList<>();
		b.append(" from ");
		appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);
		b.append(" i ");
		b.append(" inner join "); 
		b.append("(select te.* from ");
		b.append(getTable().getEditTable());
		b.append(" te ");
		// The restrictions filter the edit rows te before the join.
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		b.append(") e on e.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());

		// Only edit rows of the same user are merged.
		b.append(" and ").append("e.").append(table.getUsernameColumn()).append(" = ? ");

		parameters.add(new RdmSelectParameter(getTable().getEditTable().getUsernameColumn().getType(), session.getUsername()));

		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		

		appendMergeRepresentantEditStateCondition(mergeEditStates, b);
		b.append(") ");
		
		
		RdmUpdatePart srcSql = new RdmUpdatePart(b, parameters);
		b = tran.createSqlBuilder();
		b.append(getTable().getEditTable()).append(".").append(table.getGpkColumn()).append(" = n.").append(table.getGpkColumn());
		// The target table name is rendered to text to serve as alias1. When moving to publish the
		// workflow condition is added, so rows that are still Edited then always pass.
		appendMergeEqualCondition(columns, b, b.createBuilder().append(getTable().getEditTable()).getText(), "n", moveToPublish);
		RdmUpdatePart whereClause = new RdmUpdatePart(b);						

		List<RdmUpdateColumnsPair> setColumns = new ArrayList<>();
		
		// The username is set from a parameter; the other columns take the source column of the
		// same name.
		setColumns.add(new RdmUpdateColumnsPair(getTable().getUsernameColumn(), new RdmSelectParameter(getTable().getUsernameColumn().getType(), session.getUsername())));
		setColumns.add(new RdmUpdateColumnsPair(getTable().getWorkflowStateColumn(), getTable().getWorkflowStateColumn()));
		setColumns.add(new RdmUpdateColumnsPair(getTable().getDeleteColumn(), getTable().getDeleteColumn()));

		for (RdmColumn c : columns) {
			setColumns.add(new RdmUpdateColumnsPair(c.asNaturalColumn(), c.asNaturalColumn()));
		}

		for (Rdm1NRelationship r : allowedRelationships) {
			setColumns.add(new RdmUpdateColumnsPair(r.getFkGgidColumn(), r.getFkGgidColumn()));
		}

		for (RdmMNRelationship r : allowedMNRelationships) {
			setColumns.add(new RdmUpdateColumnsPair(r.getGgidsColumn(), r.getGgidsColumn()));
		}

		IRdmExecute execute = tran.createUpdate(getTable().getEditTable().getPhysicalTable(), srcSql, whereClause, setColumns, getTable().getKeyColumn());
		
		compoundExecute.addExecute(execute);
	}
	
	/**
	 * Deletes edit rows flagged deleted that have no published row. These are new rows withdrawn
	 * by the merge, narrowed by rowsSqlRestrictions.
	 */
	private void addDeleteNewDeletedRecords(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, RdmCompoundExecute compoundExecute, final Collection<String> rowsSqlRestrictions) {
		IRdmSqlBuilder b = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(), "i", allowedIdsRepresentantsTable}));
		
		// deletes edited rows flagged as deleted which have no counterpart in the published table
		
		List<RdmSelectParameter> parameters = new ArrayList<>();
		
		b.at("delete from $eeditTable$ where $epk$ in (select e.$epk$ " +
				"from (select te.* from $eeditTable$ te ");
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		b.at(") e left join $table$ c " +
					 "on e.$epk$ = c.$pk$ where e.$edeleteColumn$ = ? and c.$pk$ is null)");
		
		// The delete flag is compared through a placeholder bound to 1.
		parameters.add(new RdmSelectParameter(getTable().getEditTable().getDeleteColumn().getType(), 1));
		
		IRdmExecute execute = tran.createExecute(b);		
		
		int i = 1;
		for (RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		compoundExecute.addExecute(execute);
	}

	/**
	 * Delegates to the representants description, which may add a user filter and its parameter.
	 */
	protected void appendRepresentantsTable(CaseCapableString username, RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
		representantsTable.appendToSql(username, b, parameters);
	}

	/**
	 * Requires createSequences to have run; otherwise the field is null.
	 */
	@Override
	public long nextGpk() {
		return sequence.next();
	}

	/**
	 * Requires createSequences to have run; otherwise the field is null.
	 */
	@Override
	public long nextGgid() {
		return groupSequence.next();
	}	

	/**
	 * Creates the gpk sequence over the gpk columns of the published, history, edit and both
	 * representant tables, and the group sequence over the ggid columns of the published, history
	 * and edit tables. Both are anchored to the published table. Must run before any use of
	 * nextGpk, nextGgid or the merge, split and versioning methods.
	 */
	@Override
	public void createSequences() {
		sequence = persistenceLayer.createSequence(new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
				table.getTable().getPhysicalTable(),
				new IRdmPersistenceLayer.RdmTableColumn[] {
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getHistoryTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getEditTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getUserRepresentantsTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getRepresentantsTable().getPhysicalTable()) }));
		groupSequence = persistenceLayer.createSequence(new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
				table.getTable().getPhysicalTable(),
				new IRdmPersistenceLayer.RdmTableColumn[] {
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getHistoryTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getEditTable().getPhysicalTable()) }));
	}

	@Override
	public Stream<IRdmPersistenceLayer.IRdmPhysicalTable> getPhysicalTables() {
		return getSqlStructures().stream().map(RdmPhysicalTable::getPhysicalTable);
	}

	/**
	 * Seven structures in fixed order: published, edit, history, validation, representants, user
	 * representants and temporary representants.
	 */
	@Override
	public List<RdmPhysicalTable> getSqlStructures() {
		final List<RdmPhysicalTable> tables = new ArrayList<>();

		tables.add(getTable().getTable());
		tables.add(getTable().getEditTable());
		tables.add(getTable().getHistoryTable());
		tables.add(getTable().getValidationTable());
		tables.add(getTable().getRepresentantsTable());
		tables.add(getTable().getUserRepresentantsTable());
		tables.add(getTable().getTmpRepresentantsTable());

		return tables;

	}

	@Override
	public IRdmSelect createAllTagsSelect(IRdmManagerSpi managerSpi) {
		return managerSpi.getTagTable().createAllTagsSelect();
	}

	@Override
	public IRdmSelect getTags(IRdmTransaction tran, IRdmManagerSpi managerSpi) {
		return tran.createSelect(createTagsSelect(managerSpi, tran), new IRdmTableNaturalColumn[] {
				managerSpi.getTagTable().getTagNameColumn(), getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getHistoryConfirmNumberColumn(),
				managerSpi.getTagTable().getTableNameColumn() }, null);
	}

	/**
	 * Pairs history versions with tags. A tag matches either a version with its gpk and confirm
	 * number, or, when its key is null, every version of that confirm number.
	 */
	private IRdmSqlBuilder createTagsSelect(IRdmManagerSpi managerSpi, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		IRdmTableNaturalColumn hcn = getTable().getHistoryTable().getHistoryConfirmNumberColumn();
		IRdmManagerSpi.IRdmTagTableSpi tt = managerSpi.getTagTable();

		b.append("select t.").append(tt.getTagNameColumn()).append(",h.").append(table.getGpkColumn()).append(",h.")
				.append(hcn);
		b.append(",t.").append(tt.getTableNameColumn());
		b.append(" from ").append(getTable().getHistoryTable()).append(" h inner join ").append(tt.getName())
				.append(" t on (h.");
		b.append(table.getGpkColumn()).append(" = t.").append(tt.getPrimaryKeyColumn()).append(" and t.")
				.append(tt.getHistoryConfirmNumberColumn()).append(" = h.").append(hcn);
		b.append(") or (h.").append(hcn).append(" = t.").append(tt.getHistoryConfirmNumberColumn()).append(" and t.")
				.append(tt.getPrimaryKeyColumn()).append(" is null)");

		return b;
	}

	/**
	 * Prepares the execute for bulk update of records.
	 * <p>
	 * The execute sets the edited column values on all rows listed in <code>gpksTable</code> - this means that all
	 * these rows will be updated equally.
	 * It first inserts edit records for rows that do not have one yet and then, if any column values are given,
	 * updates the edited columns of the edit records.
	 *
	 * @param tran transaction
	 * @param gpksTable table with the rows to update
	 * @param columnValues list of columns with values that are edited
	 * @param username username
	 *
	 * @return {@link IRdmExecute} to update data
	 */
	@Override
	public IRdmExecute createBulkEditExecute(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksTable,
			Set<RdmColumnValue> columnValues, CaseCapableString username) {
		RdmCompoundExecute execute = new RdmCompoundExecute();

		// insert
		IRdmExecute insertExecute = tran.createExecute(createBulkEditInsertEditedSql(gpksTable, columnValues, tran));
		// The insert and update placeholders are both bound by walking getColumns in the order
		// used to write them and skipping columns without a value, so their indexes line up.
		int parIndex = 1;

		// The first four placeholders are workflow state Edited, username, delete 0 and statements
		// null.
		insertExecute.setValue(parIndex++, "Edited", getTable().getWorkflowStateColumn().getType());
		insertExecute.setValue(parIndex++, username, getTable().getUsernameColumn().getType());
		insertExecute.setValue(parIndex++, 0, getTable().getDeleteColumn().getType());
		insertExecute.setValue(parIndex++, null, getTable().getStatementsColumn().getType());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			RdmColumnValue v = getColumnValue(col, columnValues);
			if (v != null) {
				insertExecute.setValue(parIndex++, v.getValue(), v.getColumn().getType());
			}
		}

		execute.addExecute(insertExecute);

		// With no values, the insert alone copies the published rows into edit rows unchanged.
		if (columnValues.size() == 0) {
			return execute;
		}

		// update

		IRdmExecute updateExecute = tran.createExecute(createBulkEditUpdateEditedSql(gpksTable, columnValues, tran));
		// The update has no fixed placeholders, so the edited values start at index 1.
		parIndex = 1;
		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			RdmColumnValue v = getColumnValue(col, columnValues);
			if (v != null) {
				updateExecute.setValue(parIndex++, v.getValue(), v.getColumn().getType());
			}
		}

		execute.addExecute(updateExecute);

		return execute;
	}

	/**
	 * First value given for the column, or null when none is.
	 */
	private RdmColumnValue getColumnValue(IRdmTableNaturalColumn col, Set<RdmColumnValue> columnValues) {
		for (RdmColumnValue v : columnValues) {
			if (v.getColumn().equals(col)) {
				return v;
			}
		}

		return null;
	}

	/**
	 * Writes update edit set col = ? ... for every column that has a value. Only listed rows that
	 * are not deleted and still Edited are updated; rows in other workflow states are left alone.
	 */
	private IRdmSqlBuilder createBulkEditUpdateEditedSql(IRdmAuxiliaryGpksTableHandle gpksTable,
			Collection<RdmColumnValue> editedColumnsValues, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(getTable().getEditTable()).append(" set ");

		boolean first = true;
		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (contains(editedColumnsValues, col)) {
				if (first) {
					first = false;
				} else {
					b.append(",");
				}
				b.append(col).append(" = ");
				b.append("?");
			}
		}

		b.append(" where ").append(table.getGpkColumn()).append(" in (select ").append(gpksTable.getGpkColumn())
				.append(" from ").append(gpksTable).append(") and ");
		appendNotDeleted(b);
		b.append(" and ");
		appendEdited(b);

		return b;
	}

	private boolean contains(Collection<RdmColumnValue> columnValues, IRdmTableNaturalColumn col) {

		for (RdmColumnValue cv : columnValues) {
			if (col.equals(cv.getColumn())) {
				return true;
			}
		}

		return false;
	}

	protected void appendNotDeleted(IRdmSqlBuilder b) {
		appendNotDeleted(null, b);
	}

	/**
	 * Appends (alias.delete = 0 or alias.delete is null); without an alias the bare column name is
	 * used.
	 */
	@Override
	public void appendNotDeleted(String alias, IRdmSqlBuilder b) {
		b.append('(');
		if (alias != null) {
			b.append(alias).append(".");
		}
		b.append(getTable().getDeleteColumn()).append(" = ").append(0).append(" or ");
		if (alias != null) {
			b.append(alias).append(".");
		}
		b.append(getTable().getDeleteColumn()).append(" is null)");
	}

	/**
	 * Workflow state Edited as a literal, compared against the unqualified column.
	 */
	protected void appendEdited(IRdmSqlBuilder b) {
		b.append(getTable().getWorkflowStateColumn()).append(" = '").append("Edited").append('\'');
	}

	/**
	 * Creates a SQL for insertion of rows from the current table into the edit table of the {@link #table}.
	 * <p>
	 * Inserts only rows with <code>gpk</code> present in <code>gpksAuxTable</code> that have no edit record yet.
	 *
	 * @param gpksAuxTable Table from which to take <code>gpk</code>s to use for insertion
	 * @param editedColumnsValues columns that are set from parameters
	 * @param tran transaction used to create the Sql builder
	 *
	 * @return Sql builder with the insert statement
	 */
	private IRdmSqlBuilder createBulkEditInsertEditedSql(IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			Collection<RdmColumnValue> editedColumnsValues, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		// Columns not present in editedColumnsValues are inserted too, copied with their original values
		// from the current table.
		b.append("insert into ").append(getTable().getEditTable()).append("(");

		b.append(getTable().getWorkflowStateColumn()).append(",");
		b.append(getTable().getUsernameColumn()).append(",");
		b.append(getTable().getDeleteColumn()).append(",");
		b.append(getTable().getStatementsColumn());
		b.append(",").append(getTable().getGpkColumn());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (!table.isGpk(col)) {
				b.append(",").append(col);
			}
		}

		// Four fixed placeholders, then c.gpk, then for each non-gpk column either ? for an edited
		// column or the published value.
		b.append(") select ?, ?, ?, ?, c.");
		b.append(table.getGpkColumn());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (!table.isGpk(col)) {
				b.append(",");
				if (contains(editedColumnsValues, col)) {
					b.append("?");
				} else {
					b.append("c.").append(col);
				}
			}
		}

		// The left join with e.gpk is null skips gpks that already have an edit row; the update
		// handles those.
		b.append(" from ").append(getTable().getTable()).append(" c left join ").append(getTable().getEditTable())
				.append(" e on e.").append(table.getGpkColumn());
		b.append(" = c.").append(table.getGpkColumn());
		b.append(" where c.").append(table.getGpkColumn()).append(" in (").append(" select ")
				.append(gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable).append(") and e.");
		b.append(table.getGpkColumn()).append(" is null");

		return b;
	}

	@Override
	public RdmPhysicalDescriptionsForEntity getTable() {
		return table;
	}

	/**
	 * Appends SQL clause for selection of invalid ids.
	 * <p>
	 * For the purpose of the select it is considered that id is invalid when one of rows in <code>editTable</code>,
	 * that has the respective id as <code>gpk</code> or <code>ggid</code>, has validation error. The select resolves
	 * this for invalid <code>gpk</code>s as well as for invalid <code>ggid</code>s. It provides two outgoing columns;
	 * <code>gpk</code> - which is the <code>gpk</code> of the row involved in validation error and the
	 * <code>ggid</code>
	 * . Both the <code>gpk</code> and the <code>ggid</code> may be <code>null</code>
	 *
	 * @param b Sql builder
	 * @param name Value to be filtered for column <code>validationNameColumn</code>. May be <code>null</code>
	 * @param type Value to be filtered for column <code>validationTypeColumn</code>. May be <code>null</code>
	 */
	@Override
	public void appendInvalidIds(IRdmSqlBuilder b, String name, String type) {
		b.append(" select distinct v.").append(table.getGpkColumn()).append(" as ").append(table.getGpkColumn());

		// The ggid is taken from the edit row when it has one, else from the published row.
		b.append(", case when e.").append(table.getGgidColumn()).append(" is not null then e.")
				.append(table.getGgidColumn()).append(" else c.").append(table.getGgidColumn()).append(" end as ")
				.append(table.getGgidColumn());

		b.append(" from ");
		b.append(table.getValidationTable()).append(" v left join ").append(table.getEditTable()).append(" e on e.")
				.append(table.getGpkColumn()).append(" = v.").append(table.getGpkColumn());
		b.append(" left join ").append(table.getTable()).append(" c on c.").append(table.getGpkColumn())
				.append(" = v.").append(table.getGpkColumn());

		boolean first = true;

		// The name placeholder comes before the type placeholder; the caller binds them in this
		// order.
		if (name != null) {
			first = appendAndOp(b, first);
			b.append("v.").append(getTable().getValidationNameColumn()).append(" = ? ");
		}

		if (type != null) {
			first = appendAndOp(b, first);
			b.append("v.").append(getTable().getValidationTypeColumn()).append(" = ? ");
		}
	}

	/**
	 * History at date d with paging; no increment, so no deduplication.
	 */
	@Override
	public IRdmSelect createHistorySelect(IRdmTransaction tran, Date d, int offset, int count,
			RdmInfiniteDate businessDate) {
		IRdmSelect select = tran.createSelect(createHistorySelect(d, null, false, null, businessDate));

		select.createFilter(offset, count);

		return select;
	}

	/**
	 * Appends (select h.columns, metadata from history h where ...). useD with a date gives
	 * versions valid at d, and useD with null gives the current versions. atHcn gives versions
	 * current at that confirm number, and a business date adds its interval. The output columns
	 * are also added to outColumns when it is given.
	 */
	@Override
	public void appendSimpleHistorySelect(IRdmSqlBuilder b, Date d, final Long atHcn,
			Collection<IRdmSelect.RdmSelectParameter> parameters, boolean useD,
			Collection<IRdmTableNaturalColumn> outColumns, RdmInfiniteDate businessDate) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", ht });
		IRdmSqlBuilder lb = b.createBuilder(variablesProvider);

		if (outColumns != null) {
			outColumns.addAll(Arrays.asList(ht.getColumns()));
			outColumns.add(ht.getUsernameColumn());
			outColumns.add(ht.getHistoryConfirmNumberColumn());
			outColumns.add(ht.getFromHistoryColumn());
			outColumns.add(ht.getToHistoryColumn());
			outColumns.add(ht.getStatementsColumn());
		}

		// $columns:{c|h.$c$};separator="," expands to h.col1,h.col2,... over the history table's
		// columns.
		lb.at("select $columns:{c|h.$c$};separator=\",\"$, h.$usernameColumn$, h.$historyConfirmNumberColumn$, h.$fromHistoryColumn$, h.$toHistoryColumn$, h.$statementsColumn$ from $historyTable$ h ");

		boolean first = true;

		if (useD) {
			first = appendAndOp(lb, first);

			// Valid at d means from <= d and (open or d < to). A version from 10 to 20 is valid at
			// 10 and at 19 but not at 20.
			if (d != null) {
				lb.at("($fromHistoryColumn$ <= ");
				persistenceLayer.appendLiteral(lb, d, ht.getFromHistoryColumn(), parameters);
				lb.at(" and ($toHistoryColumn$ is null or ");
				persistenceLayer.appendLiteral(lb, d, ht.getToHistoryColumn(), parameters);
				lb.at(" < $toHistoryColumn$))");
			} else {
				lb.at(" ($toHistoryColumn$ is null)");
			}
		}

		// Versions current at atHcn: confirmed at or before it and not superseded by it.
		if (atHcn != null) {
			first = appendAndOp(lb, first);

			lb.at("($historyConfirmNumberColumn$ <= ");
			persistenceLayer.appendLiteral(lb, atHcn, ht.getToHistoryConfirmNumberColumn(), parameters);
			lb.at(" and ($toHistoryConfirmNumberColumn$ is null or ");
			persistenceLayer.appendLiteral(lb, atHcn, ht.getHistoryConfirmNumberColumn(), parameters);
			lb.at(" < $toHistoryConfirmNumberColumn$))");
		}

		// The business interval uses the alias h of this select.
		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			first = appendAndOp(lb, first);
			this.businessDatesSpi.appendInInterval(lb, parameters, businessDate, "h");
		}

		b.append("(").append(lb).append(")");
	}

	@Override
	public IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(final Date atDate, final Date incDate,
			final boolean incDateAllRows, final Long incHcn, final RdmInfiniteDate businessDate) {
		// Builds the history read used for a point-in-time view and for increments. The innermost
		// level holds every history version with its computed edit state. The middle level d
		// filters by time, business date, increment start and confirm number. The outer level a
		// optionally keeps only the newest version per gpk.
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", ht });
		IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder(variablesProvider);

		for (IRdmTableNaturalColumn c : ht.getColumns()) {
			b.registerColumn(c);
		}

		b.registerColumn(ht.getUsernameColumn());
		b.registerColumn(ht.getStatementsColumn());
		b.registerColumn(ht.getFromHistoryColumn());
		b.registerColumn(ht.getToHistoryColumn());
		b.registerColumn(ht.getHistoryConfirmNumberColumn());

		// The business-date columns are registered only when they are not already among the
		// history columns, so no column is registered twice.
		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			if (!Arrays.asList(ht.getColumns()).contains(businessDatesSpi.getFromColumn())) {
				b.registerColumn(businessDatesSpi.getFromColumn());
			}
			if (!Arrays.asList(ht.getColumns()).contains(businessDatesSpi.getToColumn())) {
				b.registerColumn(businessDatesSpi.getToColumn());
			}
		}

		IRdmTableNaturalColumn[] generatedColumns = b.generateNonExistingColumns(new Object[] {
				IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, getTable().getEditStateColumn().getType(),
				IRdmSelect.RdmGeneratedColumnNames.ROW_NUMBER, RdmColumnType.LONG_INTEGER });

		IRdmTableNaturalColumn editStateColumn = generatedColumns[0];
		b.registerColumn(editStateColumn);

		IRdmTableNaturalColumn rowNumberColumn = generatedColumns[1];

		// Makes the generated names available to the templates as $editStateColumn$ and
		// $rowNumberColumn$.
		variablesProvider.add("editStateColumn", editStateColumn);
		variablesProvider.add("rowNumberColumn", rowNumberColumn);

		b.at("select a.$usernameColumn$, a.$statementsColumn$, a.$editStateColumn$, a.$historyConfirmNumberColumn$, a.$fromHistoryColumn$,");
		b.at("a.$toHistoryColumn$, $columns:{d|a.$d$};separator=\",\"$ from (select d.$usernameColumn$, d.$statementsColumn$, d.$editStateColumn$,");
		b.at("d.$historyConfirmNumberColumn$, d.$fromHistoryColumn$, d.$toHistoryColumn$, $columns:{d|d.$d$};separator=\",\"$ ");

		// For increments without incDateAllRows each gpk keeps only its highest confirm number,
		// the version that row_number ranks 1.
		if (historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			b.at(", row_number() over (partition by d.$pk$ order by d.$historyConfirmNumberColumn$ desc) as $rowNumberColumn$");
		}

		b.at(" from (select $columns:{c|c.$c$};separator=\",\"$, c.$usernameColumn$, c.$historyConfirmNumberColumn$, c.$fromHistoryColumn$, c.$toHistoryColumn$, c.$statementsColumn$,");
		RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getToHistoryColumn());
		b.at(" as $editStateColumn$");

		appendAllHistoryFromTables(b);

		b.append(" ) d where ");

		// Increment with atDate: versions started by atDate, using the later of from-history and
		// business from when business dates apply. Without atDate no time limit applies.
		if (isIncrement(incDate, incHcn)) {
			if (atDate == null) {
				b.append(" 1 = 1 ");
			} else {
				b.append("( ");
				if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
					businessDatesSpi.appendMaxFromColumnAnd(b, ht.getFromHistoryColumn(), "d", false,
							businessDate.getDate());
				} else {
					b.at(" d.$fromHistoryColumn$ ");
				}
				b.append(" ) ");
				b.at(" <= ? ");
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
			}
		} else {
			// Not an increment: the current versions, or the versions valid at atDate, with the
			// same placeholder bound three times.
			if (atDate == null) {
				b.at("d.$toHistoryColumn$ is null ");
			} else {
				b.at("((d.$fromHistoryColumn$ <= ? and d.$toHistoryColumn$ is null ) or (d.$fromHistoryColumn$ <= ? and ? < d.$toHistoryColumn$))");
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
			}
		}

		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			b.append(" and ");
			businessDatesSpi.appendInInterval(b, businessDate, "d");
		}

		// Increment start: versions starting after incDate.
		if (incDate != null) {
			b.append(" and ( ");
			if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
				businessDatesSpi.appendMaxFromColumnAnd(b, ht.getFromHistoryColumn(), "d", true, businessDate.getDate());
			} else {
				b.at(" d.$fromHistoryColumn$ ");
			}
			b.append(" ) ");
			b.append(" > ? ");
			b.registerParameter(ht.getFromHistoryColumn().getType(), incDate);
		}

		// Confirm-number increment: versions confirmed after incHcn.
		if (incHcn != null) {
			b.at(" and d.$historyConfirmNumberColumn$ > ?");
			b.registerParameter(ht.getHistoryConfirmNumberColumn().getType(), incHcn);
		}

		b.append(") a");

		if (historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			b.at(" where a.$rowNumberColumn$ = 1 ");
		}

		return b;
	}


	/**
	 * True when either the SPI or the date is missing.
	 */
	public static boolean ignoreBusinessDate(IRdmBusinessDatesSpi rdmBusinessDatesSpi,
											 RdmInfiniteDate businessDate) {
		return rdmBusinessDatesSpi == null || businessDate == null;
	}

	/**
	 * An increment is asked for when either an increment date or a confirm number is given.
	 */
	public static boolean isIncrement(Date incDate, Long incHcn) {
		return incDate != null || incHcn != null;
	}

	/**
	 * Deduplicate for increments unless all rows are wanted. incHcn 5 with incDateAllRows false
	 * gives true; without an increment the result is false.
	 */
	public static boolean historySelectDeduplicates(Date incDate, boolean incDateAllRows, Long incHcn) {
		return (incDate != null || incHcn != null) && !incDateAllRows;
	}

	/**
	 * Lists pk, gpk and workflow state of edit rows waiting for confirm. With an ids table, the
	 * first builder's text is reused as innerSql inside a wrapping select joined to the listed
	 * ids.
	 */
	@Override
	public IRdmSelect createRejectRowsSelect(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder(table.getEditTable());
		b.at("select $pk$, $gpk$, $workflowStateColumn$ from $editTable$ e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(b, false, "e");
		if (gpksAuxTable != null) {
			final String innerSql = b.getText();
			b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] { "",
					table.getEditTable(), "idsTable", gpksAuxTable, "idsColumn", gpksAuxTable.getGpkColumn(),
					"innerSql", innerSql }));
			b.at("select a.$pk$, a.$gpk$, a.$workflowStateColumn$"
					+ " from ($innerSql$) a inner join $idsTable$ crt on crt.$idsColumn$ = a.$pk$");
		}
		return tran.createSelect(b, new IRdmTableNaturalColumn[] { table.getGpkColumn(), table.getGgidColumn() },
				null);
	}

	@Override
	public IRdmExecute createRejectRows(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {

		final IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", table.getEditTable(), "idsTable", gpksAuxTable, "idsColumn",
						gpksAuxTable.getGpkColumn() }));
		// Returns listed rows from Waiting for confirm to Edited and clears their statements; rows
		// in any other state are untouched.
		b.at("update $editTable$ set $workflowStateColumn$ = ?, $statementsColumn$ = null"
				+ " where $pk$ in (select ids.$idsColumn$ from $idsTable$ ids) and $workflowStateColumn$ = ?");

		final IRdmExecute execute = tran.createExecute(b);
		execute.setValue(1, "Edited", table.getWorkflowStateColumn().getType());
		execute.setValue(2, "Waiting for confirm", table.getWorkflowStateColumn().getType());
		return execute;
	}

	/**
	 * editedRowsOnly true gives a right join, so only rows with an edit row are returned, deleted
	 * ones included.
	 */
	@Override
	public IRdmSelect createEditedRowsSelect(IRdmTransaction tran, int offset, int count) {

		IRdmSelect select = createFindRowsSelect(false, true, tran, null, null, null, true);
		select.createFilter(offset, count);
		return select;
	}

	/**
	 * Finds rows whose label, made by joining the text of labeledColumns with single spaces,
	 * contains query regardless of case. At most limit rows are returned, ordered by label.
	 * Returns null when none of the columns can be converted to text.
	 */
	@Override
	public IRdmSelect createFindLabeledRows(final List<IRdmTableNaturalColumn> labeledColumns, final String query,
			final int limit, final IRdmTableNaturalColumn labelColumn) {

		final IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();
		b.append("select a.* from (select a.*, ");

		final Collection<IRdmSqlBuilder> labelColumnExpressions = new ArrayList<>();
		for (final IRdmTableNaturalColumn c : labeledColumns) {
			final IRdmSqlBuilder labelColumnExpr = appendConvertColumnToText(b, b.createBuilder().append("a.").append(c),
					c.getType());
			if (labelColumnExpr != null) {
				labelColumnExpressions.add(labelColumnExpr);
			}
		}

		final Collection<IRdmSqlBuilder> labelColumnWithSpaceExpressions = new ArrayList<>();
		// Separators go only between parts: parts A, B and C become A, ' ', B, ' ', C.
		final IRdmSqlBuilder spaceExpression = persistenceLayer.createSqlBuilder().append("' '");
		boolean first = true;
		for (final IRdmSqlBuilder labelColumnExpression : labelColumnExpressions) {
			if (first) {
				first = false;
			} else {
				labelColumnWithSpaceExpressions.add(spaceExpression);
			}
			labelColumnWithSpaceExpressions.add(labelColumnExpression);
		}

		if (labelColumnExpressions.size() == 0) {
			return null;
		}

		persistenceLayer.appendStringConcatantion(b, labelColumnWithSpaceExpressions.toArray(new IRdmSqlBuilder[] {}));
		b.append(" as ").append(b.registerColumn(labelColumn));
		b.append(" from (");
		// Source rows: the merged view without deleted rows, hidden values or validations.
		createFindRowsSql(false, false, false, false, null, null, null, b, null, false, null);
		b.append(") a ) a where upper(a.");

		b.append(labelColumn).append(") like upper(");
		// '%' || ? || '%' lets the query match anywhere. Query re matches a label of 7 Red once
		// both sides are upper-cased.
		persistenceLayer.appendStringConcatantion(b,
				new IRdmSqlBuilder[] { b.createBuilder().append("'%'"), b.createBuilder().append("?"),
						b.createBuilder().append("'%'") });
		b.append(")");
		b.registerOrderColumn(labelColumn);
		final IRdmSelect select = persistenceLayer.createSelect(b);

		// The query is bound as the filter's first value; the label select adds no other
		// placeholder.
		final RdmFilterDefinition filter = select.createFilter(0, limit);
		filter.setValue(1, query, labelColumn.getType());
		return select;

	}

	/**
	 * Numbers and dates are converted by the persistence layer, and strings are used as they are.
	 * Other types return null and are left out of the label.
	 */
	private IRdmSqlBuilder appendConvertColumnToText(final IRdmSqlBuilder b, final IRdmSqlBuilder cname,
			final RdmColumnType t) {
		switch (t) {
			case BIG_INTEGER:
			case INTEGER:
			case LONG_INTEGER:
			case DATE:
			case DATETIME:
				final IRdmSqlBuilder exprTextBuilder = b.createBuilder();
				persistenceLayer.appendToString(exprTextBuilder, t, cname);
				return exprTextBuilder;
			case STRING:
				return b.createBuilder().append(cname);
		}
		return null;
	}

	/**
	 * Selects representant rows that are new by gpk, or whose gpk is in idsInputTable and has no
	 * edit row. With onlyInEditedState, rows whose edit row is Edited also qualify.
	 */
	@Override
	public IRdmSelect createIdsForMergeSelect(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle idsInputTable,
			final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
			final RdmSession session, final boolean onlyInEditedState) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select i.* ").append(" from ");

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);

		b.append(" i left join (");
		b.append("select ids.").append(idsInputTable.getGpkColumn()).append(" from ").append(idsInputTable).append(" ids");
		b.append(" left join ");
		b.append(table.getEditTable()).append(" e on e.").append(table.getEditTable().getPrimaryKeyColumn())
				.append(" = ids.").append(idsInputTable.getGpkColumn());
		b.append(" where e.").append(table.getEditTable().getPrimaryKeyColumn()).append(" is null");
		if (onlyInEditedState) {
			b.append(" or ").append(table.getWorkflowStateColumn()).append(" = '").append("Edited")
					.append("'");
		}
		b.append(") b on b.").append(idsInputTable.getGpkColumn()).append(" = i.")
				.append(representantsTable.getPrimaryKeyColumn());
		b.append(" where i.").append(representantsTable.getPrimaryKeyColumn())
				.append(RdmSqlUtil.isImportedRecordNewByGpkCondition()).append("or b.").append(idsInputTable.getGpkColumn())
				.append(" is not null");

		return tran.createSelect(b, new IRdmTableNaturalColumn[] { table.getGpkColumn(), table.getGgidColumn() },
				null, parameters);
	}

	/**
	 * For listed edit rows: NEW when there is no published row, CHANGED when not flagged deleted,
	 * otherwise DELETED. Because of the case order a new row flagged deleted shows NEW.
	 */
	@Override
	public IRdmSelect createFindChangesSelect(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select e.");
		b.append(table.getGpkColumn()).append(" as ").append(table.getGpkColumn()).append(",");
		b.append("case when c.").append(table.getGpkColumn()).append(" is null then ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
		b.append(" when ");
		appendNotDeleted("e", b);
		b.append(" then ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.CHANGED.toString(), getTable().getEditStateColumn());
		b.append(" else ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
		b.append(" end as ").append(getTable().getEditStateColumn());
		b.append(" from ").append(getTable().getEditTable()).append(" e left join ").append(getTable().getTable());
		b.append(" c on e.").append(table.getGpkColumn()).append(" = c.").append(table.getGpkColumn());
		b.append(" inner join ").append(gpksAuxTable).append(" ids on ids.").append(gpksAuxTable.getGpkColumn())
				.append(" = e.").append(table.getGpkColumn());
		return tran.createSelect(b, new IRdmTableNaturalColumn[] { getTable().getGpkColumn(), getTable().getEditStateColumn() },
				null);
	}

	@Override
	public IRdmSelect createFindIdGid(final RdmInfiniteDate businessDate, final IRdmTransaction tran) {
		final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
		createFindIdGidSql(businessDate, b);
		return tran.createSelect(b);
	}

	/**
	 * Merged view with deleted rows, without hidden values or validations, optionally limited to a
	 * business date.
	 */
	@Override
	public IRdmSqlBuilder createFindIdGidSql(final RdmInfiniteDate businessDate, final IRdmStatements.IRdmSqlSelectBuilder b) {
		return createFindRowsSql(false, true, false, false, null, null, businessDate, b, null, false, null);
	}

	/**
	 * Splits the intervals of listed rows at splitDate in queue order. It inserts the part beyond
	 * the split as new edit rows, copies published rows crossing the split into the edit table
	 * ending at the split, shortens edit rows crossing it, and then updates the gpk sequence. The
	 * first step reads the intervals before the later steps shorten them.
	 */
	@Override
	public IRdmExecute createSplitRowsExecute(final IRdmTransaction tran, final CaseCapableString username,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final RdmInfiniteDate splitDate) {
		final RdmCompoundExecute execute = new RdmCompoundExecute();
		execute.addExecute(createInsertNewSplitRowsFromRows(tran, gpksAuxTable, username, splitDate));
		execute.addExecute(createInsertEditedSplitRowsFromPublishedRows(tran, gpksAuxTable, username, splitDate));
		execute.addExecute(createUpdateEditedSplitRowsFromEditedRows(tran, gpksAuxTable, username, splitDate));

		// persists the sequence position consumed by the inserted rows
		execute.addExecute(new IRdmExecute() {

			@Override
			public void setValue(final int i, final Object id, final RdmColumnType type) {
			}

			@Override
			public long execute() {
				sequence.update(tran);
				return 0L;
			}
		});
		return execute;
	}

	/**
	 * Appends the column, prefixed with alias when one is given, followed by a comma.
	 */
	private static IRdmSqlBuilder appendWithComma(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c,
			final String alias) {
		return append(b, c, alias).append(",");
	}

	/**
	 * Appends [alias.]column and returns the builder for chaining.
	 */
	private static IRdmSqlBuilder append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c, final String alias) {
		if (alias != null) {
			b.append(alias).append('.');
		}
		b.append(c);
		return b;
	}

	/**
	 * Sets the to-date to the split for listed edit rows that start before it and end after it.
	 * Returns null for an infinite split date.
	 */
	private IRdmExecute createUpdateEditedSplitRowsFromEditedRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle idsTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {
		if (splitDate.isInfinite()) {
			return null;
		}

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(table.getEditTable()).append(" set ");
		b.append(table.getBusinessToColumn()).append(" = ");
		businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
		b.append(" where ");
		businessDatesSpi.appendFromColumnLessThan(b, null, parameters, splitDate);
		b.append(" and ");
		businessDatesSpi.appendToColumnGreaterThan(b, null, parameters, splitDate);
		b.append(" and ");
		table.appendPk(b);
		b.append(" in (select ").append(idsTable.getGpkColumn()).append(" from ").append(idsTable).append(")");
		final IRdmExecute update = tran.createExecute(b);
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			update.setValue(i++, p.getValue(), p.getType());
		}
		return update;
	}

	/**
	 * Copies listed published rows without an edit row that cross the split into the edit table.
	 * They are stored as Edited and not deleted, with their to-date set to the split. Returns null
	 * for an infinite split date.
	 */
	private IRdmExecute createInsertEditedSplitRowsFromPublishedRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {
		if (splitDate.isInfinite()) {
			return null;
		}

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(table.getEditTable()).append(" (");
		appendWithComma(b, table.getWorkflowStateColumn(), null);
		appendWithComma(b, table.getUsernameColumn(), null);
		for (final IRdmTableNaturalColumn c : table.getColumns()) {
			appendWithComma(b, c, null);
		}
		append(b, table.getDeleteColumn(), null);
		b.append(") ");
		b.append(" select ?, ?,");
		parameters
				.add(new IRdmSelect.RdmSelectParameter(table.getWorkflowStateColumn().getType(), "Edited"));
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getUsernameColumn().getType(), username));
		GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c) {
				if (isBusinessToColumn(c)) {
					businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
				} else {
					RdmDefaultTableSpi.append(b, c, "c");
				}
			}
		});
		b.append(",?");
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0));

		b.append(" from ").append(table.getTable()).append(" c left join ").append(table.getEditTable()).append(" e on c.");
		table.appendPk(b);
		b.append(" = e.");
		table.appendPk(b);
		b.append(" inner join ").append(gpksAuxTable).append(" ids on ids.");
		b.append(gpksAuxTable.getGpkColumn()).append(" = c.");
		table.appendPk(b);
		b.append(" where e.");
		table.appendPk(b);
		b.append(" is null");
		b.append(" and ");
		businessDatesSpi.appendFromColumnLessThan(b, "c", parameters, splitDate);
		b.append(" and ");
		businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);

		final IRdmExecute execute = tran.createExecute(b);
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		return execute;
	}

	/**
	 * Inserts, for each listed row of the merged view, a new edit row with a new gpk covering the
	 * other side of the split. The new from and to bounds are derived from the split date and the
	 * row's own bounds by the business-dates SPI, with separate branches for plus and minus
	 * infinite split dates.
	 */
	private IRdmExecute createInsertNewSplitRowsFromRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(table.getEditTable()).append(" (");
		appendWithComma(b, table.getWorkflowStateColumn(), null);
		appendWithComma(b, table.getUsernameColumn(), null);
		for (final IRdmTableNaturalColumn c : table.getColumns()) {
			appendWithComma(b, c, null);
		}
		append(b, table.getDeleteColumn(), null);
		b.append(") ");
		b.append(" select ?, ?,");
		parameters
				.add(new IRdmSelect.RdmSelectParameter(table.getWorkflowStateColumn().getType(), "Edited"));
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getUsernameColumn().getType(), username));
		GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c) {
				if (isBusinessFromColumn(c)) {
					if (splitDate.isPlusInfinite()) {
						businessDatesSpi.appendToColumnPlusShifted(b, "c", true);
					} else if (splitDate.isMinusInfinite()) {
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
					} else {
						b.append("case when ");
						businessDatesSpi.appendFromColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
						b.append(" when ");
						businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
						b.append(" else ");
						businessDatesSpi.appendToColumnPlusShifted(b, "c", true);
						b.append(" end ");
					}
				} else if (isBusinessToColumn(c)) {
					if (splitDate.isPlusInfinite()) {
						businessDatesSpi.appendToDateParameter(b, parameters, splitDate, true);
					} else if (splitDate.isMinusInfinite()) {
						businessDatesSpi.appendFromColumnMinusShifted(b, "c");
					} else {
						b.append("case when ");
						businessDatesSpi.appendFromColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromColumnMinusShifted(b, "c");
						b.append(" when ");
						businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendToColumnPlusShifted(b, "c", false);
						b.append(" else ");
						businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
						b.append(" end ");
					}
				} else if (table.isGpk(c)) {
					// new key = sequence start + running row increment
					b.append("? + ");
					// The new key is the sequence value plus a running increment over the result
					// set, so each inserted row gets its own gpk.
					persistenceLayer.appendIncrementInResultSet(b.createBuilder().append("c.").append(table.getGpkColumn()).getText(),
							b);
					// sequence.next() is called while the appender writes the gpk column; the
					// queued sequence update in createSplitRowsExecute runs after the inserts.
					parameters.add(new IRdmSelect.RdmSelectParameter(table.getGpkColumn().getType(), Long.valueOf(sequence.next())));
				} else {
					RdmDefaultTableSpi.append(b, c, "c");
				}
			}
		});
		b.append(",? from ");
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0));
		appendTableToSql(b, false, null, parameters, false, gpksAuxTable, null);
		// Rows needing no new part are skipped. For a finite split these are rows whose from or to
		// bound already equals the split date as compared by the persistence layer. For an
		// infinite split, they are rows whose bound on that side is already infinite.
		b.append(" c where not (");
		if (splitDate.isInfinite()) {
			if (splitDate.isPlusInfinite()) {
				businessDatesSpi.appendToIsInfinite(b, "c", parameters);
			} else {
				businessDatesSpi.appendFromIsInfinite(b, "c", parameters);
			}
		} else {

			persistenceLayer.appendEqualColumnToParameterIncludingNulls(b,
					b.createBuilder().append("c.").append(table.getBusinessFromColumn()).getText(),
					new IRdmSelect.RdmSelectParameter(businessDatesSpi.getFromColumn().getType(), splitDate.getDate()), parameters, 0,
					businessDatesSpi.getFromToDifferenceUnit());
			b.append(" or ");
			persistenceLayer.appendEqualColumnToParameterIncludingNulls(b,
					b.createBuilder().append("c.").append(table.getBusinessToColumn()).getText(),
					new IRdmSelect.RdmSelectParameter(businessDatesSpi.getToColumn().getType(), splitDate.getDate()), parameters, 1,
					businessDatesSpi.getFromToDifferenceUnit());
		}
		b.append(" ) ");

		final IRdmExecute execute = tran.createExecute(b);
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		return execute;
	}

    /**
     * Key and result text of every validation row of the listed gpks; a gpk with several messages
     * yields several rows.
     */
    @Override
    public IRdmSelect createSelectValidationMessages(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select v.");
        table.appendPk(b);
        b.append(",v.").append(table.getValidationTable().getValidationResultColumn())
            .append(" from ").append(table.getValidationTable()).append(" v inner join ").append(gpksAuxTable).append(" ids")
            .append(" on ids.").append(gpksAuxTable.getGpkColumn()).append(" = v.");
        table.appendPk(b);

        return tran.createSelect(b,
                new IRdmTableNaturalColumn[]{
                        table.getValidationTable().getPrimaryKeyColumn(),
                        table.getValidationTable().getValidationResultColumn()},
                null

        );
    }

    /**
     * Wraps the table view t with lead() values of the given columns from the next row of the same
     * group, ordered by from (nulls first) and then key, and optionally with a row number in that
     * order. For a group with from values 1 and 20, the first row's next-from is 20 and the last
     * row's is null.
     */
    protected void appendTableValuesNextFromRow(IRdmSqlBuilder b, boolean confirmedOnly, List<IRdmSelect.RdmSelectParameter> parameters,
            IRdmTableNaturalColumn[] nextRowColumns, String[] nextRowColumnsAliases,
            IRdmTableNaturalColumn fromColumn, String rowNumberColumn) {
        b.append("(select t.*");
        for(int i = 0; i < nextRowColumns.length; i++) {
            b.append(",lead(t.").append(nextRowColumns[i]).append(") over (partition by t.");
            table.appendGPk(b);
            b.append(" order by t.").append(fromColumn).append(" asc nulls first ,");
            table.appendPk(b);
            b.append(" ) as ").append(nextRowColumnsAliases[i]);
        }
        if(rowNumberColumn != null) {
            b.append(",row_number() over (partition by t.");
            table.appendGPk(b);
            b.append(" order by t.").append(fromColumn).append(" asc nulls first ,");
            table.appendPk(b);
            b.append(" ) as ").append(rowNumberColumn);
        }

        b.append(" from ");

        appendTableToSql(b, confirmedOnly, null, parameters, false, null);

        b.append(" t ) ");

    }

    public boolean isBusinessFromColumn(IRdmTableNaturalColumn c) {
        return table.getBusinessFromColumn() != null && table.getBusinessFromColumn().equals(c);
    }

    public boolean isBusinessToColumn(IRdmTableNaturalColumn c) {
        return table.getBusinessToColumn() != null && table.getBusinessToColumn().equals(c);
    }

    /**
     * Appends the entity rows with a delete column of 0. With business dates and
     * completeWithNonExistingIntervals it also adds filler rows with delete 1 for the gaps:
     * between consecutive intervals of a group, after the last interval up to infinity, and before
     * the first interval from minus infinity.
     */
    @Override
    public void appendToSql(IRdmSqlBuilder b, boolean confirmedOnly, boolean completeWithNonExistingIntervals,
            Collection<IRdmSelect.RdmSelectParameter> parameters) {
        b.append("(select ");
        persistenceLayer.appendSelectNoMergeHint(b);
        for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
            b.append("t.").append(c).append(',');
        }
        b.append("t.");
        table.appendGPk(b);
        b.append(",t.");
        table.appendPk(b);
        b.append(",").append(0).append(" as ");
        b.append(table.getDeleteColumn());
        b.append(" from ");

        if(table.hasBusinessDates() && completeWithNonExistingIntervals){
            appendTableToSql(b, confirmedOnly, false);
            b.append(" t");

            // rows filling the gap after each interval up to the start of the next one
            b.append(" union all select ");

            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                b.append("t1.").append(c).append(',');
            }
            b.append("t1.");
            table.appendGPk(b);
            b.append(",t1.");
            table.appendPk(b);
            b.append(",t1.");
            b.append(table.getDeleteColumn());
            b.append(" from ");
            b.append("(select ");
            // A name for the next-from column that clashes with none of the output columns, such
            // as f0.
            String nextFromAlias = createNonExistingColumn("f", table.getNonGeneratedDataColumns(), table.getGpkColumn(), table.getGgidColumn(), table.getDeleteColumn());
            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                if(isBusinessFromColumn(c)){
                    // The gap starts at the row's to plus one unit and ends at the next row's from
                    // minus one unit, or at infinity when there is no next row. Intervals [1,10]
                    // and [20,∞) with unit 1 give the gap [11,19].
                    businessDatesSpi.appendToColumnPlusShifted(b, "t", true);
                    b.append(" as ").append(table.getBusinessFromColumn());
                } else if(isBusinessToColumn(c)) {
                    businessDatesSpi.appendColumnMinusShiftConvertNullToInfinite(b, "t." + nextFromAlias, parameters);
                    b.append(" as ").append(table.getBusinessToColumn());
                } else {
                    b.append("t.");
                    b.append(c);
                }
                b.append(',');
            }
            b.append("t.").append(nextFromAlias);
            b.append(",t.");
            table.appendGPk(b);
            b.append(",t.");
            table.appendPk(b);
            b.append(",").append(1);
            b.append(" as ");
            b.append(table.getDeleteColumn());
            b.append(" from ");

            b.append("(select t.* from ");
            appendTableValuesNextFromRow(b, confirmedOnly, null, new IRdmTableNaturalColumn[]{table.getBusinessFromColumn()}, new String[]{nextFromAlias}, table.getBusinessFromColumn(), null);
            b.append(" t where not(");
            // Rows already ending at infinity have no gap after them.
            businessDatesSpi.appendToIsInfinite(b, "t", parameters);
            b.append(")");
            b.append(") ");

            b.append(" t ");
            b.append(") t1 where (");
            // Filler rows pass only if appendValidInterval accepts their interval. Adjacent
            // intervals [1,10] and [11,20] would give a filler from 11 to 10.
            businessDatesSpi.appendValidInterval(b, "t1");
            b.append(")");

            // rows filling the gap before the first interval of each group
            b.append(" union all select ");
            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                if(isBusinessFromColumn(c)){
                    businessDatesSpi.appendFromInfinityValue(b, parameters);
                } else if(isBusinessToColumn(c)) {
                    businessDatesSpi.appendFromColumnMinusShifted(b, "t");
                    b.append(" as ").append(table.getBusinessToColumn());
                } else {
                    b.append("t.");
                    b.append(c);
                }
                b.append(',');
            }
            b.append("t.");
            table.appendGPk(b);
            b.append(",t.");
            table.appendPk(b);
            b.append(",").append(1);
            b.append(" as ");
            b.append(table.getDeleteColumn());
            b.append(" from ");

            b.append("(select t1.* from ");
            // Row number 1 is the earliest interval of a group. A gap from minus infinity is added
            // only when that interval does not already start there; a group starting at 1 gets
            // (-∞,0] with unit 1.
            appendTableValuesNextFromRow(b, confirmedOnly, null, IRdmTableNaturalColumn.EMPTY_ARRAY,  new String[0], table.getBusinessFromColumn(), "rownumber");
            b.append("t1 where ");
            businessDatesSpi.appendFromColumnGreaterThanMinusInfinity(b, "t1", parameters);
            b.append(" and rownumber = 1");
            b.append(") t");

        } else {
            appendTableToSql(b, confirmedOnly, false);
            b.append(" t");
        }

        b.append(")");

    }

    /**
     * Raises the suffix until hintName plus suffix matches no name in either array, repeating both
     * checks until neither changes it. With f0 and f1 taken, the result is f2.
     */
    private String createNonExistingColumn(String hintName, IRdmTableNaturalColumn[] existingColumns, IRdmTableNaturalColumn... existingColumns1) {
        int hintSuffix = 0;
        int previousSuffix;
        do {
            previousSuffix = hintSuffix;
            hintSuffix = createNonExistingColumn(hintSuffix, hintName, existingColumns);
            hintSuffix = createNonExistingColumn(hintSuffix, hintName, existingColumns1);
        } while (hintSuffix != previousSuffix);
        return hintName + hintSuffix;
    }

    /**
     * One pass over the columns finds at most one conflict and bumps the suffix, so the loop
     * rescans until a full pass finds none.
     */
    private int createNonExistingColumn(int i, String hintName, IRdmTableNaturalColumn[] existingColumns) {
        if(existingColumns == null) {
            return i;
        }
        int[] riOut = new int[]{ i };
        boolean[] conflictOut = new boolean[1];
        do{
            conflictOut[0] = false;
            Arrays.stream(existingColumns).forEach(c -> {
                if(!conflictOut[0] && c.getName().equals(hintName + riOut[0])){
                    conflictOut[0] = true;
                    riOut[0]++;
                }
            });
        } while(conflictOut[0]);
        return riOut[0];
    }

    @Override
    public IRdmBusinessDatesSpi getBusinessDatesSpi() {
        return businessDatesSpi;
    }

    /**
     * Turns pending edits of listed published rows into a new business-date version. The
     * non-deleted edit rows are copied under new gpks with the interval currentDate to newDate.
     * The original edit rows are then reset to the published values ending at currentDate, and
     * finally the sequence is updated.
     */
    @Override
    public IRdmExecute createTurnEditedToVersioned(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, RdmSession session, RdmInfiniteDate currentDate, RdmInfiniteDate newDate) {
        RdmCompoundExecute compoundExecute = new RdmCompoundExecute();

        // A null ids table yields an empty compound, so nothing is reserved from the sequence.
        if(gpksAuxTable == null) {
            return compoundExecute;
        }

        // Reserves the lowest new gpk; the copied rows get minPk plus their row number.
        long minPk = nextGpk();

        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        IRdmExecute insertExecute = tran.createExecute(createInsertEditedWithNewIds(minPk, currentDate, newDate, parameters, gpksAuxTable, tran));
        int i = 1;
        for (IRdmSelect.RdmSelectParameter p : parameters) {
            insertExecute.setValue(i++, p.getValue(), p.getType());
        }

        compoundExecute.addExecute(insertExecute);

        // The values are already bound to the execute, so the list can be cleared.
        parameters.clear();

        compoundExecute.addExecute(createUpdateTurnEditedToVersion(tran, currentDate, gpksAuxTable));

        updateSequence(tran, compoundExecute, sequence);

        return compoundExecute;
    }

    /**
     * The source is published rows that have an edit row and are among the listed ids, with the
     * to-date replaced by currentDate. Each such edit row takes every non-gpk value from it, and
     * its delete flag is set to 0. The new rows from createInsertEditedWithNewIds have fresh gpks
     * without a published row, so they do not match.
     */
    private IRdmExecute createUpdateTurnEditedToVersion(IRdmTransaction tran, RdmInfiniteDate currentDate, IRdmAuxiliaryGpksTableHandle idsTable) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("(select ");
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                if(isBusinessToColumn(c)) {
                    businessDatesSpi.appendToDateParameter(b, parameters, currentDate, false);
                    b.append(" as ").append(c);
                } else {
                    b.append("p.").append(c);
                }
            }
        });
        b.append(" from ").append(table.getTable()).append(" p inner join ").append(idsTable).append(" ids");
        b.append(" on p.");
        table.appendPk(b);
        b.append(" = ids.").append(idsTable.getGpkColumn());
        b.append(" inner join ").append(table.getEditTable()).append(" e").append(" on e.");
        table.appendPk(b);
        b.append(" = p.");
        table.appendPk(b);
        b.append(")");

        IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(b, parameters);


        b = tran.createSqlBuilder();

        b.append(table.getEditTable()).append(".");
        table.appendPk(b);
        b.append(" = n.");
        table.appendPk(b);
        IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b);

        List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<>();
        for(IRdmTableNaturalColumn c : table.getColumns()) {
            if(!table.isGpk(c)) {
                setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(c, c));
            }
        }
        setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(table.getDeleteColumn() ,
                new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0)));

        return tran.createUpdate(table.getEditTable().getPhysicalTable(), srcSql, whereClause, setColumns,
                new IRdmTableNaturalColumn[]{table.getGpkColumn()});
    }


    /**
     * Copies non-deleted listed edit rows that also have a published row back into the edit table
     * under new gpks, minGpk plus their row number. The from-date is bound to currentDate and the
     * to-date to newDate; the delete flag, user and workflow state are copied.
     */
    private IRdmSqlBuilder createInsertEditedWithNewIds(long minGpk, RdmInfiniteDate currentDate, RdmInfiniteDate newDate, List<IRdmSelect.RdmSelectParameter> parameters, IRdmAuxiliaryGpksTableHandle idsTable, IRdmTransaction tran) {
        IRdmTableNaturalColumn[] colsList = editedColumns();

        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("insert into ").append(table.getEditTable()).append(" (");

        GwtIterableUtils.appendJoinArray(b, colsList, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                b.append(c);
            }
        });

        b.append(" ) select ");

        GwtIterableUtils.appendJoinArray(b, colsList, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                if(isBusinessFromColumn(c)) {
                    businessDatesSpi.appendFromDateParameter(b, parameters, currentDate);
                        b.append(" as ").append(businessDatesSpi.getToColumn());
                } else if(isBusinessToColumn(c)) {

                    businessDatesSpi.appendToDateParameter(b, parameters, newDate, false);
                } else {
                    if (table.isGpk(c)) {
                        // new ids are the reserved minimum plus the row number
                        parameters.add(new IRdmSelect.RdmSelectParameter(table.getGpkColumn().getType(), minGpk));
                        b.append(" ? + ");
                        persistenceLayer.appendRowNumber(b, "e", new IRdmTableNaturalColumn[]{table.getGpkColumn()});
                    } else {
                        b.append("e.").append(c);
                    }
                }

            }
        });
        b.append(" from ").append(table.getEditTable()).append(" e inner join ");
        b.append(table.getTable()).append(" c on c.");
        table.appendPk(b);
        b.append(" = e.");
        table.appendPk(b);
        b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = e.");
        table.appendPk(b);
        b.append(" where ");
        appendNotDeleted("e", b);
        return b;
    }

    /**
     * Data columns followed by the delete, username and workflow-state columns; the same list
     * serves as the insert's column list and select list.
     */
    private IRdmTableNaturalColumn[] editedColumns() {
        List<IRdmTableNaturalColumn> colsList = new ArrayList<>();
        colsList.addAll(Arrays.asList(table.getColumns()));
        colsList.add(table.getDeleteColumn());
        colsList.add(table.getUsernameColumn());
        colsList.add(table.getWorkflowStateColumn());
        return colsList.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Returns gpks of parent rows with ggid parentGid whose business interval intersects that of
     * the child row childPk. Child rows come from the child SPI's find-rows SQL, and its
     * parameters are re-registered, so the placeholder order is parent view, child view, child
     * gpk, parent ggid.
     */
    @Override
    public IRdmSelect createFindParentLabelsSql(IRdmTransaction tran, Long parentGid, Long childPk, IRdmTableSpi childSpi, RdmInfiniteDate businessDate) {
        IRdmTableNaturalColumn childPkColumn = childSpi.getTable().getGpkColumn();
        IRdmTableNaturalColumn parentPk = getTable().getGpkColumn();
        IRdmTableNaturalColumn parentGpkColumn = getTable().getGgidColumn();

        IRdmStatements.IRdmSqlSelectBuilder sb = tran.createSqlSelectBuilder(
                new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                        new Object[]{"childPkColumn", childPkColumn, "parentPk", parentPk, "parentGpkColumn", parentGpkColumn}));
        sb.at("select p.$parentPk$ from (");
        sb.registerColumn(getTable().getGpkColumn());

        sb.append(createFindIdGidSql(businessDate, sb.createSqlBuilder(false)));

        sb.at(") p left join ( select * from (");

        IRdmSqlSelectBuilder childSql = childSpi.createFindRowsSql(false, true, false, businessDate, null, null, null);
        sb.append(childSql.getText());
        for (RdmSelectParameter p : childSql.getParameters()) {
            sb.registerParameter(p.getType(), p.getValue());
        }

        sb.append(") b) c on (");

        // The intersection test compares this SPI's business interval on p with the child SPI's on
        // c, so both entities need business dates.
        businessDatesSpi.appendIntersectsIntervals(childSpi.getBusinessDatesSpi(), sb, "p", "c");
        sb.at(") where c.$childPkColumn$ = ? and p.$parentGpkColumn$= ?");
        sb.registerParameter(childPkColumn.getType(), childPk);
        sb.registerParameter(parentGpkColumn.getType(), parentGid);

        return tran.createSelect(sb);

    }

    /**
     * Listed edit rows with their statements, expiry date, user, edited values and edit state; the
     * left join with c supplies the published key for the NEW test.
     */
    @Override
    public IRdmSelect createWorkflowStatesSelect(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
        new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(), "idst", idsTable, "idspk", idsTable.getGpkColumn()}));

        b.registerColumn(table.getEditTable().getStatementsColumn());
        b.registerColumn(table.getEditTable().getExpiryDateColumn());
        b.registerColumn(table.getEditTable().getUsernameColumn());
        for(IRdmTableNaturalColumn c : table.getEditTable().getColumns()) {
            b.registerColumn(c);
        }

        IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING})[0]);

        b.at("select e.$estatementsColumn$, e.$eexpiryDateColumn$, e.$eusernameColumn$, $ecolumns:{c|e.$c$};separator=\",\"$");
        b.append(',');
        appendEditStateExpression(b);
        b.append(" as ").append(editStateColumn);
        b.at(" from $eeditTable$ e inner join $idst$ ids on ids.$idspk$ = e.$epk$ left join $table$ c on c.$pk$ = e.$epk$");

        return tran.createSelect(b);
    }

    /**
     * Deletes representant rows with a positive key that match no published or edit row. New
     * representants, whose key is not positive, stay. For user representants only the current
     * user's rows are affected.
     */
    @Override
    public IRdmExecute createDeleteNotJoinedRepresentants(IRdmTransaction tran, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(),
                        "r", representantsTable
        }));
        b.at("delete from $rrepresentantsTable$ where $rpk$ in (select r.$rpk$ from ");
        representantsTable.appendToSql(username, b, parameters);
        b.at(" r left join (");
        appendAllEditedIdsSelect(b, false, false);

        b.at(") c on c.$pk$ = r.$rpk$ where c.$pk$ is null) and $rpk$ > 0 ");
        if(representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity){
            b.at(" and $rusernameColumn$ = ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getUsernameColumn().getType(), username));
        }

        int i = 1;
        IRdmExecute execute = tran.createExecute(b);
        for(IRdmSelect.RdmSelectParameter p : parameters) {
            execute.setValue(i++, p.getValue(), p.getType());
        }
        return execute;
    }

    /**
     * Copies source ids into outIdsTable when their edit row meets any of the publish
     * restrictions, which are ORed. Ids without an edit row are not copied.
     */
    @Override
    public IRdmExecute createRestrictIdsAccordingEditedValues(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle sourceIdsTable, Collection<String> publishRowRestrictions, IRdmAuxiliaryGpksTableHandle outIdsTable) {
        IRdmSqlBuilder sql = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                new Object[]{"",
                        table.getEditTable(),
                        "sids", sourceIdsTable,
                        "sids_gpk", sourceIdsTable.getGpkColumn(),
                        "sids_ggid", sourceIdsTable.getGgidColumn(),
                        "oids", outIdsTable,
                        "oids_gpk", outIdsTable.getGpkColumn(),
                        "oids_ggid", outIdsTable.getGgidColumn(),
                        "conditions", publishRowRestrictions
                }));

        sql.at("insert into $oids$($oids_gpk$, $oids_ggid$) select ids.$sids_gpk$, ids.$sids_ggid$ from $sids$ ids inner join ");
        sql.at("(select * from $editTable$ where $conditions:{c|($c$)};separator=\" or \"$) e on ids.$sids_gpk$ = e.$pk$");

        return tran.createExecute(sql);
    }

    /**
     * Repairs history keys after an import, in queue order. First, key and ggid are set from the
     * published rows with the same grouping-column values. Next, rows are updated from the grouped
     * negative-key history rows, and each version's to-confirm-number is linked to its successor.
     * Finally both sequences are updated.
     */
    @Override
    public IRdmExecute createUpdateHistoryTableAfterImport(IRdmTransaction tran,
            Collection<IRdmTableNaturalColumn> groupingColumns) {
        RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = table.getHistoryTable();

        RdmCompoundExecute compoundExecute = new RdmCompoundExecute();

        addUpdateHistoryFromPublishedData(tran, groupingColumns, ht, compoundExecute);

        addUpdateHistoryFromNotInPublishedData(tran, groupingColumns, ht, compoundExecute);

        addUpdatePrevHistoryConfirmNumber(tran, ht, compoundExecute);

        updateSequence(tran, compoundExecute, sequence);

        updateSequence(tran, compoundExecute, groupSequence);

        return compoundExecute;
    }

    /**
     * Reads the history ordered by key and from-time. For consecutive rows of the same key, it
     * sets the earlier row's to-confirm-number to the later row's confirm number. Versions hcn 2,
     * 5 and 9 of one key give thcn 5 and 9 on the first two, and the last is left untouched.
     */
    private void addUpdatePrevHistoryConfirmNumber(final IRdmTransaction tran, final RdmPhysicalHistoryTableForEntity ht,
                                                   RdmCompoundExecute compoundExecute) {
        compoundExecute.addExecute(new IRdmExecute() {
            @Override
            public void setValue(int i, Object id, RdmColumnType type) {
            }

            @Override
            public long execute() {
                IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(RdmDefaultTableSpi.this.table.getHistoryTable());
                b.at("select * from $historyTable$");
                b.registerOrderColumn(ht.getPrimaryKeyColumn());
                b.registerOrderColumn(ht.getFromHistoryColumn());
                b.registerColumn(RdmDefaultTableSpi.this.table.getHistoryTable().getPrimaryKeyColumn());
                b.registerColumn(RdmDefaultTableSpi.this.table.getHistoryTable().getHistoryConfirmNumberColumn());
                IRdmSelect select = tran.createSelect(b);
                IRdmSqlBuilder bu = tran.createSqlBuilder(ht);
                bu.at("update $historyTable$ set $toHistoryConfirmNumberColumn$ = ? where $pk$ = ? and "
                        + "$historyConfirmNumberColumn$ = ? ");
                // The prepared execute takes up to 1000 rows per batch; finish runs in finally so
                // it is called even when the scan throws.
                final IRdmPreparedExecute updatePrevHcn = tran.createPreparedExecute(bu, 1000);
                try {
                    select.selectBig(new IRdmSelectRowProcessor() {

                        private Long prevGpk = null;
                        private Long prevHistoryConfirmNumber = null;

                        @Override
                        public boolean process(IRdmRow r) {
                            Long gpk = RdmDefaultTableSpi.this.table.getGpk(r);
                            Long historyConfirmNumber = r.getLong(ht.getHistoryConfirmNumberColumn());
                            // The first row only seeds prevGpk; there is no earlier version to
                            // link.
                            if (prevGpk == null) {
                                prevGpk = gpk;
                            } else {
                                if (prevGpk.equals(gpk)) {
                                    int i = 1;
                                    updatePrevHcn.setValue(i++, historyConfirmNumber,
                                            ht.getToHistoryConfirmNumberColumn().getType());
                                    updatePrevHcn.setValue(i++, gpk, ht.getPrimaryKeyColumn().getType());
                                    updatePrevHcn.setValue(i++, prevHistoryConfirmNumber,
                                            ht.getHistoryConfirmNumberColumn().getType());
                                    updatePrevHcn.execute();
                                } else {
                                    prevGpk = gpk;
                                }
                            }
                            // Remembered for every row, so the next row of the same key links back
                            // to it.
                            prevHistoryConfirmNumber = historyConfirmNumber;
                            return true;
                        }
                    });
                } finally {
                    updatePrevHcn.finish();
                }
                return 0L;
            }
        });
    }

    /**
     * Groups history rows with a negative key by the grouping columns and sets key and ggid to the
     * negated maximum of each group. Keys -5 and -7 with ggids -2 and -4 give key 5 and ggid 2.
     */
    private void addUpdateHistoryFromNotInPublishedData(final IRdmTransaction tran,
                                                        final Collection<IRdmTableNaturalColumn> groupingColumns, // group by hint
                                                        final RdmPhysicalHistoryTableForEntity ht,
                                                        RdmCompoundExecute compoundExecute) {

        IRdmSqlBuilder sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getHistoryTable(),
                "groupingColumns", groupingColumns}));
        sql.at("(select -max(h.$pk$) as $pk$, -max(h.$gpk$) as $gpk$, $groupingColumns:{c|h.$c$};separator=\",\"$ "
                + "from $historyTable$ h where h.$pk$ < 0 group by $groupingColumns:{c|$c$};separator=\",\"$)");
        RdmUpdatePart srcSql = new RdmUpdatePart(sql);

        sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", ht, "groupingColumns", groupingColumns}));
        sql.at("$groupingColumns:{c|n.$c$ = $historyTable$.$c$};separator=\" and \"$ ");
        RdmUpdatePart whereClause = new RdmUpdatePart(sql);

        List<RdmUpdateColumnsPair> setColumns = Arrays.asList(new RdmUpdateColumnsPair(ht.getPrimaryKeyColumn(),
                ht.getPrimaryKeyColumn()), new RdmUpdateColumnsPair(ht.getGroupPrimaryKeyColumn(),
                ht.getGroupPrimaryKeyColumn()));

        final IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[]{ht.getPrimaryKeyColumn(),
                ht.getHistoryConfirmNumberColumn()};

        IRdmExecute executeUpdate = tran.createUpdate(ht.getPhysicalTable(), srcSql, whereClause, setColumns,
                dstKeyColumns);

        compoundExecute.addExecute(executeUpdate);

    }

    /**
     * Sets key and ggid of history rows to the largest ones among published rows with the same
     * grouping-column values; the target rows are matched by key and confirm number.
     */
    private void addUpdateHistoryFromPublishedData(final IRdmTransaction tran,
                                                   final Collection<IRdmTableNaturalColumn> groupingColumns, // group by hint
                                                   final RdmPhysicalHistoryTableForEntity ht,
                                                   RdmCompoundExecute compoundExecute) {

        IRdmSqlBuilder sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getTable(),
                "groupingColumns", groupingColumns}));
        sql.at("(select max($pk$) as $pk$, max($gpk$) as $gpk$, $groupingColumns:{c|$c$};separator=\",\"$ from $table$ "
                + "group by $groupingColumns:{c|$c$};separator=\",\"$)");
        RdmUpdatePart srcSql = new RdmUpdatePart(sql);

        sql = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", ht, "groupingColumns", groupingColumns}));
        sql.at("$groupingColumns:{c|n.$c$ = $historyTable$.$c$};separator=\" and \"$");
        RdmUpdatePart whereClause = new RdmUpdatePart(sql);

        List<RdmUpdateColumnsPair> setColumns = Arrays.asList(new RdmUpdateColumnsPair(ht.getPrimaryKeyColumn(),
                ht.getPrimaryKeyColumn()), new RdmUpdateColumnsPair(ht.getGroupPrimaryKeyColumn(),
                ht.getGroupPrimaryKeyColumn()));

        final IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[]{ht.getPrimaryKeyColumn(),
                ht.getHistoryConfirmNumberColumn()};

        IRdmExecute executeUpdate = tran.createUpdate(ht.getPhysicalTable(), srcSql, whereClause, setColumns,
                dstKeyColumns);

        compoundExecute.addExecute(executeUpdate);

    }


    /**
     * Exposes the confirm strategy's condition to callers outside this class; appendAnd and
     * tableAlias are passed through unchanged.
     */
    @Override
    public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean appendAnd, String tableAlias) {
        confirmStrategySpi.appendWaitingForConfirmCondition(b, appendAnd, tableAlias);
    }
}
