package com.garnolor.rdm.manager.config.customizations;

import java.util.HashMap;
import java.util.Map;

/**
 * Visibility lookup built from component configs. Anything that is not configured is treated as
 * visible.
 */
public class RdmComponentCustomizationsModel {

    private Map<String, ComponentCustomizationModel> custModel = new HashMap<>();


    /**
     * Init component customizations model from supplied config
     *
     * @param components component configs
     */
    public void init(RdmComponentCustomizationConfig[] components) {
        // Null or empty input leaves the model as it is. Entries from an earlier call are kept,
        // not cleared.
        if(components == null || components.length == 0) {
            return;
        }

        for(RdmComponentCustomizationConfig cfg : components) {
            ComponentCustomizationModel model = ComponentCustomizationModel.fromConfig(cfg);
            // A later component with the same name replaces the earlier entry. A null name is
            // stored under the HashMap null key.
            custModel.put(model.getName(), model);
        }
    }

    /**
     * Provides component customization model for supplied component name
     *
     * @param component name of component
     * @return component customization model, null if not found
     */
    public ComponentCustomizationModel getComponentCustomizations(String component) {
        return custModel.get(component);
    }

    /**
     * Checks whether visibility requirements for specified {@code componentId} and {@code itemId}
     * ({@code itemId} can be {@code null} for component visibility) are met for supplied {@code userIsAdmin}
     * parameter.
     *
     * @param componentId component name
     * @param itemId      item name
     * @param userIsAdmin current user is administrator
     * @return true = component/item is visible, false otherwise
     */
    public boolean isVisible(String componentId, String itemId, boolean userIsAdmin) {

        ComponentCustomizationModel cm = this.custModel.get(componentId);

        // Components with no customization are visible to every user.
        if (cm == null) {
            return true;
        }

        // A null item asks about the component itself. An item is checked on its own: a component
        // hidden by NONE does not hide its listed items.
        if (itemId == null) {
            return cm.isVisible(userIsAdmin);
        }

        return cm.isVisible(itemId, userIsAdmin);
    }

    /**
     * Common visibility model for both {@code component} and {@code items} models
     */
    private static abstract class ModelVisible {
        /**
         * Option to set visibility
         */
        private final RdmVisibilityEnablement visibleFor;

        /**
         * Constructor
         *
         * @param visibleFor requested visibility
         */
        protected ModelVisible(RdmVisibilityEnablement visibleFor) {
            this.visibleFor = visibleFor;
        }

        /**
         * Checks whether visibility requirements ({@link #visibleFor}) are met for supplied {@code userIsAdmin}
         * parameter.
         *
         * @param userIsAdmin {@code true} = current user is admin, {@code false} otherwise
         * @return {@code true} = component is visible, {@code false} otherwise
         */
        public boolean isVisible(boolean userIsAdmin) {
            // An unset visibility behaves like ALL.
            if (visibleFor == null) {
                return true;
            }

            switch (visibleFor) {
                case ADMIN:
                    return userIsAdmin;
                case NONE:
                    return false;
                // ALL, and any constant added later, is visible to everyone.
                default:
                    return true;
            }

        }

        public RdmVisibilityEnablement getVisibilityEnablement() {
            return visibleFor;
        }
    }

    /**
     * Component customization model
     */
    private static class ComponentCustomizationModel extends ModelVisible {
        /**
         * Component name
         */
        private String name;
        /**
         * Component items
         */
        private Map<String, ItemCustomizationModel> items = new HashMap<>();


        /**
         * Constructor
         *
         * @param component  component name
         * @param visibleFor visible value
         */
        private ComponentCustomizationModel(String component, RdmVisibilityEnablement visibleFor) {
            super(visibleFor);

            this.name = component;
        }

        /**
         * A null items array gives a component with no item rules, so every item of it is visible.
         */
        public static ComponentCustomizationModel fromConfig(RdmComponentCustomizationConfig cfg) {

            RdmComponentItemCustomizationConfig[] items = cfg.getItems();

            ComponentCustomizationModel model = new ComponentCustomizationModel(cfg.getName(), cfg.getVisibleFor());

            if (items != null) {
                for (RdmComponentItemCustomizationConfig item : items) {
                    model.add(ItemCustomizationModel.fromModel(item));
                }
            }

            return model;
        }

        /**
         * Add item model
         *
         * @param model item model
         */
        private void add(ItemCustomizationModel model) {
            // If two items share a name, the last one wins.
            this.items.put(model.getItemName(), model);
        }

        /**
         * @return component name
         */
        public String getName() {
            return name;
        }

        /**
         * Checks whether item visibility requirements are met for supplied {@code itemId} and {@code userIsAdmin}
         * parameter.
         *
         * @param itemId      item name
         * @param userIsAdmin {@code true} = current user is admin, {@code false} otherwise
         * @return {@code true} = item is visible, {@code false} otherwise
         */
        public boolean isVisible(String itemId, boolean userIsAdmin) {
            ItemCustomizationModel model = this.items.get(itemId);

            // Items with no customization are visible.
            if (model == null) {
                return true;
            }

            return model.isVisible(userIsAdmin);
        }


    }

    /**
     * Customization model for component's items
     */
    public static class ItemCustomizationModel extends ModelVisible {
        /**
         * Item name
         */
        private String itemName;

        /**
         * Constructor
         *
         * @param name       item name
         * @param visibility visible value
         */
        private ItemCustomizationModel(String name, RdmVisibilityEnablement visibility) {
            super(visibility);
            this.itemName = name;
        }

        public static ItemCustomizationModel fromModel(RdmComponentItemCustomizationConfig config) {
            return new ItemCustomizationModel(config.getName(), config.getVisibleFor());
        }

        /**
         * @return item name
         */
        public String getItemName() {
            return itemName;
        }
    }
}
