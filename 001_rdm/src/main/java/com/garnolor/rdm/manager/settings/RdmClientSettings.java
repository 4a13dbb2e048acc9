/*
 * Stores per-user client settings in a single database table named "settings" and reads them back.
 * Each user has up to five whole-settings rows, one per settings kind, where both the type and
 * name columns hold the kind. Each user can also have any number of single key/value attribute
 * rows, whose type is "key_value" and whose name is the key. The constructor builds the table
 * description through createPhysicalSettingsTable and makes sure the table exists. Saving whole
 * settings replaces every row of the user except the key/value attributes, so the two kinds of
 * rows can be written independently.
 */
package com.garnolor.rdm.manager.settings;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.config.physical.RdmClientSettingsConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RdmClientSettings {
    
    // settings table
    private static final String NAME_COLUMN      = "name";
    private static final String TYPE_COLUMN      = "type";
    private static final String SETTINGS_COLUMN  = "settings";
    private static final String USERNAME_COLUMN  = "cusername";
    
    // reserved for specific type of settings
    public static final String FILTER_TYPE = "filter";
    /**
     * These strings are stored in both the type and the name column of the whole-settings rows.
     * getSerializedClientSettings uses the type value to route each row into the matching field of
     * RdmClientSettingsSplit.
     */
    public static final String TABLES_SETTINGS = "tables_settings";
    public static final String MOST_USED_SETTINGS = "mostused_settings";
    public static final String GENERIC_SETTINGS = "generic_settings";
    public static final String LANGUAGE = "language";
    
    /**
     * Also registered as a reserved table name by getReservedNames.
     */
    public static final String SETTINGS_TABLE_NAME = "settings";
    
    /**
     * Type value that marks per-key attribute rows. saveSerializedClientSettings skips rows of
     * this type when it deletes, so attributes survive a full settings save.
     */
    private static final String CLIENT_SETTINGS_KEY_VALUE_STORE_TYPE = "key_value";
    
    /**
     * Holds the column handles that every query in this class uses. It is built once in the
     * constructor and never replaced.
     */
    private final PhysicalTable settingsPhysicalTable;
    private final IRdmPersistenceLayer persistenceLayer;

    /**
     * Builds the table description first, because ensureTable needs the physical table. Any
     * SQLException from the table check is rethrown unchecked as RdmSqlException.
     */
    public RdmClientSettings( IRdmPersistenceLayer persistenceLayer, ISimpleServerMessageReporter reporter, RdmClientSettingsConfig clientSettingsConfig, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, RdmColumnType usernameColumnType) {
        this.persistenceLayer = persistenceLayer;
        this.settingsPhysicalTable = createPhysicalSettingsTable(persistenceLayer, clientSettingsConfig, usernameColumnType);
        
        try {
            IRdmTableDiff diff = persistenceLayer.ensureTable(getSettingsPhysicalTable().getPhysicalTable(), afterTableCreateSqlRunner);
            // A schema difference is only reported, as an error plus the diff details. The
            // existing table is not altered and construction still completes.
            if (diff.changed()) {
                reporter.error("Table settings has changed, drop it to recreate.");
                persistenceLayer.maybeReportDiff(getSettingsPhysicalTable().getPhysicalTable().getName(), diff, reporter);
            }
        
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        }
    }
    
    /**
     * Immutable holder for one user's serialized settings, one string per settings kind. A null
     * field means no row of that kind; on save, a null field means nothing is inserted for that
     * kind.
     */
    public static class RdmClientSettingsSplit {
        private final String genericSerialized; 
        private final String tablesSerialized; 
        private final String filtersSerialized; 
        private final String language; 
        private final String mostUsedSerialized; 
        
        

        public String getMostUsedSerialized() {
            return mostUsedSerialized;
        }

        public String getGenericSerialized() {
            return genericSerialized;
        }

        public String getTablesSerialized() {
            return tablesSerialized;
        }

        public String getFiltersSerialized() {
            return filtersSerialized;
        }

        public String getLanguage() {
            return language;
        }

        public RdmClientSettingsSplit(String genericSerialized, String tablesSerialized, String filtersSerialized, String language, String mostUsedSerialized) {
            this.genericSerialized = genericSerialized;
            this.tablesSerialized = tablesSerialized;
            this.filtersSerialized = filtersSerialized;
            this.language = language;
            this.mostUsedSerialized = mostUsedSerialized;
        }
    }
    

    /**
     * Get all users present in table.
     */
    public Collection<CaseCapableString> getAllUsers() {
        Collection<CaseCapableString> usernames = new ArrayList<>();
        IRdmTableNaturalColumn usernameCol = settingsPhysicalTable.usernameCol;
        
        // The distinct select returns each username once, even though a user usually has several
        // rows. Aliasing the column to its own name lets the row be read back through the same
        // column handle.
        IRdmSelect select = persistenceLayer
                .createSelect(persistenceLayer
                        .createSqlBuilder()
                        .append("select distinct ")
                        .append(usernameCol)
                        .append(" as ")
                        .append(usernameCol)
                        .append(" from ")
                        .append(getSettingsPhysicalTable().getPhysicalTable()), 
                          
                          new IRdmTableNaturalColumn[] {usernameCol}, 
                          null);
        
        // Returns an empty collection when the table has no rows.
        for (IRdmRow row : select.select()) {
            usernames.add(row.getCaseCapableString(usernameCol));
        }

        return usernames;
    }
    

    /**
     * Reads every row of the user and groups the settings text by the type column. Only the five
     * known types are read out. Rows of other types, including key/value attributes, are loaded
     * but ignored.
     */
    public RdmClientSettingsSplit getSerializedClientSettings( CaseCapableString username, String defaultLanguage ) {
        IRdmSelect select = persistenceLayer.createSelect(persistenceLayer.createSqlBuilder()
                .append("select ")
                .append(settingsPhysicalTable.settingsCol)
                .append(",")
                .append(settingsPhysicalTable.typeCol)
                .append(",")
                .append(settingsPhysicalTable.usernameCol)
                .append(" from ")
                .append(getSettingsPhysicalTable().getPhysicalTable()), new IRdmTableNaturalColumn[] {settingsPhysicalTable.settingsCol, settingsPhysicalTable.typeCol, settingsPhysicalTable.usernameCol}, null);

        // The filter is attached to the select before select() runs, so the username condition is
        // part of the executed query.
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(settingsPhysicalTable.usernameCol), filter.createLiteralExpression(username, settingsPhysicalTable.usernameCol.getType())));
        
        Map<String, String> type2Serialized = new HashMap<>();
        
        List<IRdmRow> rows = select.select();
        for (IRdmRow r : rows) {
            // If two rows share a type, the later row in the result order overwrites the earlier
            // one in the map.
            type2Serialized.put(r.getString(settingsPhysicalTable.typeCol), r.getString(settingsPhysicalTable.settingsCol));
        }
        
        // A missing language row gives null from the map, and the caller's default is used
        // instead. For example, a user with only a "filter" row gets defaultLanguage and nulls for
        // the other three fields.
        String language = type2Serialized.get(LANGUAGE);
        return new RdmClientSettingsSplit(type2Serialized.get(GENERIC_SETTINGS), type2Serialized.get(TABLES_SETTINGS), type2Serialized.get(FILTER_TYPE), language == null ? defaultLanguage : language, type2Serialized.get(MOST_USED_SETTINGS));
    }
    
    /**
     * Replaces the user's whole-settings rows inside one transaction. It deletes every row of the
     * user except key/value attributes, then inserts one row for each non-null part. The
     * transaction is finished in the finally block even when the delete or an insert throws.
     */
    public void saveSerializedClientSettings( CaseCapableString username, RdmClientSettingsSplit serializedSettings ) {
        IRdmTransaction tran = null;
        try {
            tran = persistenceLayer.createTransaction();
            
            // The "type <> ?" condition keeps rows of type key_value. Without it, a full settings
            // save would wipe all user attributes. Parameters are bound by position: 1 is the
            // username and 2 is the key_value type.
            IRdmExecute delete = tran.createExecute(tran.createSqlBuilder().append("delete from ")
                    .append(getSettingsPhysicalTable().getPhysicalTable()).append(" where ")
                    .append(settingsPhysicalTable.usernameCol).append(" = ?").append(" and ")
                    .append(settingsPhysicalTable.typeCol).append(" <> ?"));
            delete.setValue(1, username, settingsPhysicalTable.usernameCol.getType());
            delete.setValue(2, CLIENT_SETTINGS_KEY_VALUE_STORE_TYPE, settingsPhysicalTable.typeCol.getType());
            
            delete.execute();
            
            // Only these four columns are inserted. Any additional columns registered from the
            // config receive no value here.
            IRdmInsertStmt insert = tran.createInsert(getSettingsPhysicalTable().getPhysicalTable(), new IRdmTableNaturalColumn[] {settingsPhysicalTable.usernameCol, settingsPhysicalTable.typeCol, settingsPhysicalTable.nameCol, settingsPhysicalTable.settingsCol});
            
            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
            
            // Each kind is stored with the same string as its type and its name. A null part
            // leaves no row behind, because its old row was already deleted above.
            insertSerialized(username, insert, col2values, FILTER_TYPE, FILTER_TYPE, serializedSettings.getFiltersSerialized());
            insertSerialized(username, insert, col2values, GENERIC_SETTINGS, GENERIC_SETTINGS, serializedSettings.getGenericSerialized());
            insertSerialized(username, insert, col2values, TABLES_SETTINGS, TABLES_SETTINGS, serializedSettings.getTablesSerialized());
            insertSerialized(username, insert, col2values, LANGUAGE, LANGUAGE, serializedSettings.getLanguage());
            insertSerialized(username, insert, col2values, MOST_USED_SETTINGS, MOST_USED_SETTINGS, serializedSettings.getMostUsedSerialized());
        } finally {
            // The transaction is created inside the try block. If createTransaction itself throws,
            // tran stays null and finish is skipped.
            if ( tran != null) {
                tran.finish();
            }
        }
    }

    /**
     * Reuses one map for every insert and clears it first, so values from the previous row never
     * leak into the next one. Null serialized text inserts nothing, which lets callers pass
     * optional parts straight through.
     */
    private void insertSerialized( CaseCapableString username, IRdmInsertStmt insert, Map<IRdmTableNaturalColumn, Object> col2values, String type, String name,  String serialized) {
        if (serialized != null) {
            col2values.clear();
            col2values.put(settingsPhysicalTable.usernameCol, username);
            col2values.put(settingsPhysicalTable.typeCol, type);
            col2values.put(settingsPhysicalTable.nameCol, name);
            col2values.put(settingsPhysicalTable.settingsCol, serialized);
            insert.insert(col2values);
        }
    }
    
    /**
     * Saves user property, name = key
     */
    public void saveUserAttribute( CaseCapableString username, String key, String value) {
        // Deletes any existing row for this user and key, then inserts the new value in the same
        // transaction, so at most one row per user and key results from this method. A null value
        // only deletes, which removes the attribute.
        IRdmTransaction tran = null;
        try {
            tran = persistenceLayer.createTransaction();
            
            // All three conditions must match, so whole-settings rows and other keys of the same
            // user are untouched. Parameters are bound by position: 1 is the username, 2 is
            // key_value and 3 is the key.
            IRdmExecute delete = tran.createExecute(tran.createSqlBuilder().append("delete from ")
                    .append(getSettingsPhysicalTable().getPhysicalTable()).append(" where ")
                    .append(settingsPhysicalTable.usernameCol).append(" = ?").append(" and ")
                    .append(settingsPhysicalTable.typeCol).append(" = ?").append(" and ")
                    .append(settingsPhysicalTable.nameCol).append(" = ?"));
            delete.setValue(1, username, settingsPhysicalTable.usernameCol.getType());
            delete.setValue(2, CLIENT_SETTINGS_KEY_VALUE_STORE_TYPE, settingsPhysicalTable.typeCol.getType());
            delete.setValue(3, key, settingsPhysicalTable.nameCol.getType());
            
            delete.execute();
            
            IRdmInsertStmt insert = tran.createInsert(getSettingsPhysicalTable().getPhysicalTable(), new IRdmTableNaturalColumn[] {settingsPhysicalTable.usernameCol, settingsPhysicalTable.typeCol, settingsPhysicalTable.nameCol, settingsPhysicalTable.settingsCol});
            
            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
            // The key goes into the name column and the value into the settings column, with type
            // fixed to key_value.
            insertSerialized(username, insert, col2values, CLIENT_SETTINGS_KEY_VALUE_STORE_TYPE, key, value);
        } finally {
            if ( tran != null) {
                tran.finish();
            }
        }
    }
    
    /**
     * Reads attribute value, name = key
     */
    public String readUserAttribute( CaseCapableString username, String key ) {
        // Selects rows matching the user, type key_value and name equal to the key. It returns the
        // settings text, or null when no such row exists.
        IRdmSelect select = persistenceLayer.createSelect(persistenceLayer.createSqlBuilder()
                .append("select ")
                .append(settingsPhysicalTable.settingsCol)
                .append(",")
                .append(settingsPhysicalTable.typeCol)
                .append(",")
                .append(settingsPhysicalTable.nameCol)
                .append(",")
                .append(settingsPhysicalTable.usernameCol)
                .append(" from ")
                .append(getSettingsPhysicalTable().getPhysicalTable()), new IRdmTableNaturalColumn[] {settingsPhysicalTable.settingsCol, settingsPhysicalTable.typeCol, settingsPhysicalTable.nameCol, settingsPhysicalTable.usernameCol}, null);

        RdmFilterDefinition filter = select.createDirectSqlFilter();
        
        // An AND over three equality expressions becomes the root of the filter, so a row must
        // match the user, the type and the key together.
        RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
        
        andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(settingsPhysicalTable.usernameCol), filter.createLiteralExpression(username, settingsPhysicalTable.usernameCol.getType())));
        andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(settingsPhysicalTable.typeCol), filter.createLiteralExpression(CLIENT_SETTINGS_KEY_VALUE_STORE_TYPE, settingsPhysicalTable.typeCol.getType())));
        andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(settingsPhysicalTable.nameCol), filter.createLiteralExpression(key, settingsPhysicalTable.nameCol.getType())));
        
        filter.setRootExpression(andOp);
        
        // The map is keyed by the name column. Every returned row already has name equal to key,
        // so at most one entry remains and the last row read wins.
        Map<String, String> type2Serialized = new HashMap<>();
        
        List<IRdmRow> rows = select.select();
        for (IRdmRow r : rows) {
            type2Serialized.put(r.getString(settingsPhysicalTable.nameCol), r.getString(settingsPhysicalTable.settingsCol));
        }
        return type2Serialized.get(key);
    }

    /**
     * Ties the "settings" table description to its four fixed column handles.
     * createPhysicalSettingsTable assigns the handles; the outer class reads the private fields
     * directly.
     */
    private static class PhysicalTable extends RdmPhysicalTable {

        private IRdmTableNaturalColumn usernameCol;
        private IRdmTableNaturalColumn settingsCol;
        private IRdmTableNaturalColumn typeCol;
        private IRdmTableNaturalColumn nameCol;

        PhysicalTable( IRdmPersistenceLayer persistenceLayer ) {
            super(persistenceLayer, SETTINGS_TABLE_NAME);
        }
        
    }

    /**
     * Returns the four fixed column names in a new set on each call. Additional config columns are
     * not included.
     */
    public static Collection<String> getReservedColumns() {
        Collection<String> reservedColumns = new HashSet<String>();
        reservedColumns.add(NAME_COLUMN);
        reservedColumns.add(TYPE_COLUMN);
        reservedColumns.add( SETTINGS_COLUMN );
        reservedColumns.add( USERNAME_COLUMN );
        return reservedColumns;
    }
    
    public RdmPhysicalTable getSettingsPhysicalTable() {
        return settingsPhysicalTable;
    }

    /**
     * Registers the four fixed columns first and then any additional columns from the config. A
     * null config, or a config without additional columns, yields just the four. The username
     * column uses the caller-supplied type with size 500; type and name are strings of size 100.
     */
    public static PhysicalTable createPhysicalSettingsTable( IRdmPersistenceLayer persistenceLayer, RdmClientSettingsConfig clientSettingsConfig, RdmColumnType usernameColumnType ) {
        PhysicalTable settingsPhysicalTable = new PhysicalTable(persistenceLayer);
        settingsPhysicalTable.usernameCol = settingsPhysicalTable.getPhysicalTable().registerColumn(USERNAME_COLUMN, usernameColumnType, 500, true, true);
        // The settings text column is a long text column with no size given.
        settingsPhysicalTable.settingsCol = settingsPhysicalTable.getPhysicalTable().registerColumn(SETTINGS_COLUMN, RdmColumnType.LONGTEXT, null);
        settingsPhysicalTable.typeCol = settingsPhysicalTable.getPhysicalTable().registerColumn(TYPE_COLUMN, RdmColumnType.STRING, 100, true, true);
        settingsPhysicalTable.nameCol = settingsPhysicalTable.getPhysicalTable().registerColumn(NAME_COLUMN, RdmColumnType.STRING, 100, true, true);
        
        if (clientSettingsConfig != null && clientSettingsConfig.getAdditionalColumns() != null) {
        	for (RdmClientSettingsConfig.Column column : clientSettingsConfig.getAdditionalColumns() ) {
    			// Additional columns are registered only for the table definition. None of the
    			// reads or writes in this class reference them.
    			settingsPhysicalTable.getPhysicalTable().registerColumn(column.getName(), column.getType(), column.getDbTypeSize());
    		}
    	}
        
        return settingsPhysicalTable;
    }

    /**
     * Returns a new collection on each call, holding only the settings table name.
     */
    public static IRdmReservedNames getReservedNames() {
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        rn.registerTableName(SETTINGS_TABLE_NAME);
        return rn;
    }
    
}
