/*
 * Adapts a TablesRegister to the ITablesRegister interface and pairs it with a DataSource. Each
 * table operation (create, drop, rename, temporary tables, name generation, reinitialize) is
 * forwarded to the wrapped register. Lookups first ask the register for table info and then turn
 * that info into ISqlTable objects through toSqlTable or toSqlTables. The DataSource is only
 * stored and handed back by getDataSource.
 */
package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The table register provides information about database tables.
 */
public class TablesRegisterOnDataSource implements ITablesRegister {
    /**
     * Every table operation of this class is delegated to this register, so its state decides what
     * the results are.
     */
    private TablesRegister register;
    /**
     * Held only so getDataSource can return it; the methods here reach the database through
     * register.
     */
    private DataSource dataSource;

    /**
     * Both arguments are stored without checks, so a null register fails with a
     * NullPointerException only when an operation is first called.
     */
    public TablesRegisterOnDataSource(DataSource dataSource, TablesRegister register) {
        this.dataSource = dataSource;
        this.register = register;
    }

    @Override
    public void createTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException {
        register.createTable(table, tableNameSetter, columnNameSetter);
    }

    @Override
    public ISqlTable initTable(String name, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException {
        // The requested name is passed to toSqlTable together with the looked-up info.
        IDmdTableInfo tableInfo = register.getTableInfo(name, tableNameSetter, columnNameSetter);
        return toSqlTable(name, tableInfo);
    }

    @Override
    public Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> getTables(Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
                                                       Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter,
                                                       Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException {
        // Info for the whole collection is fetched in one register call, with each table's name
        // and column setters looked up by physical table in the two maps.
        Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> table2tableInfo = register.getTablesInfo(tables, table2tableNameSetter, table2columnNameSetter);

        // The original collection goes along with the info map, so the result is built from the
        // requested tables.
        return toSqlTables(tables, table2tableInfo);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @see ITablesRegister#dropTable(java.lang.String)
     */
    @Override
    public boolean dropTable(String name) throws SQLException {
        return register.dropTable(name);
    }

    /**
     * @see ITablesRegister#renameTable(String, String, ITableNameSetter)
     */
    @Override
    public void renameTable(String tableToBeRenamed, String targetNameTable, ITableNameSetter tableNameSetter) throws SQLException {
        register.renameTable(tableToBeRenamed, targetNameTable, tableNameSetter);
    }

    /**
     * @param table           The table definition used to create the temporary table
     * @param tableNameSetter The table name setter for dmd table names
     * @param columnNameSetter The column name setter for dmd column names
     * @see ITablesRegister#createTmpTable(ITable, ITableNameSetter, IColumnNameSetter)
     */
    @Override
    public String createTmpTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException {
        return register.createTmpTable(table, tableNameSetter, columnNameSetter);
    }

    /**
     * @see ITablesRegister#generateValidSqlName(String, Set, Set)
     */
    @Override
    public String generateValidSqlName(String prefixName, Set<String> existingNames, Set<String> existingSqlNames) throws SQLException {
        return register.generateValidSqlName(prefixName, existingNames, existingSqlNames);
    }

    /**
     * Remove tmp tables from this register, except the excluded ones
     * see {@link ITablesRegister#dropAllTempTables(Collection)}
     */
    @Override
    public void dropAllTempTables(Collection<String> excludedNames) throws SQLException {
        // The interface's dropAllTempTables maps onto the register's dropTempTables, passing the
        // exclusion list on unchanged.
        register.dropTempTables(excludedNames);
    }

    @Override
    public void reinitialize() throws SQLException {
        register.reinitialize();
    }

}
