/*
 * Holds one instance of each column shared across tables: generated primary keys with their hidden
 * and group forms, input order, edit state, table name, username, two history confirm numbers, and
 * the from and to history dates. The constructor builds each column once through a protected
 * factory method, and every factory here ends in createColumn, which passes name, type and size to
 * the persistence layer. Subclasses change a name or size by overriding a single factory. Static
 * helpers expose the fixed base column names as reserved names.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.UsernameValuesProvider;

import java.util.Collection;
import java.util.HashSet;

/**
 * Creates various shared columns, depending on database type
 */
public class RdmPhysicalSharedColumns {
    /**
     * Base column names used by the default factories and by getReservedNames; an overriding
     * factory may choose other names, which getReservedNames does not see.
     */
    private static final String GENERATED_PKE_CN = "generatedPke";
    private static final String GENERATEDG_PKE_CN = "generatedgPke";
    private static final String AC_TABLE_NAME_CN = "ac_tableName";
    private static final String GENERATEDG_PK_CN = "generatedgPk";
    private static final String AC_EDIT_STATE_CN = "ac_edit_state";
    private static final String AC_ORDER_CN = "ac_order";
    private static final String GENERATED_PK_CN = "generatedPk";
    private static final String USERNAME_CN = "username";
    private static final String AC_HCN_CN = "ac_hcn";
    /** history from column name */
    protected static final String D_FROM_CN = "d_from";
    /** history to column name */
    protected static final String D_TO_CN = "d_to";
    /** history to confirm number column name */
    protected static final String AC_TO_HCN_CN = "ac_from_hcn";


    /**
     * Same type the key factories pass to createColumn, but they name LONG_INTEGER directly rather
     * than reading this constant, so changing it leaves them unaffected.
     */
    public static final RdmColumnType PK_COLUMN_TYPE = RdmColumnType.LONG_INTEGER;

    /**
     * Static and shared by all instances; reservedColumnNames returns this set itself, so a change
     * made by one caller is seen by every other caller.
     */
    private static final Collection<String> RESERVED_COLUMN_NAMES = new HashSet<>();

    /* AC historyConfirmNumber */
    private final IRdmTableNaturalColumn historyConfirmNumberColumn;

    /* AC username */
    private final IRdmTableNaturalColumn usernameColumn;

    /* AC primaryKey */
    private final IRdmTableNaturalColumn primaryKeyColumn;

    /* AC order key */
    private final IRdmTableNaturalColumn inputOrderKeyColumn;

    /* AC hidden primary key */
    private final IRdmTableNaturalColumn hiddenPrimaryKeyColumn;

    /* AC edit state */
    private final IRdmTableNaturalColumn editStateColumn;

    /* AC table name */
    private final IRdmTableNaturalColumn tableNameColumn;

    /* AC group primary key */
    private final IRdmTableNaturalColumn groupPrimaryKeyColumn;

    /* AC hidden group primary key */
    private final IRdmTableNaturalColumn hiddenGroupPrimaryKeyColumn;

    /** Column with the target historyConfirmNumber */
    private final IRdmTableNaturalColumn toHistoryConfirmNumberColumn;
    private final IRdmTableNaturalColumn fromHistoryColumn;
    private final IRdmTableNaturalColumn toHistoryColumn;
    private final IRdmPersistenceLayer persistenceLayer;

    /**
     * Returns the column with the history confirm number.
     */
    public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
        return historyConfirmNumberColumn;
    }

    public IRdmTableNaturalColumn getUsernameColumn() {
        return usernameColumn;
    }

    public IRdmTableNaturalColumn getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public IRdmTableNaturalColumn getInputOrderKeyColumn() {
        return inputOrderKeyColumn;
    }

    public IRdmTableNaturalColumn getHiddenPrimaryKeyColumn() {
        return hiddenPrimaryKeyColumn;
    }

    public RdmPhysicalSharedColumns(IRdmPersistenceLayer persistenceLayer, UsernameValuesProvider usernameValuesProvider) {
        // Must be assigned first, because every factory below calls createColumn, which reads this
        // field.
        this.persistenceLayer = persistenceLayer;
        // The factories are overridable and run from this constructor, so a subclass override
        // executes before that subclass's own field initializers; overrides should rely only on
        // their arguments and persistenceLayer.
        historyConfirmNumberColumn = createHistoryConfirmNumberColumn();
        // The username SQL type comes from the provider, while the name and the size (500 here)
        // stay with the factory.
        usernameColumn = createUsernameColumn(usernameValuesProvider.createUsernameSqlType());
        primaryKeyColumn = createPrimaryKeyColumn();
        hiddenPrimaryKeyColumn = createHiddenPrimaryKeyColumn();
        groupPrimaryKeyColumn = createGroupPrimaryKeyColumn();
        hiddenGroupPrimaryKeyColumn = createHiddenGroupPrimaryKeyColumn();
        inputOrderKeyColumn = createInputOrderKeyColumn();
        editStateColumn = createEditStateColumn();
        tableNameColumn = createTableNameColumn();
        toHistoryConfirmNumberColumn = createToHistoryConfirmationNumberNaturalColumn();
        fromHistoryColumn = createFromHistoryNaturalColumn();
        toHistoryColumn = createToHistoryNaturalColumn();
    }

    /**
     * A null size, here and in the other factories, is passed to the persistence layer unchanged.
     */
    protected IRdmTableNaturalColumn createToHistoryConfirmationNumberNaturalColumn() {
        return createColumn(
            AC_TO_HCN_CN,
            RdmColumnType.LONG_INTEGER,
            null
        );
    }

    protected IRdmTableNaturalColumn createToHistoryNaturalColumn() {
        return createColumn(
            D_TO_CN,
            RdmColumnType.DATETIME,
            null
        );
    }

    protected IRdmTableNaturalColumn createFromHistoryNaturalColumn() {
        return createColumn(
            D_FROM_CN,
            RdmColumnType.DATETIME,
            null
        );
    }

    protected IRdmTableNaturalColumn createGroupPrimaryKeyColumn() {
        return createColumn(GENERATEDG_PK_CN,
                RdmColumnType.LONG_INTEGER, null);
    }

    /**
     * Only the string columns with a fixed length set a size: 500 here and for username; the
     * Oracle variant narrows this one to 100.
     */
    protected IRdmTableNaturalColumn createTableNameColumn() {
        return createColumn(AC_TABLE_NAME_CN,
                RdmColumnType.STRING, 500);
    }

    protected IRdmTableNaturalColumn createEditStateColumn() {
        return createColumn(AC_EDIT_STATE_CN,
                RdmColumnType.STRING, null);
    }

    protected IRdmTableNaturalColumn createInputOrderKeyColumn() {
        return createColumn(AC_ORDER_CN,
                RdmColumnType.LONG_INTEGER, null);
    }

    protected IRdmTableNaturalColumn createHiddenGroupPrimaryKeyColumn() {
        return createColumn(GENERATEDG_PKE_CN,
                RdmColumnType.LONG_INTEGER, null);
    }

    protected IRdmTableNaturalColumn createHiddenPrimaryKeyColumn() {
        return createColumn(GENERATED_PKE_CN,
                RdmColumnType.LONG_INTEGER, null);
    }

    protected IRdmTableNaturalColumn createPrimaryKeyColumn() {
        return createColumn(GENERATED_PK_CN,
                RdmColumnType.LONG_INTEGER, null);
    }

    protected IRdmTableNaturalColumn createUsernameColumn(RdmColumnType type) {
        return createColumn(USERNAME_CN,
                type, 500);
    }

    protected IRdmTableNaturalColumn createHistoryConfirmNumberColumn() {
        return createColumn(AC_HCN_CN,
                RdmColumnType.LONG_INTEGER, null);
    }


    /**
     * Single point where columns are created; overriding it changes every shared column at once,
     * including those built in the constructor.
     */
    protected IRdmTableNaturalColumn createColumn(String name, RdmColumnType type, Integer dbSize) {
        return persistenceLayer.createNaturalColumn1(name, type, dbSize);
    }

    public IRdmTableNaturalColumn getEditStateColumn() {
        return editStateColumn;
    }

    public IRdmTableNaturalColumn getTableNameColumn() {
        return tableNameColumn;
    }

    public IRdmTableNaturalColumn getGroupPrimaryKeyColumn() {
        return groupPrimaryKeyColumn;
    }

    public IRdmTableNaturalColumn getHiddenGroupPrimaryKeyColumn() {
        return hiddenGroupPrimaryKeyColumn;
    }

    public static Collection<String> reservedColumnNames() {
        return RESERVED_COLUMN_NAMES;
    }

    public static IRdmReservedNames getReservedNames() {
        // A new collection is built on each call, so a caller may register further names without
        // affecting other callers.
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        // Registers all twelve base name constants; because the method is static, it cannot see
        // names chosen by overriding factories, such as the AC# names of the Oracle variant.
        rn.registerColumnName(AC_HCN_CN);
        rn.registerColumnName(USERNAME_CN);
        rn.registerColumnName(GENERATED_PK_CN);
        rn.registerColumnName(AC_ORDER_CN);
        rn.registerColumnName(AC_EDIT_STATE_CN);
        rn.registerColumnName(GENERATEDG_PK_CN);
        rn.registerColumnName(AC_TABLE_NAME_CN);
        rn.registerColumnName(GENERATEDG_PKE_CN);
        rn.registerColumnName(GENERATED_PKE_CN);
        rn.registerColumnName(AC_TO_HCN_CN);
        rn.registerColumnName(D_FROM_CN);
        rn.registerColumnName(D_TO_CN);

        return rn;
    }

    /**
     * Returns the column with the target historyConfirmNumber
     */
    public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
        return toHistoryConfirmNumberColumn;
    }

    /**
     * Each getter returns the single instance built in the constructor, the same object on every
     * call.
     */
    public IRdmTableNaturalColumn getToHistoryColumn() {
        return toHistoryColumn;
    }

    public IRdmTableNaturalColumn getFromHistoryColumn() {
        return fromHistoryColumn;
    }
}
