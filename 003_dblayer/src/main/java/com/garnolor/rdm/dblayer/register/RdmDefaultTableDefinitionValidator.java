package com.garnolor.rdm.dblayer.register;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Checks names against the rules of the database: on PostgreSQL a name must be a plain lowercase
 * identifier of at most 63 characters and no reserved keyword (from pg_get_keywords). On other
 * databases it answers "unknown", so the register probes the name.
 */
public class RdmDefaultTableDefinitionValidator implements IRdmTableDefinitionValidator {
	private static final int PG_MAX_IDENTIFIER = 63;

	private final DataSource dataSource;
	private Set<String> pgReservedWords;
	private boolean loaded;

	public RdmDefaultTableDefinitionValidator(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Boolean checkColumnName(String name) {
		Set<String> reserved = getPgReservedWords();
		if (reserved == null) {
			return null;
		}
		if (name == null || name.isEmpty() || name.length() > PG_MAX_IDENTIFIER) {
			return Boolean.FALSE;
		}
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return Boolean.FALSE;
		}
		return !reserved.contains(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the reserved words, or null when the database is not PostgreSQL
	 */
	private synchronized Set<String> getPgReservedWords() {
		if (!loaded) {
			try (Connection c = dataSource.getConnection()) {
				if (c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("postgres")) {
					Set<String> words = new HashSet<>();
					// R: reserved, T: reserved except as function or type name; both cannot name a column
					try (PreparedStatement ps = c.prepareStatement("select word from pg_get_keywords() where catcode in ('R', 'T')");
							ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							words.add(rs.getString(1));
						}
					}
					pgReservedWords = Collections.unmodifiableSet(words);
				}
			} catch (SQLException e) {
				// unknown: the register probes names itself
				pgReservedWords = null;
			}
			loaded = true;
		}
		return pgReservedWords;
	}
}
