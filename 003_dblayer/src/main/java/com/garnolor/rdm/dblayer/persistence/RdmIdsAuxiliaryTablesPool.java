/*
 * Hands out scratch tables from a pool and creates a new numbered table when none is free.
 * getTable leases a table, empties it with a delete in the caller's transaction and registers a
 * disposable there, so finishing the transaction pushes the table back onto the free stack. The
 * handle it returns counts and reads rows through that same transaction. The free stack and the
 * list of created tables are shared between threads and touched only under the pool's monitor.
 * dispose drops the tables in that list and empties both collections.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Pool of scratch tables (prefix1, prefix2, ...) of the same columns, for id sets too large for
 * an IN list. A table is leased to one transaction at a time: it is emptied in that transaction
 * and returns to the pool when the transaction finishes.
 */
public class RdmIdsAuxiliaryTablesPool {
	private final String prefix;
	private final IRdmPersistenceLayer layer;
	private final ILogger logger;
	private final List<IRdmTableNaturalColumn> columns;
	private final List<IRdmTableNaturalColumn> pkColumns;
	private final IRdmAfterTableCreateSqlRunner afterCreateRunner;
	/**
	 * Tables not leased now, used as a stack (push and pop), so the table returned last is leased
	 * again first.
	 */
	private final Deque<IRdmPhysicalTable> free = new ArrayDeque<>();
	/**
	 * Every table created and not removed after a failed create; its size gives the number of the
	 * next table.
	 */
	private final List<IRdmPhysicalTable> all = new ArrayList<>();

	public RdmIdsAuxiliaryTablesPool(String prefix, IRdmPersistenceLayer layer, ILogger logger, List<IRdmTableNaturalColumn> columns,
			List<IRdmTableNaturalColumn> pkColumns, IRdmAfterTableCreateSqlRunner afterCreateRunner) {
		this.prefix = prefix;
		this.layer = layer;
		this.logger = logger;
		// Both lists are copied, so later changes to the caller's lists do not reach tables
		// created afterwards.
		this.columns = new ArrayList<>(columns);
		this.pkColumns = new ArrayList<>(pkColumns);
		this.afterCreateRunner = afterCreateRunner;
	}

	/**
	 * A pool of tables of the one column, which is their key.
	 */
	public RdmIdsAuxiliaryTablesPool(String prefix, IRdmPersistenceLayer layer, ILogger logger, IRdmTableNaturalColumn column,
			IRdmAfterTableCreateSqlRunner afterCreateRunner) {
		this(prefix, layer, logger, Collections.singletonList(column), Collections.singletonList(column), afterCreateRunner);
	}

	/**
	 * Leases an empty table to the transaction until it finishes.
	 */
	public IRdmTableHandle getTable(IRdmTransaction tran) {
		final IRdmPhysicalTable table = lease();
		try {
			// Clears rows left from an earlier lease; if the delete fails, the table goes back to
			// the free stack before the exception passes on, so a failed lease does not lose it.
			tran.createExecute(tran.createSqlBuilder().append("delete from ").append(table)).execute();
		} catch (RuntimeException e) {
			release(table);
			throw e;
		}
		// Ties the lease to the transaction: when it finishes, dispose puts the table back first
		// and then tells each registered listener.
		tran.registerDisposable(new IRdmTransaction.IRdmDisposable() {
			private final List<IRdmTransaction.IRdmDisposedListener> listeners = new ArrayList<>();

			@Override
			public void dispose() {
				release(table);
				listeners.forEach(IRdmTransaction.IRdmDisposedListener::disposed);
			}

			@Override
			public void register(IRdmTransaction.IRdmDisposedListener listener) {
				listeners.add(listener);
			}
		});
		return new Handle(table, tran);
	}

	/**
	 * Pops a free table, or creates one named prefix plus (tables created so far + 1), e.g. prefix
	 * "ids_" with two tables created gives "ids_3". The lock is let go between the check and the
	 * creation, and columns and ensureTable run outside it; a new table is never in free, so only
	 * this caller gets it.
	 */
	private IRdmPhysicalTable lease() {
		synchronized (this) {
			if (!free.isEmpty()) {
				return free.pop();
			}
		}
		IRdmPhysicalTable t;
		synchronized (this) {
			t = layer.createTable(prefix + (all.size() + 1));
			all.add(t);
		}
		for (IRdmTableNaturalColumn c : columns) {
			t.registerColumn(c.getName(), c.getType(), c.getDbSizeType());
		}
		for (IRdmTableNaturalColumn c : pkColumns) {
			t.setColumnPk(true, t.getColumn(c.getName()));
		}
		try {
			layer.ensureTable(t, afterCreateRunner);
		} catch (SQLException e) {
			synchronized (this) {
				all.remove(t);
			}
			throw new RdmSqlException("Creating auxiliary table '" + t.getName() + "' failed.", e);
		}
		return t;
	}

	/**
	 * Pushes only tables still in all and not already free, so a second release of the same table,
	 * or a release after dispose cleared the lists, is ignored.
	 */
	private synchronized void release(IRdmPhysicalTable table) {
		if (all.contains(table) && !free.contains(table)) {
			free.push(table);
		}
	}

	/**
	 * Drops the pool's tables.
	 */
	public synchronized void dispose() {
		// A failed drop is logged and the loop goes on to the other tables; both lists are emptied
		// afterwards, including tables whose drop failed.
		for (IRdmPhysicalTable t : all) {
			try {
				layer.dropTable(t);
			} catch (SQLException e) {
				logger.fatal("Dropping auxiliary table '" + t.getName() + "' failed.", e);
			}
		}
		all.clear();
		free.clear();
	}

	/**
	 * A leased table.
	 */
	public interface IRdmTableHandle {
		IRdmPhysicalTable getPhysicalTable();

		/**
		 * @return the table's column of that name
		 */
		IRdmTableNaturalColumn getColumn(String name);

		/**
		 * @return the number of rows in the table, as the transaction sees it
		 */
		long getCount();

		/**
		 * All rows, read in the transaction.
		 */
		IRdmSelect.IRdmResultSet openResultSet();
	}

	/**
	 * Bound to one transaction: each of its statements runs there, so counts and rows include what
	 * that transaction wrote and has not committed.
	 */
	private final class Handle implements IRdmTableHandle {
		private final IRdmPhysicalTable table;
		private final IRdmTransaction tran;

		Handle(IRdmPhysicalTable table, IRdmTransaction tran) {
			this.table = table;
			this.tran = tran;
		}

		@Override
		public IRdmPhysicalTable getPhysicalTable() {
			return table;
		}

		@Override
		public IRdmTableNaturalColumn getColumn(String name) {
			return table.getColumn(name);
		}

		@Override
		public long getCount() {
			// The count is read through a helper column cnt of type LONG_INTEGER; count(*) returns
			// one row even for an empty table, so rows.get(0) exists, and a null value reads as 0.
			IRdmTableNaturalColumn cnt = layer.createNaturalColumn1("cnt", RdmColumnType.LONG_INTEGER, null);
			IRdmSqlBuilder b = tran.createSqlBuilder().append("select count(*) as ").append(cnt).append(" from ").append(table);
			List<IRdmRow> rows = tran.createSelect(b, new IRdmTableNaturalColumn[] { cnt }, null).select();
			Object v = rows.get(0).getValue(cnt);
			return v == null ? 0L : ((Number) v).longValue();
		}

		@Override
		public IRdmSelect.IRdmResultSet openResultSet() {
			// Selects the columns in the table's order, e.g. for columns id and grp the text is
			// "select id, grp from" and the table; selectBig gives a result set, not a list of
			// rows.
			IRdmTableNaturalColumn[] cols = table.getColumns();
			IRdmSqlBuilder b = tran.createSqlBuilder().append("select ");
			for (int i = 0; i < cols.length; i++) {
				b.append(i > 0 ? ", " : "").append(cols[i]);
			}
			b.append(" from ").append(table);
			return tran.createSelect(b, cols, null).selectBig();
		}

		@Override
		public String toString() {
			return table.getSqlName();
		}
	}
}
