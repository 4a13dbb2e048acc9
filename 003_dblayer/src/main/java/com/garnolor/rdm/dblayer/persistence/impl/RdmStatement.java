package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the layer's statements: SQL text with marked values (RdmSqlText), bound and run on a
 * connection of the connection source.
 */
abstract class RdmStatement {
	protected final RdmPersistenceLayer layer;
	protected final IRdmSqlConnectionSource connectionSource;

	protected RdmStatement(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource) {
		this.layer = layer;
		this.connectionSource = connectionSource;
	}

	/**
	 * Runs the text once with the parameters of its plain '?'s.
	 *
	 * @return the update count (0 for statements that return none)
	 */
	protected long run(String text, Collection<RdmSelectParameter> parameters) {
		RdmSqlText sql = RdmSqlText.parse(text);
		Connection c = null;
		try {
			c = connectionSource.openConnection();
			try (PreparedStatement ps = c.prepareStatement(sql.getSql())) {
				RdmSqlText.bind(ps, 1, sql.merge(parameters), layer.getAccessStrategyOverrider());
				ps.execute();
				int count = ps.getUpdateCount();
				return count < 0 ? 0 : count;
			}
		} catch (SQLException e) {
			throw failure(sql.getSql(), e);
		} finally {
			if (c != null) {
				connectionSource.closeConnection(c);
			}
		}
	}

	protected static RdmSqlException failure(String sql, SQLException e) {
		return new RdmSqlException("SQL failed: " + e.getMessage() + " SQL: " + sql, e);
	}

	/**
	 * Values set by 1-based index, as a list in index order (unset ones untyped nulls).
	 */
	protected static final class RdmIndexedValues {
		private final List<RdmSelectParameter> values = new ArrayList<>();

		void set(int index, Object value, RdmColumnType type) {
			while (values.size() < index) {
				values.add(new RdmSelectParameter(null, null));
			}
			values.set(index - 1, new RdmSelectParameter(type, value));
		}

		List<RdmSelectParameter> get() {
			return values;
		}
	}
}
