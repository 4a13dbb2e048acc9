/*
 * Turns the generic layer's dialect hooks into PostgreSQL SQL: type names for casts, interval
 * arithmetic, null-safe equality, paging, update-from statements, max aggregates and text
 * concatenation and conversion. Each hook either returns a fragment or appends into a caller's
 * IRdmSqlBuilder. Hooks that need values write '?' marks and add RdmSelectParameter entries to the
 * caller's list in the same order as those marks, so the caller can bind them by position.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ITablesRegister;

import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

/**
 * The persistence layer on PostgreSQL: its SQL types, intervals, offset/limit paging, update ..
 * from, "is not distinct from", bool_or and concat(..).
 */
public class RdmPostgresPersistenceLayer extends RdmPersistenceLayer {

	public RdmPostgresPersistenceLayer(DataSource dataSource, ITablesRegister register, IRdmTableDefinitionValidator validator,
			IRdmDataSource.IRdmAccessStrategyOverrider accessStrategyOverrider, ILogger logger) {
		// The database type passed here tells the shared base code which dialect it runs on;
		// everything else goes to the base unchanged.
		super(RdmDatabaseType.POSTGRES, dataSource, register, validator, accessStrategyOverrider, logger);
	}

	/**
	 * The PostgreSQL type of values of the column type, as used in casts.
	 */
	@Override
	public String sqlType(RdmColumnType type, Integer size) {
		// Every string-like type becomes varchar only when a positive size is given. For example,
		// STRING with size 40 gives "varchar(40)", while a null, 0 or negative size gives
		// unbounded "text". A type not listed here throws instead of producing SQL with no type.
		switch (type) {
		case CASE_INSENSITIVE_STRING:
		case CASE_SENSITIVE_STRING:
		case STRING:
		case MNREFERENCES:
		case IDS_MNREFERENCES:
			return size != null && size > 0 ? "varchar(" + size + ")" : "text";
		case LONGTEXT:
			return "text";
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
		// Both map to arbitrary-precision numeric, with no precision or scale, so the size is
		// ignored for them.
		case BIG_INTEGER:
		case FLOAT:
			return "numeric";
		case BLOB:
			return "bytea";
		default:
			throw new IllegalStateException("Unknown type '" + type + "'.");
		}
	}

	@Override
	protected String increment(String expr, int add, RdmDateTimeUnit unit) {
		// A zero amount or a missing unit adds nothing, so the expression is returned without a
		// wrapping interval.
		if (add == 0 || unit == null) {
			return expr;
		}
		// Locale.ROOT keeps the unit name's lower-casing independent of the JVM's default locale.
		// The parentheses keep the sum a single operand inside larger expressions. A negative
		// amount is written as "interval '-3 ...'", which subtracts.
		return "(" + expr + " + interval '" + add + " " + unit.name().toLowerCase(Locale.ROOT) + "')";
	}

	/**
	 * Unlike "=", "is not distinct from" is true for two nulls and false for null against a value.
	 * The callbacks append straight into b, so left must run before right.
	 */
	@Override
	protected void appendNullSafeEquals(IRdmSqlBuilder b, Runnable left, Runnable right) {
		left.run();
		b.append(" is not distinct from ");
		right.run();
	}

	/**
	 * order by .. offset ? limit ?
	 */
	@Override
	public void appendPaged(IRdmSqlBuilder out, IRdmSqlBuilder query, IRdmSqlBuilder orderBy, int offset, int count,
			List<RdmSelectParameter> parameters) {
		out.append(query);
		if (orderBy != null) {
			out.append(" order by ").append(orderBy);
		}
		// The offset is always written and bound, even when it is 0, while "limit" is added only
		// for count >= 0, so a negative count returns all remaining rows. For example, offset 20
		// and count 10 give "... offset ? limit ?" with the parameters 20L and 10L, in that order.
		out.append(" offset ?");
		parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(offset)));
		if (count >= 0) {
			out.append(" limit ?");
			parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(count)));
		}
	}

	/**
	 * update t set c = n.c, d = ? from (source) n where (where). Hints are other databases'
	 * (PostgreSQL has none) and are not written.
	 */
	@Override
	protected String updateFrom(RdmUpdateFromStmt.RdmUpdateText u, List<RdmSelectParameter> parameters) {
		StringBuilder b = new StringBuilder("update ").append(u.table).append(" set ");
		// The destinations, sources and values lists are parallel by index. A null source means a
		// constant whose parameter is added at the point where its '?' is written.
		for (int i = 0; i < u.destinations.size(); i++) {
			b.append(i > 0 ? ", " : "").append(u.destinations.get(i)).append(" = ");
			if (u.sources.get(i) != null) {
				b.append("n.").append(u.sources.get(i));
			} else {
				b.append('?');
				parameters.add(u.values.get(i));
			}
		}
		// The parameters are added in text order: the set constants, then those of the source
		// subquery, then those of the condition. The condition may refer to the source's columns
		// through the alias "n".
		b.append(" from ").append(u.source).append(" n where ").append(u.condition);
		parameters.addAll(u.sourceParameters);
		parameters.addAll(u.conditionParameters);
		return b.toString();
	}

	/**
	 * max(..); booleans (which PostgreSQL does not order) take bool_or.
	 */
	@Override
	public void appendMaxAggregateFunction(IRdmSqlBuilder query, RdmColumnType type, String alias) {
		// For booleans, bool_or gives the same result max would give with false ordered before
		// true: it is true when any row is true.
		query.append(type == RdmColumnType.BOOLEAN ? "bool_or(" : "max(").append(alias).append(")");
	}

	/**
	 * concat(..), which (like Oracle's ||) takes null as an empty text.
	 */
	@Override
	public void appendStringConcatantion(IRdmSqlBuilder query, IRdmSqlBuilder... items) {
		query.append("concat(");
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				query.append(", ");
			}
			query.append(items[i]);
		}
		query.append(")");
	}

	@Override
	public void appendToTextConvertedExpression(IRdmSqlBuilder sqlBuilder, List<RdmSelectParameter> params,
			IRdmTableNaturalColumn columnDefinition, IRdmSqlBuilder expression) {
		// The cast goes to varchar without a length, whatever the column definition, so values are
		// not truncated.
		sqlBuilder.append("cast(").append(expression).append(" as varchar)");
	}
}
