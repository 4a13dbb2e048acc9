/*
 * Inserts rows with a fixed column list into a table. The SQL is built once in the constructor
 * from the layer's SQL names, with one placeholder per column. When rows are batched, the first
 * batched insert opens one connection and one prepared statement and keeps them until close. close
 * sends any rows still waiting and releases both.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * insert into table(columns) values(?, ...). With a batch size above 1 the rows go in JDBC
 * batches and close sends the rest; otherwise each insert runs at once.
 */
public class RdmInsertStmt extends RdmStatement implements IRdmBatchInsertStmt {
	private final IRdmTableNaturalColumn[] columns;
	private final int batchSize;
	private final String sql;
	private Connection connection;
	private PreparedStatement statement;
	/**
	 * Counts the rows added to the current batch and not yet executed.
	 */
	private int pending;

	public RdmInsertStmt(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmPhysicalTable table,
			IRdmTableNaturalColumn[] columns, int batchSize) {
		super(layer, connectionSource);
		this.columns = columns;
		this.batchSize = batchSize;
		StringBuilder b = new StringBuilder("insert into ").append(layer.adaptTable(table).getSqlName()).append('(');
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				b.append(',');
			}
			b.append(layer.adaptColumn(columns[i]).getSqlName());
		}
		b.append(") values(").append(RdmSqlUtil.createSqlPlaceHoldersList(columns.length)).append(')');
		this.sql = b.toString();
	}

	@Override
	public long insert(Map<IRdmTableNaturalColumn, Object> values) {
		List<RdmSelectParameter> parameters = new ArrayList<>(columns.length);
		for (IRdmTableNaturalColumn c : columns) {
			// Parameters follow the order of the columns array, as the placeholders do; a column
			// missing from the map gets null, since Map.get returns null for it.
			parameters.add(new RdmSelectParameter(c.getType(), values.get(c)));
		}
		// A batch size of 0 or 1 runs each insert at once and returns its update count.
		if (batchSize <= 1) {
			return run(sql, parameters);
		}
		try {
			if (statement == null) {
				connection = connectionSource.openConnection();
				statement = connection.prepareStatement(sql);
			}
			RdmSqlText.bind(statement, 1, parameters, layer.getAccessStrategyOverrider());
			statement.addBatch();
			// With a batch size of 3, the third row brings pending to 3, the batch runs and
			// pending resets; the fourth row waits.
			if (++pending >= batchSize) {
				pending = 0;
				statement.executeBatch();
			}
			// The 1 counts the row as queued, not as written.
			return 1;
		} catch (SQLException e) {
			throw failure(sql, e);
		}
	}

	@Override
	public void close() {
		try {
			if (statement != null && pending > 0) {
				pending = 0;
				statement.executeBatch();
			}
		} catch (SQLException e) {
			throw failure(sql, e);
		} finally {
			// The finally closes the statement and the connection even when the last batch fails.
			// A failure to close the statement is only logged, so the connection is still
			// returned. The fields are set to null, so a later insert opens new ones.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					layer.getLogger().fatal("Closing statement failed.", e);
				}
				statement = null;
			}
			if (connection != null) {
				connectionSource.closeConnection(connection);
				connection = null;
			}
		}
	}
}
