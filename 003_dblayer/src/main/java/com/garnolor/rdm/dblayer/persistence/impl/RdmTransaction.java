/*
 * Groups statements on one connection that is opened lazily with auto-commit off. Each select and
 * statement created here gets this object as its connection source, so they all share that
 * connection, and their per-run closeConnection calls leave it open. The builder and compile
 * methods just delegate to the layer. run commits only when the runner returns normally, otherwise
 * it rolls back. finish commits or rolls back, closes the connection and disposes the registered
 * resources. After finishing, getConnection throws, so statements created earlier cannot reopen
 * it.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmDeleteStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSelect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One connection with auto-commit off, opened when first needed. Everything created here runs in
 * it; closing a connection taken by a select does nothing.
 */
public class RdmTransaction implements IRdmTransaction, IRdmSqlConnectionSource {
	private final RdmPersistenceLayer layer;
	private final List<IRdmDisposable> disposables = new ArrayList<>();
	private Connection connection;
	/**
	 * Set once by the first finish and never reset.
	 */
	private boolean finished;

	public RdmTransaction(RdmPersistenceLayer layer) {
		this.layer = layer;
	}

	/**
	 * The transaction's connection; opened on the first call.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (finished) {
			throw new IllegalStateException("The transaction is already finished.");
		}
		if (connection == null) {
			Connection c = layer.getDataSource().getConnection();
			// Auto-commit is switched off before the connection is stored, so no statement ever
			// sees it in auto-commit mode.
			c.setAutoCommit(false);
			connection = c;
		}
		return connection;
	}

	@Override
	public Connection openConnection() throws SQLException {
		return getConnection();
	}

	@Override
	public void closeConnection(Connection c) {
		// stays open until the transaction finishes
	}

	@Override
	public IRdmSqlBuilder createSqlBuilder() {
		return layer.createSqlBuilder();
	}

	@Override
	public IRdmSqlBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars) {
		return layer.createSqlBuilder(vars);
	}

	@Override
	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder() {
		return layer.createSqlSelectBuilder();
	}

	@Override
	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars) {
		return layer.createSqlSelectBuilder(vars);
	}

	@Override
	public IRdmSelect createSelect(IRdmStatements.IRdmSqlSelectBuilder select) {
		return new RdmSelect(layer, this, select);
	}

	@Override
	public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns) {
		return new RdmSelect(layer, this, sql, columns, orderColumns, null);
	}

	@Override
	public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns,
			Collection<RdmSelectParameter> parameters) {
		return new RdmSelect(layer, this, sql, columns, orderColumns, parameters);
	}

	@Override
	public IRdmSelect createSelect(IRdmSelect select) {
		return RdmSelect.rebind(select, this);
	}

	@Override
	public IRdmExecute createExecute(IRdmSqlBuilder sql) {
		return new RdmExecute(layer, this, sql);
	}

	@Override
	public IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existingColumns, Object... namesAndTypes) {
		return layer.generateNonExistingColumns(existingColumns, namesAndTypes);
	}

	@Override
	public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean adjustToLeft, boolean checkFunctionNames,
			IRdmStatements.IRdmColumnAliasProvider aliasProvider) {
		return layer.compile(expression, columns, adjustToLeft, checkFunctionNames, aliasProvider);
	}

	@Override
	public IRdmStatements.IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmStatements.IRdmSqlSelectBuilder mainSelect,
			Collection<IRdmTableNaturalColumn> columns, Collection<RdmSelectParameter> parameters) {
		return layer.createSqlJoinBuilder(mainSelect, columns, parameters);
	}

	@Override
	public IRdmPreparedExecute createPreparedExecute(IRdmSqlBuilder sql, int batchSize) {
		return new RdmPreparedExecute(layer, this, sql, batchSize);
	}

	@Override
	public IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn... columns) {
		// The single-row insert passes batch size 0, so each row runs at once; the batched
		// overload below passes the caller's size.
		return new RdmInsertStmt(layer, this, table, columns, 0);
	}

	@Override
	public IRdmBatchInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
		return new RdmInsertStmt(layer, this, table, columns, batchSize);
	}

	@Override
	public IRdmBatchUpdate createUpdate(IRdmPhysicalTable table, IRdmStatements.RdmUpdatePart source, IRdmStatements.RdmUpdatePart where,
			Collection<IRdmStatements.RdmUpdateColumnsPair> columns, IRdmTableNaturalColumn[] keyColumns) {
		return new RdmUpdateFromStmt(layer, this, table, source, where, columns, keyColumns);
	}

	@Override
	public IRdmDeleteStmt createDelete(IRdmPhysicalTable table, IRdmTableNaturalColumn keyColumn) {
		return new RdmDeleteStmt(layer, this, table, keyColumn);
	}

	@Override
	public <T> T run(IRdmTransactionRunner<T> runner) {
		// commit becomes true only after the runner returns. Any exception or Error leaves it
		// false, so the finally block rolls back and the throwable propagates.
		boolean commit = false;
		try {
			T result = runner.run(this);
			commit = true;
			return result;
		} finally {
			finish(commit);
		}
	}

	@Override
	public void finish() {
		// Finishing without an explicit choice commits.
		finish(true);
	}

	/**
	 * Commits or rolls back, closes the connection, then disposes the disposables (last
	 * registered first). Finishing again does nothing.
	 */
	@Override
	public void finish(boolean commit) {
		Connection c;
		// The lock covers only the flag and taking the connection, so of two concurrent finish
		// calls, exactly one gets the connection and the other returns. Commit and close then run
		// outside the lock.
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
			c = connection;
			connection = null;
		}
		SQLException failure = null;
		try {
			if (c != null) {
				// If commit or rollback fails, a rollback is tried; its failure is attached as
				// suppressed to the first exception, which is kept for throwing later. Closing is
				// always attempted, and a close failure is only logged.
				try {
					if (commit) {
						c.commit();
					} else {
						c.rollback();
					}
				} catch (SQLException e) {
					failure = e;
					try {
						c.rollback();
					} catch (SQLException e2) {
						e.addSuppressed(e2);
					}
				} finally {
					try {
						c.close();
					} catch (SQLException e) {
						layer.getLogger().fatal("Closing transaction connection failed.", e);
					}
				}
			}
		} finally {
			// Disposal runs even when commit, rollback or close threw. It goes in reverse order of
			// registration, and each failure is logged without stopping the rest.
			for (int i = disposables.size() - 1; i >= 0; i--) {
				try {
					disposables.get(i).dispose();
				} catch (RuntimeException e) {
					layer.getLogger().fatal("Disposing transaction resource failed.", e);
				}
			}
			disposables.clear();
		}
		// The failure is thrown only after all cleanup is done. For example, a failed commit gives
		// "Commit failed: " plus the driver's message.
		if (failure != null) {
			throw new RdmSqlException((commit ? "Commit" : "Rollback") + " failed: " + failure.getMessage(), failure);
		}
	}

	@Override
	public synchronized void registerDisposable(IRdmDisposable disposable) {
		disposables.add(disposable);
		// a disposable that its owner disposes first leaves the list, so finish does not dispose it again
		disposable.register(() -> {
			synchronized (this) {
				disposables.remove(disposable);
			}
		});
	}

	public RdmPersistenceLayer getLayer() {
		return layer;
	}
}
