package com.garnolor.rdm.dblayer.register;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Creates the tables register of a data source (its constructor is package private). Creating it
 * creates or reads the register tables and checks them.
 */
public final class TablesRegisterFactory {
	private TablesRegisterFactory() {
	}

	public static TablesRegisterOnDataSource create(DataSource dataSource, IFatalMessageReporter messageReporter,
			IRdmTableDefinitionValidator tableDefinitionValidator) throws SQLException {
		return new TablesRegisterOnDataSource(dataSource, new TablesRegister(dataSource, messageReporter, tableDefinitionValidator));
	}
}
