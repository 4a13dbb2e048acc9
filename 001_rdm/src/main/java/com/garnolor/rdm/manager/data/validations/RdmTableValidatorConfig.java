package com.garnolor.rdm.manager.data.validations;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;

import java.util.Collection;
import java.util.Iterator;

/**
 * Configuration of a table validator: a check of a validated entity that looks at the data of
 * several tables at once. It is named within its entity and declares the changes of other tables
 * (table name and edit type) after which it has to run again.
 */
public abstract class RdmTableValidatorConfig {

    private String name;

    private RdmTablesValidatorTableChangeDeclaration[] changes = new RdmTablesValidatorTableChangeDeclaration[0];

    /**
     * Creates the validator. sqlProvider gives the select of any table by name, so the validator
     * can read the tables it checks.
     */
    public abstract IRdmTablesValidator createValidator(IRdmTablesSqlSelectProvider sqlProvider, IRdmPersistenceLayer persistenceLayer,
            IRdmServerMessages<RdmMessageTO> serverMessages);

    /**
     * Checks the settings of the concrete validator.
     */
    protected abstract void validateInjection(ISimpleServerMessageReporter reporter);

    /**
     * Reports a missing name, changes of tables that do not exist and then the concrete
     * validator's own problems.
     */
    public void validate(RdmTable[] tables, ISimpleServerMessageReporter reporter) {
        if (name == null) {
            reporter.error("Table validator name must not be null.");
        }
        if (changes != null) {
            for (RdmTablesValidatorTableChangeDeclaration c : changes) {
                if (c.getName() == null) {
                    reporter.error("Table validator '" + name + "': a change must name a table.");
                    continue;
                }
                if (c.getType() == null) {
                    reporter.error("Table validator '" + name + "': the change of table '" + c.getName() + "' must have a type.");
                }
                boolean found = false;
                for (RdmTable t : tables) {
                    if (c.getName().equals(t.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    reporter.error("Table validator '" + name + "': changed table '" + c.getName() + "' does not exist.");
                }
            }
        }
        validateInjection(reporter);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null; a null set through setChanges reads as no changes.
     */
    public RdmTablesValidatorTableChangeDeclaration[] getChanges() {
        return changes == null ? new RdmTablesValidatorTableChangeDeclaration[0] : changes;
    }

    public void setChanges(RdmTablesValidatorTableChangeDeclaration[] changes) {
        this.changes = changes;
    }

    /**
     * A change of a table that triggers the validator: the table name and the edit type (ALL for
     * any edit).
     */
    public static class RdmTablesValidatorTableChangeDeclaration {
        private String name;
        private RdmWorkflowEditActionTypeConfig type = RdmWorkflowEditActionTypeConfig.ALL;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public RdmWorkflowEditActionTypeConfig getType() {
            return type;
        }

        public void setType(RdmWorkflowEditActionTypeConfig type) {
            this.type = type;
        }
    }

    /**
     * The created validator. It returns one result per invalid row, keyed by the value of idColumn
     * in the rows it selects.
     */
    public interface IRdmTablesValidator {
        Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validate(IRdmTransaction tran,
                RdmRowSelectionInfo.RdmViewMode mode, RdmWorkflowEditActionTypeConfig editType, IRdmTableNaturalColumn idColumn);
    }

    /**
     * Gives the SQL select (a parenthesized subquery) of a table by name in the given view mode.
     * Bind parameters of the select are appended to parameters when it is not null.
     */
    public interface IRdmTablesSqlSelectProvider {
        String createSql(String tableName, boolean changeRowsOnly, RdmRowSelectionInfo.RdmViewMode mode,
                Collection<IRdmSelect.RdmSelectParameter> parameters);
    }
}
