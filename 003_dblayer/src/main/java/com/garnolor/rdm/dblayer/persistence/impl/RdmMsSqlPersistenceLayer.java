package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertFromSource;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.persistence.mssql.RdmMsSqlInsertFromSource;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ITablesRegister;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * The persistence layer on MS SQL Server: 2012 and later (MSSQL2012) page with offset/fetch,
 * 2005 (MSSQL2005) with row_number(); update .. from a join, with the statement's option(..)
 * hint; dateadd(..); bit for booleans; + for concatenation; bulk copy for loads
 * (RdmMsSqlInsertFromSource of 004_mssql).
 */
public class RdmMsSqlPersistenceLayer extends RdmPersistenceLayer {
	private final boolean offsetFetch;

	/**
	 * @param databaseType MSSQL2012 or MSSQL2005
	 */
	public RdmMsSqlPersistenceLayer(RdmDatabaseType databaseType, DataSource dataSource, ITablesRegister register,
			IRdmTableDefinitionValidator validator, ILogger logger) {
		super(databaseType, dataSource, register, validator, type -> type.getAccessStrategy(), logger);
		this.offsetFetch = databaseType != RdmDatabaseType.MSSQL2005;
	}

	@Override
	public String sqlType(RdmColumnType type, Integer size) {
		switch (type) {
		case CASE_INSENSITIVE_STRING:
		case CASE_SENSITIVE_STRING:
		case STRING:
		case MNREFERENCES:
		case IDS_MNREFERENCES:
			return size != null && size > 0 && size <= 4000 ? "nvarchar(" + size + ")" : "nvarchar(max)";
		case LONGTEXT:
			return "nvarchar(max)";
		case INTEGER:
			return "int";
		case LONG_INTEGER:
			return "bigint";
		case DATETIME:
			return "datetime2";
		case DATE:
			return "date";
		case BOOLEAN:
			return "bit";
		case BIG_INTEGER:
			return "decimal(38, 0)";
		case FLOAT:
			return "decimal(38, 10)";
		case BLOB:
			return "varbinary(max)";
		default:
			throw new IllegalStateException("Unknown type '" + type + "'.");
		}
	}

	/**
	 * dateadd(unit, add, expr)
	 */
	@Override
	protected String increment(String expr, int add, RdmDateTimeUnit unit) {
		if (add == 0 || unit == null) {
			return expr;
		}
		return "dateadd(" + unit.name().toLowerCase() + ", " + add + ", " + expr + ")";
	}

	/**
	 * ISO 8601 with 'T', which SQL Server reads the same under any language setting.
	 */
	@Override
	protected String timestampLiteral(Date d) {
		return "cast('" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(d) + "' as datetime2)";
	}

	/**
	 * 2012: order by .. offset ? rows fetch next ? rows only (an order is required: none orders by
	 * (select null)). 2005: the rows numbered by row_number() over (order by ..) and those of the
	 * page taken.
	 */
	@Override
	public void appendPaged(IRdmSqlBuilder out, IRdmSqlBuilder query, IRdmSqlBuilder orderBy, int offset, int count,
			List<RdmSelectParameter> parameters) {
		if (offsetFetch) {
			out.append(query).append(" order by ");
			if (orderBy != null) {
				out.append(orderBy);
			} else {
				out.append("(select null)");
			}
			out.append(" offset ? rows");
			parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(offset)));
			if (count >= 0) {
				out.append(" fetch next ? rows only");
				parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(count)));
			}
			return;
		}
		out.append("select * from (select rdmq.*, row_number() over (order by ");
		if (orderBy != null) {
			out.append(orderBy);
		} else {
			out.append("(select null)");
		}
		out.append(") as rdm_rn from (").append(query).append(") rdmq) rdmp where rdm_rn > ?");
		parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(offset)));
		if (count >= 0) {
			out.append(" and rdm_rn <= ?");
			parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf((long) offset + count)));
		}
		out.append(" order by rdm_rn");
	}

	/**
	 * update t set c = n.c, d = ? from t inner join (source) n on (where) option(..)
	 */
	@Override
	protected String updateFrom(RdmUpdateFromStmt.RdmUpdateText u, List<RdmSelectParameter> parameters) {
		StringBuilder b = new StringBuilder("update ").append(u.table).append(" set ");
		for (int i = 0; i < u.destinations.size(); i++) {
			b.append(i > 0 ? ", " : "").append(u.destinations.get(i)).append(" = ");
			if (u.sources.get(i) != null) {
				b.append("n.").append(u.sources.get(i));
			} else {
				b.append('?');
				parameters.add(u.values.get(i));
			}
		}
		b.append(" from ").append(u.table).append(" inner join ").append(u.source).append(" n on ").append(u.condition);
		parameters.addAll(u.sourceParameters);
		parameters.addAll(u.conditionParameters);
		if (u.hint != null) {
			b.append(' ').append(u.hint);
		}
		return b.toString();
	}

	/**
	 * Bulk copy (RdmMsSqlInsertFromSource).
	 */
	@Override
	public IRdmInsertFromSource createInsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
		return new RdmMsSqlInsertFromSource(getDataSource(), table, columns, getLogger(), this, batchSize);
	}

	@Override
	public void appendBooleanLiteral(IRdmSqlBuilder query, Boolean value) {
		query.append(value == null ? "cast(null as bit)" : value.booleanValue() ? "cast(1 as bit)" : "cast(0 as bit)");
	}

	/**
	 * bit has no max: through int.
	 */
	@Override
	public void appendMaxAggregateFunction(IRdmSqlBuilder query, RdmColumnType type, String alias) {
		if (type == RdmColumnType.BOOLEAN) {
			query.append("cast(max(cast(").append(alias).append(" as int)) as bit)");
		} else {
			query.append("max(").append(alias).append(")");
		}
	}

	/**
	 * The items joined with +, a null item taken as an empty text.
	 */
	@Override
	public void appendStringConcatantion(IRdmSqlBuilder query, IRdmSqlBuilder... items) {
		query.append("(");
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				query.append(" + ");
			}
			query.append("coalesce(").append(items[i]).append(", '')");
		}
		query.append(")");
	}

	/**
	 * SQL Server has no "nulls first/last": a null flag orders first.
	 */
	@Override
	public void appendOrderByColumn(IRdmSqlBuilder orderBy, IRdmSqlBuilder orderC, boolean askSwitcher, Boolean nullsFirst) {
		if (nullsFirst != null) {
			orderBy.append("case when ").append(orderC).append(" is null then ").append(nullsFirst ? "0" : "1").append(" else ")
					.append(nullsFirst ? "1" : "0").append(" end, ");
		}
		orderBy.append(orderC).append(askSwitcher ? " asc" : " desc");
	}

	/**
	 * Style 120: yyyy-mm-dd hh:mi:ss.
	 */
	@Override
	public void appendToString(IRdmSqlBuilder converted, RdmColumnType columnType, IRdmSqlBuilder column) {
		switch (columnType) {
		case DATETIME:
			converted.append("convert(varchar(19), ").append(column).append(", 120)");
			break;
		case DATE:
			converted.append("convert(varchar(10), ").append(column).append(", 120)");
			break;
		default:
			appendToTextConvertedExpression(converted, null, null, column);
		}
	}
}
