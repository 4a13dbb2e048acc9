package com.garnolor.rdm.dblayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The layer tests of RdmPersistenceLayerTest on embedded Derby (a database in memory): the
 * layer's Derby dialect, chosen from the JDBC metadata.
 */
class RdmPersistenceLayerDerbyTest extends RdmPersistenceLayerTest {
    private static final String URL = "jdbc:derby:memory:" + DB;

    static {
        // Derby's log goes to the temporary directory, not the working directory
        System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
    }

    /** A data source over the driver manager: connections of the embedded driver. */
    @Override
    protected DataSource createDatabase() throws SQLException {
        DriverManager.getConnection(URL + ";create=true").close();
        return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getConnection":
                return DriverManager.getConnection(URL);
            case "toString":
                return URL;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    @Override
    protected void dropDatabase(DataSource ds) {
        try {
            DriverManager.getConnection(URL + ";drop=true");
        } catch (SQLException dropped) {
            // Derby reports a dropped database with an exception
        }
    }
}
