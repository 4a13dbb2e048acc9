// Replacement for the core library type com.garnolor.core.persistence.PersistenceColumnType.
package com.garnolor.core.persistence;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;

/**
 * Column types of the persistence layer: the Java class of their values and how those are read
 * and written through JDBC.
 * <ul>
 * <li>STRING: String (VARCHAR)</li>
 * <li>INTEGER: Integer (INTEGER)</li>
 * <li>LONG_INTEGER: Long (BIGINT)</li>
 * <li>DATETIME: java.util.Date (TIMESTAMP)</li>
 * <li>BOOLEAN: Boolean (BOOLEAN)</li>
 * <li>BIG_INTEGER: BigInteger (NUMERIC)</li>
 * <li>FLOAT: BigDecimal (NUMERIC)</li>
 * <li>BLOB: byte[] (LONGVARBINARY)</li>
 * </ul>
 * Numbers of another class are converted when written.
 */
public enum PersistenceColumnType {
    STRING(String.class, JdbcStringStrategy.INSTANCE),
    INTEGER(Integer.class, new Strategy(Types.INTEGER) {
        @Override
        Object read(Getter g) throws SQLException {
            int v = g.rs != null ? g.rs.getInt(g.index) : g.cs.getInt(g.index);
            return g.wasNull() ? null : v;
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setInt(index, ((Number) value).intValue());
        }
    }),
    LONG_INTEGER(Long.class, new Strategy(Types.BIGINT) {
        @Override
        Object read(Getter g) throws SQLException {
            long v = g.rs != null ? g.rs.getLong(g.index) : g.cs.getLong(g.index);
            return g.wasNull() ? null : v;
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setLong(index, ((Number) value).longValue());
        }
    }),
    DATETIME(Date.class, new Strategy(Types.TIMESTAMP) {
        @Override
        Object read(Getter g) throws SQLException {
            Timestamp t = g.rs != null ? g.rs.getTimestamp(g.index) : g.cs.getTimestamp(g.index);
            return t == null ? null : new Date(t.getTime());
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        }
    }),
    BOOLEAN(Boolean.class, new Strategy(Types.BOOLEAN) {
        @Override
        Object read(Getter g) throws SQLException {
            boolean v = g.rs != null ? g.rs.getBoolean(g.index) : g.cs.getBoolean(g.index);
            return g.wasNull() ? null : v;
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setBoolean(index, (Boolean) value);
        }
    }),
    BIG_INTEGER(BigInteger.class, new Strategy(Types.NUMERIC) {
        @Override
        Object read(Getter g) throws SQLException {
            BigDecimal v = g.rs != null ? g.rs.getBigDecimal(g.index) : g.cs.getBigDecimal(g.index);
            return v == null ? null : v.toBigInteger();
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setBigDecimal(index, value instanceof BigInteger ? new BigDecimal((BigInteger) value)
                    : new BigDecimal(value.toString()));
        }
    }),
    FLOAT(BigDecimal.class, new Strategy(Types.NUMERIC) {
        @Override
        Object read(Getter g) throws SQLException {
            return g.rs != null ? g.rs.getBigDecimal(g.index) : g.cs.getBigDecimal(g.index);
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
        }
    }),
    BLOB(byte[].class, new Strategy(Types.LONGVARBINARY) {
        @Override
        Object read(Getter g) throws SQLException {
            return g.rs != null ? g.rs.getBytes(g.index) : g.cs.getBytes(g.index);
        }

        @Override
        void write(int index, Object value, PreparedStatement ps) throws SQLException {
            ps.setBytes(index, (byte[]) value);
        }
    });

    private final Class<?> typeClass;
    private final IJdbcIOStrategy accessStrategy;

    PersistenceColumnType(Class<?> typeClass, IJdbcIOStrategy accessStrategy) {
        this.typeClass = typeClass;
        this.accessStrategy = accessStrategy;
    }

    /**
     * @return the Java class of the values
     */
    public Class<?> getTypeClass() {
        return typeClass;
    }

    public IJdbcIOStrategy getAccessStrategy() {
        return accessStrategy;
    }

    /** Where a value is read from: a result set column or a callable statement's out parameter. */
    private static final class Getter {
        private final ResultSet rs;
        private final CallableStatement cs;
        private final int index;

        Getter(ResultSet rs, CallableStatement cs, int index) {
            this.rs = rs;
            this.cs = cs;
            this.index = index;
        }

        /** @return whether the value just read was SQL NULL */
        boolean wasNull() throws SQLException {
            return rs != null ? rs.wasNull() : cs.wasNull();
        }
    }

    /** A strategy of a type, reading and writing non-null values; null is handled here. */
    private abstract static class Strategy implements IJdbcIOStrategy {
        private final int sqlType;

        Strategy(int sqlType) {
            this.sqlType = sqlType;
        }

        abstract Object read(Getter g) throws SQLException;

        abstract void write(int index, Object value, PreparedStatement ps) throws SQLException;

        @Override
        public int getSqlType() {
            return sqlType;
        }

        @Override
        public Object fromResultSet(int index, ResultSet rs) throws SQLException {
            return read(new Getter(rs, null, index));
        }

        @Override
        public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
            return read(new Getter(null, statement, index));
        }

        @Override
        public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
            if (value == null) {
                statement.setNull(index, sqlType);
            } else {
                write(index, value, statement);
            }
        }
    }
}
