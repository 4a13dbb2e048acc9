/*
 * Keeps the data source, tables register, validator, logger and access-strategy overrider given at
 * construction, and passes itself as the context of every builder, select, execute, sequence and
 * transaction it creates. Table work goes through the register: the ensure methods look a table up
 * with RdmColumnNames feeding the register's SQL names back into the physical table, then either
 * create it from toTable and run the creation hooks on a connection of their own, or compare
 * definition and database in diff. The fragment appenders write SQL text into a builder and add
 * their bind values to the parameter list in the order the '?'s appear. Subclasses supply sqlType
 * and increment and replace the fragments their database writes otherwise.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertFromSource;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilderNamedItemAdapter;
import com.garnolor.rdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.dblayer.persistence.sequence.RdmSequence;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlContext;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSelect;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlExpressions;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlJoinSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlText;
import com.garnolor.rdm.dblayer.register.IColumn;
import com.garnolor.rdm.dblayer.register.IColumnNameSetter;
import com.garnolor.rdm.dblayer.register.IIndex;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ISqlColumn;
import com.garnolor.rdm.dblayer.register.ISqlTable;
import com.garnolor.rdm.dblayer.register.ITable;
import com.garnolor.rdm.dblayer.register.ITableNameSetter;
import com.garnolor.rdm.dblayer.register.ITablesRegister;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.sql.DataSource;

/**
 * The persistence layer without its dialect: builders, selects and statements (the builders,
 * selects and filters are those of package ...persistence.sql), tables through the tables
 * register, and the SQL fragments in standard SQL. A subclass per database (PostgreSQL, Derby,
 * SQL Server, Oracle) gives the SQL types, date arithmetic, paging, update-from and the
 * fragments its database writes otherwise; RdmDataSource chooses it from the JDBC metadata.
 * Values written by the fragment appenders go as bind parameters: into the given parameter
 * collection, or, where there is none, as marked '?'s that every statement of the layer binds
 * (RdmSqlText).
 */
public abstract class RdmPersistenceLayer implements IRdmPersistenceLayer, IRdmStatementsInternal, IRdmSqlBuilderNamedItemAdapter, IRdmSqlContext {
	private final DataSource dataSource;
	private final ITablesRegister register;
	private final IRdmTableDefinitionValidator validator;
	private final ILogger logger;
	/**
	 * Set by the field initializer, which runs before the constructor body, so dataSource and the
	 * other fields are still unassigned when it is built; every select and execute of this layer
	 * gets this one source.
	 */
	private final IRdmSqlConnectionSource connectionSource = new RdmDataSourceConnectionSource(this);
	/**
	 * Maps a column type to the JDBC strategy that reads and binds its values; the Oracle layer
	 * passes its accessStrategy method here.
	 */
	private final IRdmDataSource.IRdmAccessStrategyOverrider accessStrategyOverrider;
	private final RdmDatabaseType databaseType;

	protected RdmPersistenceLayer(RdmDatabaseType databaseType, DataSource dataSource, ITablesRegister register, IRdmTableDefinitionValidator validator,
			IRdmDataSource.IRdmAccessStrategyOverrider accessStrategyOverrider, ILogger logger) {
		this.dataSource = dataSource;
		this.register = register;
		this.validator = validator;
		this.accessStrategyOverrider = accessStrategyOverrider;
		this.logger = logger;
		this.databaseType = databaseType;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public ITablesRegister getTablesRegister() {
		return register;
	}

	/**
	 * Connections for work outside a transaction.
	 */
	public IRdmSqlConnectionSource getConnectionSource() {
		return connectionSource;
	}

	// ---------------------------------------------------------------- IRdmSqlContext

	@Override
	public IRdmSqlBuilderNamedItemAdapter getNamedItemAdapter() {
		// The layer is its own named-item adapter, so builders name columns and tables through
		// adaptColumn and adaptTable below.
		return this;
	}

	@Override
	public IRdmDataSource.IRdmAccessStrategyOverrider getAccessStrategyOverrider() {
		return accessStrategyOverrider;
	}

	@Override
	public IRdmTableNaturalColumn createColumn(String name, RdmColumnType type, Integer size) {
		return new RdmTableNaturalColumn(name, type, size);
	}

	@Override
	public RdmExprDatabaseType getDatabaseType() {
		return databaseType.toExprDatabaseType();
	}

	@Override
	public boolean isPrimaryKey(IRdmTableNaturalColumn column) {
		// A column of another implementation never counts as a key column.
		return column instanceof RdmTableNaturalColumn && ((RdmTableNaturalColumn) column).isPrimaryKey();
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	// ---------------------------------------------------------------- names

	@Override
	public IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column) {
		// Columns that carry a settable SQL name are written as they are; any other column gets a
		// fixed name, its natural name lower-cased, so "OrderNo" is written as orderno.
		if (column instanceof IRdmSqlBuilder.IRdmSqlBuilderNamedItem) {
			return (IRdmSqlBuilder.IRdmSqlBuilderNamedItem) column;
		}
		return new FixedName(column.getName().toLowerCase());
	}

	@Override
	public IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPhysicalTable table) {
		if (table instanceof IRdmSqlBuilder.IRdmSqlBuilderNamedItem) {
			return (IRdmSqlBuilder.IRdmSqlBuilderNamedItem) table;
		}
		// Tables of other implementations keep the SQL name they report.
		return new FixedName(table.getSqlName());
	}

	@Override
	public IRdmTableNaturalColumn[] generateNonExistingColumns(Object[] colNames) {
		// Passes an empty set as the names already taken, unlike the overload further down, which
		// collects them from the existing columns.
		return RdmSqlExpressions.generateNonExistingColumns(this, new HashSet<>(), colNames);
	}

	@Override
	public ISqlColumn adaptColumnToSqlColumn(IRdmPhysicalTable table, IRdmTableNaturalColumn column) {
		try {
			// Null setters: the lookup feeds no names back into the table. An unknown table gives
			// null, and so does a column the register does not know by that SQL name.
			ISqlTable t = register.initTable(registerName(table), null, null);
			return t == null ? null : t.getColumnBySqlName(adaptColumn(column).getSqlName());
		} catch (SQLException e) {
			// The method declares no SQLException, so the checked exception travels wrapped.
			throw new RdmSqlException(e);
		}
	}

	/**
	 * A name that cannot be set (columns and tables of other implementations).
	 */
	private static final class FixedName implements IRdmSqlBuilder.IRdmSqlBuilderNamedItem {
		private final String name;

		FixedName(String name) {
			this.name = name;
		}

		@Override
		public String getSqlName() {
			return name;
		}

		@Override
		public void setSqlName(String sqlName) {
			// The name is fixed when the item is made, so every rename fails.
			throw new UnsupportedOperationException("The SQL name of '" + name + "' cannot be changed.");
		}
	}

	// ---------------------------------------------------------------- IRdmStatements

	@Override
	public IRdmSqlBuilder createSqlBuilder() {
		// No template variables provider.
		return new RdmSqlBuilder(this, null);
	}

	@Override
	public IRdmSqlBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars) {
		return new RdmSqlBuilder(this, vars);
	}

	@Override
	public IRdmSqlSelectBuilder createSqlSelectBuilder() {
		return new RdmSqlSelectBuilder(this, null);
	}

	@Override
	public IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars) {
		return new RdmSqlSelectBuilder(this, vars);
	}

	@Override
	public IRdmSelect createSelect(IRdmSqlSelectBuilder sql) {
		// Selects get the shared connection source, so they read outside any transaction of this
		// layer.
		return new RdmSelect(this, connectionSource, sql);
	}

	@Override
	public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns) {
		// No parameter collection: the builder's values travel as marked '?'s.
		return new RdmSelect(this, connectionSource, sql, columns, orderColumns, null);
	}

	@Override
	public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns,
			Collection<RdmSelectParameter> parameters) {
		return new RdmSelect(this, connectionSource, sql, columns, orderColumns, parameters);
	}

	/**
	 * Runs in auto-commit on a connection of its own.
	 */
	@Override
	public IRdmExecute createExecute(IRdmSqlBuilder sql) {
		return new RdmExecute(this, connectionSource, sql);
	}

	@Override
	public IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existingColumns, Object... namesAndTypes) {
		// A null array counts as no existing columns; the names of the given ones are passed as
		// taken, so generated columns avoid them.
		return RdmSqlExpressions.generateNonExistingColumns(this,
				RdmSqlExpressions.names(this, existingColumns == null ? new ArrayList<>() : Arrays.asList(existingColumns)), namesAndTypes);
	}

	@Override
	public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean adjustToLeft, boolean checkFunctionNames,
			IRdmColumnAliasProvider aliasProvider) {
		return RdmSqlExpressions.compile(this, expression, columns, adjustToLeft, checkFunctionNames, aliasProvider);
	}

	@Override
	public IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlSelectBuilder mainSelect, Collection<IRdmTableNaturalColumn> columns,
			Collection<RdmSelectParameter> parameters) {
		return new RdmSqlJoinSelectBuilder(this, mainSelect, columns, parameters);
	}

	// ---------------------------------------------------------------- transactions and tables

	@Override
	public IRdmTransaction createTransaction() {
		// A new transaction for each call; nothing is shared between them.
		return new RdmTransaction(this);
	}

	/**
	 * Reads the tables register again.
	 */
	@Override
	public void reinitialize() {
		try {
			// Register errors come out wrapped, as the method declares no SQLException.
			register.reinitialize();
		} catch (SQLException e) {
			throw new RdmSqlException(e);
		}
	}

	@Override
	public IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType type, Integer size) {
		return new RdmTableNaturalColumn(name, type, size);
	}

	@Override
	public IRdmPhysicalTable createTable(String name) {
		// Only the definition with its validator; nothing touches the database until one of the
		// ensure methods runs.
		return new RdmDbPhysicalTable(name, validator);
	}

	@Override
	public IRdmPhysicalTablesSet createTablesSet(String... names) {
		return new RdmDbPhysicalTablesSet(this, names);
	}

	/**
	 * Creates the table under a new temporary name of the register (dropped at the next start
	 * unless excluded); the table object takes the SQL name.
	 */
	@Override
	public void ensureTmpTable(IRdmPhysicalTable phTable, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException {
		// Only tables made by createTable are accepted; any other implementation fails the cast.
		RdmDbPhysicalTable t = (RdmDbPhysicalTable) phTable;
		// keepAssigned true: a column that got its SQL name from another table keeps it in the new
		// one.
		String tmpName = register.createTmpTable(toTable(t), t::setSqlName, new RdmColumnNames(t, true));
		// From now on the table is known by its temporary name, so registerName and dropTable
		// reach the temporary table.
		t.setRegisterName(tmpName);
		// Only the after hook runs for temporary tables.
		runHooks(t, null, afterTableCreateSqlRunner);
	}

	/**
	 * Creates the table when the register has none (then the runners run, the "before" one
	 * first, both after the table exists); else compares the existing table with the definition.
	 */
	@Override
	public IRdmTableDiff ensureTable(IRdmPhysicalTable phTable, IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner,
			IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException {
		RdmDbPhysicalTable t = (RdmDbPhysicalTable) phTable;
		// keepAssigned false: for an existing table only the register's names count, and they are
		// pushed into the table and its columns.
		ISqlTable existing = register.initTable(t.getRegisterName(), t::setSqlName, new RdmColumnNames(t, false));
		if (existing == null) {
			create(t, beforeTableCreateSqlRunner, afterTableCreateSqlRunner);
			// A table made just now is taken to match its definition; nothing is compared.
			return RdmTableDiff.NONE;
		}
		return diff(t, existing);
	}

	@Override
	public IRdmTableDiff ensureExistingTable(IRdmPhysicalTable phTable) throws SQLException {
		RdmDbPhysicalTable t = (RdmDbPhysicalTable) phTable;
		ISqlTable existing = register.initTable(t.getRegisterName(), t::setSqlName, new RdmColumnNames(t, false));
		if (existing == null) {
			// Unlike ensureTable, a missing table is an error and is not created.
			throw new SQLException("Table '" + t.getName() + "' does not exist.");
		}
		return diff(t, existing);
	}

	@Override
	public Map<IRdmPhysicalTable, IRdmTableDiff> ensureTables(Collection<IRdmPhysicalTable> phTables,
			IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner)
			throws SQLException {
		// The setters are gathered first so that the register looks up all tables in one call.
		Map<IRdmPhysicalTable, ITableNameSetter> tableNameSetters = new HashMap<>();
		Map<IRdmPhysicalTable, IColumnNameSetter> columnNameSetters = new HashMap<>();
		for (IRdmPhysicalTable p : phTables) {
			RdmDbPhysicalTable t = (RdmDbPhysicalTable) p;
			tableNameSetters.put(p, t::setSqlName);
			columnNameSetters.put(p, new RdmColumnNames(t, false));
		}
		Map<IRdmPhysicalTable, ISqlTable> existing = register.getTables(phTables, tableNameSetters, columnNameSetters);
		Map<IRdmPhysicalTable, IRdmTableDiff> result = new LinkedHashMap<>();
		// Walks the tables in the order given, and the LinkedHashMap keeps that order in the
		// result; each missing table is created and hooked on its own.
		for (IRdmPhysicalTable p : phTables) {
			ISqlTable e = existing.get(p);
			if (e == null) {
				create((RdmDbPhysicalTable) p, beforeTableCreateSqlRunner, afterTableCreateSqlRunner);
				result.put(p, RdmTableDiff.NONE);
			} else {
				result.put(p, diff((RdmDbPhysicalTable) p, e));
			}
		}
		return result;
	}

	@Override
	public void maybeReportDiff(String tableName, IRdmTableDiff diff, ISimpleServerMessageReporter reportErrorCallback) {
		// A null or unchanged diff reports nothing; otherwise one error per difference, each
		// prefixed with the table name.
		if (diff != null && diff.changed()) {
			for (String d : diff.getDifferences()) {
				reportErrorCallback.error("Table '" + tableName + "': " + d);
			}
		}
	}

	@Override
	public void dropTable(IRdmPhysicalTable tableToDrop) throws SQLException {
		// Temporary tables are dropped under their temporary register name.
		register.dropTable(registerName(tableToDrop));
	}

	@Override
	public ITableCreator<RdmColumnType> createTableCreator(IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner,
			IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
		return new RdmDbTableCreator(this, beforeTableCreateSqlRunner, afterTableCreateSqlRunner);
	}

	/**
	 * A counter over max(column) of all the given tables.
	 */
	@Override
	public IRdmSequence createSequence(RdmSequenceCreatorParameters params) {
		// The first table column names the result; an empty array fails here. With two tables a
		// and b on column id the text is "select max(m.v) as id from (select max(id) as v from a
		// union all select max(id) as v from b) m"; max skips nulls, so an empty table does not
		// count, and with all tables empty the result is null.
		RdmTableColumn[] tcs = params.getTableColumns();
		IRdmTableNaturalColumn column = tcs[0].getColumn();
		IRdmSqlBuilder b = createSqlBuilder();
		b.append("select max(m.v) as ").append(column).append(" from (");
		for (int i = 0; i < tcs.length; i++) {
			if (i > 0) {
				b.append(" union all ");
			}
			b.append("select max(").append(tcs[i].getColumn()).append(") as v from ").append(tcs[i].getTableName());
		}
		b.append(") m");
		return new RdmSequence(this, b, column);
	}

	/* package */ String registerName(IRdmPhysicalTable table) {
		// Tables of other implementations are looked up by their plain name.
		return table instanceof RdmDbPhysicalTable ? ((RdmDbPhysicalTable) table).getRegisterName() : table.getName();
	}

	/* package */ void create(RdmDbPhysicalTable t, IRdmAfterTableCreateSqlRunner before, IRdmAfterTableCreateSqlRunner after)
			throws SQLException {
		// keepAssigned true, as for temporary tables.
		register.createTable(toTable(t), t::setSqlName, new RdmColumnNames(t, true));
		runHooks(t, before, after);
	}

	/* package */ void runHooks(RdmDbPhysicalTable t, IRdmAfterTableCreateSqlRunner before, IRdmAfterTableCreateSqlRunner after)
			throws SQLException {
		// With no real hook on either side no connection is opened; an EMPTY hook is still run
		// when the other hook is a real one.
		if ((before == null || before == IRdmAfterTableCreateSqlRunner.EMPTY) && (after == null || after == IRdmAfterTableCreateSqlRunner.EMPTY)) {
			return;
		}
		// A connection of its own from the data source, apart from any transaction of this layer.
		Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
		conn.open(true);
		try {
			if (before != null) {
				// Both hooks run only after the table exists and get its natural and SQL names,
				// the before hook first.
				before.run(t.getName(), t.getSqlName(), conn);
			}
			if (after != null) {
				after.run(t.getName(), t.getSqlName(), conn);
			}
			// Commits only after both hooks succeed; a failing hook skips the commit and the
			// connection is still closed.
			conn.commitTransaction();
		} finally {
			conn.close();
		}
	}

	/**
	 * The register's view of the definition: Java types from the column types, key columns
	 * required.
	 */
	/* package */ ITable toTable(RdmDbPhysicalTable t) {
		// A LinkedHashMap keeps the definition's column order, and the index loop below takes the
		// very same IColumn objects from it.
		final Map<IRdmTableNaturalColumn, IColumn> cols = new LinkedHashMap<>();
		final Set<IRdmTableNaturalColumn> pk = new HashSet<>(Arrays.asList(t.getPkColumns()));
		for (IRdmTableNaturalColumn c : t.getColumns()) {
			cols.put(c, new IColumn() {
				@Override
				public String getName() {
					return c.getName();
				}

				@Override
				public Class<?> getType() {
					return c.getType().getPersistenceType();
				}

				@Override
				public Integer getSize() {
					// A size set on the column wins over the size of its type.
					return c.getDbSizeType() != null ? c.getDbSizeType() : c.getType().getTypeSize();
				}

				@Override
				public boolean isRequired() {
					// Only key columns are required; every other column is created nullable as far
					// as this view says.
					return pk.contains(c);
				}

				@Override
				public boolean isPk() {
					return pk.contains(c);
				}
			});
		}
		final List<IIndex> indices = new ArrayList<>();
		for (IRdmPhysicalIndex i : t.getIndices()) {
			final List<IColumn> ic = new ArrayList<>();
			for (IRdmTableNaturalColumn c : i.columns()) {
				// An index column that is not one of the table's columns maps to null here.
				ic.add(cols.get(c));
			}
			indices.add(new IIndex() {
				@Override
				public String name() {
					return i.name();
				}

				@Override
				public boolean isUnique() {
					return i.isUnique();
				}

				@Override
				public Iterable<? extends IColumn> columns() {
					return ic;
				}
			});
		}
		return new ITable() {
			@Override
			public String getName() {
				// The register knows the table by its register name, which for temporary tables is
				// the temporary one.
				return t.getRegisterName();
			}

			@Override
			public Collection<IColumn> getColumns() {
				// A new list on each call, so the register cannot change the map through it.
				return new ArrayList<>(cols.values());
			}

			@Override
			public Iterable<IIndex> getIndices() {
				return indices;
			}
		};
	}

	/**
	 * Receives the SQL names of a table's columns from the register. When a table is created,
	 * a column that has an SQL name already (from another table) keeps it.
	 */
	private static final class RdmColumnNames implements IColumnNameSetter {
		private final RdmDbPhysicalTable table;
		private final boolean keepAssigned;
		/**
		 * Keyed by the lower-cased natural name, so lookups ignore case.
		 */
		private final Map<String, String> names = new HashMap<>();

		RdmColumnNames(RdmDbPhysicalTable table, boolean keepAssigned) {
			this.table = table;
			this.keepAssigned = keepAssigned;
		}

		@Override
		public void setName(String name, String sqlName) {
			// Records the name and, when the column can take an SQL name, sets it there too, so
			// builders write what the register chose.
			names.put(name.toLowerCase(), sqlName);
			IRdmTableNaturalColumn c = table.getColumn(name);
			if (c instanceof IRdmSqlBuilder.IRdmSqlBuilderNamedItem) {
				((IRdmSqlBuilder.IRdmSqlBuilderNamedItem) c).setSqlName(sqlName);
			}
		}

		@Override
		public String getSqlName(String name) {
			// Case-insensitive: after setName("Code", "c_1"), getSqlName("CODE") gives "c_1".
			String s = names.get(name.toLowerCase());
			// Only when creating: a name the register has not set falls back to the SQL name the
			// column already got.
			if (s == null && keepAssigned) {
				IRdmTableNaturalColumn c = table.getColumn(name);
				if (c instanceof RdmTableNaturalColumn) {
					s = ((RdmTableNaturalColumn) c).getAssignedSqlName();
				}
			}
			return s;
		}
	}

	/**
	 * Collects one message per mismatch: missing columns, wrong types or lengths, extra database
	 * columns and a different primary key; all names are compared lower-cased.
	 */
	private IRdmTableDiff diff(RdmDbPhysicalTable t, ISqlTable existing) {
		List<String> d = new ArrayList<>();
		Set<String> defined = new HashSet<>();
		for (IRdmTableNaturalColumn c : t.getColumns()) {
			// The definition's SQL name, as set by the register's name feedback, finds the
			// database column.
			String sqlName = adaptColumn(c).getSqlName();
			defined.add(sqlName.toLowerCase());
			ISqlColumn e = existing.getColumnBySqlName(sqlName);
			if (e == null) {
				d.add("column '" + c.getName() + "' does not exist.");
				continue;
			}
			// The length is checked only when the type matches, and only for text columns with a
			// positive size: a definition of 50 against a database length of 100 gives "has length
			// 100, expected 50.".
			if (!typeMatches(c.getType(), e.getType())) {
				d.add("column '" + c.getName() + "' has JDBC type " + e.getType() + ", expected " + c.getType() + ".");
			} else if (isText(c.getType()) && c.getDbSizeType() != null && c.getDbSizeType() > 0 && e.getSize() != c.getDbSizeType()) {
				d.add("column '" + c.getName() + "' has length " + e.getSize() + ", expected " + c.getDbSizeType() + ".");
			}
		}
		// Database columns whose SQL name no definition column has.
		for (ISqlColumn e : existing.getColumns()) {
			if (!defined.contains(e.getSqlName().toLowerCase())) {
				d.add("column '" + e.getName() + "' is not defined.");
			}
		}
		Set<String> expectedPk = new HashSet<>();
		for (IRdmTableNaturalColumn c : t.getPkColumns()) {
			expectedPk.add(adaptColumn(c).getSqlName().toLowerCase());
		}
		Set<String> actualPk = new HashSet<>();
		// The register's key names are mapped to their columns' SQL names when it knows the
		// column, else used as they are.
		for (String n : existing.getPkColumnNames()) {
			ISqlColumn e = existing.getColumn(n);
			actualPk.add((e != null ? e.getSqlName() : n).toLowerCase());
		}
		if (!expectedPk.equals(actualPk)) {
			d.add("primary key is " + actualPk + ", expected " + expectedPk + ".");
		}
		// The shared NONE when nothing differs.
		return d.isEmpty() ? RdmTableDiff.NONE : new RdmTableDiff(d);
	}

	private static boolean isText(RdmColumnType type) {
		return type.getPersistenceType() == String.class;
	}

	/**
	 * Whether a column of the JDBC type reported by the metadata holds values of the column type.
	 */
	protected boolean typeMatches(RdmColumnType type, int jdbcType) {
		// Goes by the Java persistence class of the type; Long accepts INTEGER as well as BIGINT,
		// and any class not listed falls to the numeric set at the end.
		Class<?> c = type.getPersistenceType();
		if (c == String.class) {
			return jdbcType == Types.VARCHAR || jdbcType == Types.CHAR || jdbcType == Types.LONGVARCHAR || jdbcType == Types.NVARCHAR
					|| jdbcType == Types.NCHAR || jdbcType == Types.LONGNVARCHAR || jdbcType == Types.CLOB || jdbcType == Types.NCLOB;
		} else if (c == Integer.class) {
			return jdbcType == Types.INTEGER || jdbcType == Types.SMALLINT;
		} else if (c == Long.class) {
			return jdbcType == Types.BIGINT || jdbcType == Types.INTEGER;
		} else if (c == Boolean.class) {
			return jdbcType == Types.BIT || jdbcType == Types.BOOLEAN;
		} else if (c == LocalDate.class) {
			return jdbcType == Types.DATE;
		} else if (Date.class.isAssignableFrom(c)) {
			return jdbcType == Types.TIMESTAMP || jdbcType == Types.TIMESTAMP_WITH_TIMEZONE || jdbcType == Types.DATE;
		} else if (c == byte[].class) {
			return jdbcType == Types.BINARY || jdbcType == Types.VARBINARY || jdbcType == Types.LONGVARBINARY || jdbcType == Types.BLOB;
		}
		return jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL || jdbcType == Types.DOUBLE || jdbcType == Types.FLOAT
				|| jdbcType == Types.BIGINT || jdbcType == Types.REAL;
	}

	/**
	 * Only columns of types that compare with '=' in the database are compared: not long texts or
	 * binary data, and both sides of one kind.
	 */
	@Override
	public BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> getColumnsCompareAllowedProvider(IRdmPhysicalTable... tables) {
		// Both sides must be comparable and of one kind: all String-class types are "text"
		// together, so a case-sensitive and a plain string column compare, while a text column and
		// a number column never do.
		return (left, right) -> comparable(left.getType()) && comparable(right.getType())
				&& kind(left.getType()).equals(kind(right.getType()));
	}

	@Override
	public boolean canColumnBeFiltered(IRdmTableNaturalColumn leftColumn, IRdmPhysicalTable valuesTable) {
		// The values table is not consulted; only the type of the left column decides.
		return comparable(leftColumn.getType());
	}

	private static boolean comparable(RdmColumnType type) {
		return type != RdmColumnType.BLOB && type != RdmColumnType.LONGTEXT;
	}

	/**
	 * Numbers share one kind whatever their class; any other type is its class name, so it matches
	 * only its own class.
	 */
	private static String kind(RdmColumnType type) {
		Class<?> c = type.getPersistenceType();
		if (c == String.class) {
			return "text";
		} else if (type.isNumber()) {
			return "number";
		}
		return c.getName();
	}

	// ---------------------------------------------------------------- dialect

	/**
	 * The database's type of values of the column type, as used in casts.
	 */
	public abstract String sqlType(RdmColumnType type, Integer size);

	/**
	 * The expression moved by add units of time (add may be negative); the expression itself when
	 * add is 0 or there is no unit.
	 */
	protected abstract String increment(String expr, int add, RdmDateTimeUnit unit);

	/**
	 * A fixed date (the infinity of a nullable side) as a timestamp literal; it is a constant of
	 * the configuration, not a value.
	 */
	protected String timestampLiteral(Date d) {
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.f… in the JVM's default time zone.
		return "timestamp '" + new java.sql.Timestamp(d.getTime()).toString() + "'";
	}

	/**
	 * Writes the comparison of two sides where two nulls are equal too: (l = r or (l is null and
	 * r is null)). Each side writes itself (and its bind values) each time it is called.
	 */
	protected void appendNullSafeEquals(IRdmSqlBuilder b, Runnable left, Runnable right) {
		// Each side runs twice, so its text and any bind values it adds appear twice, in the order
		// left, right, left, right, matching the '?'s.
		b.append("(");
		left.run();
		b.append(" = ");
		right.run();
		b.append(" or (");
		left.run();
		b.append(" is null and ");
		right.run();
		b.append(" is null))");
	}

	@Override
	public void appendNullSafeEquals(IRdmSqlBuilder b, IRdmSqlBuilder left, IRdmSqlBuilder right) {
		// The builders are appended twice, once in each half of the condition.
		appendNullSafeEquals(b, () -> b.append(left), () -> b.append(right));
	}

	/**
	 * The text of the paged query: query (without order) ordered by orderBy (may be null) from the
	 * row offset on, count rows (negative: all); the values of its '?'s are added to parameters.
	 * Standard SQL: order by .. offset ? rows fetch next ? rows only.
	 */
	@Override
	public void appendPaged(IRdmSqlBuilder out, IRdmSqlBuilder query, IRdmSqlBuilder orderBy, int offset, int count,
			List<RdmSelectParameter> parameters) {
		// The offset is always bound, 0 too; with offset 20 and count 10 the text ends "offset ?
		// rows fetch next ? rows only" and the parameters get 20 and then 10. A negative count
		// leaves out the fetch clause and its parameter.
		out.append(query);
		if (orderBy != null) {
			out.append(" order by ").append(orderBy);
		}
		out.append(" offset ? rows");
		parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(offset)));
		if (count >= 0) {
			out.append(" fetch next ? rows only");
			parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(count)));
		}
	}

	/**
	 * The text of an update of table from a source (a table name or a parenthesised select, alias
	 * n) where the condition holds (it names the table by its SQL name and the source by n). Each
	 * set column takes either n.sourceColumn or a '?'. Standard SQL: every column from a
	 * correlated subquery, rows that have a match only. The values of the '?'s go to parameters
	 * in text order.
	 */
	protected String updateFrom(RdmUpdateFromStmt.RdmUpdateText u, List<RdmSelectParameter> parameters) {
		// With destinations [a, b], sources [x, null], table t and source s, the text is "update t
		// set a = (select n.x from s n where C), b = ? where exists (select 1 from s n where C)";
		// the parameters are source, condition, values[1], source, condition, each group wherever
		// its text stands.
		StringBuilder b = new StringBuilder("update ").append(u.table).append(" set ");
		for (int i = 0; i < u.destinations.size(); i++) {
			b.append(i > 0 ? ", " : "").append(u.destinations.get(i)).append(" = ");
			if (u.sources.get(i) != null) {
				b.append("(select n.").append(u.sources.get(i)).append(" from ").append(u.source).append(" n where ").append(u.condition)
						.append(')');
				// Each subquery repeats the source and the condition, so their parameters are
				// added again for every source column, source first as it comes first in the text.
				parameters.addAll(u.sourceParameters);
				parameters.addAll(u.conditionParameters);
			} else {
				b.append('?');
				// values is indexed by destination position; its entries at positions with a
				// source column are not used.
				parameters.add(u.values.get(i));
			}
		}
		// Without this clause rows with no match in the source would have their columns set to
		// null by the subqueries.
		b.append(" where exists (select 1 from ").append(u.source).append(" n where ").append(u.condition).append(')');
		parameters.addAll(u.sourceParameters);
		parameters.addAll(u.conditionParameters);
		return b.toString();
	}

	/**
	 * A bulk load of rows into the table; here a batch insert in a transaction of its own.
	 */
	public IRdmInsertFromSource createInsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
		// Nothing runs until the returned loader is called with rows; each call opens its own
		// transaction.
		return rows -> {
			IRdmTransaction tran = createTransaction();
			try {
				// The batch size is at least 2, so 0, 1 and negative sizes all become 2.
				IRdmBatchInsertStmt insert = tran.createInsert(table, columns, Math.max(batchSize, 2));
				try {
					for (IRdmInsertFromSource.IRdmInsertRow r : rows) {
						// A new map for each row, holding exactly the given columns, asked of the
						// row one by one.
						Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
						for (IRdmTableNaturalColumn c : columns) {
							values.put(c, r.getValue(c));
						}
						insert.insert(values);
					}
				} finally {
					// The insert is closed before the commit and also when a row fails.
					insert.close();
				}
				// finish(false) in the finally runs in every case, also after this finish(true);
				// on failure it is the only finish called.
				tran.finish(true);
			} finally {
				tran.finish(false);
			}
		};
	}

	// ---------------------------------------------------------------- SQL fragments

	/**
	 * The value in the Java form the type's access strategy binds.
	 */
	protected static Object toTypeValue(RdmColumnType type, Object value) {
		// A null value stays null whatever the type.
		if (value == null) {
			return null;
		}
		switch (type) {
		case CASE_INSENSITIVE_STRING:
		case CASE_SENSITIVE_STRING:
			// A case-aware string is passed as it is, even when its own case flag differs from the
			// type; any other value becomes one from its toString with the type's flag.
			return value instanceof CaseCapableString ? value
					: new CaseCapableString(value.toString(), type == RdmColumnType.CASE_INSENSITIVE_STRING);
		case STRING:
		case LONGTEXT:
		case MNREFERENCES:
			// Plain text types get the canonical text of a case-aware string.
			return value instanceof CaseCapableString ? ((CaseCapableString) value).getCanonicalValue() : value;
		case LONG_INTEGER:
			// A Long 4294967297 becomes an Integer through intValue, which keeps the low 32 bits
			// and gives 1; for LONG_INTEGER, an Integer 5 becomes Long 5.
			return value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : value;
		case INTEGER:
			return value instanceof Number && !(value instanceof Integer) ? Integer.valueOf(((Number) value).intValue()) : value;
		default:
			// Types not listed, IDS_MNREFERENCES among them, keep the value unchanged.
			return value;
		}
	}

	/**
	 * A typed bind value: added to the parameters when there are some, else carried by a marked
	 * '?' (RdmSqlText).
	 */
	protected void appendValue(IRdmSqlBuilder query, Object value, RdmColumnType type, Integer size, Collection<RdmSelectParameter> parameters) {
		// The value is always wrapped in a cast to the database type, so the '?' has a known type;
		// an INTEGER value 3 on Oracle is written "cast(? as number(10))".
		query.append("cast(");
		if (parameters != null) {
			// With a collection the value is converted to the type's Java form first; the marker
			// path below does no such conversion and only unwraps case-aware strings.
			parameters.add(new RdmSelectParameter(type, toTypeValue(type, value)));
			query.append("?");
		} else {
			Object v = value instanceof CaseCapableString ? ((CaseCapableString) value).getCanonicalValue() : value;
			query.append(RdmSqlText.marker(v));
		}
		query.append(" as ").append(sqlType(type, size)).append(")");
	}

	@Override
	public void appendLiteral(IRdmSqlBuilder query, Object value, IRdmTableNaturalColumn col, Collection<RdmSelectParameter> parameters) {
		if (value == null) {
			// A null value binds nothing: it is written as a typed null cast.
			appendNullLiteral(query, parameters, col);
		} else {
			appendValue(query, value, col.getType(), col.getDbSizeType(), parameters);
		}
	}

	@Override
	public void appendStringLiteral(IRdmSqlBuilder query, String value, IRdmTableNaturalColumn col) {
		if (value == null) {
			appendNullLiteral(query, null, col);
		} else {
			// String values always go as a marked '?', never into a parameter collection, and
			// carry no cast.
			query.append(RdmSqlText.marker(value));
		}
	}

	/**
	 * true/false; databases without a boolean type override it.
	 */
	@Override
	public void appendBooleanLiteral(IRdmSqlBuilder query, Boolean value) {
		// An unknown value is a null cast to the boolean column type; the Oracle layer replaces
		// this with 1/0 numbers.
		query.append(value == null ? "cast(null as " + sqlType(RdmColumnType.BOOLEAN, null) + ")" : value.booleanValue() ? "true" : "false");
	}

	@Override
	public void appendStringLiteral(IRdmSqlBuilder query, CaseCapableString value, IRdmTableNaturalColumn col) {
		appendStringLiteral(query, value == null ? null : value.getCanonicalValue(), col);
	}

	@Override
	public void appendDateLiteral(IRdmSqlBuilder query, Date value, IRdmTableNaturalColumn col, Collection<RdmSelectParameter> parameters) {
		if (value == null) {
			appendNullLiteral(query, parameters, col);
		} else {
			// A DATE column gets the day of the value in the JVM's default time zone; any other
			// column, or none, gets the full date-time.
			if (col != null && col.getType() == RdmColumnType.DATE) {
				appendValue(query, new java.sql.Date(value.getTime()).toLocalDate(), RdmColumnType.DATE, null, parameters);
			} else {
				appendValue(query, value, RdmColumnType.DATETIME, null, parameters);
			}
		}
	}

	@Override
	public void appendNullLiteral(IRdmSqlBuilder query, Collection<RdmSelectParameter> parameters, IRdmTableNaturalColumn col) {
		appendNullLiteral(query, parameters, col.getType(), col.getDbSizeType());
	}

	@Override
	public void appendNullLiteral(IRdmSqlBuilder query, Collection<RdmSelectParameter> parameters, RdmColumnType type, Integer sizeType) {
		// The parameter collection is not used: a null is never bound.
		query.append("cast(null as ").append(sqlType(type, sizeType)).append(")");
	}

	private String side(String expr, boolean nullable, Date nullDate, int add, RdmDateTimeUnit unit) {
		// The null replacement is applied only to a nullable side with a given date, and before
		// the shift, so the replacement date is moved by add too.
		String s = nullable && nullDate != null ? "coalesce(" + expr + ", " + timestampLiteral(nullDate) + ")" : expr;
		return increment(s, add, unit);
	}

	@Override
	public void appendLessDate(IRdmSqlBuilder query, String left, String right, boolean leftNullable, Date leftNull, boolean rightNullable,
			Date rightNull, boolean equal, int leftAdd, int rightAdd, RdmDateTimeUnit timeUnit) {
		// Both sides use the same unit, each with its own amount.
		query.append(side(left, leftNullable, leftNull, leftAdd, timeUnit)).append(equal ? " <= " : " < ")
				.append(side(right, rightNullable, rightNull, rightAdd, timeUnit));
	}

	@Override
	public void appendGreaterDate(IRdmSqlBuilder query, String left, String right, boolean leftNullable, Date leftNull, boolean rightNullable,
			Date rightNull, boolean equal, int leftAdd, int rightAdd, RdmDateTimeUnit timeUnit) {
		query.append(side(left, leftNullable, leftNull, leftAdd, timeUnit)).append(equal ? " >= " : " > ")
				.append(side(right, rightNullable, rightNull, rightAdd, timeUnit));
	}

	@Override
	public void appendMaxAggregateFunction(IRdmSqlBuilder query, RdmColumnType type, String alias) {
		// The type is not used here.
		query.append("max(").append(alias).append(")");
	}

	@Override
	public void appendEqualColumnToParameterIncludingNulls(IRdmSqlBuilder query, String alias, RdmSelectParameter value,
			List<RdmSelectParameter> currentParams, int intervalValue, RdmDateTimeUnit intervalType) {
		// The column is shifted before the comparison; a missing parameter or one without a value
		// gives "is null" and binds nothing.
		String expr = increment(alias, intervalValue, intervalType);
		if (value == null || value.getValue() == null) {
			query.append(expr).append(" is null");
		} else {
			// "and ... is not null" makes a null column a plain false, not unknown, so the condition
			// keeps its meaning under not(...)
			query.append("(").append(expr).append(" = ? and ").append(expr).append(" is not null)");
			// The bound value is converted by the parameter's own type, as appendValue does.
			currentParams.add(new RdmSelectParameter(value.getType(), toTypeValue(value.getType(), value.getValue())));
		}
	}

	/**
	 * The running number of the row in the result, in the order of the column.
	 */
	@Override
	public void appendIncrementInResultSet(String alias, IRdmSqlBuilder sb) {
		sb.append("row_number() over (order by ").append(alias).append(")");
	}

	@Override
	public void appendDateIncrement(IRdmSqlBuilder query, String alias, int dateAdd, RdmDateTimeUnit dateTimeUnit) {
		query.append(increment(alias, dateAdd, dateTimeUnit));
	}

	/**
	 * The items joined with ||, a null item taken as an empty text.
	 */
	@Override
	public void appendStringConcatantion(IRdmSqlBuilder query, IRdmSqlBuilder... items) {
		query.append("(");
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				query.append(" || ");
			}
			// Items a and b give "(coalesce(a, '') || coalesce(b, ''))", so a null item does not
			// make the whole text null; no items give "()".
			query.append("coalesce(").append(items[i]).append(", '')");
		}
		query.append(")");
	}

	@Override
	public void appendRowNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns) {
		query.append("row_number() over (order by ");
		// Numbers every row 1, 2, 3… in the order of the columns; ties get different numbers in an
		// order the database picks.
		appendQualified(query, tableName, columns);
		query.append(")");
	}

	/**
	 * Equal column values get the same number, numbers without gaps.
	 */
	@Override
	public void appendRankNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns) {
		query.append("dense_rank() over (order by ");
		// Values 5, 5, 7 get 1, 1, 2.
		appendQualified(query, tableName, columns);
		query.append(")");
	}

	protected static void appendQualified(IRdmSqlBuilder query, String alias, IRdmTableNaturalColumn[] columns) {
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				query.append(", ");
			}
			// A null alias writes the columns unqualified.
			if (alias != null) {
				query.append(alias).append(".");
			}
			query.append(columns[i]);
		}
	}

	@Override
	public IRdmSqlFragmentAppender appendNvl(IRdmSqlFragmentAppender first, IRdmSqlExpressionAppender second) {
		// Nothing is written until the appender is called; both parts add to the same parameters,
		// first then second, in text order.
		return (b, parameters) -> {
			b.append("coalesce(");
			first.append(b, parameters);
			b.append(", ");
			second.append(b, parameters);
			b.append(")");
		};
	}

	@Override
	public void appendOrderByColumn(IRdmSqlBuilder orderBy, IRdmSqlBuilder orderC, boolean askSwitcher, Boolean nullsFirst) {
		// askSwitcher true gives ascending; a null nullsFirst leaves the database's default
		// placement of nulls.
		orderBy.append(orderC).append(askSwitcher ? " asc" : " desc");
		if (nullsFirst != null) {
			orderBy.append(nullsFirst ? " nulls first" : " nulls last");
		}
	}

	@Override
	public void appendToString(IRdmSqlBuilder converted, RdmColumnType columnType, IRdmSqlBuilder column) {
		switch (columnType) {
		case DATETIME:
			// Date-times as "YYYY-MM-DD HH24:MI:SS" (24-hour), dates as "YYYY-MM-DD".
			converted.append("to_char(").append(column).append(", 'YYYY-MM-DD HH24:MI:SS')");
			break;
		case DATE:
			converted.append("to_char(").append(column).append(", 'YYYY-MM-DD')");
			break;
		default:
			// Any other type goes through the text conversion, with no parameters and no column,
			// so a subclass's override of it applies here too.
			appendToTextConvertedExpression(converted, null, null, column);
		}
	}

	@Override
	public void appendToTextConvertedExpression(IRdmSqlBuilder sqlBuilder, List<RdmSelectParameter> params, IRdmTableNaturalColumn columnDefinition,
			IRdmSqlBuilder expression) {
		// The unsized string type; on Oracle that is varchar2(4000 char).
		sqlBuilder.append("cast(").append(expression).append(" as ").append(sqlType(RdmColumnType.STRING, null)).append(")");
	}

	/**
	 * No optimizer hints unless the database has some.
	 */
	@Override
	public void appendSelectUseHashHint(IRdmSqlBuilder q, String... columnNames) {
	}

	@Override
	public void appendSelectNoMergeHint(IRdmSqlBuilder q) {
	}

	/**
	 * " where " before the first condition, " and " before the others.
	 *
	 * @param hasPrevCond true for the first condition (as the callers pass it)
	 * @return false: the next condition is not the first
	 */
	@Override
	public boolean appendAndOp(IRdmSqlBuilder query, boolean hasPrevCond) {
		query.append(hasPrevCond ? " where " : " and ");
		return false;
	}

	@Override
	public void appendEqualsCondWithNvl(IRdmSqlBuilder query, String leftTable, String rightTable, IRdmTableNaturalColumn leftColumn,
			IRdmTableNaturalColumn rightColumn, Object nvlPlaceholder, Collection<RdmSelectParameter> largeParameters) {
		// Without a placeholder two nulls are made equal by the null-safe form; with one, both
		// sides fall back to it, so a null on one side also equals that placeholder on the other.
		if (nvlPlaceholder == null) {
			appendNullSafeEquals(query, () -> query.append(leftTable).append(".").append(leftColumn),
					() -> query.append(rightTable).append(".").append(rightColumn));
			return;
		}
		query.append("coalesce(").append(leftTable).append(".").append(leftColumn).append(", ");
		// The placeholder is bound twice, each time typed and sized by the left column.
		appendValue(query, nvlPlaceholder, leftColumn.getType(), leftColumn.getDbSizeType(), largeParameters);
		query.append(") = coalesce(").append(rightTable).append(".").append(rightColumn).append(", ");
		appendValue(query, nvlPlaceholder, leftColumn.getType(), leftColumn.getDbSizeType(), largeParameters);
		query.append(")");
	}

	@Override
	public boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn columnDefinition, IRdmTableNaturalColumn parameterColumn, Collection<RdmSelectParameter> parameters,
			boolean orderColumnsNullValues) {
		// Every pair of columns may be compared.
		return appendEqualsCond(expression, leftBuilder, rightBuilder, columnDefinition, parameterColumn, parameters, (l, r) -> true,
				orderColumnsNullValues);
	}

	/**
	 * left.c = right.c; with orderColumnsNullValues two nulls are equal too.
	 */
	@Override
	public boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn columnDefinition, IRdmTableNaturalColumn parameterColumn, Collection<RdmSelectParameter> parameters,
			BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnsMatchFunction, boolean orderColumnsNullValues) {
		// A match function returning false or null skips the pair: nothing is written and false is
		// returned.
		if (columnsMatchFunction != null && !Boolean.TRUE.equals(columnsMatchFunction.apply(columnDefinition, parameterColumn))) {
			return false;
		}
		Runnable left = () -> {
			leftBuilder.append(expression, parameters);
			expression.append(".").append(columnDefinition);
		};
		Runnable right = () -> {
			rightBuilder.append(expression, parameters);
			expression.append(".").append(parameterColumn);
		};
		// The null-safe form writes both sides twice, so their parameters are added twice.
		if (orderColumnsNullValues) {
			appendNullSafeEquals(expression, left, right);
		} else {
			left.run();
			expression.append(" = ");
			right.run();
		}
		return true;
	}

	@Override
	public boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn[] columnDefinition, IRdmTableNaturalColumn[] parameterColumn, Collection<RdmSelectParameter> parameters,
			boolean orderColumnsNullValues) {
		// Records whether at least one condition was written; " and " goes only after a written
		// one.
		boolean any = false;
		for (int i = 0; i < columnDefinition.length; i++) {
			if (any) {
				expression.append(" and ");
			}
			any |= appendEqualsCond(expression, leftBuilder, rightBuilder, columnDefinition[i], parameterColumn[i], parameters,
					orderColumnsNullValues);
		}
		return any;
	}

	/**
	 * Writes cast(sqlBuilder as type) into argument and returns argument (the callers pass the
	 * expression first and the builder to write to second).
	 */
	@Override
	public IRdmSqlBuilder appendCast(IRdmSqlBuilder sqlBuilder, IRdmSqlBuilder argument, String type) {
		argument.append("cast(").append(sqlBuilder).append(" as ").append(type).append(")");
		return argument;
	}

	/**
	 * from the history table c, with p the version c replaced (p.toHcn = c.hcn) and n the one that
	 * replaced c (n.hcn = c.toHcn), both of the same key.
	 */
	@Override
	public void appendAllHistoryFromTables(IRdmSqlBuilder expressionBuilder, IRdmPhysicalTable tableToSelect, IRdmTableNaturalColumn aliasTable1,
			IRdmTableNaturalColumn aliasTable2, IRdmTableNaturalColumn[] usedColumns) {
		// Each join matches on all used key columns, then on the version link between p, c and n.
		expressionBuilder.append(" from ").append(tableToSelect).append(" c left outer join ").append(tableToSelect).append(" p on ");
		appendKeys(expressionBuilder, "p", usedColumns);
		expressionBuilder.append(" and p.").append(aliasTable1).append(" = c.").append(aliasTable2);
		expressionBuilder.append(" left outer join ").append(tableToSelect).append(" n on ");
		appendKeys(expressionBuilder, "n", usedColumns);
		expressionBuilder.append(" and n.").append(aliasTable2).append(" = c.").append(aliasTable1).append(" ");
	}

	private static void appendKeys(IRdmSqlBuilder b, String alias, IRdmTableNaturalColumn[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				b.append(" and ");
			}
			// The key column has the same name on both sides; only the alias differs.
			b.append(alias).append(".").append(keys[i]).append(" = c.").append(keys[i]);
		}
	}
}
