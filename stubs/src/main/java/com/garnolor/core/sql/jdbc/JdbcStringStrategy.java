// Replacement for the core library type com.garnolor.core.sql.jdbc.JdbcStringStrategy.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Text values (VARCHAR). A non-String value is written as its toString().
 */
public final class JdbcStringStrategy implements IJdbcIOStrategy {

    public static final JdbcStringStrategy INSTANCE = new JdbcStringStrategy();

    private JdbcStringStrategy() {
    }

    @Override
    public int getSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getString(index);
    }

    @Override
    public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value.toString());
        }
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
        return statement.getString(index);
    }
}
