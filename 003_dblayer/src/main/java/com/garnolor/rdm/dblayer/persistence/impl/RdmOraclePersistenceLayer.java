package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ITablesRegister;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

/**
 * The persistence layer on Oracle: rownum paging, number(1) booleans, interval and add_months
 * date arithmetic, to_char(..) texts and the optimizer hints (no_merge, use_hash). Updates from a
 * source take the standard correlated form of the base (a merge may not set the columns of its
 * on clause, which some of the manager's updates do).
 */
public class RdmOraclePersistenceLayer extends RdmPersistenceLayer {

	public RdmOraclePersistenceLayer(DataSource dataSource, ITablesRegister register, IRdmTableDefinitionValidator validator, ILogger logger) {
		super(RdmDatabaseType.ORACLE, dataSource, register, validator, RdmOraclePersistenceLayer::accessStrategy, logger);
	}

	/**
	 * Booleans as 1/0 numbers; nulls of CLOB and BLOB columns with their JDBC types.
	 */
	private static IJdbcIOStrategy accessStrategy(RdmColumnType type) {
		if (type == RdmColumnType.BOOLEAN) {
			return BOOLEAN_AS_NUMBER;
		} else if (type == RdmColumnType.LONGTEXT) {
			return new RdmNullTypeStrategy(type.getAccessStrategy(), Types.CLOB);
		} else if (type == RdmColumnType.BLOB) {
			return new RdmNullTypeStrategy(type.getAccessStrategy(), Types.BLOB);
		}
		return type.getAccessStrategy();
	}

	private static final IJdbcIOStrategy BOOLEAN_AS_NUMBER = new IJdbcIOStrategy() {
		@Override
		public int getSqlType() {
			return Types.NUMERIC;
		}

		@Override
		public Object fromResultSet(int index, ResultSet rs) throws SQLException {
			int v = rs.getInt(index);
			return rs.wasNull() ? null : Boolean.valueOf(v != 0);
		}

		@Override
		public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
			if (value == null) {
				statement.setNull(index, Types.NUMERIC);
			} else {
				statement.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
			}
		}

		@Override
		public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
			int v = statement.getInt(index);
			return statement.wasNull() ? null : Boolean.valueOf(v != 0);
		}
	};

	@Override
	public String sqlType(RdmColumnType type, Integer size) {
		switch (type) {
		case CASE_INSENSITIVE_STRING:
		case CASE_SENSITIVE_STRING:
		case STRING:
		case MNREFERENCES:
		case IDS_MNREFERENCES:
			return "varchar2(" + (size != null && size > 0 && size <= 4000 ? size : 4000) + " char)";
		case LONGTEXT:
			return "clob";
		case INTEGER:
			return "number(10)";
		case LONG_INTEGER:
			return "number(19)";
		case DATETIME:
			return "timestamp";
		case DATE:
			return "date";
		case BOOLEAN:
			return "number(1)";
		case BIG_INTEGER:
			return "number(38)";
		case FLOAT:
			return "number";
		case BLOB:
			return "blob";
		default:
			throw new IllegalStateException("Unknown type '" + type + "'.");
		}
	}

	/**
	 * Oracle reports its number columns (number(1) booleans too) as NUMERIC or DECIMAL and date
	 * columns as DATE or TIMESTAMP.
	 */
	@Override
	protected boolean typeMatches(RdmColumnType type, int jdbcType) {
		Class<?> c = type.getPersistenceType();
		if (c == Integer.class || c == Long.class || c == Boolean.class || type.isNumber()) {
			return jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL || super.typeMatches(type, jdbcType);
		} else if (c == LocalDate.class) {
			return jdbcType == Types.DATE || jdbcType == Types.TIMESTAMP;
		}
		return super.typeMatches(type, jdbcType);
	}

	/**
	 * Months and years by add_months, the others as a day-to-second interval.
	 */
	@Override
	protected String increment(String expr, int add, RdmDateTimeUnit unit) {
		if (add == 0 || unit == null) {
			return expr;
		}
		switch (unit) {
		case YEAR:
			return "add_months(" + expr + ", " + (12 * add) + ")";
		case MONTH:
			return "add_months(" + expr + ", " + add + ")";
		default:
			return "(" + expr + " + numtodsinterval(" + add + ", '" + unit.name() + "'))";
		}
	}

	/**
	 * The rows numbered by rownum over the ordered query, those of the page taken.
	 */
	@Override
	public void appendPaged(IRdmSqlBuilder out, IRdmSqlBuilder query, IRdmSqlBuilder orderBy, int offset, int count,
			List<RdmSelectParameter> parameters) {
		out.append("select * from (select rdmq.*, rownum as rdm_rn from (").append(query);
		if (orderBy != null) {
			out.append(" order by ").append(orderBy);
		}
		out.append(") rdmq");
		if (count >= 0) {
			out.append(" where rownum <= ?");
			parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf((long) offset + count)));
		}
		out.append(") where rdm_rn > ? order by rdm_rn");
		parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(offset)));
	}

	@Override
	public void appendBooleanLiteral(IRdmSqlBuilder query, Boolean value) {
		query.append(value == null ? "cast(null as number(1))" : value.booleanValue() ? "1" : "0");
	}

	/**
	 * to_char(..) turns numbers, dates and short texts into text.
	 */
	@Override
	public void appendToTextConvertedExpression(IRdmSqlBuilder sqlBuilder, List<RdmSelectParameter> params, IRdmTableNaturalColumn columnDefinition,
			IRdmSqlBuilder expression) {
		sqlBuilder.append("to_char(").append(expression).append(")");
	}

	@Override
	public void appendSelectUseHashHint(IRdmSqlBuilder q, String... columnNames) {
		q.append("/*+ use_hash(").append(String.join(" ", columnNames)).append(") */");
	}

	@Override
	public void appendSelectNoMergeHint(IRdmSqlBuilder q) {
		q.append("/*+ no_merge */");
	}
}
