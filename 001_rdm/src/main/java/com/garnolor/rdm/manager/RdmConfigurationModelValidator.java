/*
 * Validates a loaded RDM model configuration and sends every problem to the reporter instead of
 * returning a result. validateModel first checks related entities and resolves the category model,
 * warning about the deprecated 'categories' element and converting it when no categoryModel with
 * items exists. It then checks name uniqueness across tables, views and data sets together, and
 * separately across domains. Finally it delegates to each object's own validate in a fixed order:
 * category model, domains, entities, views, data sets, relationships and unique keys. Each
 * uniqueness check passes RdmUtil.validateUniqueness an anonymous key and description strategy.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.rdm.manager.config.RdmDomainConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.RdmRelationshipConfig;
import com.garnolor.rdm.manager.config.RdmUniqueKeyConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryConfigUtils;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemCategoryConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class RdmConfigurationModelValidator {

    /**
     * The domain, entity, view and data set arrays are later iterated directly, so they must be
     * non-null here even though the pooled list below tolerates nulls.
     */
    public static void validateModel(RdmModelConfig modelConfig, String pkColumnName,
            ISimpleServerMessageReporter reporter, RdmSqlNamesValidator nameValidator, IRdmFkColumnNameCreator fkColumnNameCreator) {
        RdmEntityConfig[] entities = modelConfig.getEntities();
        RdmDomainConfig[] domains = modelConfig.getDomains();
        RdmViewConfig[] views = modelConfig.getViews();
        RdmDataSetConfig[] dataSets = modelConfig.getDataSets();
        RdmCategoryItemCategoryConfig[] categoriesConfig = modelConfig.getCategories();
        RdmCategoryItemCategoryConfig categoryModel = modelConfig.getCategoryModel();
        boolean hasCategoriesConfig = categoriesConfig != null && categoriesConfig.length > 0;
        // A categoryModel element whose item array is missing or empty counts as absent, so the
        // old 'categories' element is used in its place.
        boolean hasCategoryModel = categoryModel != null && categoryModel.getItems() != null && categoryModel.getItems().length > 0;
        validateRelatedEntities(entities, views, dataSets, reporter);
        if (hasCategoriesConfig) {
            reporter.report(new ServerMessage(ServerMessageSeverity.WARNING, "Element 'categories' is now deprecated, use 'categoryModel' instead", null));
        }
        if (hasCategoriesConfig && hasCategoryModel) {
            reporter.report(new ServerMessage(ServerMessageSeverity.WARNING, "Both 'categories' and 'categoryModel' elements are defined, categoryModel will be preferred", null));
        }
        if (!hasCategoryModel) {
            // Runs whenever categoryModel has no items, whether or not 'categories' is set; the
            // result may be null, which validateCategoryModel treats as nothing to check.
            categoryModel = RdmCategoryConfigUtils.convertOldCategories(categoriesConfig);
        }

        // Tables, views and data sets are pooled so that one uniqueness pass also catches clashes
        // between kinds, such as a view named like a table.
        List<Object> allEnts = new ArrayList<>();
        if (entities != null) {
            allEnts.addAll(Arrays.asList(entities));
        }
        if (views != null) {
            allEnts.addAll(Arrays.asList(views));
        }
        if (dataSets != null) {
            allEnts.addAll(Arrays.asList(dataSets));
        }

        RdmUtil.validateUniqueness(allEnts, new RdmUtil.IRdmUniqueItem<Object>() {

            @Override
            public Object getKey(Object item) {
                if (item instanceof RdmEntityConfig) {
                    // An entity can create several physical tables, and every created name,
                    // upper-cased, goes into its key. A view whose upper-cased name matches any of
                    // them therefore collides with the entity.
                    Collection<String> createdTableNames = new HashSet<>();
                    RdmEntityConfig t = ((RdmEntityConfig) item);
                    for (String tn : RdmPhysicalDescriptionsForEntity.getCreatedTableNames(t.getName())) {
                        createdTableNames.add(StringUtil.toUpperCaseSafe(tn));
                    }
                    return new TableKey(t.getLabel(), createdTableNames);
                }
                else if (item instanceof RdmViewConfig) {
                    RdmViewConfig view = (RdmViewConfig) item;
                    String viewName = StringUtil.toUpperCaseSafe(view.getName());
                    return new TableKey(view.getLabel(), Collections.singleton(viewName));
                }
                else if (item instanceof RdmDataSetConfig) {
                    RdmDataSetConfig ds = (RdmDataSetConfig) item;
                    String dataSetName = StringUtil.toUpperCaseSafe(ds.getName());
                    return new TableKey(ds.getLabel(), Collections.singleton(dataSetName));
                }
                else {
                    // Only entity, view and data set configs are added to the pooled list, so this
                    // branch is not reached from the calls shown.
                    throw new IllegalStateException("Unknown object in uniqueness check");
                }
            }

            @Override
            public String getDescription(Object item) {
                if (item instanceof RdmEntityConfig) {
                    return "Table '" + ((RdmEntityConfig) item).getName() + "' (with label '" + ((RdmEntityConfig) item).getLabel() + "')";
                }
                else if (item instanceof RdmViewConfig) {
                    return "View '" + ((RdmViewConfig) item).getName() + "' (with label '" + ((RdmViewConfig) item).getLabel() + "')";
                }
                else if (item instanceof RdmDataSetConfig) {
                    return "Data set '" + ((RdmDataSetConfig) item).getName() + "' (with label '" + ((RdmDataSetConfig) item).getLabel() + "')";
                }
                else {
                    throw new IllegalStateException("Unknown object in getDescription");
                }
            }
        }, reporter);

        RdmUtil.validateUniqueness(domains, new RdmUtil.IRdmUniqueItem<RdmDomainConfig>() {

            @Override
            public Object getKey(RdmDomainConfig item) {
                // Domain names are compared after upper-casing, so "Color" and "COLOR" are
                // reported as duplicates.
                return StringUtil.toUpperCaseSafe(item.getName());
            }

            @Override
            public String getDescription(RdmDomainConfig item) {
                return "Domain '" + item.getName() + "'";
            }
        }, reporter);

        // Receives the resolved model, which is either the configured categoryModel or the one
        // converted from the old element.
        validateCategoryModel(categoryModel, entities, views, dataSets, reporter);

        for (RdmDomainConfig d : domains) {
            d.validate(modelConfig, reporter);
        }

        for (int i = 0; i < entities.length; i++) {
            // Collects the FK column names that relationships naming this entity as child will
            // add, and hands them to the entity's validate together with its array index.
            Collection<String> fkColumnNames = createFkColumnNames(modelConfig.getRelationships(), entities[i], fkColumnNameCreator);
            entities[i].validate(i, pkColumnName, modelConfig.getDomains(), reporter, nameValidator, fkColumnNames);
        }

        for (int i = 0; i < views.length; i++) {
            views[i].validate(i, reporter);
        }

        for (RdmDataSetConfig ds : dataSets) {
            ds.validate(reporter);
        }

        RdmRelationshipConfig[] relationships = modelConfig.getRelationships();
        // Relationships and unique keys are optional: a null or empty array skips their checks.
        if (relationships != null && relationships.length > 0) {
            validateRelationships(relationships, entities, reporter, nameValidator);
        }

        RdmUniqueKeyConfig[] uniqueKeys = modelConfig.getUniqueKeys();
        if (uniqueKeys != null && uniqueKeys.length > 0) {
            validateUniqueKeys(uniqueKeys, entities, reporter);
        }
    }

    private static void validateRelatedEntities(RdmEntityConfig[] entities, RdmViewConfig[] views, RdmDataSetConfig[] dataSets, ISimpleServerMessageReporter reporter) {
        for (RdmEntityConfig entityConfig : entities) {
            entityConfig.validateRelatedEntities(entities, views, dataSets, reporter);
        }
    }

    private static Collection<String> createFkColumnNames(RdmRelationshipConfig[] relationships, RdmEntityConfig entity,
            IRdmFkColumnNameCreator fkColumnNameCreator) {
        // A set, so two relationships that produce the same column name contribute it once.
        Collection<String> fkColumnNames = new HashSet<>();

        for (RdmRelationshipConfig rel : relationships) {
            // The child name must match the entity name exactly, including case; relationships
            // without a child entity are ignored.
            if (rel.getChildEntity() != null && rel.getChildEntity().equals(entity.getName())) {
                fkColumnNames.add(fkColumnNameCreator.createRelationFkColumnName(rel.getName()));
            }
        }

        return fkColumnNames;
    }

    /**
     * Uniqueness key for tables, views and data sets: two keys are equal when their labels are
     * equal or their sets of physical names share any element.
     */
    private static class TableKey {
        private final Collection<String> tableNames = new HashSet<>();
        private String label;

        TableKey(String label, Collection<String> tableNames) {
            this.label = label;
            // The names are copied into the key's own set, so later changes to the caller's
            // collection do not affect the key.
            this.tableNames.addAll(tableNames);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TableKey)) {
                return false;
            }
            TableKey otk = (TableKey) obj;
            // Example: ("L1", {T}) equals ("L2", {T}) through the shared T, and ("L1", {A}) equals
            // ("L1", {B}) through the label. Two null labels also count as equal.
            return Objects.equals(label, otk.label) || intersects(otk.tableNames);
        }

        private boolean intersects(Collection<String> othTableNames) {
            for (String tn : tableNames) {
                if (othTableNames.contains(tn)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Overlap-based equality cannot be captured by a content hash, so a constant hash
            // forces every comparison through equals; returning anything else could let real
            // clashes go unnoticed.
            return 0;
        }

    }

    /**
     * Strategy that derives, from a relationship name, the FK column which that relationship adds
     * to its child entity.
     */
    public interface IRdmFkColumnNameCreator {
        public String createRelationFkColumnName(String relationName);
    }

    private static void validateUniqueKeys(RdmUniqueKeyConfig[] uniqueKeys, RdmEntityConfig[] entities, ISimpleServerMessageReporter reporter) {
        RdmUtil.validateUniqueness(uniqueKeys, new RdmUtil.IRdmUniqueItem<RdmUniqueKeyConfig>() {

            @Override
            public Object getKey(RdmUniqueKeyConfig item) {
                // Unique key names are compared exactly as written, unlike domain names, which are
                // upper-cased first.
                return item.getName();
            }

            @Override
            public String getDescription(RdmUniqueKeyConfig item) {
                return "Unique key '" + item.getName() + "'";
            }

        }, reporter);

        // Each unique key is validated only against the entity list, and this call is not given
        // the reporter.
        for (RdmUniqueKeyConfig uk : uniqueKeys) {
            uk.validate(entities);
        }

    }

    private static void validateCategoryModel(RdmCategoryItemCategoryConfig categoryConfig, RdmEntityConfig[] entities, RdmViewConfig[] views, RdmDataSetConfig[] dataSets, ISimpleServerMessageReporter reporter) {
        if (categoryConfig == null) {
            return;
        }

        RdmCategoryItemConfig[] items = categoryConfig.getItems();

        RdmUtil.validateUniqueness(items, new RdmUtil.IRdmUniqueItem<RdmCategoryItemConfig>() {

            @Override
            public Object getKey(RdmCategoryItemConfig item) {
                // The item itself is the key, so what counts as a duplicate is decided by the item
                // class's own equals; the description relies on its toString.
                return item;
            }

            @Override
            public String getDescription(RdmCategoryItemConfig item) {
                return "Category item '" + item.toString() + "'";
            }

        }, reporter);

        for (RdmCategoryItemConfig c : items) {
            c.validate(entities, views, reporter, dataSets);
        }
    }

    private static void validateRelationships(RdmRelationshipConfig[] relationships, RdmEntityConfig[] entities,
            ISimpleServerMessageReporter reporter, RdmSqlNamesValidator nameValidator) {
        RdmUtil.validateUniqueness(relationships, new RdmUtil.IRdmUniqueItem<RdmRelationshipConfig>() {

            @Override
            public Object getKey(RdmRelationshipConfig item) {
                // Relationship names are compared exactly, with no case folding.
                return item.getName();
            }

            @Override
            public String getDescription(RdmRelationshipConfig item) {
                return "Relationship '" + item.getName() + "'";
            }

        }, reporter);

        for (RdmRelationshipConfig r : relationships) {
            r.validate(entities, reporter, nameValidator);
        }

    }

    /**
     * Looks for an exact, case-sensitive name match, checking entities, then views, then data
     * sets, and returns at the first hit. All three arrays must be non-null.
     */
    public static boolean existsEntity(String entityName, RdmEntityConfig[] entities, RdmViewConfig[] views, RdmDataSetConfig[] dataSets) {
        for (RdmEntityConfig entity : entities) {
            if (entity.getName().equals(entityName)) {
                return true;
            }
        }
        for (RdmViewConfig view : views) {
            if (view.getName().equals(entityName)) {
                return true;
            }
        }
        for (RdmDataSetConfig dataSet : dataSets) {
            if (dataSet.getName().equals(entityName)) {
                return true;
            }
        }
        return false;
    }
}
