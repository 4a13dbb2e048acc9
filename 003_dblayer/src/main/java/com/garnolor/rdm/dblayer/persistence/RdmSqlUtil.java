package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Small SQL helpers shared by the layer and the SPIs.
 */
public final class RdmSqlUtil {

	private RdmSqlUtil() {
	}

	/**
	 * Rows imported but not yet stored have a negative gpk; this is the condition on that column.
	 */
	public static String isImportedRecordNewByGpkCondition() {
		return " < 0 ";
	}

	/**
	 * "?,?,?" for 3; "" for 0.
	 */
	public static String createSqlPlaceHoldersList(int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				b.append(',');
			}
			b.append('?');
		}
		return b.toString();
	}

	/**
	 * greatest(..) of the expressions. When they can be null, each null counts as nullDefault, and
	 * a result equal to nullDefault (all were null) becomes null again. Valid on Oracle and
	 * PostgreSQL.
	 */
	public static String greatestOracleFunction(List<String> columns, boolean canBeNull, String nullDefault) {
		return minMax("greatest", columns, canBeNull, nullDefault);
	}

	/**
	 * least(..) of the expressions; nulls as in {@link #greatestOracleFunction(List, boolean, String)}.
	 */
	public static String leastOracleFunction(List<String> columns, boolean canBeNull, String nullDefault) {
		return minMax("least", columns, canBeNull, nullDefault);
	}

	private static String minMax(String function, List<String> columns, boolean canBeNull, String nullDefault) {
		StringBuilder f = new StringBuilder(function).append('(');
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				f.append(',');
			}
			if (canBeNull) {
				f.append("coalesce(").append(columns.get(i)).append(',').append(nullDefault).append(')');
			} else {
				f.append(columns.get(i));
			}
		}
		f.append(')');
		if (!canBeNull) {
			return f.toString();
		}
		return " case when " + f + " = " + nullDefault + " then null else " + f + " end ";
	}

	/**
	 * Calls the consumer with the name of every table of the catalog and schema (null: the
	 * connection's own).
	 */
	public static void selectTableByPrefix(DataSource dataSource, String catalog, String schema, ITableNameConsumer tableNameConsumer)
			throws SQLException {
		List<String> names = new ArrayList<>();
		try (Connection c = dataSource.getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			String cat = catalog != null ? catalog : c.getCatalog();
			String sch = schema != null ? schema : c.getSchema();
			try (ResultSet rs = md.getTables(cat, sch, null, new String[] { "TABLE" })) {
				while (rs.next()) {
					names.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		// called after the connection is closed, so the consumer may open its own
		for (String name : names) {
			tableNameConsumer.accept(name);
		}
	}

	/**
	 * Receives one table name; may fail with SQLException.
	 */
	public interface ITableNameConsumer {
		void accept(String tableName) throws SQLException;
	}

	/**
	 * Closes the statement, then rolls back what is uncommitted and closes the connection; either
	 * may be null. Failures are logged, not thrown.
	 */
	public static void safeClose(Statement statement, Connection connection, ILogger logger) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log(logger, "Closing statement failed.", e);
			}
		}
		if (connection != null) {
			try {
				if (!connection.isClosed() && !connection.getAutoCommit()) {
					connection.rollback();
				}
			} catch (SQLException e) {
				log(logger, "Rolling back connection failed.", e);
			}
			try {
				connection.close();
			} catch (SQLException e) {
				log(logger, "Closing connection failed.", e);
			}
		}
	}

	private static void log(ILogger logger, String message, Throwable t) {
		if (logger != null) {
			logger.fatal(message, t);
		}
	}
}
