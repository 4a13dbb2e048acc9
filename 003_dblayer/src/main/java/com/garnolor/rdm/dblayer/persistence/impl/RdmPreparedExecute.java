/*
 * Runs one SQL text repeatedly with values set by 1-based index. On the first execute it parses
 * the text, opens a connection from the source and prepares the statement, then reuses all three
 * until finish. The calls go setValue for each index, then execute for each row, then finish or
 * safeFinish once. Values stay set between rows, so an index not set again keeps its previous
 * value.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;
import com.garnolor.rdm.dblayer.persistence.sql.RdmSqlText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One prepared statement executed many times. With a batch size above 1 the executions are
 * collected into JDBC batches; finish sends the rest and releases the statement.
 */
public class RdmPreparedExecute extends RdmStatement implements IRdmPreparedExecute {
	private final IRdmSqlBuilder sql;
	private final int batchSize;
	private final RdmIndexedValues values = new RdmIndexedValues();
	private RdmSqlText text;
	private Connection connection;
	private PreparedStatement statement;
	/**
	 * Rows added to the JDBC batch but not yet sent; always below batchSize between calls.
	 */
	private int pending;

	public RdmPreparedExecute(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmSqlBuilder sql, int batchSize) {
		super(layer, connectionSource);
		this.sql = sql;
		this.batchSize = batchSize;
	}

	@Override
	public void setValue(int index, Object value, RdmColumnType type) {
		values.set(index, value, type);
	}

	/**
	 * @return the update count, or 0 while the row waits in a batch
	 */
	@Override
	public long execute() {
		try {
			if (statement == null) {
				text = RdmSqlText.parse(sql.getText());
				connection = connectionSource.openConnection();
				statement = connection.prepareStatement(text.getSql());
			}
			// Parameter indexes start at 1; merge places the indexed values into the marks parsed
			// from the text.
			RdmSqlText.bind(statement, 1, text.merge(values.get()), layer.getAccessStrategyOverrider());
			// A batch size of 1 or less runs each row at once. A negative update count, as from a
			// statement that returns rows, is reported as 0.
			if (batchSize <= 1) {
				statement.execute();
				int count = statement.getUpdateCount();
				return count < 0 ? 0 : count;
			}
			statement.addBatch();
			// For example, with batchSize 100 the 100th execute sends the batch. Any rows after
			// the last full batch are sent by finish.
			if (++pending >= batchSize) {
				flush();
			}
			return 0;
		} catch (SQLException e) {
			// text is still null when parsing failed, so the message falls back to the builder's
			// raw text.
			throw failure(text == null ? sql.getText() : text.getSql(), e);
		}
	}

	private void flush() throws SQLException {
		if (pending > 0) {
			// pending is cleared before executeBatch, so if the batch fails, finish does not send
			// it a second time.
			pending = 0;
			statement.executeBatch();
		}
	}

	@Override
	public void finish() {
		try {
			if (statement != null) {
				flush();
			}
		} catch (SQLException e) {
			throw failure(text.getSql(), e);
		} finally {
			// release runs even when the final flush throws, so the statement and connection are
			// never left open by finish.
			release();
		}
	}

	/**
	 * Like finish; only failures of releasing the statement are not passed on.
	 */
	@Override
	public void safeFinish() {
		finish();
	}

	private void release() {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// A failed close is only logged, so the connection below is still handed back to
				// the source.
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
