// Replacement for the core library type com.garnolor.core.sql.jdbc.IJdbcIOStrategy.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes values of one Java type through JDBC. SQL NULL is Java null both ways.
 */
public interface IJdbcIOStrategy {

    /**
     * @return the java.sql.Types code of the values
     */
    int getSqlType();

    /**
     * @param index 1-based column
     */
    Object fromResultSet(int index, ResultSet rs) throws SQLException;

    /**
     * @param index 1-based parameter
     */
    void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException;

    /**
     * @param index 1-based out parameter
     */
    Object fromSqlStatement(int index, CallableStatement statement) throws SQLException;
}
