// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.DataSourceImpl.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A JDBC data source together with the credentials to open connections with (none: the data
 * source's own).
 */
public final class DataSourceImpl {

    private final DataSource dataSource;
    private final String user;
    private final String password;

    private DataSourceImpl(DataSource dataSource, String user, String password) {
        this.dataSource = dataSource;
        this.user = user;
        this.password = password;
    }

    /**
     * @param user null to connect with the data source's own credentials
     */
    public static DataSourceImpl create(DataSource dataSource, String user, String password) {
        return new DataSourceImpl(dataSource, user, password);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Opens a new connection.
     */
    public Connection getConnection() throws SQLException {
        return user == null ? dataSource.getConnection() : dataSource.getConnection(user, password);
    }
}
