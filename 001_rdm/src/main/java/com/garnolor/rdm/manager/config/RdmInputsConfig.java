/*
 * Root of the input configuration: a list of input entities, each validated against the configured
 * tables. validate walks them in order and requires each input name to be unique, comparing names
 * exactly, so 'A' and 'a' count as different.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;

import java.util.HashSet;
import java.util.Set;

public class RdmInputsConfig {
    private RdmInputEntityConfig[] entities = new RdmInputEntityConfig[0];

    public RdmInputEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(RdmInputEntityConfig[] entities) {
        this.entities = entities;
    }

    public void validate(RdmEntityConfig[] tables, ISimpleServerMessageReporter messageReporter, RdmSqlNamesValidator nameValidator) {
        AssertUtil.assertNotNull(entities, "In input configuration the entities are required.");

        // Set.add returns false for a name already seen. A duplicate throws rather than being
        // reported, and only after that entity's own validation has run.
        Set<String> tablesNames = new HashSet<String>();
        for (RdmInputEntityConfig inputConfig : entities) {
            inputConfig.validate(tables, messageReporter, nameValidator);
            if (!tablesNames.add(inputConfig.getName()))
                throw new IllegalStateException("Input table name '"+inputConfig.getName()+"' is not unique.");
        }
    }
}
