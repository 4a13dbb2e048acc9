package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.SQLException;
import java.util.function.Predicate;

import javax.sql.DataSource;

/**
 * Makes SQL table names: lowercase, letters, digits and underscore, starting with a letter, at
 * most {@value #MAX_SQL_NAME_LENGTH} characters, not a keyword, not used by the register or the
 * database.
 */
public class RegisterTools {
	private static final int MAX_SQL_NAME_LENGTH = 60;

	private final DataSource dataSource;
	private final IRdmTableDefinitionValidator validator;
	private final Predicate<String> existsBySqlName;
	private int counter = 1;

	public RegisterTools(DataSource dataSource, IRdmTableDefinitionValidator validator, Predicate<String> existsBySqlName) {
		this.dataSource = dataSource;
		this.validator = validator;
		this.existsBySqlName = existsBySqlName;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * A free SQL name made from the logical name, e.g. "Customer Data" gives "customer_data",
	 * then "customer_data1", "customer_data2" ... when taken.
	 */
	public synchronized String createTableName(String name, Connector conn) throws SQLException {
		String base = sanitize(name);
		if (Boolean.FALSE.equals(validator.checkColumnName(base))) {
			base = "t_" + base;
		}
		String candidate = base;
		int i = 1;
		while (isTaken(candidate, conn)) {
			String suffix = Integer.toString(i++);
			candidate = (base.length() + suffix.length() > MAX_SQL_NAME_LENGTH
					? base.substring(0, MAX_SQL_NAME_LENGTH - suffix.length()) : base) + suffix;
		}
		return candidate;
	}

	/**
	 * A free SQL name for a scratch table.
	 */
	public synchronized String createValidSqlNonExistentTableName(Connector conn) throws SQLException {
		String candidate;
		do {
			candidate = "rdmtmpchk" + (counter++);
		} while (isTaken(candidate, conn));
		return candidate;
	}

	private boolean isTaken(String sqlName, Connector conn) throws SQLException {
		return existsBySqlName.test(sqlName) || conn.tableExists(sqlName);
	}

	private static String sanitize(String name) {
		StringBuilder b = new StringBuilder();
		for (char c : name.toLowerCase().toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
				b.append(c);
			} else if (b.length() > 0 && b.charAt(b.length() - 1) != '_') {
				b.append('_');
			}
		}
		if (b.length() == 0 || !(b.charAt(0) >= 'a' && b.charAt(0) <= 'z')) {
			b.insert(0, 't');
		}
		return b.length() > MAX_SQL_NAME_LENGTH ? b.substring(0, MAX_SQL_NAME_LENGTH) : b.toString();
	}
}
