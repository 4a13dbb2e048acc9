/*
 * Checks a customizations config against a fixed registry of known component names and the item
 * names each one allows. The static block fills the registry once. validate walks every configured
 * component and reports each unknown component or item to the reporter as an ERROR message, then
 * keeps going, so one call reports all problems. It returns false if anything was reported. It
 * returns true otherwise, including for a null config or an empty or null component array.
 */
package com.garnolor.rdm.manager.config.customizations;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RdmComponentCustomizationsValidator {

    /**
     * Keyed by exact component name, so lookups are case-sensitive.
     */
    private static Map<String, Component> COMPONENTS = new HashMap<>();

    static {
        registerComponent("DATA_SECTION", new String[]{"DATA_MENU_ACTIONS", "TABLES", "VIEWS", "HIERARCHIES", "DATA_SETS", "PROBLEMS", "MOST_USED"});
        // Registered with no items, so any item listed under WORKFLOW fails validation.
        registerComponent("WORKFLOW", new String[]{});
    }

    private static void registerComponent(String componentName, String[] items) {
        COMPONENTS.put(componentName, new Component(componentName, items));
    }

    public static class Component {
        private String componentName;
        private Set<String> itemNames = new HashSet<>();

        private Component(String componentName, String[] items) {
            this.componentName = componentName;

            if(items != null) {
                this.itemNames.addAll(Arrays.asList(items));
            }
        }

        public String getName() {
            return componentName;
        }

        boolean hasItem(String item) {
            return itemNames.contains(item);
        }
    }

    public static boolean validate(RdmCustomizationsConfig custConfig, ISimpleServerMessageReporter reporter) {
        if(custConfig == null) {
            return true;
        }

        RdmComponentCustomizationConfig[] comps = custConfig.getComponents();

        if(comps == null || comps.length == 0) {
            return true;
        }

        boolean error = false;

        for(RdmComponentCustomizationConfig comp: comps) {
            String cName = comp.getName();
            Component cfg = COMPONENTS.get(cName);

            // An unknown component's items are not checked, since there is no item set to check
            // them against.
            if(cfg == null) {
                reporter.report(new ServerMessage(ServerMessageSeverity.ERROR, "Unknown component ('" + cName +"') when customizing data section", null));
                error = true;
                continue;
            }

            RdmComponentItemCustomizationConfig[] items = comp.getItems();

            if(items == null) {
                continue;
            }

            for(RdmComponentItemCustomizationConfig c: items) {
                // An item with a null name is reported too, because the set holds only the
                // registered strings and contains(null) is false.
                if(!cfg.hasItem(c.getName())) {
                    reporter.report(new ServerMessage(ServerMessageSeverity.ERROR, "Component '" + cName + "' does not have item '" + c.getName() + "'", null));
                    error = true;
                }
            }

        }

        return !error;
    }

}
