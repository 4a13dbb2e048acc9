package com.garnolor.rdm.dblayer.persistence.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where a select gets its connection: the connection of a transaction (closing does nothing) or
 * a new one of the data source (closing closes it).
 */
public interface IRdmSqlConnectionSource {
    Connection openConnection() throws SQLException;

    /**
     * Called once for every openConnection, also after an error.
     */
    void closeConnection(Connection connection);
}
