/*
 * Ties a list of inputs and an optional grouper to an existing entity by name. validate checks the
 * name and looks for the table with exactly that name. If none exists, it reports an error and
 * stops; otherwise it validates every input against that entity.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;

public class RdmInputEntityConfig {
    private RdmInputConfig[] inputs = new RdmInputConfig[0];
    private IRdmGrouperConfig grouper;
    private String name;

    public RdmInputConfig[] getInputs() {
        return inputs;
    }

    public void setInputs(RdmInputConfig[] inputs) {
        this.inputs = inputs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void validate(RdmEntityConfig[] tables, ISimpleServerMessageReporter msgReporter, RdmSqlNamesValidator nameValidator) {
        AssertUtil.assertNotNull(name, "Name must not be null.");
        // Reports a null name, or else checks the name against the validator's table-name rules.
        if(name == null){
            msgReporter.error("Input name can't be null.");
        } else if(!nameValidator.isValidTableName(name)){
            msgReporter.error("Input name '"+name+"' is invalid.");
        }
        AssertUtil.assertNotNull(inputs, "inputs must not be null.");

        // getTable calls name.equals, so the lookup relies on a non-null name.
        final RdmEntityConfig table = getTable(tables);
        if (table == null){
            msgReporter.error("Entity '" + name + "' does not exist.");
            // Without an entity there is nothing to check the inputs against, so input validation
            // is skipped.
            return;
        }

        for (RdmInputConfig inputConfig : inputs) {
            inputConfig.validate(table);
        }
    }

    /**
     * Matches entity names exactly, with case counting, and the first match wins; it returns null
     * when none matches. For example, input 'Orders' does not match entity 'orders'.
     */
    private RdmEntityConfig getTable(RdmEntityConfig[] tables) {
        for (RdmEntityConfig t : tables) {
            if (name.equals(t.getName()))
                return t;
        }
        return null;
    }

    public IRdmGrouperConfig getGrouper() {
        return grouper;
    }

    public void setGrouper(IRdmGrouperConfig grouper) {
        this.grouper = grouper;
    }
}
