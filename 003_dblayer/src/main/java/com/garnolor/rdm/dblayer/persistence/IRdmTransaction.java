package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.SQLException;
import java.util.Collection;

/**
 * One database connection with auto-commit off. Everything created here (also what the
 * IRdmStatements methods create) runs in it. finish() commits, finish(false) rolls back; both
 * close the connection and dispose the registered disposables. run executes a callback and ends
 * the transaction itself.
 */
public interface IRdmTransaction extends IRdmStatements {
	/**
	 * The same select, run in this transaction.
	 */
	IRdmSelect createSelect(IRdmSelect select);

	/**
	 * A statement executed in JDBC batches of batchSize; finish sends the rest and closes it.
	 */
	IRdmPreparedExecute createPreparedExecute(IRdmSqlBuilder sql, int batchSize);

	IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn... columns);

	IRdmBatchInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize);

	/**
	 * Updates table rows from the source select (alias n) matched on the key columns, with an
	 * optional extra where part.
	 */
	IRdmBatchUpdate createUpdate(IRdmPhysicalTable table, IRdmStatements.RdmUpdatePart source, IRdmStatements.RdmUpdatePart where,
			Collection<IRdmStatements.RdmUpdateColumnsPair> columns, IRdmTableNaturalColumn[] keyColumns);

	IRdmDeleteStmt createDelete(IRdmPhysicalTable table, IRdmTableNaturalColumn keyColumn);

	/**
	 * Runs the callback, commits (rolls back when it throws) and closes.
	 */
	<T> T run(IRdmTransactionRunner<T> runner);

	/**
	 * Commits and closes.
	 */
	void finish();

	void finish(boolean commit);

	/**
	 * The disposable is disposed when the transaction finishes.
	 */
	void registerDisposable(IRdmDisposable disposable);

	interface IRdmTransactionRunner<T> {
		T run(IRdmTransaction tran);
	}

	/**
	 * A runner that may throw SQLException; it is passed on wrapped in RdmSqlException.
	 */
	interface Callable<T> extends IRdmTransactionRunner<T> {
		T call(IRdmTransaction tran) throws SQLException;

		@Override
		default T run(IRdmTransaction tran) {
			try {
				return call(tran);
			} catch (SQLException e) {
				throw new RdmSqlException(e);
			}
		}
	}

	interface IRdmDisposable {
		void dispose();

		void register(IRdmDisposedListener listener);
	}

	interface IRdmDisposedListener {
		void disposed();
	}
}
