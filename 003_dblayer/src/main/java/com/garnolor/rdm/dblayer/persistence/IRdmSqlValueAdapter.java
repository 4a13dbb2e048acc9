/*
 * Binds a value into a PreparedStatement slot. The default adapter asks the access-strategy
 * overrider for the strategy matching the column type and delegates the binding to it.
 * Type-specific conversion therefore lives in that strategy, not here.
 */
package com.garnolor.rdm.dblayer.persistence;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IRdmSqlValueAdapter {
	IRdmSqlValueAdapter DEFAULT_VALUE_ADAPTER = new IRdmSqlValueAdapter() {

		@Override
		public void toSqlStatement(int idx, PreparedStatement ps, RdmColumnType type, Object value, IRdmDataSource.IRdmAccessStrategyOverrider accessStrategy) throws SQLException {
			accessStrategy.getAccessStrategy(type).toSqlStatement(idx, value, ps);
		}

	};

	void toSqlStatement(int idx, PreparedStatement ps, RdmColumnType type, Object value, IRdmDataSource.IRdmAccessStrategyOverrider accessStrategy) throws SQLException;
}
