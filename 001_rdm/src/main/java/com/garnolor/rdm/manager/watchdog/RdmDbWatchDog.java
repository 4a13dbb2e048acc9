/*
 * Lets several instances that share one database agree on a single writer. Each instance keeps a
 * row under its id in a session table, with a read-write flag. A separate lock table holds at most
 * one row and serialises the steps that read and change the session table. The constructor creates
 * both tables, registers this instance as read-only and promotes it if no writer row exists. A
 * daemon timer then repeats the promotion check every ten seconds, and stop takes the lock,
 * cancels the timer and removes the row.
 */
package com.garnolor.rdm.manager.watchdog;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

public class RdmDbWatchDog implements IRdmWatchDog {

    /**
     * Timer period in milliseconds: the first timer check runs 10 s after construction, then every
     * 10 s.
     */
    private static final int CHECK_PERIOD = 10000;
    /**
     * Selects this instance's row in the session table; the same id is used by every insert,
     * update, delete and per-instance count.
     */
    private final String id;
    private final IRdmPersistenceLayer persistenceLayer;
    private final Timer checkStateTimer;
    private final WatchDogPhysicalTable table;
    private final WatchDogPhysicalLockTable lockTable;
    private final SemanticLogger logger = SemanticLoggerFactory.getLogger(RdmDbWatchDog.class);
    /**
     * Handlers are only ever called with true, after this instance is promoted. They can only be
     * added once the constructor has returned, so a promotion made inside the constructor reaches
     * none of them. Later promotions come from the timer and run on its thread.
     */
    private final List<Consumer<Boolean>> switchHandlers = new ArrayList<>();

    public RdmDbWatchDog(String id, IRdmPersistenceLayer persistenceLayer) {
        this.id = id;
        this.persistenceLayer = persistenceLayer;
        try {
            table = new WatchDogPhysicalTable(persistenceLayer);
            lockTable = new WatchDogPhysicalLockTable(persistenceLayer);
            // Both tables must exist before the first setWritable, which reads and writes them.
            persistenceLayer.ensureTable(table.getPhysicalTable(), IRdmAfterTableCreateSqlRunner.EMPTY);
            persistenceLayer.ensureTable(lockTable.getPhysicalTable(), IRdmAfterTableCreateSqlRunner.EMPTY);
            // false means a fresh start: any leftover row for this id is deleted and a read-only
            // row inserted. That row is promoted at once if no writer row exists.
            setWritable(false);
            // Daemon thread, so the running timer does not keep the JVM alive.
            checkStateTimer = new Timer(true);
            checkStateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // true means only re-check an existing row; if this id's row is gone, the
                        // tick changes nothing and does not re-register.
                        setWritable(true);
                    } catch (RdmSqlException e) {
                        // Failures are only logged so the next tick still runs; an exception
                        // escaping a TimerTask would end the Timer thread.
                        logger.actionId("checkState").failure().throwable(e).error();
                    }
                }
            }, CHECK_PERIOD, CHECK_PERIOD);
        } catch (SQLException e) {
            // Checked exceptions from table setup are wrapped in the unchecked RdmSqlException.
            throw new RdmSqlException(e);
        }
    }

    /**
     * Returns false if the lock table already has a row; otherwise inserts one in the same
     * transaction. The lock column is the table's key, so of two instances that both see no row
     * only the first insert stands; the other one's fails and it returns false as well. Released
     * by deleteLock.
     */
    private boolean lock() {
        try {
            return persistenceLayer.createTransaction().run((tran) -> {
                IRdmSelect countSelect = createCountSelect(tran, lockTable);
                if (getCount(countSelect) > 0) {
                    return false;
                } else {
                    Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                    // The value is always 0; only the presence of a row matters.
                    col2values.put(lockTable.getLockColumn(), 0l);
                    tran.createInsert(lockTable.getPhysicalTable(), lockTable.getLockColumn())
                            .insert(col2values);
                    return true;
                }
            });
        } catch (RdmSqlException e) {
            // When another instance inserted first, the failed insert leaves its row behind, so
            // this fresh count turns that race into an ordinary false. Any other failure is
            // rethrown.
            if (persistenceLayer.createTransaction().run((tran) -> getCount(createCountSelect(tran, lockTable)) > 0)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * count(*) always yields exactly one row, so reading row 0 is valid. The value is fetched by
     * the generated column name that createCountSelect registered.
     */
    private Integer getCount(IRdmSelect countSelect) {
        return countSelect.select()
                .get(0)
                .getInteger(countSelect
                        .getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.COUNTALL));
    }

    @Override
    public boolean isReadOnly() {
        // Read-only when more than one row has rw set, or when this instance's own row does not.
        // Example: with rows A(rw=true) and B(rw=false), B sees 1 writer and 0 own writer rows, so
        // true. A sees 1 own writer row, so false.
        return persistenceLayer.createTransaction().run((tran) -> {
            //count active RW instances
            IRdmSelect select = createCountSelect(tran, table);
            RdmFilterDefinition filter = select.createDirectSqlFilter();
            filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getRwColumn()),
                    filter.createLiteralExpression(Boolean.TRUE, table.getRwColumn().getType())));
            // Two or more writers make every instance read-only, even one whose own row holds the
            // flag.
            if (getCount(select) > 1) {
                return true;
            }
            //check my instance
            select = createCountSelect(tran, table);
            filter = select.createDirectSqlFilter();
            RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
            andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getIdColumn()),
                    filter.createLiteralExpression(id, table.getIdColumn().getType())));
            andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getRwColumn()),
                    filter.createLiteralExpression(Boolean.TRUE, table.getRwColumn().getType())));
            filter.setRootExpression(andOp);
            // Also true when this id has no row at all, e.g. after stop.
            return getCount(select) == 0;
        });
    }

    private void setWritable(boolean checkExists) {
        // The whole check-and-promote sequence runs while holding the lock-table row, so a
        // concurrent instance waits in lockWithSleep instead of counting writers at the same
        // moment.
        lockWithSleep();
        try {
            // An array because the lambda cannot assign to a local; it is read after the
            // transaction to decide whether to notify.
            boolean[] switchToRW = new boolean[]{false};
            persistenceLayer.createTransaction().run((tran) -> {
                if (checkExists) {
                    if (!checkExists(tran)) {
                        return null;
                    }
                } else {
                    removeSessionFromTable(tran);
                    insertToTable(tran, false);
                }
                // Promotion happens only when no row at all has rw=true. An existing writer,
                // including this instance, leaves everything unchanged.
                if (countRWSessions(tran) == 0) {
                    switchToRW(tran);
                    switchToRW[0] = true;
                }
                return null;
            });
            // Handlers run after the transaction has finished but before deleteLock, so the lock
            // is still held while they execute.
            if (switchToRW[0]) {
                switchHandlers.forEach(handler -> handler.accept(true));
            }
        } finally {
            // In finally so a failed transaction still frees the lock; otherwise other instances
            // would keep looping in lockWithSleep.
            deleteLock();
        }
    }

    private void switchToRW(IRdmTransaction tran) {
        // $table$, $rw$ and $id$ resolve to the variables registered by WatchDogPhysicalTable.
        IRdmExecute stmt = tran.createExecute(tran.createSqlBuilder(table).at("update $table$ set $rw$ = ? where $id$ = ?"));
        int i = 1;
        stmt.setValue(i++, Boolean.TRUE, table.getRwColumn().getType());
        stmt.setValue(i++, id, table.getIdColumn().getType());
        stmt.execute();
    }

    private void insertToTable(IRdmTransaction tran, boolean rw) {
        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
        col2values.put(table.getIdColumn(), id);
        col2values.put(table.getRwColumn(), rw);
        // lb is always written as null; nothing in this class sets it.
        col2values.put(table.getLbColumn(), null);
        tran.createInsert(table.getPhysicalTable(), table.getIdColumn(), table.getLbColumn(), table.getRwColumn())
                .insert(col2values);
    }

    private IRdmSelect createCountSelect(IRdmTransaction tran, IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider table) {
        // Combines the given table's variables, so $table$ resolves, with a new variable c added
        // below for the count column.
        IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", table);
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(vp);
        // Asks the builder for a COUNTALL column name that clashes with no existing column;
        // getCount later looks the value up by that same name.
        IRdmTableNaturalColumn countColumn = b.generateNonExistingColumns(IRdmSelect.RdmGeneratedColumnNames.COUNTALL, RdmColumnType.INTEGER)[0];
        b.registerColumn(countColumn);
        vp.add("c", countColumn);
        b.at("select count(*) as $c$ from $table$");
        // Callers narrow the count afterwards through createDirectSqlFilter on the returned
        // select.
        return tran.createSelect(b);
    }

    private boolean checkExists(IRdmTransaction tran) {
        IRdmSelect select = createCountSelect(tran, table);
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getIdColumn()),
                filter.createLiteralExpression(id, table.getIdColumn().getType())));
        // Requires exactly one row for this id; zero rows or duplicates both count as absent.
        return getCount(select) == 1;
    }

    private Integer countRWSessions(IRdmTransaction tran) {
        IRdmSelect select = createCountSelect(tran, table);
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getRwColumn()),
                filter.createLiteralExpression(Boolean.TRUE, table.getRwColumn().getType())));
        return getCount(select);
    }

    private void removeSessionFromTable(IRdmTransaction tran) {
        // Deletes every row with this id, so a stale row under the same id is cleared before
        // insertToTable adds a new one.
        IRdmExecute stmt = tran.createExecute(tran.createSqlBuilder(table).at("delete from $table$ where $id$ = ? "));
        int i = 1;
        stmt.setValue(i++, id, table.getIdColumn().getType());
        stmt.execute();
    }

    @Override
    public void addSwitchHandler(Consumer<Boolean> switchHandler) {
        switchHandlers.add(switchHandler);
    }

    @Override
    public void stop() {
        // Takes the same lock as setWritable, so the removal cannot interleave with another
        // instance's promotion check.
        lockWithSleep();
        try {
            // Cancelled before the row is removed; setWritable(true) would ignore the missing row
            // in any case.
            checkStateTimer.cancel();
            persistenceLayer.createTransaction().run((tran) -> {
                removeSessionFromTable(tran);
                return null;
            });
        } finally {
            deleteLock();
        }
    }

    @Override
    public boolean isWatchDogActive() {
        // Constant for this database-backed implementation.
        return true;
    }

    private void lockWithSleep() {
        // Retries once a second until lock() succeeds, with no upper bound; an interrupt is only
        // logged and the loop keeps waiting.
        while (!lock()) {
            try {
                System.err.println("Watch dog is waiting for lock.");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.actionId("lockWithSleep").failure().throwable(e).error();
            }
        }
    }

    private void deleteLock() {
        try {
            // Deletes all rows of the lock table and runs outside createTransaction. Failures are
            // printed and swallowed so the callers' finally blocks do not throw.
            persistenceLayer.createExecute(persistenceLayer.createSqlBuilder(lockTable).at("delete from $table$")).execute();
        } catch (RdmSqlException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRunning() {
        try {
            // Running means this id has exactly one row; database errors are reported as not
            // running.
            return persistenceLayer.createTransaction().run((tran) -> {
                IRdmSelect select = createCountSelect(tran, table);
                RdmFilterDefinition filter = select.createDirectSqlFilter();
                filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(table.getIdColumn()),
                        filter.createLiteralExpression(id, table.getIdColumn().getType())));
                return getCount(select) == 1;
            });

        } catch (RdmSqlException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Session table with one row per instance: its id, an lb datetime column and the rw writer
     * flag.
     */
    private static class WatchDogPhysicalTable extends RdmPhysicalTableVariablesProvider {

        private static final String TABLE_NAME = "wdtbl";
        private final IRdmTableNaturalColumn idColumn = getPhysicalTable().registerColumn("id", RdmColumnType.STRING, null, true, true);
        private final IRdmTableNaturalColumn lbColumn = getPhysicalTable().registerColumn("lb", RdmColumnType.DATETIME, null);
        private final IRdmTableNaturalColumn rwColumn = getPhysicalTable().registerColumn("rw", RdmColumnType.BOOLEAN, null);


        public IRdmTableNaturalColumn getIdColumn() {
            return idColumn;
        }

        IRdmTableNaturalColumn getLbColumn() {
            return lbColumn;
        }

        IRdmTableNaturalColumn getRwColumn() {
            return rwColumn;
        }

        WatchDogPhysicalTable(IRdmPersistenceLayer persistenceLayer) {
            super(persistenceLayer, TABLE_NAME);
            // These names are the $...$ variables available in SQL templates built from this
            // table.
            addVariables("table", this, "id", idColumn, "lb", lbColumn, "rw", rwColumn);
        }
    }

    /**
     * Lock table; a row present means some instance currently holds the lock.
     */
    private static class WatchDogPhysicalLockTable extends RdmPhysicalTableVariablesProvider {

        private static final String LOCK_TABLE_NAME = "wdtbll";
        private final IRdmTableNaturalColumn lockColumn = getPhysicalTable().registerColumn("l", RdmColumnType.LONG_INTEGER, null, true, false);

        WatchDogPhysicalLockTable(IRdmPersistenceLayer persistenceLayer) {
            super(persistenceLayer, LOCK_TABLE_NAME);
            // Registered as "lock", though the templates in this class use only $table$.
            addVariables("table", this, "lock", getLockColumn());
        }

        public IRdmTableNaturalColumn getLockColumn() {
            return lockColumn;
        }
    }
}
