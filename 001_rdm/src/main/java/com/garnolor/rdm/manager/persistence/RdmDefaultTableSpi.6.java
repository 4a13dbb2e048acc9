package com.garnolor.rdm.manager.persistence;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmDefaultColumnValues;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table SPI for one entity. It builds the statements that merge rows from a representants table
 * into the edit table, with keys derived from the gpk and ggid sequences.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {
	protected final IRdmPersistenceLayer persistenceLayer;
	protected final RdmPhysicalDescriptionsForEntity table;

	private IRdmSequence sequence;
	private IRdmSequence groupSequence;

	/**
	 * Builds a where fragment that matches aliasT to mainT on every non-generated main column
	 * except gpk columns. With no such columns it reduces to the always-true "0 = 0".
	 */
	private void appendInputsEqualsCondition(final IRdmSqlBuilder b, final String aliasT, final String mainT, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger m, Collection<IRdmTableNaturalColumn> columnNames) {
		// The leading true term lets the optional " and (...)" be appended without tracking
		// whether a condition is already there.
		b.append(" 0 = 0 ");

		List<IRdmTableNaturalColumn> cols1 = new ArrayList<>();
		List<IRdmTableNaturalColumn> cols2 = new ArrayList<>();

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

	private void appendEqualsCond(IRdmSqlBuilder b, final String alias1, final String alias2, IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2) {
		persistenceLayer.appendEqualsCond(b, (b1, params) -> { b1.append(alias1);}, (b1, params) -> { b1.append(alias2);}, column1, column2, null, true);
	}

	protected String getSourceIdClause(final String sourceId) {
		// quotes are doubled so the id stays a single SQL literal
		return "'" + (sourceId == null ? null : sourceId.replace("'", "''")) + "'";
	}

	/**
	 * This only queues statements into the returned compound; nothing runs here. If every allowed
	 * column is listed as unmerged, the result is empty and neither sequence is touched.
	 */
	@Override
	public IRdmExecute createMergeFromRepresentantsTable(IRdmTransaction tran, IRdmTableNaturalColumn idsRepresentantsColumn, List<RdmColumn> allowedColumns, RdmSession session, List<RdmPhysicalDescriptionsForInput> inputTables, String[] unmergedColumnNames, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmDefaultColumnValues defaultValues, IRdmAuxiliaryGpksTableHandle outImportedIdsTable, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle idsRepresentantsTable, Collection<String> rowsSqlRestrictions) {
		RdmCompoundExecute execute = new RdmCompoundExecute();

		final Set<String> unmergedColumnNamesSet = new HashSet<>();
		// A null array means no column is excluded from the merge.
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
			// Both sequences are refreshed before any later step takes its offset from them with
			// next().
			sequence.update(tran);
			groupSequence.update(tran);

			createInsertPublishedRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, moveToPublish, mergeEditStates, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);

			createUpdateEditedRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, moveToPublish, mergeEditStates, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);

			// This is added before the new-row insert, so its join against the edit table records
			// ids of rows already there. Ids of rows inserted later are recorded by range in
			// addMergeFromRepresentantsIdsAferInsert.
			addEMergeFromRepresentantsEditedIds(outImportedIdsTable, tran, execute, idsRepresentantsTable);

			// New edit rows are created only when NEW is among the requested edit states.
			if (RdmUtil.contains(mergeEditStates, RdmEditedState.NEW, RdmEditedState.class)) {
				createInsertNewRowsFromRepresentantsTable(session, tran, allowedColumnsMerged, execute, inputTables, moveToPublish, defaultValues, outImportedIdsTable, representantsTable, idsRepresentantsTable, rowsSqlRestrictions);
			}

			addDeleteNewDeletedRecords(tran, idsRepresentantsTable, execute, rowsSqlRestrictions);
		}
		return execute;
	}

	/**
	 * Records ids of edit rows listed in the allowed-ids table, always writing 0 as the group id.
	 * Does nothing when no output table is given.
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
	 * Inserts one edit row per allowed representant row that passes
	 * isImportedRecordNewByGpkCondition, then queues the follow-up steps that depend on the new
	 * keys. The insert column list and the select list must stay in the same order. The parameters
	 * list must also follow the "?" placeholders, because values are bound by position from 1.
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

		for (RdmColumnValue cv : defaultValues.getComplementColumnValues(columns)) {
			b.append(",");
			b.append(cv.getColumn());
		}

		// columns with foreign key references
		for (Rdm1NRelationship r : allowedRelationships) {
			b.append(",");
			b.append(r.getFkGgidColumn());
		}

		// Placeholder order so far is username, gpk offset, ggid offset. Literals added by
		// appendLiteral and appendRepresentantsTable follow in append order.
		b.append(") select ?,'").append(computeWorkflowState(moveToPublish));
		b.append("',");

		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getUsernameColumn().getType(), session.getUsername()));

		// The delete flag is 1 when the representant row's edit state is DELETED, otherwise 0.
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

		// The new key is the offset minus the representant gpk, so offset 1000 and gpk -3 give
		// 1003. The follow-up updates invert this as "n.pk - 1000 = -(-3)".
		b.append("? - i.").append(table.getGpkColumn());
		b.append(",");

		// One value is taken per statement. For negative representant gpks every new key lies
		// above it, which the later "pk > gpkIncrement" steps depend on.
		final long gpkIncrement = sequence.next();
		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getGpkColumn().getType(), Long.valueOf(gpkIncrement)));

		// Positive group ids are kept. Zero or negative ones are offset like the gpk: offset 500
		// with ggid -2 gives 502, and ggid 0 gives 500.
		b.append("case when i.").append(getTable().getGgidColumn()).append(">0 then i.").append(getTable().getGgidColumn()).append(" else ? - i.").append(getTable().getGgidColumn()).append(" end ");

		final long ggidIncrement = groupSequence.next();
		parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getGgidColumn().getType(), Long.valueOf(ggidIncrement)));

		// Where a default exists, a null input value is replaced by the default literal through
		// NVL.
		for (final RdmColumn c : columns) {
			b.append(",");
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

		// Columns left out of the merge get their default value as a literal.
		for (RdmColumnValue cv : defaultValues.getComplementColumnValues(columns)) {
			b.append(",");

			persistenceLayer.appendLiteral(b, cv.getValue(), cv.getColumn(), parameters);
		}

		// columns with foreign key references
		for (Rdm1NRelationship r : allowedRelationships) {
			// Foreign key group ids always start as NULL.
			b.append(",");
			persistenceLayer.appendNullLiteral(b, null, r.getFkGgidColumn());
		}

		b.append(" from ");

		appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);

		b.append(" i ");
		// The inner join limits the insert to representant rows listed in the allowed-ids table.
		b.append(" inner join ").append(allowedIdsRepresentantsTable).append(" ids on ids.").append(allowedIdsRepresentantsTable.getGpkColumn());
		b.append(" = i.").append(table.getGpkColumn());

		b.append(" where i.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());

		IRdmExecute execute = tran.createExecute(b);

		int i = 1;
		for (IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i ++, p.getValue(), p.getType());
		}

		compoundExecute.addExecute(execute);

		// The steps below must be added after the insert, because they find the new rows through
		// gpkIncrement. This one points each input table's generated key at the edit row created
		// from it.
		for (RdmPhysicalDescriptionsForInput input : inputTables) {
			updateInputGeneratedPkFromInsertedEditedRows(tran, gpkIncrement, compoundExecute, input);
		}

		updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, compoundExecute, representantsTable, session.getUsername());

		// Generated defaults are filled row by row after the insert, so each row gets its own
		// generated value.
		updateGeneratedColumnsAfterMerge(tran, defaultValues.getComplementGeneratedColumnValues(columns), gpkIncrement, compoundExecute);

		addMergeFromRepresentantsIdsAferInsert(compoundExecute, gpkIncrement, tran, outImportedIdsTable);

		// The sequence refreshes are queued last, so they run once keys above the reserved values
		// exist.
		updateSequence(tran, compoundExecute, sequence);
		updateSequence(tran, compoundExecute, groupSequence);
	}

	/**
	 * Queues a step that, when executed, gives every edit row with pk above gpkIncrement a freshly
	 * generated value for each generated column. Nothing is queued for an empty collection.
	 */
	private void updateGeneratedColumnsAfterMerge(final IRdmTransaction tran, final Collection<RdmColumnValue> generatedColumns, final long gpkIncrement, RdmCompoundExecute compoundExecute) {
		if (generatedColumns.size() > 0) {
			compoundExecute.addExecute(new IRdmExecute() {
				// The step takes no outside parameters; all values are bound inside execute().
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
					selectBuilder.at("select $pk$ from $editTable$ where $pk$ > ?");
					selectBuilder.registerColumn(table.getGpkColumn());
					IRdmSelect selectStmt = tran.createSelect(selectBuilder);
					RdmFilterDefinition filter = selectStmt.createFilter();
					filter.setValue(1, gpkIncrement, table.getGpkColumn().getType());
					selectStmt.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
						@Override
						public boolean process(IRdmRow r) {
							Long gpk = table.getGpk(r);
							int i = 1;
							// generate(tran) is called once per row and column. The pk is bound
							// last to match "where $pk$ = ?".
							for (RdmColumnValue c : generatedColumns) {
								updateStmt.setValue(i ++, c.generate(tran), c.getColumn().getType());
							}
							updateStmt.setValue(i ++, gpk, table.getGpkColumn().getType());
							updateStmt.execute();
							// Returning true keeps the row scan going.
							return true;
						}
					});
					// Always returns 0, whatever number of rows was updated.
					return 0;
				}
			});
		}
	}

	/**
	 * Records the ids of rows inserted by this merge as edit pks greater than gpkIncrement,
	 * writing 0 as the group id. Does nothing without an output table.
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

	protected IRdmBatchUpdate updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
		return updateRepresentantRowsFromInsertedEditedRows(tran, gpkIncrement, representantsTable, username, true);
	}

	/**
	 * Sets each negative representant pk to the key of the edit row inserted from it, where the
	 * edit pk minus gpkIncrement equals the negated representant pk. For user representants
	 * tables, only rows of the given username are changed.
	 */
	protected IRdmBatchUpdate updateRepresentantRowsFromInsertedEditedRows(IRdmTransaction tran, long gpkIncrement, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username, boolean useBoundVariables) {
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(tran.createSqlBuilder().append(getTable().getEditTable()));

		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

		IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] {"e", getTable().getEditTable(), "r", representantsTable}));
		b.at("n.$epk$ - ");
		// When useBoundVariables is false, the increment and username are written into the SQL
		// text, and the where clause carries no parameters.
		if (useBoundVariables) {
			b.append("?");
			parameters.add(new IRdmSelect.RdmSelectParameter(getTable().getEditTable().getPrimaryKeyColumn().getType(), Long.valueOf(gpkIncrement)));
		}
		else {
			b.append(Long.toString(gpkIncrement));
		}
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

		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = Collections.singletonList(
				new IRdmStatements.RdmUpdateColumnsPair(getTable().getRepresentantsTable().getPrimaryKeyColumn(), getTable().getEditTable().getPrimaryKeyColumn()));

		IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[] {getTable().getRepresentantsTable().getPrimaryKeyColumn()};

		return tran.createUpdate(representantsTable.getPhysicalTable(), srcSql, whereClause, setColumns, dstKeyColumns);
	}

	/**
	 * Applies the same mapping to an input table: input pk -3 with increment 1000 becomes edit gpk
	 * 1003. Only generated input keys are matched, and the increment is always written into the
	 * SQL text.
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
	 * Queued as a step so the refresh runs in execution order after the statements added before
	 * it. It takes no parameters and always reports 1.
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
}
