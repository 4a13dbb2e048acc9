package com.garnolor.rdm.manager.model.history;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.compare.IRdmSelectProvider;
import com.garnolor.rdm.dblayer.persistence.compare.RdmHistoryCompareProducer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultTableSpi;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Maintains a temporary history table used for history compare. The table is filled with all already confirmed HCNs
 * and then kept in sync with each new confirmation.
 */
public class RdmHistoryCompareAsyncProducer {
	/**
	 * Returns the registered alias columns, so callers can read them from the result.
	 */
	public static class RdmCreateAllHistorySelectMessenger {

		private final IRdmTableNaturalColumn toHistoryColumn;
		private final IRdmTableNaturalColumn fromHistoryColumn;
		private final IRdmTableNaturalColumn confirmNumberColumn;
		private final IRdmTableNaturalColumn usernameColumn;

		public IRdmTableNaturalColumn getToHistoryColumn() {
			return toHistoryColumn;
		}

		public IRdmTableNaturalColumn getFromHistoryColumn() {
			return fromHistoryColumn;
		}

		public IRdmTableNaturalColumn getConfirmNumberColumn() {
			return confirmNumberColumn;
		}

		public IRdmTableNaturalColumn getUsernameColumn() {
			return usernameColumn;
		}

		public RdmCreateAllHistorySelectMessenger(IRdmTableNaturalColumn toHistoryColumn, IRdmTableNaturalColumn fromHistoryColumn, IRdmTableNaturalColumn confirmNumberColumn,
												  IRdmTableNaturalColumn usernameColumn) {
			this.toHistoryColumn = toHistoryColumn;
			this.fromHistoryColumn = fromHistoryColumn;
			this.confirmNumberColumn = confirmNumberColumn;
			this.usernameColumn = usernameColumn;
		}
	}
	
	public static interface IRdmAllHistoryStrategy<C> {
		C[] getColumns();

		IRdmTableNaturalColumn getAliasNaturalColumn(C column);

		IRdmTableNaturalColumn getAliasHiddenNaturalColumn(C column);

		IRdmTableNaturalColumn getGgidColumn();

		IRdmTableNaturalColumn getUsernameColumn();

		IRdmTableNaturalColumn getToHistoryColumn();

		IRdmTableNaturalColumn getFromHistoryColumn();

		IRdmTableNaturalColumn getToHistoryConfirmNumberColumn();

		IRdmTableNaturalColumn getHistoryConfirmNumberColumn();

		public IRdmTableNaturalColumn getEditStateColumn();

		IRdmTableNaturalColumn getHistoryColumn(C c, IRdmHistoryStrategy.IRdmHistoryCollectResult collectCloneAndCreateDataColumnsResult);
	
		IRdmBusinessDatesSpi getBusinessDatesSpi();
	}

	/**
	 * Synchronizes the history table with the confirmed HCN when any of the affecting tables was confirmed.
	 * 
	 * @param confirmedTables
	 * @param hcn
	 * @param at
	 * @param session
	 */
	public void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session, RdmTable[] affectingTables) {
		// At most one synchronization per HCN, even when several affecting tables were confirmed.
		for (RdmTable table : affectingTables) {
			if (confirmedTables.contains(table)) {
				confirmed(hcn, at, session);
				break;
			}
		}
	}

	/**
	 * Select for all history rows. For each row there is selected it "validTo" value.
	 * 
	 * @param b  Builder.
	 * @param strategy History strategy.
	 * @return Columns with selected values.
	 */
	public <C> RdmCreateAllHistorySelectMessenger createAllHistorySelect(IRdmStatements.IRdmSqlSelectBuilder b,
			IRdmAllHistoryStrategy<C> strategy) {
		return createAllHistorySelect(b, null, null, true, null, strategy, true, null);
	}

	public <C> RdmCreateAllHistorySelectMessenger createAllHistorySelect(IRdmStatements.IRdmSqlSelectBuilder b,
			Date atDate, Date incDate, boolean incDateAllRows, Long incHcn, IRdmAllHistoryStrategy<C> strategy, RdmInfiniteDate businessDate) {
		return createAllHistorySelect(b, atDate, incDate, incDateAllRows, incHcn, strategy, false, businessDate);
	}

	/**
	 * Select for all history rows. For each row there is selected it "validTo" value.
	 * 
	 * @param b  Builder.
	 * @param atDate  At date filter.
	 * @param incDate  Increment date filter.
	 * @param incDateAllRows History select increment date all rows.
	 * @param incHcn Increment HCN.
	 * @param strategy History strategy.
	 * @param allRows Select for all rows.
	 * @return Columns with selected values.
	 */
	public <C> RdmCreateAllHistorySelectMessenger createAllHistorySelect(IRdmStatements.IRdmSqlSelectBuilder b,
			Date atDate, Date incDate, boolean incDateAllRows, Long incHcn, IRdmAllHistoryStrategy<C> strategy,
			boolean allRows, RdmInfiniteDate businessDate) {
		// Shape: select a.* from (select c.* from (select columns from history) c filters) a, with
		// row-number deduplication on the outer level.
		b.append("select a.* from (select c.* from (select ");

		final Collection<IRdmTableNaturalColumn> selectDataCols = new HashSet<>();

		for (C c : strategy.getColumns()) {
			final IRdmTableNaturalColumn historyColumn = strategy.getHistoryColumn(c, collectAndCreateDataColumnsResult);
			b.append("c.").append(historyColumn).append(" as ").append(strategy.getAliasNaturalColumn(c)).append(",");

			selectDataCols.add(b.registerColumn(strategy.getAliasNaturalColumn(c)));

			final IRdmTableNaturalColumn aliasHiddenNaturalColumn = strategy.getAliasHiddenNaturalColumn(c);

			// Only when the strategy defines a hidden alias is the p. value selected as well.
			if (aliasHiddenNaturalColumn != null) {
				b.append("p.").append(historyColumn).append(" as ").append(aliasHiddenNaturalColumn).append(",");
				b.registerColumn(aliasHiddenNaturalColumn);
			}
		}

		GwtIterableUtils.appendJoinArray(b, getKeyColumns(), "", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription, IRdmStatements.IRdmSqlSelectBuilder>() {

			// Pairs the i-th generated key column with the i-th strategy key column, so both
			// arrays must keep the same order.
			private int i = 0;

			@Override
			public void append(IRdmStatements.IRdmSqlSelectBuilder b, RdmTableNaturalColumnDescription keyColumn) {
				final IRdmTableNaturalColumn historyKeyColumn = RdmHistoryCompareAsyncProducer.this.strategy.getKeyColumns()[i].getColumn();

				// Skips a key column already selected under the same alias as a data column, so it
				// is not selected twice.
				if (!selectDataCols.contains(historyKeyColumn)) {
					b.append("c.").append(keyColumn.getColumn()).append(" as ")
							.append(b.registerColumn(historyKeyColumn)).append(",");
				}

				i++;
			}
		});

		final IRdmTableNaturalColumn ggidHistoryColumn = collectAndCreateDataColumnsResult.getGgidColumn();
		if (ggidHistoryColumn != null) {
			b.append("c.").append(ggidHistoryColumn).append(" as ")
					.append(b.registerColumn(strategy.getGgidColumn())).append(",");
		}

		final IRdmTableNaturalColumn confirmNumberColumn;

		b.append("c.").append(getHcnColumn()).append(" as ")
				.append(confirmNumberColumn = b.registerColumn(strategy.getHistoryConfirmNumberColumn())).append(",");
		b.append("c.").append(getToHcnColumn()).append(" as ")
				.append(b.registerColumn(strategy.getToHistoryConfirmNumberColumn())).append(",");

		final IRdmTableNaturalColumn fromHistoryColumn;

		b.append("c.").append(getFromColumn()).append(" as ")
					.append(fromHistoryColumn = b.registerColumn(strategy.getFromHistoryColumn())).append(",");

		final IRdmTableNaturalColumn toHistoryColumn;
		
		b.append("c.").append(getToColumn()).append(" as ")
				.append(toHistoryColumn = b.registerColumn(strategy.getToHistoryColumn())).append(",");

		final IRdmTableNaturalColumn usernameColumn;
		b.append("c.").append(getUsernameColumn()).append(" as ")
				.append(usernameColumn = b.registerColumn(strategy.getUsernameColumn())).append(", ");

		final IRdmTableNaturalColumn keyColumn = getKeyColumns()[0].getColumn();
		// A generated name, so the row number does not clash with a selected column.
		final IRdmTableNaturalColumn rowNumberColumn = b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.ROW_NUMBER, RdmColumnType.LONG_INTEGER})[0];

		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider columnsVariablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{
				"pk", keyColumn, "fromHistoryColumn", fromHistoryColumn, "historyConfirmNumberColumn", confirmNumberColumn, "toHistoryColumn", toHistoryColumn,
				"rowNumberColumn", rowNumberColumn
		});

		// Number rows of each key from the newest HCN, so that only the newest one can be kept
		if (RdmDefaultTableSpi.historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			// Only the first key column is used as the partition key.
			b.append(" row_number() over (partition by c.$pk$ order by c.", columnsVariablesProvider).append(getHcnColumn()).append(" desc) as $rowNumberColumn$, ", columnsVariablesProvider);
		}

		RdmRowEditState.appendHistoryEditStateColumn(b, keyColumn, getToColumn());
		b.append(" as ").append(b.registerColumn(strategy.getEditStateColumn()));

		persistenceLayer.appendAllHistoryFromTables(b, getHistoryTable(), getToHcnColumn(), getHcnColumn(), getKeyColumns1());

		b.append(" ) c");

		// The two-argument overload passes true here and gets no row filters at all.
		if (!allRows) {
			// Rows selection
			boolean first = true;
			if (RdmDefaultTableSpi.isIncrement(incDate, incHcn)) {
				// Increment selection
				if (atDate != null) {
					first = persistenceLayer.appendAndOp(b, first);

					// Select rows valid from the at date or earlier
					b.registerParameter(fromHistoryColumn.getType(), atDate);
					b.append(" c.$fromHistoryColumn$ <= ? ", columnsVariablesProvider);
				}
			} else {
				// Not increment
				if (atDate == null) {
					// Select non-deleted rows (deleted rows have the to date value not null)
					first = persistenceLayer.appendAndOp(b, first);
					b.append("c.$toHistoryColumn$ is null ", columnsVariablesProvider);
				} else {
					first = persistenceLayer.appendAndOp(b, first);
					// A row is valid at atDate when from <= atDate and either to is null or atDate
					// < to. Example: from 10 and to 20 keep it for atDate 15 but not for 20,
					// because the to bound is exclusive.
					b.append("((c.$fromHistoryColumn$ <= ? and c.$toHistoryColumn$ is null ) or (c.$fromHistoryColumn$ <= ? and ? < c.$toHistoryColumn$))", columnsVariablesProvider);
					// Three registrations for the three placeholders above, in their order.
					b.registerParameter(fromHistoryColumn.getType(), atDate);
					b.registerParameter(fromHistoryColumn.getType(), atDate);
					b.registerParameter(fromHistoryColumn.getType(), atDate);
				}
			}

			if (incDate != null) {
				// Select only rows newer than incDate
				first = persistenceLayer.appendAndOp(b, first);
				b.append(" c.$fromHistoryColumn$ > ?", columnsVariablesProvider);
				b.registerParameter(fromHistoryColumn.getType(), incDate);
			}

			if (incHcn != null) {
				// Select only rows with HCN greater than incHcn
				first = persistenceLayer.appendAndOp(b, first);
				b.append(" c.$historyConfirmNumberColumn$ > ?", columnsVariablesProvider);
				b.registerParameter(confirmNumberColumn.getType(), incHcn);
			}

			// Skipped when either the strategy has no business dates or no date is given.
			if (!ignoreBusinessDate(strategy.getBusinessDatesSpi(), businessDate)) {
				first = persistenceLayer.appendAndOp(b, first);
				IRdmBusinessDatesSpi spi = strategy.getBusinessDatesSpi();
				// Keeps rows whose business validity covers the date: from <= date < to.
				b.append(" (").append("c.").append(spi.getFromColumn()).append(" <= ? ").append("and ").append("c.")
						.append(spi.getToColumn()).append(" > ? )");
				b.registerParameter(spi.getFromColumn().getType(), businessDate.getDate());
				b.registerParameter(spi.getToColumn().getType(), businessDate.getDate());
			}
		}

		b.append(") a ");
		if (RdmDefaultTableSpi.historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			// Keeps the row with the highest HCN per key, numbered 1 above.
			b.append(" where a.$rowNumberColumn$ = 1 ", columnsVariablesProvider);
		}

		return new RdmCreateAllHistorySelectMessenger(toHistoryColumn, fromHistoryColumn, confirmNumberColumn, usernameColumn);
	}

	/**
	 * Plain columns of the key descriptions, in the same order.
	 */
	public IRdmTableNaturalColumn[] getKeyColumns1() {
		final RdmTableNaturalColumnDescription[] keyColumnsDescriptions = getKeyColumns();
		final IRdmTableNaturalColumn[] keyColumns = new IRdmTableNaturalColumn[keyColumnsDescriptions.length];
		for(int i = 0; i < keyColumnsDescriptions.length; i++) {
			keyColumns[i] = keyColumnsDescriptions[i].getColumn();
		}

		return keyColumns;
	}

	/**
	 * History strategy.
	 *
	 */
	public interface IRdmHistoryStrategy {

		/**
		 * Result of {@link IRdmHistoryStrategy#collectAndCreateDataColumns(Collection, IRdmPersistenceLayer.IRdmPhysicalTable)} method.
		 *
		 *
		 */
		interface IRdmHistoryCollectResult {
			/**
			 * Create and get GGID history column.
			 *
			 * @return History GGID column.
			 */
			IRdmTableNaturalColumn getGgidColumn();
		}

		/**
		 * Get operation label.
		 *
		 * @return Operation label.
		 */
		String getInitOperationLabel();

		/**
		 * Get history increment column.
		 *
		 * @return Increment columns.
		 */
		IRdmTableNaturalColumn getFromHistoryColumn();

		/**
		 * Get history confirm number column.
		 *
		 * @return Confirm number column.
		 */
		IRdmTableNaturalColumn getHistoryConfirmNumberColumn();

		/**
		 * Get history confirm number column of {@link #getToHistoryColumn()}.
		 *
		 * @return Confirm number column.
		 */
		IRdmTableNaturalColumn getToHistoryConfirmNumberColumn();

		/**
		 * Get history increment to column.
		 *
		 * @return Increment to columns.
		 */
		IRdmTableNaturalColumn getToHistoryColumn();

		/**
		 * Get username column type.
		 *
		 * @return Username column type.
		 */
		RdmColumnType getUsernameColumnType();

		/**
		 * Get history key columns.
		 *
		 * @return History key column descriptions.
		 */
		RdmTableNaturalColumnDescription[] getKeyColumns();

		/**
		 * Collect and create data columns, i.e. all columns which have to be synchronized in history.
		 *
		 * Created data columns are used as target source columns for {@link #appendSelect(IRdmStatements.IRdmSqlSelectBuilder, long)} method.
		 *
		 * @param dataColumns Column list where result columns has to be added.
		 * @param table History table.
		 * @return History result, to pass some data between different methods of {@link IRdmHistoryStrategy} strategy.
		 */
		IRdmHistoryCollectResult collectAndCreateDataColumns(Collection<IRdmTableNaturalColumn> dataColumns, IRdmPersistenceLayer.IRdmPhysicalTable table);

		/**
		 * Append select from history table.
		 * @param b Statement builder.
		 * @param hcn HCN.
		 */
		void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn);

		/**
		 * Create select all history rows from table.
		 * @param tran Transaction.
		 * @param outHcnColumn Output select column.
		 * @param outFromColumn Output select column.
		 * @param outUsernameColumn Output select column.
		 *
		 * @return Select statement, or null to skip the initial synchronization.
		 */
		IRdmSelect createSelectAllDistinctHcns(IRdmTransaction tran, IRdmTableNaturalColumn[] outHcnColumn, IRdmTableNaturalColumn[] outFromColumn, IRdmTableNaturalColumn[] outUsernameColumn);

		/**
		 * When history table was created.
		 * @param table Table.
		 */
		void writeTmpTableCreated(IRdmPersistenceLayer.IRdmPhysicalTable table);

		/**
		 * Create error creating data.
		 * @return Error message.
		 */
		RdmMessageTO createErrorCreatingData();
	}

	/**
	 * Compare producer.
	 */
	private final RdmHistoryCompareProducer historyCompareProducer;

	/**
	 * To date column.
	 */
	private final IRdmTableNaturalColumn toColumn;

	/**
	 * From date column.
	 */
	private final IRdmTableNaturalColumn fromColumn;

	/**
	 * Hcn column.
	 */
	private final IRdmTableNaturalColumn hcnColumn;

	/**
	 * To hcn column.
	 */
	private final IRdmTableNaturalColumn toHcnColumn;

	/**
	 * Username column.
	 */
	private final IRdmTableNaturalColumn usernameColumn;

	/**
	 * List of key columns.
	 */
	private final RdmTableNaturalColumnDescription[] keyColumns;

	/**
	 * Set of data columns.
	 */
	private final Collection<IRdmTableNaturalColumn> dataColumns = new ArrayList<>();

	/**
	 * Table.
	 */
	private final IRdmPersistenceLayer.IRdmPhysicalTable historyTable;

	/**
	 * Last synchronized HCN.
	 */
	private Long synchronizedToHcn = null;

	/**
	 * HCN which is in currently changed.
	 */
	private Long currentlySynchronizedHcn = null;

	/**
	 * In error state.
	 */
	private boolean inErrorState = false;

	/**
	 * Persistence layer.
	 */
	private final IRdmPersistenceLayer persistenceLayer;

	/**
	 * History strategy.
	 */
	private final IRdmHistoryStrategy strategy;

	/**
	 * History collect own result.
	 */
	private IRdmHistoryStrategy.IRdmHistoryCollectResult collectAndCreateDataColumnsResult;

	/**
	 * Create all history table.
	 *
	 * @param session Session.
	 * @param persistenceLayer Persistence layer.
	 * @param strategy History strategy.
	 * @param scheduler Scheduler for async operation.
	 * @param async Create history table asynchronously.
	 * @param messages Server messages.
	 * @param afterTableCreateRunner Running of RDM SQL statements after table create.
	 * @throws SQLException
	 */
	public RdmHistoryCompareAsyncProducer(final RdmSession session,
			final IRdmPersistenceLayer persistenceLayer,
			final IRdmHistoryStrategy strategy,
			RdmOperationsScheduler scheduler,
			boolean async,
			final ISimpleServerMessageReporter messages,
			final IRdmAfterTableCreateSqlRunner afterTableCreateRunner) throws SQLException {
		this.persistenceLayer = persistenceLayer;
		this.strategy = strategy;

		// Create temporary history table
		historyTable = persistenceLayer.createTable("");

		// Must run before dataColumns is copied below, because it fills dataColumns.
		collectAndCreateDataColumnsResult = strategy.collectAndCreateDataColumns(dataColumns, historyTable);

		// Create own columns
		final IRdmTableNaturalColumn[] dataColumnsArr = dataColumns.toArray(new IRdmTableNaturalColumn[0]);

		final IRdmTableNaturalColumn rootFromHistoryColumn = this.strategy.getFromHistoryColumn();
		final IRdmTableNaturalColumn rootHistoryConfirmNumberColumn = this.strategy.getHistoryConfirmNumberColumn();
		final IRdmTableNaturalColumn rootToHistoryConfirmNumberColumn = this.strategy.getToHistoryConfirmNumberColumn();
		final IRdmTableNaturalColumn rootToHistoryColumn = this.strategy.getToHistoryColumn();
		final RdmTableNaturalColumnDescription[] rootKeyColumns = this.strategy.getKeyColumns();


		final Collection<Object> generatedColumnsPrefixes = new ArrayList<>();
		// Create own columns
		generatedColumnsPrefixes.add(rootFromHistoryColumn.getName());
		generatedColumnsPrefixes.add(rootFromHistoryColumn.getType());
		generatedColumnsPrefixes.add(rootToHistoryColumn.getName());
		generatedColumnsPrefixes.add(rootToHistoryColumn.getType());
		generatedColumnsPrefixes.add(rootHistoryConfirmNumberColumn.getName());
		generatedColumnsPrefixes.add(rootHistoryConfirmNumberColumn.getType());
		generatedColumnsPrefixes.add(rootToHistoryConfirmNumberColumn.getName());
		generatedColumnsPrefixes.add(rootToHistoryConfirmNumberColumn.getType());
		generatedColumnsPrefixes.add("ac_user");
		generatedColumnsPrefixes.add(this.strategy.getUsernameColumnType());
		for (RdmTableNaturalColumnDescription keyColumn : rootKeyColumns) {
			generatedColumnsPrefixes.add(keyColumn.getName());
			generatedColumnsPrefixes.add(keyColumn.getType());
		}

		// Prefixes come in name/type pairs, and the returned columns follow their order: from, to,
		// HCN, to-HCN, username, then one per key column. The reads below depend on that order.
		// Example: two key columns give 14 entries and 7 generated columns. The data columns are
		// passed so the generated names are chosen against them.
		final IRdmTableNaturalColumn[] generateNonExistingColumns = persistenceLayer.generateNonExistingColumns(dataColumnsArr, generatedColumnsPrefixes.toArray(new Object[0]));

		int generatedColumnIndex = 0;
		final IRdmTableNaturalColumn generatedFromColumn = generateNonExistingColumns[generatedColumnIndex++];
		fromColumn = historyTable.registerColumn(generatedFromColumn.getName(), generatedFromColumn.getType(), generatedFromColumn.getDbSizeType());

		final IRdmTableNaturalColumn generatedToColumn = generateNonExistingColumns[generatedColumnIndex++];
		toColumn = historyTable.registerColumn(generatedToColumn.getName(), generatedToColumn.getType(), generatedToColumn.getDbSizeType());

		final IRdmTableNaturalColumn generatedHcnColumn = generateNonExistingColumns[generatedColumnIndex++];
		hcnColumn = historyTable.registerColumn(generatedHcnColumn.getName(), generatedHcnColumn.getType(), generatedHcnColumn.getDbSizeType());

		final IRdmTableNaturalColumn generatedToHcnColumn = generateNonExistingColumns[generatedColumnIndex++];
		toHcnColumn = historyTable.registerColumn(generatedToHcnColumn.getName(), generatedToHcnColumn.getType(), generatedToHcnColumn.getDbSizeType());

		final IRdmTableNaturalColumn generatedUsernameColumn = generateNonExistingColumns[generatedColumnIndex++];
		usernameColumn = historyTable.registerColumn(generatedUsernameColumn.getName(), generatedUsernameColumn.getType(), generatedUsernameColumn.getDbSizeType());

		// Nullability comes from the strategy key column at the same position.
		keyColumns = new RdmTableNaturalColumnDescription[rootKeyColumns.length];
		for (int i = 0; i < rootKeyColumns.length; i++) {
			final IRdmTableNaturalColumn generatedGpkColumn = generateNonExistingColumns[generatedColumnIndex];
			keyColumns[i] = new RdmTableNaturalColumnDescription(
					historyTable.registerColumn(generatedGpkColumn.getName(), generatedGpkColumn.getType(), generatedGpkColumn.getDbSizeType()), rootKeyColumns[i].isNullable());
			generatedColumnIndex++;
		}

		// Create table
		persistenceLayer.ensureTmpTable(historyTable, afterTableCreateRunner);

		strategy.writeTmpTableCreated(historyTable);

		// Built before the fill is scheduled, because the fill uses it.
		historyCompareProducer = new RdmHistoryCompareProducer(historyTable, fromColumn,
				toColumn, hcnColumn, toHcnColumn,
				usernameColumn, keyColumns, new IRdmSelectProvider() {
					@Override
					public RdmTableNaturalColumnDescription getKeyColumn(
							RdmTableNaturalColumnDescription lookedUpKeyColumn) {
						// Maps a generated key column back to the strategy key column at the same
						// position. This relies on keyColumns being built in the order of
						// rootKeyColumns.
						int i = 0;

						for (RdmTableNaturalColumnDescription keyColumn : RdmHistoryCompareAsyncProducer.this.keyColumns) {
							if (keyColumn.getName().equals(lookedUpKeyColumn.getName())) {
								return rootKeyColumns[i];
							}

							i++;
						}

						throw new IllegalStateException("Internal error.");
					}

					@Override
					public IRdmTableNaturalColumn getDataColumn(
							IRdmTableNaturalColumn column) {
						// Matched by name. Null means the column is not a data column of the
						// history table.
						for (IRdmTableNaturalColumn dataColumn : RdmHistoryCompareAsyncProducer.this.dataColumns) {
							if (dataColumn.getName().equals(column.getName())) {
								return dataColumn;
							}
						}
						
						return null;
					}

					@Override
					public IRdmTableNaturalColumn getColumn(
							IRdmTableNaturalColumn column) {
						return column;
					}

					@Override
					public void appendSelect(	IRdmStatements.IRdmSqlSelectBuilder b,
												long hcn) {
						RdmHistoryCompareAsyncProducer.this.strategy.appendSelect(b, hcn);
					}	
				},
				persistenceLayer);

		// Fill the history table with all already confirmed HCNs
		final RdmOperationsScheduler.RdmOperationHandler<RdmOperationsScheduler.RdmOperationResult> operationHandler = scheduler.registerOperation(new RdmOperationsScheduler.IRdmOperation<RdmOperationsScheduler.RdmOperationResult>() {
			@Override
			public void run( final RdmOperationsScheduler.RdmOperationHandler<RdmOperationsScheduler.RdmOperationResult> handler) {

				// Shares the monitor with confirmed and waitForData. The whole initial fill holds
				// it, so confirmations wait until it is done.
				synchronized (RdmHistoryCompareAsyncProducer.this) {
					final IRdmTransaction tran = RdmHistoryCompareAsyncProducer.this.persistenceLayer.createTransaction();

					tran.run(transaction -> {
						final IRdmTableNaturalColumn[] outFromColumn = new IRdmTableNaturalColumn[1];
						final IRdmTableNaturalColumn[] outHcnColumn = new IRdmTableNaturalColumn[1];
						final IRdmTableNaturalColumn[] outUsernameColumn = new IRdmTableNaturalColumn[1];

						final IRdmSelect select = RdmHistoryCompareAsyncProducer.this
								.strategy
								.createSelectAllDistinctHcns(transaction, outHcnColumn, outFromColumn, outUsernameColumn);

						// A null select skips the initial fill.
						if (select == null) {
							synchronizedToHcn = 0L;
							RdmHistoryCompareAsyncProducer.this.notifyAll();
							return null;
						}
						RdmFilterDefinition filter = select.createDirectSqlFilter();

						filter.addColumnOrderBy(outHcnColumn[0], false);
						// An array, because the lambda cannot assign a captured local. It keeps
						// the HCN of the last row processed. It stays 0 when the select returns no
						// rows, which still releases waitForData.
						final long[] hcnSynchronized = new long[]{0};

						select.selectBig((IRdmSelect.IRdmSelectRowProcessor) r -> {
							final long hcn = hcnSynchronized[0] = r.getLong(outHcnColumn[0]);
							final CaseCapableString username = r.getCaseCapableString(outUsernameColumn[0]);
							final Date from = r.getDatetime(outFromColumn[0]);

							try {
								historyCompareProducer.execute(transaction, hcn, from, persistenceLayer, username);
							} catch (RdmSqlException e) {
								inErrorState = true;
								RdmHistoryCompareAsyncProducer.this.notifyAll();
								messages.error("Error when inserting into all history table.", e);

								// Rethrowing aborts selectBig and the surrounding transaction run,
								// after the error state and message are recorded.
								throw new RdmSqlException(e);
							}

							return true;
						});

						synchronizedToHcn = hcnSynchronized[0];
						RdmHistoryCompareAsyncProducer.this.notifyAll();

						return null;
					});
				}
			}
		}, session, strategy.getInitOperationLabel(), new RdmOperationsScheduler.RdmOperationResult());

		// In synchronous mode the constructor returns only after the initial fill.
		if (async) {
			operationHandler.runAndDontWait();
		} else {
			operationHandler.runAndWait();
		}
	}

	/**
	 * Wait for propagating changes to table with temporary history.
	 *
	 * @throws RdmException
	 */
	public void waitForData() throws RdmException {
		if (inErrorState) {
			throw new RdmException(strategy.createErrorCreatingData());
		}

		// Snapshot taken before locking, so only a confirmation already in progress is waited for.
		final Long computedHcn = currentlySynchronizedHcn;

		synchronized (this) {
			// Wait until the initial fill has set synchronizedToHcn, and, if a confirmation was
			// running when this call started, until it has finished. Example: synchronizedToHcn 5
			// and computedHcn 7 keeps waiting until confirmed(7) sets 7.
			while (synchronizedToHcn == null || (computedHcn != null && computedHcn > synchronizedToHcn)) {
				if (inErrorState) {
					throw new RdmException(strategy.createErrorCreatingData());
				}
				try {
					wait();
				} catch (InterruptedException e) {
					throw new RdmSqlException(e);
				}
			}
		}
	}


	/**
	 * Synchronize the history table with the confirmed HCN.
	 *
	 * @param hcn  To confirm HCN.
	 * @param at While confirming date.
	 * @param session Session.
	 */
	private void confirmed(final long hcn, final Date at, RdmSession session)
	{
		// Once in error, further confirmations are skipped. waitForData reports the error instead.
		if (inErrorState) {
			return;
		}

		synchronized (this) {
			currentlySynchronizedHcn = hcn;

			try {
				final IRdmTransaction tran = persistenceLayer.createTransaction();
				boolean commit = false;

				try {
					historyCompareProducer.execute(tran, hcn, at, persistenceLayer, session.getUsername() );

					commit = true;
				} finally {
					// The nested finally still records the error state and notifies waiters when
					// finish itself throws.
					try {
						tran.finish(commit);
					} finally {
						if ( !commit) {
							inErrorState = true;
						}
						// Waiters wake only after this monitor is released at the end of the
						// block, so they see synchronizedToHcn already set below.
						notifyAll();
					}
				}

			} finally {
				// Runs even when execute or finish throws, so waiters in waitForData are released
				// after a failed confirmation as well.
				synchronizedToHcn = hcn;
				currentlySynchronizedHcn = null;
			}
		}
	}

	public RdmTableNaturalColumnDescription[] getKeyColumns() {
		return keyColumns;
	}

	public IRdmTableNaturalColumn getHcnColumn() {
		return hcnColumn;
	}

	public IRdmTableNaturalColumn getToHcnColumn() {
		return toHcnColumn;
	}

	public IRdmTableNaturalColumn getFromColumn() {
		return fromColumn;
	}

	public IRdmTableNaturalColumn getToColumn() {
		return toColumn;
	}

	public IRdmTableNaturalColumn getUsernameColumn() {
		return usernameColumn;
	}

	public IRdmPersistenceLayer.IRdmPhysicalTable getHistoryTable() {
		return historyTable;
	}

	private boolean ignoreBusinessDate(IRdmBusinessDatesSpi businessDatesSpi, RdmInfiniteDate businessDate) {
		return businessDatesSpi == null || businessDate == null;
	}
}
