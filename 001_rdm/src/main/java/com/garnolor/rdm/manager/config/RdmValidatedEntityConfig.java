package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;
import com.garnolor.rdm.utils.RdmUtil;

/**
 * Configuration of entity with validations defined.
 */
public class RdmValidatedEntityConfig {
    /**
     * Record validators.
     */
    private IRdmValidatorConfig[] validators = new IRdmValidatorConfig[0];
    
    /**
     * Enrichers.
     */
    private IRdmRecordEnricherConfig[] enrichers = new IRdmRecordEnricherConfig[0];
    
    /**
     * Table-level validators. Defaults to an empty array so validate can iterate without a null
     * check.
     */
    private RdmTableValidatorConfig[] tableValidators = new RdmTableValidatorConfig[0];
    
    /**
     * Table name.
     */
    private String name;
    
    /**
     * @param validators Sets the validators.
     */
    public void setValidators(IRdmValidatorConfig[] validators) {
        this.validators = validators;
    }
    
    /**
     * @return the validators.
     */
    public IRdmValidatorConfig[] getValidators() {
        return validators;
    }

    /**
     * @param name Sets the name of the table.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param enrichers Sets the enrichers.
     */
    public void setEnrichers(IRdmRecordEnricherConfig[] enrichers) {
        this.enrichers = enrichers;
    }
    
    /**
     * @return the enrichers.
     */
    public IRdmRecordEnricherConfig[] getEnrichers() {
        return enrichers;
    }

    /**
     * @return the tableValidators
     */
    public RdmTableValidatorConfig[] getTableValidators() {
        return tableValidators;
    }
    
    /**
     * @param tableValidators the tableValidators to set
     */
    public void setTableValidators(RdmTableValidatorConfig[] tableValidators) {
        this.tableValidators = tableValidators;
    }

    /**
     * Validates this entity.
     *
     * @param reporter the reporter
     * @param tables the tables
     */
    public void validate(ISimpleServerMessageReporter reporter, RdmTable[] tables) {
        // The name must match a table name. A missing table is reported, not thrown, and the
        // remaining checks still run.
        if (!RdmUtil.contains(tables, name, new RdmUtil.IRdmProperytGetter<String, RdmTable>() {
            @Override
            public String getProperty(RdmTable o) {
                return o.getName();
            }
        })) {
            reporter.error("Table '" + name + "' in validations does not exist.");
        }
        
        // Each table validator is checked against all tables, even when this entity's own table
        // was not found.
        for (RdmTableValidatorConfig tv : tableValidators) {
            tv.validate(tables, reporter);
        }

        // Table validator names must be unique within this entity. Duplicates are reported through
        // the reporter.
        RdmUtil.validateUniqueness(tableValidators, new RdmUtil.IRdmUniqueItem<RdmTableValidatorConfig>() {
            @Override
            public Object getKey(RdmTableValidatorConfig item) {
                return item.getName();
            }

            @Override
            public String getDescription(RdmTableValidatorConfig item) {
                // The description is used in duplicate messages to identify the offending
                // validator.
                return "Table validator '" + item.getName() + "'";
            }
        }, reporter);

    }
}
