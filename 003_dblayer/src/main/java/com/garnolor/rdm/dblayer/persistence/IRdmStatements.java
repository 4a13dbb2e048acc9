package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builders, selects and executes that need no open transaction: what they run opens its own
 * connection.
 */
public interface IRdmStatements {
	IRdmSqlBuilder createSqlBuilder();

	/**
	 * The provider's variables (tables, columns) can be used in the builder's $...$ templates.
	 */
	IRdmSqlBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars);

	IRdmSqlSelectBuilder createSqlSelectBuilder();

	IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider vars);

	/**
	 * Columns, order columns and parameters are those registered in the builder.
	 */
	IRdmSelect createSelect(IRdmSqlSelectBuilder sql);

	/**
	 * @param columns the columns the SQL returns, in select-list order, named by their SQL names
	 * @param orderColumns the default order; null for none
	 */
	IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns);

	/**
	 * The parameters are bound to the '?'s of the SQL in order.
	 */
	IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] orderColumns,
			Collection<RdmSelectParameter> parameters);

	IRdmExecute createExecute(IRdmSqlBuilder sql);

	/**
	 * Creates one column per (name, type) pair; a name is a String or an RdmGeneratedColumnNames.
	 * A name that one of the existing columns (or an earlier generated one) already has gets a
	 * number appended, so the columns can be used as aliases beside the existing ones.
	 */
	IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existingColumns, Object... namesAndTypes);

	/**
	 * Compiles an expression (009_parser's language) over the given columns into SQL of this
	 * database. A column is written as its alias when the alias provider gives one. Literals of
	 * the expression stay bind values: the returned text carries them as marked '?'s that every
	 * statement of this layer binds.
	 */
	String compile(String expression, IRdmTableNaturalColumn[] columns, boolean adjustToLeft, boolean checkFunctionNames,
			IRdmColumnAliasProvider aliasProvider);

	/**
	 * The main select is the first part of the join; its parameters come first.
	 */
	IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlSelectBuilder mainSelect, Collection<IRdmTableNaturalColumn> columns,
			Collection<RdmSelectParameter> parameters);

	public static interface IRdmColumnAliasProvider {
		IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column);
	}

	/**
	 * A select text together with its result columns, bind parameters (in order), order columns
	 * and generated alias columns.
	 */
	public static interface IRdmSqlSelectBuilder extends IRdmSqlBuilder {
		@Override
		IRdmSqlSelectBuilder append(String s);

		@Override
		IRdmSqlSelectBuilder append(IRdmTableNaturalColumn what);

		@Override
		IRdmSqlSelectBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable what);

		@Override
		IRdmSqlSelectBuilder append(IRdmSqlBuilder other);

		@Override
		IRdmSqlSelectBuilder at(String at);

		/**
		 * Adds a result column and returns it.
		 */
		IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn column);

		void registerOrderColumn(IRdmTableNaturalColumn column);

		/**
		 * Adds the value of the next '?' of the text.
		 */
		void registerParameter(RdmColumnType type, Object value);

		/**
		 * The live list: fragments may add the values of their '?'s to it.
		 */
		Collection<RdmSelectParameter> getParameters();

		/**
		 * Pairs of name (String or RdmGeneratedColumnNames) and RdmColumnType; the names avoid
		 * the columns registered so far. Columns for RdmGeneratedColumnNames are kept for
		 * getGeneratedColumn.
		 */
		IRdmTableNaturalColumn[] generateNonExistingColumns(Object... namesAndTypes);

		IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name);

		/**
		 * A new, empty select builder of the same layer. With shareParameters its parameters are
		 * this builder's list.
		 */
		IRdmSqlSelectBuilder createSqlBuilder(boolean shareParameters);

		IRdmSqlSelectBuilder createSqlBuilder(IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vars);
	}

	/**
	 * One part of a join built by IRdmSqlJoinSelectBuilder.
	 */
	public static interface IRdmSqlJoin {
		/**
		 * Writes the column of this part as used in the join conditions, e.g. j1.code.
		 */
		void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmSqlJoin context);

		/**
		 * The alias under which the column of this part is returned by the join select.
		 */
		IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column);
	}

	/**
	 * Joins selects; every column of every part is returned under an alias of its own.
	 */
	public static interface IRdmSqlJoinSelectBuilder {
		/**
		 * @param joinColumns pairs of (earlier part, its column, column of the new part) that must be equal
		 * @param columns the columns the new select returns
		 * @param outer left outer join instead of inner join
		 * @param nullsEqual the pairs also match when both are null
		 */
		IRdmSqlJoin appendJoin(IRdmSqlSelectBuilder select, Collection<RdmSelectParameter> parameters,
				Collection<RdmJoinColumnPair> joinColumns, Collection<IRdmTableNaturalColumn> columns,
				IRdmAdditionalCondition additionalCondition, boolean outer, boolean nullsEqual);

		IRdmSqlJoin getMainJoin();

		/**
		 * Writes the join select into the builder and registers its parameters there.
		 */
		void appendTo(IRdmSqlSelectBuilder b);

		public static interface IRdmAdditionalCondition {
			/**
			 * Appends a further join condition (without a leading "and").
			 *
			 * @return false when nothing was appended
			 */
			boolean append(IRdmSqlBuilder b, IRdmSqlJoin join);
		}
	}

	/**
	 * The join of the given (earlier) part's column with a column of the part being appended.
	 */
	public static class RdmJoinColumnPair {
		private final IRdmSqlJoin join;
		private final IRdmTableNaturalColumn joinColumn;
		private final IRdmTableNaturalColumn column;

		public RdmJoinColumnPair(IRdmSqlJoin join, IRdmTableNaturalColumn joinColumn, IRdmTableNaturalColumn column) {
			this.join = join;
			this.joinColumn = joinColumn;
			this.column = column;
		}

		public IRdmSqlJoin getJoin() {
			return join;
		}

		public IRdmTableNaturalColumn getJoinColumn() {
			return joinColumn;
		}

		public IRdmTableNaturalColumn getColumn() {
			return column;
		}
	}

	/**
	 * One "set" of an update: the destination column takes a column of the source (n.column) or
	 * a parameter.
	 */
	public static class RdmUpdateColumnsPair {
		private final IRdmTableNaturalColumn destinationColumn;
		private final IRdmTableNaturalColumn sourceColumn;
		private final RdmSelectParameter parameter;

		public RdmUpdateColumnsPair(IRdmTableNaturalColumn destinationColumn, IRdmTableNaturalColumn sourceColumn) {
			this.destinationColumn = destinationColumn;
			this.sourceColumn = sourceColumn;
			this.parameter = null;
		}

		public RdmUpdateColumnsPair(IRdmTableNaturalColumn destinationColumn, RdmSelectParameter parameter) {
			this.destinationColumn = destinationColumn;
			this.sourceColumn = null;
			this.parameter = parameter;
		}

		public IRdmTableNaturalColumn getDestinationColumn() {
			return destinationColumn;
		}

		/**
		 * Null when the value is a parameter.
		 */
		public IRdmTableNaturalColumn getSourceColumn() {
			return sourceColumn;
		}

		public RdmSelectParameter getParameter() {
			return parameter;
		}
	}

	/**
	 * A piece of SQL with the values of its '?'s.
	 */
	public static class RdmUpdatePart {
		private final IRdmSqlBuilder sql;
		private final Collection<RdmSelectParameter> parameters;

		public RdmUpdatePart(IRdmSqlBuilder sql) {
			this(sql, null);
		}

		/**
		 * Without parameters, those of a select builder are taken.
		 */
		public RdmUpdatePart(IRdmSqlBuilder sql, Collection<RdmSelectParameter> parameters) {
			this.sql = sql;
			if (parameters == null && sql instanceof IRdmSqlSelectBuilder) {
				parameters = ((IRdmSqlSelectBuilder) sql).getParameters();
			}
			this.parameters = parameters == null ? new ArrayList<RdmSelectParameter>() : parameters;
		}

		public IRdmSqlBuilder getSql() {
			return sql;
		}

		public Collection<RdmSelectParameter> getParameters() {
			return parameters;
		}
	}
}
