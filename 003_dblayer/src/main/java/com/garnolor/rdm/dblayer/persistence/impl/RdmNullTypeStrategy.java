/*
 * Wraps another JDBC access strategy and changes only how nulls go out: a null value is bound with
 * setNull under the given type, which getSqlType also reports. Non-null values and all reads go to
 * the wrapped strategy unchanged.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A strategy that binds null with another JDBC type.
 */
final class RdmNullTypeStrategy implements IJdbcIOStrategy {
	private final IJdbcIOStrategy strategy;
	private final int nullType;

	RdmNullTypeStrategy(IJdbcIOStrategy strategy, int nullType) {
		this.strategy = strategy;
		this.nullType = nullType;
	}

	@Override
	public int getSqlType() {
		// Reported for every value, not only nulls, so callers that ask for the type see the null
		// type and not the wrapped strategy's.
		return nullType;
	}

	@Override
	public Object fromResultSet(int index, ResultSet rs) throws SQLException {
		return strategy.fromResultSet(index, rs);
	}

	@Override
	public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
		if (value == null) {
			statement.setNull(index, nullType);
		} else {
			strategy.toSqlStatement(index, value, statement);
		}
	}

	@Override
	public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
		return strategy.fromSqlStatement(index, statement);
	}
}
