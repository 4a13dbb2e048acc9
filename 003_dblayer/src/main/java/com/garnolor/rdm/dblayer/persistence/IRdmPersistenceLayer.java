package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Builds SQL fragments and manages physical tables for the database reported by getDatabaseType.
 */
public interface IRdmPersistenceLayer extends IRdmStatements {
	IRdmTransaction createTransaction();
	void reinitialize();

	/**
	 * Unlike ensureTable, this returns no diff to the caller.
	 */
	void ensureTmpTable(IRdmPhysicalTable phTable, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;

	/**
	 * Passes null as the before-create runner, so the three-argument form must accept a null
	 * runner there.
	 */
	default IRdmTableDiff ensureTable(IRdmPhysicalTable phTable, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException {
		return ensureTable(phTable, null, afterTableCreateSqlRunner);
	}

	/**
	 * Both hooks share the IRdmAfterTableCreateSqlRunner type. Only the parameter position tells
	 * them apart: the second runs before creation and the third after.
	 */
	IRdmTableDiff ensureTable(IRdmPhysicalTable phTable, IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner,
							  IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;
	IRdmTableDiff ensureExistingTable(IRdmPhysicalTable phTable) throws SQLException;

	/**
	 * Returns one diff per table, keyed by table.
	 */
	Map<IRdmPhysicalTable, IRdmTableDiff> ensureTables(Collection<IRdmPhysicalTable> phTables,
			IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;

	void maybeReportDiff(String tableName, IRdmTableDiff diff, ISimpleServerMessageReporter reportErrorCallback);

	IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType type, Integer size);
	IRdmPhysicalTable createTable(String name);
	IRdmPhysicalTablesSet createTablesSet(String... names);
	/**
	 * Methods that take a parameter collection may add bind values to it instead of writing them
	 * into the text. That collection must be bound together with the finished query.
	 */
	void appendLiteral(IRdmSqlBuilder query, Object value, IRdmTableNaturalColumn col, Collection<RdmSelectParameter> parameters);
	void appendStringLiteral(IRdmSqlBuilder query, String value, IRdmTableNaturalColumn col);
	void appendBooleanLiteral(IRdmSqlBuilder query, Boolean value);
	void appendStringLiteral(IRdmSqlBuilder query, CaseCapableString value, IRdmTableNaturalColumn col);
	void appendDateLiteral(IRdmSqlBuilder query, Date value, IRdmTableNaturalColumn col, Collection<RdmSelectParameter> parameters);
	/**
	 * A null literal still needs a type, taken either from the column or from the explicit type
	 * and size.
	 */
	void appendNullLiteral(IRdmSqlBuilder query, Collection<RdmSelectParameter> parameters, IRdmTableNaturalColumn col);
	void appendNullLiteral(IRdmSqlBuilder query, Collection<RdmSelectParameter> parameters, RdmColumnType type, Integer sizeType);
	/**
	 * Each side has its own nullable flag, null date and offset. Both offsets use the same
	 * timeUnit.
	 */
	void appendLessDate(IRdmSqlBuilder query, String left, String right, boolean leftNullable, Date leftNull, boolean rightNullable, Date rightNull, boolean equal, int leftAdd, int rightAdd, RdmDateTimeUnit timeUnit);
	void appendGreaterDate(IRdmSqlBuilder query, String left, String right, boolean leftNullable, Date leftNull, boolean rightNullable, Date rightNull, boolean equal, int leftAdd, int rightAdd, RdmDateTimeUnit timeUnit);
	void appendMaxAggregateFunction(IRdmSqlBuilder query, RdmColumnType type, String alias);
	/**
	 * Appends expression for the following parts
	 * alias.columnName = value
	 * sql_builder(alias.columnName) + interval_type*interval_value = value
	 *
	 * and one of the following to the end
	 * is null
	 * is not null
	 * or is null
	 * or is not null
	 *
	 * @param query SQL text being built
	 * @param alias table alias in case of joins
	 * @param intervalValue time interval constant
	 * @param intervalType type of time interval
	 *
	 */
	void appendEqualColumnToParameterIncludingNulls(IRdmSqlBuilder query, String alias, RdmSelectParameter value, List<RdmSelectParameter> currentParams, int intervalValue, RdmDateTimeUnit intervalType);

	void appendIncrementInResultSet(String alias, IRdmSqlBuilder sb);

	void appendDateIncrement(IRdmSqlBuilder query, String alias, int dateAdd, RdmDateTimeUnit dateTimeUnit);
	void appendStringConcatantion(IRdmSqlBuilder query, IRdmSqlBuilder... items);

	IRdmSequence createSequence(RdmSequenceCreatorParameters params);

	void appendRowNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns);
	void appendRankNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns);

	/**
	 * Returns an appender instead of writing, so the result can be nested or written later. The
	 * second operand must expose a type and size.
	 */
	IRdmSqlFragmentAppender appendNvl(IRdmSqlFragmentAppender first, IRdmSqlExpressionAppender second);

	void appendOrderByColumn(IRdmSqlBuilder orderBy, IRdmSqlBuilder orderC, boolean askSwitcher, Boolean nullsFirst);
	void appendToString(IRdmSqlBuilder converted, RdmColumnType columnType, IRdmSqlBuilder column);
	void appendToTextConvertedExpression(IRdmSqlBuilder sqlBuilder, List<RdmSelectParameter> params, IRdmTableNaturalColumn columnDefinition, IRdmSqlBuilder expression);
	void appendSelectUseHashHint(IRdmSqlBuilder q, String... columnNames);
	void appendSelectNoMergeHint(IRdmSqlBuilder q);

	boolean appendAndOp(IRdmSqlBuilder query, boolean hasPrevCond);

	/**
	 * Takes the same before/after hook pair as ensureTable.
	 */
	ITableCreator<RdmColumnType> createTableCreator(IRdmAfterTableCreateSqlRunner beforeTableCreateSqlRunner, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner);

	void appendEqualsCondWithNvl(IRdmSqlBuilder query, String leftTable, String rightTable, IRdmTableNaturalColumn leftColumn,
			IRdmTableNaturalColumn rightColumn, Object nvlPlaceholder, Collection<RdmSelectParameter> largeParameters);

	/**
	 * This method generates equals condition in where statement with checks on null
	 * wrapping them in functions based on application type and passing them to other check method
	 *
	 * @param expression builder for expression
	 * @param leftBuilder left part of equals
	 * @param rightBuilder right part of equals
	 * @param columnDefinition left column definition - needed for define datatype of parameters
	 * @param parameterColumn right "column" definition to column definition - needed for define datatype of parameters
	 * @param parameters query parameters
	 * @param orderColumnsNullValues true if we want to have for columns with null value condition for order by operations
	 * 						        false if we don't match null values with another columns with null values
	 *                              for example, if we use it for union we don't want that null values to be matched
	 *
	 *
	 * @see #appendEqualsCond(IRdmSqlBuilder, IRdmSqlFragmentAppender, IRdmSqlFragmentAppender, IRdmTableNaturalColumn, IRdmTableNaturalColumn, Collection, BiFunction, boolean)
	 *
	 * @return true if there was some condition to join with another array otherwise false
	 *
	 */
	@Deprecated
	boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn columnDefinition, IRdmTableNaturalColumn parameterColumn, Collection<RdmSelectParameter> parameters,
			boolean orderColumnsNullValues);

	/**
	 * This method generates equals condition in where statement with checks on null
	 * wrapping them in functions based on application type and passing them to other check method
	 * Only differnece from {@link #appendEqualsCond(IRdmSqlBuilder, IRdmSqlFragmentAppender, IRdmSqlFragmentAppender, IRdmTableNaturalColumn, IRdmTableNaturalColumn, Collection, boolean)}
	 * is that the given function decides whether two columns can be compared
	 *
	 * @param expression builder for expression
	 * @param leftBuilder left part of equals
	 * @param rightBuilder right part of equals
	 * @param columnDefinition left column definition - needed for define datatype of parameters
	 * @param parameterColumn right "column" definition to column definition - needed for define datatype of parameters
	 * @param parameters query parameters
	 * @param columnsMatchFunction function for define if two columns can be compared
	 * @param orderColumnsNullValues true if we want to have for columns with null value condition for order by operations
 	 * 						        false if we don't match null values with another columns with null values
	 *                              for example, if we use it for union we don't want that null values to be matched
	 * @see #appendEqualsCond(IRdmSqlBuilder, IRdmSqlFragmentAppender, IRdmSqlFragmentAppender, IRdmTableNaturalColumn, IRdmTableNaturalColumn, Collection, boolean)
	 *
	 * @return true if there was some condition to join with another array otherwise false
	 *
	 */

	boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn columnDefinition, IRdmTableNaturalColumn parameterColumn, Collection<RdmSelectParameter> parameters,
			BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnsMatchFunction,
			boolean orderColumnsNullValues);

	/**
	 * This method generates equals condition in where statement with checks on null
	 * wrapping them in functions based on application type and passing them to other check method
	 *
	 * @see #appendEqualsCond(IRdmSqlBuilder, IRdmSqlFragmentAppender, IRdmSqlFragmentAppender, IRdmTableNaturalColumn, IRdmTableNaturalColumn, Collection, boolean)
	 * @return true if there was some condition to join with another array otherwise false
	 * @see #appendEqualsCond(IRdmSqlBuilder, IRdmSqlFragmentAppender, IRdmSqlFragmentAppender, IRdmTableNaturalColumn, IRdmTableNaturalColumn, Collection, BiFunction, boolean)
	 */
	boolean appendEqualsCond(IRdmSqlBuilder expression, IRdmSqlFragmentAppender leftBuilder, IRdmSqlFragmentAppender rightBuilder,
			IRdmTableNaturalColumn[] columnDefinition, IRdmTableNaturalColumn[] parameterColumn, Collection<RdmSelectParameter> parameters,
			boolean orderColumnsNullValues);

	IRdmSqlBuilder appendCast(IRdmSqlBuilder sqlBuilder, IRdmSqlBuilder argument, String type);

	void appendAllHistoryFromTables(IRdmSqlBuilder expressionBuilder, IRdmPhysicalTable tableToSelect,
			IRdmTableNaturalColumn aliasTable1, IRdmTableNaturalColumn aliasTable2, IRdmTableNaturalColumn[] usedColumns);

	void dropTable(IRdmPhysicalTable tableToDrop) throws SQLException;

	/**
	 * The returned function fits the columnsMatchFunction parameter of appendEqualsCond.
	 */
	BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> getColumnsCompareAllowedProvider(IRdmPhysicalTable... tables);

	boolean canColumnBeFiltered(IRdmTableNaturalColumn leftColumn, IRdmPhysicalTable valuesTable);

	RdmExprDatabaseType getDatabaseType();

	/**
	 * Adds a type and DB size to a fragment. appendNvl requires this for its second operand.
	 */
	interface IRdmSqlExpressionAppender extends IRdmSqlFragmentAppender {
		RdmColumnType getType();
		Integer getDbSizeType();
	}

	/**
	 * Receives the parameter collection along with the builder, so a fragment can add bind values
	 * while it writes its text.
	 */
	interface IRdmSqlFragmentAppender {
		void append(IRdmSqlBuilder command, Collection<RdmSelectParameter> parameters);
	}

	/**
	 * Allows to create columns for commons based on table columns prefixes and
	 * generate non existing columns for some columns without common name
	 */
	public static interface IRdmPhysicalTablesSubset {
		/**
		 * @return first column registered has the given name, subsequent columns may have some added "order" number, dependent on context implementation
		 */
		IRdmTableNaturalColumn registerCommonColumn(String natName, RdmColumnType type, Integer maxLen);

		/**
		 * Copies column to destination table
		 */
		IRdmTableNaturalColumn registerCopyCommonColumn(IRdmTableNaturalColumn src);

		IRdmTableNaturalColumn generateNonExistingColumns(String tableNamePrefix, RdmColumnType type);

		void updateGeneratedColumns();
	}

	/**
	 * The varargs array is stored as passed, not copied. getTableColumns returns that same array,
	 * so a change through either reference is seen by both.
	 */
	public static class RdmSequenceCreatorParameters {

		private final RdmTableColumn[] tableColumns;
		private final IRdmPhysicalTable table;

		public RdmTableColumn[] getTableColumns() {
			return tableColumns;
		}

		public IRdmPhysicalTable getPhysicalTable() {
			return table;
		}

		public RdmSequenceCreatorParameters(IRdmPhysicalTable table, RdmTableColumn... tableColumns) {
			this.tableColumns = tableColumns;
			this.table = table;
		}

	}

	/**
	 * Pairs a column with a table.
	 */
	public static class RdmTableColumn {

		private final IRdmTableNaturalColumn column;
		private final IRdmPhysicalTable table;

		public IRdmTableNaturalColumn getColumn() {
			return column;
		}

		/**
		 * Returns the table object, not its name.
		 */
		public IRdmPhysicalTable getTableName() {
			return table;
		}

		public RdmTableColumn(IRdmTableNaturalColumn column, IRdmPhysicalTable table) {
			this.column = column;
			this.table = table;
		}

	}

	/**
	 * The set also acts as a subset; get returns a subset for the given tables.
	 */
	public static interface IRdmPhysicalTablesSet extends IRdmPhysicalTablesSubset {
		IRdmPhysicalTablesSubset get(IRdmPhysicalTable... tables);

		IRdmPhysicalTable getTable(String name);
	}

	/**
	 * getName and getSqlName are kept separately, so do not assume they are equal.
	 */
	public static interface IRdmPhysicalTable {
		String getName();

		String getSqlName();

		IRdmTableNaturalColumn registerColumn(String natName, RdmColumnType type, Integer maxLen, boolean pk, boolean autoIncrement);

		IRdmTableNaturalColumn registerColumn(String natName, RdmColumnType type, Integer maxLen);

		void setColumnPk(boolean multipleKeys, IRdmTableNaturalColumn column);

		IRdmTableNaturalColumn[] getColumns();

		IRdmTableNaturalColumn[] getPkColumns();

		IRdmTableNaturalColumn getColumn(String srcIdColumnName);

		void generateSqlNamesToColumns();

		public void createIndex(String name, Collection<IRdmTableNaturalColumn> columns, boolean unique);

		public Collection<IRdmPhysicalIndex> getIndices();

		boolean hasPrimaryKeyOn(IRdmTableNaturalColumn[] sourceColumns);

	}

	public static interface IRdmPhysicalIndex {
		Collection<IRdmTableNaturalColumn> columns();

		boolean isUnique();

		String name();
	}
}
