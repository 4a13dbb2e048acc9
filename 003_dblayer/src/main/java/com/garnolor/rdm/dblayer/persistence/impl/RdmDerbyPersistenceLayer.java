package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlText;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ITablesRegister;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * The persistence layer on Apache Derby: the standard SQL of the base (offset/fetch paging,
 * update from correlated subqueries) with Derby's types, {fn timestampadd(..)} for date
 * arithmetic and timestamp('..') literals. Derby numbers rows only in the order they come
 * (row_number() over ()); it has no dense_rank, and the Derby grouper renumbers its groups itself.
 */
public class RdmDerbyPersistenceLayer extends RdmPersistenceLayer {
	/** Longest VARCHAR. */
	private static final int MAX_VARCHAR = 32672;

	public RdmDerbyPersistenceLayer(DataSource dataSource, ITablesRegister register, IRdmTableDefinitionValidator validator, ILogger logger) {
		super(RdmDatabaseType.DERBY, dataSource, register, validator, RdmDerbyPersistenceLayer::accessStrategy, logger);
	}

	/**
	 * The type's own strategy, except that nulls of CLOB and BLOB columns are bound with their
	 * JDBC types (Derby checks them).
	 */
	private static IJdbcIOStrategy accessStrategy(RdmColumnType type) {
		IJdbcIOStrategy s = type.getAccessStrategy();
		if (type == RdmColumnType.LONGTEXT) {
			return new RdmNullTypeStrategy(s, Types.CLOB);
		} else if (type == RdmColumnType.BLOB) {
			return new RdmNullTypeStrategy(s, Types.BLOB);
		}
		return s;
	}

	@Override
	public String sqlType(RdmColumnType type, Integer size) {
		switch (type) {
		case CASE_INSENSITIVE_STRING:
		case CASE_SENSITIVE_STRING:
		case STRING:
		case MNREFERENCES:
		case IDS_MNREFERENCES:
			return "varchar(" + (size != null && size > 0 ? size : MAX_VARCHAR) + ")";
		case LONGTEXT:
			return "clob";
		case INTEGER:
			return "integer";
		case LONG_INTEGER:
			return "bigint";
		case DATETIME:
			return "timestamp";
		case DATE:
			return "date";
		case BOOLEAN:
			return "boolean";
		case BIG_INTEGER:
			return "decimal(31, 0)";
		case FLOAT:
			return "decimal(31, 10)";
		case BLOB:
			return "blob";
		default:
			throw new IllegalStateException("Unknown type '" + type + "'.");
		}
	}

	/**
	 * {fn timestampadd(SQL_TSI_unit, add, expr)}
	 */
	@Override
	protected String increment(String expr, int add, RdmDateTimeUnit unit) {
		if (add == 0 || unit == null) {
			return expr;
		}
		return "{fn timestampadd(SQL_TSI_" + unit.name() + ", " + add + ", " + expr + ")}";
	}

	@Override
	protected String timestampLiteral(Date d) {
		return "timestamp('" + new java.sql.Timestamp(d.getTime()).toString() + "')";
	}

	/**
	 * A text value carried by a marked '?', cast so that it may stand where Derby cannot tell a
	 * parameter's type (e.g. in a select list).
	 */
	@Override
	public void appendStringLiteral(IRdmSqlBuilder query, String value, IRdmTableNaturalColumn col) {
		if (value == null) {
			appendNullLiteral(query, null, col);
		} else {
			query.append("cast(").append(RdmSqlText.marker(value)).append(" as ").append(sqlType(RdmColumnType.STRING, null)).append(")");
		}
	}

	/**
	 * Numbers in the order the rows come: Derby windows have no order.
	 */
	@Override
	public void appendIncrementInResultSet(String alias, IRdmSqlBuilder sb) {
		sb.append("row_number() over ()");
	}

	@Override
	public void appendRowNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns) {
		query.append("row_number() over ()");
	}

	/**
	 * A distinct number per row; equal values are brought together afterwards by the Derby
	 * grouper (it renumbers the groups in key order).
	 */
	@Override
	public void appendRankNumber(IRdmSqlBuilder query, String tableName, IRdmTableNaturalColumn[] columns) {
		query.append("row_number() over ()");
	}

	@Override
	public void appendToString(IRdmSqlBuilder converted, RdmColumnType columnType, IRdmSqlBuilder column) {
		switch (columnType) {
		case DATETIME:
			converted.append("substr(char(").append(column).append("), 1, 19)");
			break;
		case DATE:
			converted.append("char(").append(column).append(")");
			break;
		default:
			appendToText(converted, columnType, column);
		}
	}

	@Override
	public void appendToTextConvertedExpression(IRdmSqlBuilder sqlBuilder, List<RdmSelectParameter> params, IRdmTableNaturalColumn columnDefinition,
			IRdmSqlBuilder expression) {
		appendToText(sqlBuilder, columnDefinition == null ? null : columnDefinition.getType(), expression);
	}

	/**
	 * Derby casts only texts to varchar; numbers and others go through char(..).
	 */
	private void appendToText(IRdmSqlBuilder b, RdmColumnType type, IRdmSqlBuilder expression) {
		if (type != null && type.isString()) {
			b.append("cast(").append(expression).append(" as ").append(sqlType(RdmColumnType.STRING, null)).append(")");
		} else {
			b.append("trim(char(").append(expression).append("))");
		}
	}
}
