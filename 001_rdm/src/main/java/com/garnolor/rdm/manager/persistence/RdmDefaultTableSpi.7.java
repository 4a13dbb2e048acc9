package com.garnolor.rdm.manager.persistence;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.gwt.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.mdm.gwt.IGwtStringBuilder;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Default implementation of table services interface.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

	protected final IRdmPersistenceLayer persistenceLayer;
	protected final RdmPhysicalDescriptionsForEntity table;
	private IRdmSequence sequence;
	private IRdmSequence groupSequence;
	protected final IRdmConfirmStrategySpi confirmStrategySpi;

	/**
	 * Returns not allowed columns from given list of allowed columns
	 */
	private List<IRdmTableNaturalColumn> getNotAllowedColumns(List<RdmColumn> allowedColumns) {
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

	private void createInsertPublishedRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran, List<RdmColumn> allowedColumns, RdmCompoundExecute compoundExecute, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmPhysicalRepresentantsTableForEntity representantsTable, final IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, final Collection<String> rowsSqlRestrictions) {
		// Nothing is registered unless CHANGED or DELETED is requested, so calling this with only
		// other states adds no statement.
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
		
		persistenceLayer.appendStringLiteral(b, session.getUsername(), getTable().getUsernameColumn());
		b.append(" as ").append(getTable().getUsernameColumn()).append(","); 
		b.append("'").append(computeWorkflowState(moveToPublish)).append("' as ").append(getTable().getWorkflowStateColumn()).append(","); // workflow_state
		// The delete flag is 1 only when the incoming row is marked DELETED, and 0 for every other
		// state, including null.
		b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); 
		b.append(" then ").append(1).append(" else ").append(0).append(" end").append(" as ").append(getTable().getDeleteColumn()).append(","); // delete
		b.append("p.").append(getTable().getGgidColumn()); // ggid
		b.append(",p.").append(getTable().getGpkColumn()); // gpk
		for (RdmColumn c : allowedColumns) {
			b.append(",");
			// A deleted row keeps the published values (p), so deleting never overwrites data; any
			// other row takes the incoming values (i).
			b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); // state_change
			b.append(" then ").append("p.").append(c.asNaturalColumn()).append(" else ").append("i.").append(c.asNaturalColumn()).append(" end");
			b.append(" as ");
			b.append(c.asNaturalColumn()); // any allowed column				
		}

		appendGeneratedFkNotEqualColumns("p", allowedRelationships, b);
		appendGeneratedMNNotEqualColumns("p", allowedMNRelationships, b);

		// Columns outside the allowed list are copied unchanged from the published row, so the new
		// edited row is complete.
		for (IRdmTableNaturalColumn c : notAllowedColumns) {
			b.append(",");
			b.append("p").append(".").append(c);
		}

		b.append(" from (select * from ");
		b.append(representantsTable);
		if (representantsTable instanceof RdmPhysicalUserRepresentantsTableForEntity) {
			RdmPhysicalUserRepresentantsTableForEntity userRepresentantsTable = (RdmPhysicalUserRepresentantsTableForEntity) representantsTable;
			// Only a per-user representants table is filtered by user. The placeholder and its
			// parameter are added together to keep their order in step.
			b.append(" where ").append(userRepresentantsTable.getUsernameColumn()).append(" = ? ");
			parameters.add(new RdmSelectParameter(userRepresentantsTable.getUsernameColumn().getType(), session.getUsername()));
		}
		b.append(") i ");
		b.append(" left join ").append(getTable().getEditTable()).append(" e on e.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		b.append(" inner join ").append(getTable().getTable()).append(" p on p.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		// Gpks that already have a row in the edit table are excluded here because those rows are
		// updated by createUpdateEditedRowsFromRepresentantsTable instead; inserting them as well
		// would duplicate the gpk in the edit table.
		b.append(" where e.").append(table.getGpkColumn()).append(" is null "); // must not exists edited record for the same gpk
		
		appendMergeRepresentantEditStateCondition(mergeEditStates, b);
		appendMergeEqualCondition(allowedColumns, b, "p", "i", false);
		b.append(" ) ps "); 		
		// The restrictions apply to the outer alias ps, so they can refer only to the column names
		// produced by the select list.
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		
		
		// This list must follow the same order as the select list above: username, workflow state,
		// delete, ggid, gpk, allowed columns, generated FK columns, generated M:N columns, then
		// not-allowed columns. Reordering either side without the other misaligns the inserted
		// values.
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
		
		// The insert runs only when the compound execute runs, not here; the username parameter is
		// already bound in the select.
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
		// An empty collection adds no where clause. Each restriction is wrapped in parentheses so
		// an "or" inside one cannot bind across the joining "and".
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

	protected void appendMergeRepresentantEditStateCondition(RdmEditedState[] mergeEditStates, IRdmSqlBuilder b) {
		// When both CHANGED and DELETED are requested, no edit-state filter is added at all.
		// Otherwise, CHANGED also matches rows whose edit state is null.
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

	protected void appendGeneratedMNNotEqualColumns(String tableAlias, Collection<RdmMNRelationship> allowedRelationships, IRdmSqlBuilder b) {
		for (RdmMNRelationship r : allowedRelationships) {
			b.append(",");
			b.append("case when ");			
			// The generated M:N ggids are kept only while column1 is unchanged; otherwise they
			// become null.
			appendEqualsCond(b, "i", tableAlias, r.getColumn1(), r.getColumn1());
			b.append(" then ");
			r.appendMNColumn(b, tableAlias);
			b.append(" else ");
			persistenceLayer.appendNullLiteral(b, null, r.getGgidsColumn());
			b.append(" end as ");
			r.appendMNColumn(b, null);

		}
	}
	
	protected void appendGeneratedFkNotEqualColumns(final String tableAlias, Collection<Rdm1NRelationship> allowedRelationships, IRdmSqlBuilder b) {
		for (final Rdm1NRelationship r : allowedRelationships) {
			b.append(",");
			b.append("case when ");
			IRdmTableNaturalColumn[] cols = r.getChildColumns().toArray(new IRdmTableNaturalColumn[0]);
			// The generated FK ggid is kept only while all child columns are unchanged. If any
			// child value differs, the ggid becomes null.
			persistenceLayer.appendEqualsCond(b, (b1, params) -> b1.append("i"), (b1, params) -> b1.append(tableAlias), cols, cols, null, true);
			b.append(" then ");
			r.appendFkColumn(b, tableAlias);
			b.append(" else ");
			persistenceLayer.appendNullLiteral(b, null, r.getFkGgidColumn());
			b.append(" end as ");
			r.appendFkColumn(b, null);
		}
	}

	protected Collection<Rdm1NRelationship> getRelationships(List<RdmColumn> allowedColumns) {
		// A HashSet keeps a relationship once even when several allowed columns share it, so its
		// generated column is not selected twice.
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

	protected void appendMergeEqualCondition(List<RdmColumn> allowedColumns, IRdmSqlBuilder b, final String alias1, final String alias2, boolean addWorkflowStateCondition) {
		// With no allowed columns no condition is added, so every candidate row qualifies.
		if (allowedColumns.size() > 0) {
			b.append(" and ");

			b.append("(");
			// A row qualifies if it is deleted, or, when requested, already in the Edited workflow
			// state, or if it differs from the other row in at least one allowed column. Identical
			// rows are skipped.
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

	protected void createUpdateEditedRowsFromRepresentantsTable(RdmSession session, IRdmTransaction tran,List<RdmColumn> columns, RdmCompoundExecute compoundExecute, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmPhysicalRepresentantsTableForEntity representantsTable, final IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, final Collection<String> rowsSqlRestrictions) {
		if (!RdmUtil.contains(mergeEditStates, RdmEditedState.CHANGED, RdmEditedState.class) && 
			!RdmUtil.contains(mergeEditStates, RdmEditedState.DELETED, RdmEditedState.class)) {
			return;
		}
		// remove generated columns
		columns = columns.stream().filter(c -> !c.isGenerated()).collect(Collectors.toList());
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

		// The gpk comes from the existing edited row, which is the row being updated.
		b.append(",e.").append(getTable().getGpkColumn());

		for (RdmColumn c : columns) {						
			b.append(",");
			b.append("case when '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' = i.").append(table.getEditStateColumn()); // state_change
			// A deleted row keeps its current edited values, and only the delete flag changes.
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
		// Here the restrictions filter the edit table rows (te) before the join, unlike in the
		// insert, where they filter the result.
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		b.append(") e on e.").append(table.getGpkColumn()).append(" = i.").append(table.getGpkColumn());

		// Only edited rows owned by the session user are updated. This placeholder follows any
		// placeholders added by appendRepresentantsTable, matching the parameter order.
		b.append(" and ").append("e.").append(table.getUsernameColumn()).append(" = ? ");

		parameters.add(new RdmSelectParameter(getTable().getEditTable().getUsernameColumn().getType(), session.getUsername()));

		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn()).append(" = i.").append(table.getGpkColumn());
		

		appendMergeRepresentantEditStateCondition(mergeEditStates, b);
		b.append(") ");
		
		
		RdmUpdatePart srcSql = new RdmUpdatePart(b, parameters);
		b = tran.createSqlBuilder();
		b.append(getTable().getEditTable()).append(".").append(table.getGpkColumn()).append(" = n.").append(table.getGpkColumn());
		// The update touches only rows with the same gpk that differ. With moveToPublish, rows
		// already in the Edited workflow state are updated even if nothing else changed.
		appendMergeEqualCondition(columns, b, b.createBuilder().append(getTable().getEditTable()).getText(), "n", moveToPublish);
		RdmUpdatePart whereClause = new RdmUpdatePart(b);						

		List<RdmUpdateColumnsPair> setColumns = new ArrayList<>();
		
		// The username is bound as a parameter. Every other column is copied from the source
		// column of the same name.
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
	
	private void addDeleteNewDeletedRecords(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable, RdmCompoundExecute compoundExecute, final Collection<String> rowsSqlRestrictions) {
		// The template variables resolve table, edit table and ids table names from the $...$
		// placeholders by their prefix.
		IRdmSqlBuilder b = tran.createSqlBuilder(new RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(), "i", allowedIdsRepresentantsTable}));
		
		// deletes edited rows flagged as deleted which have no counterpart in the published table
		
		List<RdmSelectParameter> parameters = new ArrayList<>();
		
		// The inner select on the edit table is needed because the restrictions are appended as a
		// where clause on te.
		b.at("delete from $eeditTable$ where $epk$ in (select e.$epk$ " +
				"from (select te.* from $eeditTable$ te ");
		appendRowsSqlRestrictions(rowsSqlRestrictions, b);
		b.at(") e left join $table$ c " +
					 "on e.$epk$ = c.$pk$ where e.$edeleteColumn$ = ? and c.$pk$ is null)");
		
		// The single placeholder is the delete flag, so only rows with the flag set to 1 are
		// removed.
		parameters.add(new RdmSelectParameter(getTable().getEditTable().getDeleteColumn().getType(), 1));
		
		IRdmExecute execute = tran.createExecute(b);		
		
		// Parameter indexes start at 1.
		int i = 1;
		for (RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		compoundExecute.addExecute(execute);
	}

	protected void appendRepresentantsTable(CaseCapableString username, RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
		representantsTable.appendToSql(username, b, parameters);
	}

	@Override
	public long nextGpk() {
		return sequence.next();
	}

	@Override
	public long nextGgid() {
		return groupSequence.next();
	}	
	
}
