/*
 * Compares an old and a new RDM configuration model (unique keys, relationships, domains,
 * validator settings, entities and data sets) and records, per normalized name, whether each item
 * changed and which tables and data sets must be re-validated. Each category is paired by
 * normalized name through a Synchronizer, with a comparator from the nested
 * RdmRevalidationMatcher, and changed, removed or added items mark their owning table invalid.
 * Marking a table invalid cascades to its relationship parents in the new model and to the SQL
 * data sets that reference it, using two lookup maps built in the constructor. revalidationNeeded
 * runs the steps in a fixed order: column comparison reads the domain flags, and a later "valid"
 * mark never overrides an earlier "invalid" one. The result object exposes the flags as name sets,
 * together with per-name messages and entity labels.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.RdmBusinessDatesColumnsConfig;
import com.garnolor.rdm.manager.config.RdmColumnConfig;
import com.garnolor.rdm.manager.config.RdmDomainConfig;
import com.garnolor.rdm.manager.config.RdmDomainFkTableConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmFilterConfig;
import com.garnolor.rdm.manager.config.RdmKeyColumnConfig;
import com.garnolor.rdm.manager.config.RdmLovConfig;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.RdmRelationshipColumnPair;
import com.garnolor.rdm.manager.config.RdmRelationshipConfig;
import com.garnolor.rdm.manager.config.RdmUniqueKeyConfig;
import com.garnolor.rdm.manager.config.RdmValidatedEntityConfig;
import com.garnolor.rdm.manager.config.RdmValidatorsConfig;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetSourceConfig;
import com.garnolor.rdm.manager.config.datasets.RdmConstantDataSetSourceConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetColumnConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.datasets.RdmSqlDataSetConfig;
import com.garnolor.rdm.manager.validations.RdmDqcExpressionsValidator;
import com.garnolor.rdm.manager.validations.RdmDqcOnlineValidator;
import com.garnolor.rdm.manager.validations.RdmSqlSelectValidator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garnolor.rdm.commons.utils.RdmNames.normalizeName;

/**
 * Checks which tables have to be re-validated after model changes.
 *
 */
public class RdmRevalidationChecker {

    /**
     * Old side of every comparison; the Synchronizer calls receive it as the left list.
     */
    private RdmModelConfig oldModel;
    /**
     * New side of every comparison; it is also the only source for relationship parents, data set
     * table references and labels.
     */
    private RdmModelConfig newModel;
    private RdmValidatorsConfig oldValidators;
    private RdmValidatorsConfig newValidators;
    /**
     * Table name to flag: true means re-validate, false means unchanged. Entries are written
     * through setTableInvalid and setTableValid, whose containsKey guards keep the first value
     * written for a name.
     */
    private Map<String, Boolean> entityMap;
    /**
     * Normalized unique key name to changed flag; true for keys that differ, were removed or were
     * added.
     */
    private Map<String, Boolean> ukMap;
    /**
     * Normalized domain name to changed flag; validateColumns reads it, so it must be filled
     * before entities are compared.
     */
    private Map<String, Boolean> domainMap;
    /**
     * Normalized relationship name to changed flag, filled the same way as ukMap.
     */
    private Map<String, Boolean> relationshipMap;
    /**
     * Data set name to flag, where true means re-validate. setDataSetInvalid and
     * setDataSetsInvalidFromTable overwrite the entry, while setDataSetValid only fills an absent
     * one.
     */
    private Map<String, Boolean> dataSetMap;
    /**
     * Collected reasons per normalized name. Tables and data sets share this one map, and each
     * name keeps a set, so an identical message is stored once.
     */
    private Map<String, Set<String>> entityMsgMap;

    /**
     * Child table to parent tables, taken from the new model's relationships; setTableInvalid
     * walks it upwards.
     */
    private MultiHashMap<String, String> table2relationshipParentMap;
    /**
     * Table to the SQL data sets whose source refers to it through a $table_...$ token.
     */
    private MultiHashMap<String, String> table2affectedDataSetNameMap;


    /**
     * Unwraps both configuration models, sizes the flag maps and precomputes the two lookup maps.
     * No comparison runs until revalidationNeeded is called.
     */
    public RdmRevalidationChecker(RdmConfigurationModel oldModel, RdmConfigurationModel newModel) {
        this.oldModel = oldModel.getModel();
        this.newModel = newModel.getModel();
        this.oldValidators = oldModel.getValidatorsConfig();
        this.newValidators = newModel.getValidatorsConfig();

        // Initial capacities use the larger of the old and new counts, since a name may exist on
        // only one side.
        entityMap = new HashMap<>(Math.max(this.oldModel.getEntities().length, this.newModel.getEntities().length));
        ukMap = new HashMap<>(Math.max(this.oldModel.getUniqueKeys().length, this.newModel.getUniqueKeys().length));
        domainMap = new HashMap<>(Math.max(this.oldModel.getDomains().length, this.newModel.getDomains().length));
        relationshipMap = new HashMap<>(Math.max(this.oldModel.getRelationships().length, this.newModel.getRelationships().length));
        // Data set capacity uses only the new model's count, so removed data sets may grow the map
        // beyond it.
        dataSetMap = new HashMap<>(this.newModel.getDataSets().length);
        entityMsgMap = new HashMap<>();

        // Both lookup maps are built from newModel alone, so a relationship or data set that
        // exists only in the old model never propagates an invalidation.
        this.table2relationshipParentMap = calculateRelations();
        this.table2affectedDataSetNameMap = calculateDataSets();
    }

    /**
     * Runs every comparison in a fixed order and collects the flags. Unique keys, relationships
     * and validator changes mark tables invalid before validateEntities marks unchanged entities
     * valid; those valid marks are then skipped for already-invalid tables.
     */
    public RdmRevalidationResult revalidationNeeded() {
        validateUniqueKeys();
        validateRelationships();
        // Must precede validateEntities, because validateColumns unboxes domainMap entries for
        // each column's domain.
        validateDomains();
        validateValidatedEntities();
        validateEntities();
        // Runs last among the steps, so data sets already invalidated through an affected table
        // stay invalid when setDataSetValid meets them.
        validateDataSets();
        // calculateLabels is computed here, from the new model's entities, after all flags are
        // set.
        return new RdmRevalidationResult(entityMap, ukMap, domainMap, relationshipMap, entityMsgMap, calculateLabels(), dataSetMap);
    }

    /**
     * Flags each unique key and invalidates the entity it belongs to when the key changed,
     * disappeared or appeared.
     */
    private void validateUniqueKeys() {
        // Keys pair by normalized name, so a case-only rename is treated as the same key.
        // RdmRevalidationMatcher then compares the primary flag, the column list and the entity.
        Synchronizer<RdmUniqueKeyConfig, RdmUniqueKeyConfig> synchronizer = new Synchronizer<>(RdmRevalidationMatcher::matches, new Synchronizer.ISyncKey<RdmUniqueKeyConfig, RdmUniqueKeyConfig, String>() {
            @Override
            public String getLeftKey(RdmUniqueKeyConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmUniqueKeyConfig right) {
                return normalizeName(right.getName());
            }
        });

        Synchronizer.SyncResult<RdmUniqueKeyConfig, RdmUniqueKeyConfig> result = synchronizer.synchronize(Arrays.asList(oldModel.getUniqueKeys()), Arrays.asList(newModel.getUniqueKeys()));

        // Pairs that pass the matcher record false and touch no table.
        for (Map.Entry<RdmUniqueKeyConfig, RdmUniqueKeyConfig> entry : result.getIdentical().entrySet()) {
            ukMap.put(normalizeName(entry.getValue().getName()), false);
        }

        // Pairs found under both names but failing the matcher: the key is flagged and the new
        // config's entity is invalidated.
        for (Map.Entry<RdmUniqueKeyConfig, RdmUniqueKeyConfig> entry : result.getMatched().entrySet()) {
            ukMap.put(normalizeName(entry.getValue().getName()), true);
            setTableInvalid(normalizeName(entry.getValue().getEntity()), createMessage(entry.getValue()));
        }

        // Keys present only in the old model: the entity named in the old config is invalidated,
        // even if that entity no longer exists.
        for (RdmUniqueKeyConfig entry : result.getOnlyLeft()) {
            ukMap.put(normalizeName(entry.getName()), true);
            setTableInvalid(normalizeName(entry.getEntity()), createMessage(entry));
        }

        // Keys added in the new model invalidate their entity the same way.
        for (RdmUniqueKeyConfig entry : result.getOnlyRight()) {
            ukMap.put(normalizeName(entry.getName()), true);
            setTableInvalid(normalizeName(entry.getEntity()), createMessage(entry));
        }
    }

    /**
     * Same pattern as validateUniqueKeys, but the invalidated table is the relationship's child
     * entity. setTableInvalid then cascades to that child's parents in the new model.
     */
    private void validateRelationships() {
        Synchronizer<RdmRelationshipConfig, RdmRelationshipConfig> synchronizer = new Synchronizer<>(RdmRevalidationMatcher::matches, new Synchronizer.ISyncKey<RdmRelationshipConfig, RdmRelationshipConfig, String>() {
            @Override
            public String getLeftKey(RdmRelationshipConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmRelationshipConfig right) {
                return normalizeName(right.getName());
            }
        });

        // The matcher compares lookup type, parent and child names, column pairs, orders and
        // filter SQL.
        Synchronizer.SyncResult<RdmRelationshipConfig, RdmRelationshipConfig> result = synchronizer.synchronize(Arrays.asList(oldModel.getRelationships()), Arrays.asList(newModel.getRelationships()));

        for (Map.Entry<RdmRelationshipConfig, RdmRelationshipConfig> entry : result.getIdentical().entrySet()) {
            relationshipMap.put(normalizeName(entry.getValue().getName()), false);
        }

        for (Map.Entry<RdmRelationshipConfig, RdmRelationshipConfig> entry : result.getMatched().entrySet()) {
            relationshipMap.put(normalizeName(entry.getValue().getName()), true);
            // For a matched pair only the new child entity is invalidated; if the child was
            // renamed, the old child is not marked.
            setTableInvalid(normalizeName(entry.getValue().getChildEntity()), createMessage(entry.getValue()));
        }

        // A removed relationship invalidates its former child table, which may still exist in the
        // new model.
        for (RdmRelationshipConfig entry : result.getOnlyLeft()) {
            relationshipMap.put(normalizeName(entry.getName()), true);
            setTableInvalid(normalizeName(entry.getChildEntity()), createMessage(entry));
        }

        for (RdmRelationshipConfig entry : result.getOnlyRight()) {
            relationshipMap.put(normalizeName(entry.getName()), true);
            setTableInvalid(normalizeName(entry.getChildEntity()), createMessage(entry));
        }
    }

    /**
     * Only records domain flags and marks no table directly. Tables feel a domain change through
     * validateColumns, where a flagged domain makes the column comparison fail.
     */
    private void validateDomains() {
        Synchronizer<RdmDomainConfig, RdmDomainConfig> synchronizer = new Synchronizer<>(RdmRevalidationMatcher::matches, new Synchronizer.ISyncKey<RdmDomainConfig, RdmDomainConfig, String>() {
            @Override
            public String getLeftKey(RdmDomainConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmDomainConfig right) {
                return normalizeName(right.getName());
            }
        });

        Synchronizer.SyncResult<RdmDomainConfig, RdmDomainConfig> result = synchronizer.synchronize(Arrays.asList(oldModel.getDomains()), Arrays.asList(newModel.getDomains()));

        // A domain that passes every attribute check in the matcher records false.
        for (Map.Entry<RdmDomainConfig, RdmDomainConfig> entry : result.getIdentical().entrySet()) {
            domainMap.put(normalizeName(entry.getValue().getName()), false);
        }

        // Changed, removed and added domains all record true, so a column still referring to a
        // removed domain name also counts as affected.
        for (Map.Entry<RdmDomainConfig, RdmDomainConfig> entry : result.getMatched().entrySet()) {
            domainMap.put(normalizeName(entry.getValue().getName()), true);
        }

        for (RdmDomainConfig entry : result.getOnlyLeft()) {
            domainMap.put(normalizeName(entry.getName()), true);
        }

        for (RdmDomainConfig entry : result.getOnlyRight()) {
            domainMap.put(normalizeName(entry.getName()), true);
        }
    }


    /**
     * Compares the columns of one old/new entity pair and returns true only if no column differs,
     * disappeared or appeared. Each difference adds a message for the new entity, but the table is
     * only marked invalid by validateEntities when this returns false.
     */
    private boolean validateColumns(RdmEntityConfig oldEntity, RdmEntityConfig newEntity) {
        // Counters shared across every column pair of this entity: index 0 counts old columns
        // whose domain is flagged as changed, index 1 counts new columns whose domain is flagged,
        // index 2 counts attribute mismatches.
        int[] code = {0, 0, 0};
        // The comparator keeps checking after the first failure so that every applicable counter
        // is incremented. For example, a column whose domain changed on both sides and whose size
        // also changed adds one to each counter.
        Synchronizer<RdmColumnConfig, RdmColumnConfig> synchronizer = new Synchronizer<>((left, right) -> {
            boolean ret = true;
            // get is unboxed directly, so every column's normalized domain name must already be a
            // key in domainMap.
            if (domainMap.get(normalizeName(left.getDomain()))) {
                code[0]++;
                ret = false;
            }
            if (domainMap.get(normalizeName(right.getDomain()))) {
                code[1]++;
                ret = false;
            }
            // Attribute comparison goes through RdmRevalidationMatcher.matches for columns.
            if (!RdmRevalidationMatcher.matches(left, right)) {
                code[2]++;
                ret = false;
            }
            return ret;
        }, new Synchronizer.ISyncKey<RdmColumnConfig, RdmColumnConfig, String>() {
            @Override
            public String getLeftKey(RdmColumnConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmColumnConfig right) {
                return normalizeName(right.getName());
            }
        });

        // Synchronizing the columns fills the code counters before any message below is built.
        Synchronizer.SyncResult<RdmColumnConfig, RdmColumnConfig> result = synchronizer.synchronize(Arrays.asList(oldEntity.getColumns()), Arrays.asList(newEntity.getColumns()));

        // Every message carries the final counters for the whole entity. For example, one
        // domain-affected column plus one resized column give both messages the suffix "[1, 1, 1]"
        // when that domain is flagged on both sides.
        for (Map.Entry<RdmColumnConfig, RdmColumnConfig> entry : result.getMatched().entrySet()) {
            addMessage(newEntity.getName(), createMessage(entry.getValue(), code));
        }

        for (RdmColumnConfig entry : result.getOnlyLeft()) {
            addMessage(newEntity.getName(), createMessage(entry, code));
        }

        for (RdmColumnConfig entry : result.getOnlyRight()) {
            addMessage(newEntity.getName(), createMessage(entry, code));
        }

        // Identical columns are the only ones that do not count against the entity.
        return result.getMatched().size() == 0 && result.getOnlyRight().size() == 0 && result.getOnlyLeft().size() == 0;
    }

    /**
     * Compares entities by normalized name. A pair is identical only if its columns all match and
     * its business-dates settings match; every other pair, and each entity that exists on only one
     * side, is marked invalid.
     */
    private void validateEntities() {
        // Counters shared by all entity pairs: index 0 counts pairs with column differences, index
        // 1 counts pairs whose entity-level settings differ.
        int[] code = {0, 0};
        // validateColumns runs inside the comparator, so column messages are added during
        // synchronize itself.
        Synchronizer<RdmEntityConfig, RdmEntityConfig> synchronizer = new Synchronizer<>((left, right) -> {
            boolean ret = true;
            if (!validateColumns(left, right)) {
                code[0]++;
                ret = false;
            }
            // The entity-level matcher looks only at business-dates columns; columns are covered
            // by the preceding call.
            if (!RdmRevalidationMatcher.matches(left, right)) {
                code[1]++;
                ret = false;
            }
            return ret;
        }, new Synchronizer.ISyncKey<RdmEntityConfig, RdmEntityConfig, String>() {
            @Override
            public String getLeftKey(RdmEntityConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmEntityConfig right) {
                return normalizeName(right.getName());
            }
        });

        // Synchronizing fills the code counters, so the messages created below all show the totals
        // for the whole model, for example "[2, 0]" when two entities had column changes.
        Synchronizer.SyncResult<RdmEntityConfig, RdmEntityConfig> result = synchronizer.synchronize(Arrays.asList(oldModel.getEntities()), Arrays.asList(newModel.getEntities()));


        // Invalid entries are written before the identical loop, so a parent reached by cascade
        // here is never overwritten by setTableValid.
        for (Map.Entry<RdmEntityConfig, RdmEntityConfig> entry : result.getMatched().entrySet()) {
            setTableInvalid(normalizeName(entry.getValue().getName()), createMessage(entry.getValue(), code));
        }

        for (RdmEntityConfig entry : result.getOnlyLeft()) {
            setTableInvalid(normalizeName(entry.getName()), createMessage(entry, code));
        }

        for (RdmEntityConfig entry : result.getOnlyRight()) {
            setTableInvalid(normalizeName(entry.getName()), createMessage(entry, code));
        }

        // setTableValid skips tables already flagged by the unique key, relationship, validator or
        // cascade steps, so an entity that is identical here can still be reported as changed.
        for (Map.Entry<RdmEntityConfig, RdmEntityConfig> entry : result.getIdentical().entrySet()) {
            setTableValid(normalizeName(entry.getValue().getName()));
        }
    }

    /**
     * Compares data set definitions by normalized name and flags changed, removed and added ones.
     * Unchanged ones are marked valid only if no affected table has already flagged them.
     */
    private void validateDataSets() {
        Synchronizer<RdmDataSetConfig, RdmDataSetConfig> synchronizer = new Synchronizer<>(RdmRevalidationMatcher::matches, new Synchronizer.ISyncKey<RdmDataSetConfig, RdmDataSetConfig, String>() {
            @Override
            public String getLeftKey(RdmDataSetConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmDataSetConfig right) {
                return normalizeName(right.getName());
            }
        });

        // The matcher checks columns, order columns, the source and the business-dates settings.
        Synchronizer.SyncResult<RdmDataSetConfig, RdmDataSetConfig> result = synchronizer.synchronize(Arrays.asList(oldModel.getDataSets()), Arrays.asList(newModel.getDataSets()));

        // setDataSetInvalid overwrites any earlier value and adds a "changes in DataSet config."
        // message.
        for (Map.Entry<RdmDataSetConfig, RdmDataSetConfig> entry : result.getMatched().entrySet()) {
            setDataSetInvalid(normalizeName(entry.getValue().getName()));
        }

        for (RdmDataSetConfig entry : result.getOnlyLeft()) {
            setDataSetInvalid(normalizeName(entry.getName()));
        }

        for (RdmDataSetConfig entry : result.getOnlyRight()) {
            setDataSetInvalid(normalizeName(entry.getName()));
        }

        // Runs after every invalid mark in this method, because setDataSetValid never replaces an
        // existing entry.
        for (Map.Entry<RdmDataSetConfig, RdmDataSetConfig> entry : result.getIdentical().entrySet()) {
            setDataSetValid(normalizeName(entry.getValue().getName()));
        }
    }


    /**
     * Compares validator settings per entity and invalidates the table when its validators
     * changed, were removed or were added. Identical entries are not recorded, so those tables get
     * their flag from the later entity comparison.
     */
    private void validateValidatedEntities() {
        // The three checks short-circuit: the validated-entity matcher only checks for null and
        // class, then the validator arrays are compared in order, and only then the table
        // validators.
        Synchronizer<RdmValidatedEntityConfig, RdmValidatedEntityConfig> synchronizer = new Synchronizer<>((left, right) -> RdmRevalidationMatcher.matches(left, right) &&
                RdmRevalidationMatcher.matches(left.getValidators(), right.getValidators()) &&
                validateEntityTableValidators(left.getTableValidators(), right.getTableValidators()), new Synchronizer.ISyncKey<RdmValidatedEntityConfig, RdmValidatedEntityConfig, String>() {
            @Override
            public String getLeftKey(RdmValidatedEntityConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmValidatedEntityConfig right) {
                return normalizeName(right.getName());
            }
        });

        // Reads the separate validators configuration, not the model, so validator changes can
        // invalidate a table whose definition is unchanged.
        Synchronizer.SyncResult<RdmValidatedEntityConfig, RdmValidatedEntityConfig> result = synchronizer.synchronize(Arrays.asList(oldValidators.getEntities()), Arrays.asList(newValidators.getEntities()));

        // Matched entries take the new config's name, which pairs by normalized name with the old
        // one.
        for (Map.Entry<RdmValidatedEntityConfig, RdmValidatedEntityConfig> entry : result.getMatched().entrySet()) {
            setTableInvalid(normalizeName(entry.getValue().getName()), createMessage(entry.getValue()));
        }

        for (RdmValidatedEntityConfig entry : result.getOnlyLeft()) {
            setTableInvalid(normalizeName(entry.getName()), createMessage(entry));
        }

        for (RdmValidatedEntityConfig entry : result.getOnlyRight()) {
            setTableInvalid(normalizeName(entry.getName()), createMessage(entry));
        }
    }

    /**
     * Returns true only when every table validator has an identical counterpart under the same
     * normalized name. Any change, removal or addition makes it false.
     */
    private boolean validateEntityTableValidators(RdmTableValidatorConfig[] oldTableValidators, RdmTableValidatorConfig[] newTableValidators) {
        Synchronizer<RdmTableValidatorConfig, RdmTableValidatorConfig> synchronizer = new Synchronizer<>(RdmRevalidationMatcher::matches, new Synchronizer.ISyncKey<RdmTableValidatorConfig, RdmTableValidatorConfig, String>() {
            @Override
            public String getLeftKey(RdmTableValidatorConfig left) {
                return normalizeName(left.getName());
            }

            @Override
            public String getRightKey(RdmTableValidatorConfig right) {
                return normalizeName(right.getName());
            }
        });

        Synchronizer.SyncResult<RdmTableValidatorConfig, RdmTableValidatorConfig> result = synchronizer.synchronize(Arrays.asList(oldTableValidators), Arrays.asList(newTableValidators));

        // Matched here means paired by name but not identical, so any such pair fails the check.
        return result.getMatched().size() == 0 && result.getOnlyLeft().size() == 0 && result.getOnlyRight().size() == 0;
    }

    /**
     * Marks a table for re-validation, invalidates the data sets that read it, and recurses into
     * its parents from the new model's relationships.
     */
    private void setTableInvalid(String tableName, String message) {
        // The message is stored even when the table is already marked, so each distinct cause
        // appears in the result.
        addMessage(tableName, message);
        // This guard stops the recursion. Without it, a relationship cycle such as A child of B
        // and B child of A would recurse forever; a table is processed at most once.
        if (entityMap.containsKey(tableName)) {
            return;
        }
        // The flag is set before the data set and parent steps, so a cascade coming back to this
        // table stops at the guard above.
        entityMap.put(tableName, true);

        // Data set invalidation happens for every newly marked table, including parents reached by
        // cascade.
        setDataSetsInvalidFromTable(tableName);

        // No entry means the table is not the child of any relationship in the new model.
        List<String> parents = table2relationshipParentMap.get(tableName);
        if (parents == null) {
            return; // table does not have any parent
        }
        //setting each parent table to be revalidated and so all possible relationship parents.
        for(String parent : table2relationshipParentMap.get(tableName)) {
            // Each parent gets a message naming the child that caused it; grandparents follow
            // through the recursive call.
            setTableInvalid(parent, createMessage("being parent table of marked table '" + tableName + "'."));
        }
    }

    /**
     * Records a table as unchanged only if no earlier step has flagged it.
     */
    private void setTableValid(String tableName) {
        if (entityMap.containsKey(tableName)) {
            return;
        }
        entityMap.put(tableName, false);
    }

    /**
     * Unconditionally flags a data set whose own definition differs, and records why.
     */
    private void setDataSetInvalid(String dataSetName) {
        dataSetMap.put(dataSetName, true);
        addMessage(dataSetName, createMessage("changes in DataSet config."));
    }

    /**
     * Invalidates every SQL data set whose source references the table. Tables not referenced by
     * any data set have no entry and are skipped.
     */
    private void setDataSetsInvalidFromTable(String tableName) {
        if (table2affectedDataSetNameMap.containsKey(tableName)) {
            for (String dataSet : table2affectedDataSetNameMap.get(tableName)) {
                dataSetMap.put(dataSet, true);
                addMessage(dataSet, createMessage("changes in affecting table '" + tableName + "'."));
            }
        }
    }

    /**
     * Fills an absent entry only, so invalidations from affected tables survive.
     */
    private void setDataSetValid(String dataSetName) {
        if (dataSetMap.containsKey(dataSetName)) {
            return;
        }
        dataSetMap.put(dataSetName, false);
    }

    /**
     * @return Map (child entity name -> parent entity names).
     */
    private MultiHashMap<String, String> calculateRelations() {
        // A child with several relationships collects all of its parents under one key.
        MultiHashMap<String, String> ret = new MultiHashMap<>();
        for(RdmRelationshipConfig relation : newModel.getRelationships()) {
            ret.put(normalizeName(relation.getChildEntity()), normalizeName(relation.getParentEntity()));
        }
        return ret;
    }


    /**
     * @return Map (entity name -> data set name)
     */
    private MultiHashMap<String, String> calculateDataSets() {
        // Only SQL sources are inspected; other source kinds, such as constant CSV data, reference
        // no tables and get no entry.
        MultiHashMap<String, String> ret = new MultiHashMap<>();
        for(RdmDataSetConfig dataSetConfig : newModel.getDataSets()) {
            IRdmDataSetSourceConfig config = dataSetConfig.getSource();
            if (config instanceof RdmSqlDataSetConfig) {
                for (String table : parseDataSetTables(((RdmSqlDataSetConfig) config).getSqlSource())) {
                    // The table name parsed from the SQL is normalized, so it lines up with the
                    // normalized names passed to setTableInvalid.
                    ret.put(normalizeName(table), normalizeName(dataSetConfig.getName()));
                }
            }
        }
        return ret;
    }


    /**
     * @return Map (entity name -> entity label)
     */
    private Map<String, String> calculateLabels() {
        // Keys are normalized names and values the raw labels; entities found only in the old
        // model have no label.
        Map<String, String> ret = new HashMap<>();
        for(RdmEntityConfig entityConfig : newModel.getEntities()) {
            ret.put(normalizeName(entityConfig.getName()), entityConfig.getLabel());
        }
        return ret;
    }

    /**
     * Extracts the table names from $table_<name>$ tokens in a data set's SQL; the Set drops
     * repeated references.
     */
    private Set<String> parseDataSetTables(String sqlSource) {
        Set<String> ret = new HashSet<>();

        // The name part allows only ASCII letters and digits, so a name with an underscore after
        // the prefix does not match the pattern.
        Pattern pattern = Pattern.compile("\\$table_[a-zA-Z0-9]*\\$");
        Matcher matcher = pattern.matcher(sqlSource);

        while (matcher.find()) {
            // For example, "$table_Country$" has its dollar signs removed to give "table_Country",
            // split on "table_" gives "" and "Country", and index 1 yields "Country".
            ret.add(matcher.group().replace("$", "").split("table_")[1]);
        }
        return ret;
    }

    /**
     * Builds the reason text from the kind of config that caused it. Unique keys, columns and
     * relationships include their name, entities and validated entities give a fixed phrase, and a
     * String is appended as given.
     */
    private String createMessage(Object o) {
        String def = "Caused by ";

        // Null and unrecognized types both fall back to "Caused by unknown.".
        if(o == null) {
            return def + "unknown.";
        }

        if (o instanceof RdmUniqueKeyConfig) {
            return def + "UK '" + ((RdmUniqueKeyConfig) o).getName() + "'.";
        } else if (o instanceof RdmColumnConfig) {
            return def + "column (or domain) '" + ((RdmColumnConfig) o).getName() + "'.";
        } else if (o instanceof RdmEntityConfig) {
            return def + "changes in entity definition.";
        } else if (o instanceof RdmRelationshipConfig) {
            return def + "relationship '" + ((RdmRelationshipConfig) o).getName() + "'.";
        } else if (o instanceof RdmValidatedEntityConfig) {
            return def + "changes in entity validators.";
        } else if (o instanceof String) {
            // Used for cascade messages, for example "Caused by being parent table of marked table
            // 'city'.".
            return def + o;
        }

        return def + "unknown.";
    }

    /**
     * Appends the counter array in Arrays.toString form, for example "Caused by changes in entity
     * definition. [1, 0]".
     */
    private String createMessage(Object o, int[] code) {
        return createMessage(o) + " " + Arrays.toString(code);
    }

    /**
     * Normalizes the key itself, because validateColumns passes the raw entity name while other
     * callers pass normalized names.
     */
    private void addMessage(String tableName, String message) {
        entityMsgMap.computeIfAbsent(normalizeName(tableName), key -> new HashSet<>()).add(message);
    }

    /**
     * Wraps both names in CaseCapableString, built with the flag true, and compares them with its
     * equals; used by the domain and column matchers.
     */
    private static boolean namesEquals(String left, String right) {
        CaseCapableString leftName = new CaseCapableString(left, true);
        CaseCapableString rightName = new CaseCapableString(right, true);
        return leftName.equals(rightName);
    }


    /**
     * Immutable holder of the flag maps produced by the checker. It keeps the same map references
     * it is given, and the getters derive name sets by filtering on the flag.
     */
    public static class RdmRevalidationResult {

        private final Map<String, Boolean> tableMap;
        private final Map<String, Boolean> ukMap;
        private final Map<String, Boolean> domainMap;
        private final Map<String, Boolean> relationshipMap;
        private final Map<String, Boolean> dataSetMap;
        private final Map<String, Set<String>> entityMsgMap;
        private final Map<String, String> table2LabelMap;

        /**
         * entityMsgMap comes before table2LabelMap and dataSetMap last, which differs from the
         * field order, so argument order matters for callers.
         */
        public RdmRevalidationResult(Map<String, Boolean> tableMap, Map<String, Boolean> ukMap, Map<String, Boolean> domainMap, Map<String, Boolean> relationshipMap, Map<String, Set<String>> entityMsgMap, Map<String, String> table2LabelMap, Map<String, Boolean> dataSetMap) {
            this.tableMap = tableMap;
            this.ukMap = ukMap;
            this.domainMap = domainMap;
            this.relationshipMap = relationshipMap;
            this.entityMsgMap = entityMsgMap;
            this.table2LabelMap = table2LabelMap;
            this.dataSetMap = dataSetMap;
        }

        /**
         * Returns tables flagged true, ordered by label and then by name.
         */
        public Set<String> getChangedTableNames() {
            // Tables without a label, such as ones found only in the old model, get their own name
            // inserted as the label, which also changes table2LabelMap. The natural-order
            // tie-break keeps two tables that share a label from being collapsed by the TreeSet:
            // with labels "City" for both "t1" and "t2", both names stay, in the order t1, t2.
            Set<String> ret = new TreeSet<>(Comparator.comparing((String o) -> table2LabelMap.computeIfAbsent(o, text -> text)).thenComparing(Comparator.naturalOrder()));
            for(Map.Entry<String, Boolean> entry : tableMap.entrySet()) {
                if(entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        public Map<String, Set<String>> getEntityMsgMap() {
            return entityMsgMap;
        }

        /**
         * Same ordering as getChangedTableNames, applied to tables flagged false.
         */
        public Set<String> getUnchangedTableNames() {
            Set<String> ret = new TreeSet<>(Comparator.comparing((String o) -> table2LabelMap.computeIfAbsent(o, text -> text)).thenComparing(Comparator.naturalOrder()));
            for(Map.Entry<String, Boolean> entry : tableMap.entrySet()) {
                if(!entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        /**
         * The sets returned from here on are HashSets, so their iteration order is unspecified.
         */
        public Set<String> getUnchangedDataSets() {
            Set<String> ret = new HashSet<>();
            for(Map.Entry<String, Boolean> entry : dataSetMap.entrySet()) {
                if(!entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        /**
         * Unique keys flagged true, which covers changed, removed and added keys.
         */
        public Set<String> getChangedUKNames() {
            Set<String> ret = new HashSet<>();
            for(Map.Entry<String, Boolean> entry : ukMap.entrySet()) {
                if(entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        public Set<String> getChangedDomainNames() {
            Set<String> ret = new HashSet<>();
            for(Map.Entry<String, Boolean> entry : domainMap.entrySet()) {
                if(entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        public Set<String> getChangedRelationshipNames() {
            Set<String> ret = new HashSet<>();
            for(Map.Entry<String, Boolean> entry : relationshipMap.entrySet()) {
                if(entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }

        public Set<String> getChangedDataSetNames() {
            Set<String> ret = new HashSet<>();
            for(Map.Entry<String, Boolean> entry : dataSetMap.entrySet()) {
                if(entry.getValue())
                    ret.add(entry.getKey());
            }
            return ret;
        }
    }

    /**
     * Comparators used by the Synchronizer instances, one overload per config type. Each one first
     * asks checkObjects for a quick verdict and compares fields only when that returns null.
     */
    protected static class RdmRevalidationMatcher {

        /**
         * Column lists are compared in order by normalized name. The entity name is compared
         * exactly, so a change of case alone counts as a difference.
         */
        protected static boolean matches(RdmUniqueKeyConfig left, RdmUniqueKeyConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // Short-circuits on the first differing attribute.
            return left.isPrimary() == right.isPrimary() &&
                    matches(left.getColumns(), right.getColumns()) &&
                    Objects.equals(left.getEntity(), right.getEntity());
        }
        /**
         * Relationships match only if the lookup type, both entity names, the column pairs, the
         * orders and the filter's native SQL all match; column pairs and orders must keep their
         * positions.
         */
        protected static boolean matches(RdmRelationshipConfig left, RdmRelationshipConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            return left.getLookupType() == right.getLookupType() &&
                    Objects.equals(left.getParentEntity(), right.getParentEntity()) &&
                    Objects.equals(left.getChildEntity(), right.getChildEntity()) &&
                    matches(left.getColumns(), right.getColumns()) &&
                    matches(left.getOrders(), right.getOrders()) &&
                    matches(left.getFilter(), right.getFilter());
        }
        /**
         * A domain change covers its name (through CaseCapableString), validation rules, sizes,
         * type, FK table and list-of-values source.
         */
        protected static boolean matches(RdmDomainConfig left, RdmDomainConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // The name check compares through CaseCapableString rather than the exact name check
            // the column matcher adds.
            return namesEquals(left.getName(), right.getName()) &&
                    Objects.equals(left.getRegex(), right.getRegex()) &&
                    Objects.equals(left.getMax(), right.getMax()) &&
                    Objects.equals(left.getMin(), right.getMin()) &&
                    Objects.equals(left.getSize(), right.getSize()) &&
                    left.getType() == right.getType() &&
                    matches(left.getFkTable(), right.getFkTable()) &&
                    matches(left.getLov(), right.getLov()) &&
                    Objects.equals(left.getDbTypeSize(), right.getDbTypeSize()) &&
                    Objects.equals(left.getPrecision(), right.getPrecision());
        }
        /**
         * Compares the name both through CaseCapableString and exactly, so any difference in the
         * exact name string counts as a change.
         */
        protected static boolean matches(RdmColumnConfig left, RdmColumnConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // Domain equality here is exact; whether the domain itself changed is handled
            // separately through domainMap in validateColumns.
            return namesEquals(left.getName(), right.getName()) &&
                    left.isRequired() == right.isRequired() &&
                    left.isGenerated() == right.isGenerated() &&
                    Objects.equals(left.getName(), right.getName()) &&
                    left.getType() == right.getType() &&
                    Objects.equals(left.getSize(), right.getSize()) &&
                    Objects.equals(left.getSystem(), right.getSystem()) &&
                    Objects.equals(left.getDomain(), right.getDomain());
        }
        /**
         * Only business-dates settings are compared at entity level; columns are compared by
         * validateColumns.
         */
        protected static boolean matches(RdmEntityConfig left, RdmEntityConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // Two entities without business-dates settings (both null) match through checkObjects.
            return matches(left.getBusinessDatesColumns(), right.getBusinessDatesColumns());
        }

        /**
         * Data sets match only if their columns, order columns, source and business-dates settings
         * all match, with the columns compared in order.
         */
        protected static boolean matches(RdmDataSetConfig left, RdmDataSetConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            boolean ret = matches(left.getColumns(), right.getColumns()) &&
                    matches(left.getOrderColumns(), right.getOrderColumns()) &&
                    matches(left.getSource(), right.getSource()) &&
                    matches(left.getBusinessDatesColumns(), right.getBusinessDatesColumns());
            return ret;
        }

        /**
         * Non-null configs of the same class always match here; their validator lists are compared
         * by the caller's comparator.
         */
        protected static boolean matches(RdmValidatedEntityConfig left, RdmValidatedEntityConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // Reached only when both are non-null and of the same class.
            return true;
        }

        /**
         * Only SQL select validators are compared field by field. Any other pair of distinct,
         * non-null instances of the same class returns false, so their entities are always treated
         * as changed.
         */
        protected static boolean matches(RdmTableValidatorConfig left, RdmTableValidatorConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // The template is compared with Objects.equals and the table list with Arrays.equals,
            // so order matters within the table list.
            if(left instanceof RdmSqlSelectValidator && right instanceof RdmSqlSelectValidator) {
                RdmSqlSelectValidator leftSelect = (RdmSqlSelectValidator) left;
                RdmSqlSelectValidator rightSelect = (RdmSqlSelectValidator) right;
                return Objects.equals(leftSelect.getSqlTemplate(), rightSelect.getSqlTemplate()) &&
                        Arrays.equals(leftSelect.getTablesInSql(), rightSelect.getTablesInSql());
            }
            // Reached for same-class validators other than RdmSqlSelectValidator.
            return false;
        }

        private static boolean matches(RdmFilterConfig left, RdmFilterConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            return Objects.equals(left.getNativeSql(), right.getNativeSql());
        }

        private static boolean matches(RdmDomainFkTableConfig left, RdmDomainFkTableConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            return Objects.equals(normalizeName(left.getName()), normalizeName(right.getName())) &&
                    matches(left.getFilter(), right.getFilter());
        }

        private static boolean matches(RdmLovConfig left, RdmLovConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            return Objects.equals(left.getEntity(), right.getEntity()) &&
                    Objects.equals(left.getColumn(), right.getColumn());
        }

        private static boolean matches(RdmBusinessDatesColumnsConfig left, RdmBusinessDatesColumnsConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            return Objects.equals(left.getFromColumn(), right.getFromColumn()) &&
                    Objects.equals(left.getToColumn(), right.getToColumn()) &&
                    Objects.equals(left.getFromInfinity(), right.getFromInfinity()) &&
                    Objects.equals(left.getToInfinity(), right.getToInfinity()) &&
                    left.getFromToDifference() == right.getFromToDifference();
        }

        /**
         * Compares data set sources by kind. Constant sources must match in CSV content and every
         * parsing setting, while SQL sources must match in their SQL text and incremental-support
         * flag.
         */
        private static boolean matches(IRdmDataSetSourceConfig left, IRdmDataSetSourceConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }
            // checkObjects has already made sure both sides have the same class, so mixed kinds
            // never get here.
            if (left instanceof RdmConstantDataSetSourceConfig &&
                    right instanceof RdmConstantDataSetSourceConfig) {
                RdmConstantDataSetSourceConfig leftConstant = (RdmConstantDataSetSourceConfig) left;
                RdmConstantDataSetSourceConfig rightConstant = (RdmConstantDataSetSourceConfig) right;
                return Objects.equals(leftConstant.getCsvData(), rightConstant.getCsvData()) &&
                        leftConstant.getMaximalLength() == rightConstant.getMaximalLength() &&
                        Objects.equals(leftConstant.getLineSeparator(), rightConstant.getLineSeparator()) &&
                        Objects.equals(leftConstant.getFieldSeparator(), rightConstant.getFieldSeparator()) &&
                        Objects.equals(leftConstant.getStringQualifier(), rightConstant.getStringQualifier()) &&
                        Objects.equals(leftConstant.getStringQualifierEscape(), rightConstant.getStringQualifierEscape()) &&
                        Objects.equals(leftConstant.getEncoding(), rightConstant.getEncoding());
            } else if (left instanceof RdmSqlDataSetConfig &&
                    right instanceof RdmSqlDataSetConfig) {
                RdmSqlDataSetConfig leftSql = (RdmSqlDataSetConfig) left;
                RdmSqlDataSetConfig rightSql = (RdmSqlDataSetConfig) right;
                return leftSql.isSupportsIncremental() == rightSql.isSupportsIncremental() &&
                        Objects.equals(leftSql.getSqlSource(), rightSql.getSqlSource());
            }

            // Any other source class is treated as changed.
            return false;
        }

        /**
         * Validators match only when both are online validators with the same normalized name,
         * SOAP action, SOAP namespace and URL, or both are expression validators whose expressions
         * match position by position.
         */
        private static boolean matches(IRdmValidatorConfig left, IRdmValidatorConfig right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            // Class equality was already checked by checkObjects, so both sides are the same kind
            // here.
            if (left instanceof RdmDqcOnlineValidator &&
                    right instanceof RdmDqcOnlineValidator) {
                RdmDqcOnlineValidator leftOnline = (RdmDqcOnlineValidator) left;
                RdmDqcOnlineValidator rightOnline = (RdmDqcOnlineValidator) right;

                return Objects.equals(normalizeName(leftOnline.getName()), normalizeName(rightOnline.getName())) &&
                        Objects.equals(leftOnline.getSoapAction(), rightOnline.getSoapAction()) &&
                        Objects.equals(leftOnline.getSoapEnvNamespace(), rightOnline.getSoapEnvNamespace()) &&
                        Objects.equals(leftOnline.getUrl(), rightOnline.getUrl());
            } else if (left instanceof RdmDqcExpressionsValidator &&
                    right instanceof RdmDqcExpressionsValidator) {
                RdmDqcExpressionsValidator leftExpressions = (RdmDqcExpressionsValidator) left;
                RdmDqcExpressionsValidator rightExpressions = (RdmDqcExpressionsValidator) right;

                // The anonymous subclass only provides an instance on which to call the
                // interface's default method. Each validation compares its expression exactly and
                // its column by normalized name.
                return new MArrayMatcher<RdmDqcExpressionsValidator.RdmDqcExpressionValidatorConfig>() {}
                        .matches(
                                leftExpressions.getValidations(),
                                rightExpressions.getValidations(),
                                (leftValidation, rightValidation) -> Objects.equals(leftValidation.getDqcExpression(), rightValidation.getDqcExpression()) &&
                                        Objects.equals(normalizeName(leftValidation.getColumnName()), normalizeName(rightValidation.getColumnName()))
                        );
            }

            return false;
        }

        /**
         * Key columns match by normalized name at each position, so a reorder such as [a, b]
         * against [b, a] counts as a change.
         */
        private static boolean matches(RdmKeyColumnConfig[] left, RdmKeyColumnConfig[] right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            // checkObjects has already rejected arrays of different lengths.
            return new MArrayMatcher<RdmKeyColumnConfig>() {}.matches(
                    left, right,
                    (leftColumn, rightColumn) -> Objects.equals(normalizeName(leftColumn.getName()), normalizeName(rightColumn.getName()))
            );
        }

        /**
         * Each pair must keep both its parent and its child column name, compared after
         * normalization.
         */
        private static boolean matches(RdmRelationshipColumnPair[] left, RdmRelationshipColumnPair[] right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            return new MArrayMatcher<RdmRelationshipColumnPair>() {}.matches(
                    left, right,
                    (leftPair, rightPair) -> Objects.equals(normalizeName(leftPair.getParentKeyColumn()), normalizeName(rightPair.getParentKeyColumn())) &&
                            Objects.equals(normalizeName(leftPair.getChildKeyColumn()), normalizeName(rightPair.getChildKeyColumn()))
            );
        }

        /**
         * Order entries compare name and direction at each position, so flipping descending on one
         * column is a change.
         */
        private static boolean matches(RdmEntityConfig.RdmColumnOrderConfig[] left, RdmEntityConfig.RdmColumnOrderConfig[] right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            return new MArrayMatcher<RdmEntityConfig.RdmColumnOrderConfig>() {}.matches(
                    left, right,
                    (leftOrder, rightOrder) -> Objects.equals(normalizeName(leftOrder.getName()), normalizeName(rightOrder.getName())) &&
                            Objects.equals(leftOrder.isDesc(), rightOrder.isDesc())
            );
        }

        /**
         * Data set columns compare the source name exactly, the name after normalization, and the
         * type.
         */
        private static boolean matches(RdmDataSetColumnConfig[] left, RdmDataSetColumnConfig[] right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            return new MArrayMatcher<RdmDataSetColumnConfig>() {
            }.matches(
                    left, right,
                    (leftColumn, rightColumn) -> Objects.equals(leftColumn.getSourceName(), rightColumn.getSourceName()) &&
                            Objects.equals(normalizeName(leftColumn.getName()), normalizeName(rightColumn.getName())) &&
                            leftColumn.getType() == rightColumn.getType()
            );
        }

        /**
         * Validator arrays are compared element-wise with the single-validator overload.
         */
        private static boolean matches(IRdmValidatorConfig[] left, IRdmValidatorConfig[] right) {
            Boolean checkObjs = checkObjects(left, right);
            if (checkObjs != null) {
                return checkObjs;
            }

            // The method reference resolves to the IRdmValidatorConfig overload because the
            // element type is IRdmValidatorConfig.
            return new MArrayMatcher<IRdmValidatorConfig>() {}.matches(left, right, RdmRevalidationMatcher::matches);
        }

        /**
         * Three-state pre-check: true for the same reference (including both null), false when
         * only one is null or the classes differ, and null when the caller must compare fields.
         */
        private static Boolean checkObjects(Object left, Object right) {
            // Two nulls also end here, so two absent sub-configs count as matching.
            if (left == right) {
                return true;
            }
            if ((left == null) || (right == null)) {
                return false;
            }
            // Exact class comparison: a subclass instance never matches its superclass.
            if (left.getClass() != right.getClass()) {
                return false;
            }
            // For arrays only the lengths are checked here; per-element checks are left to
            // MArrayMatcher.
            if (left instanceof Object[] && right instanceof Object[]) {
                return checkArrays((Object[]) left, (Object[]) right);
            }
            // null tells the caller to go on with the field-by-field comparison.
            return null;
        }

        /**
         * Returns false for different lengths and null otherwise, so equal-length arrays still go
         * through element comparison.
         */
        private static Boolean checkArrays(Object[] left, Object[] right) {
            if (left.length != right.length) {
                return false;
            }
            return null;
        }

        /**
         * Position-wise array comparison, written as a default method so that callers can
         * instantiate it with an empty anonymous class.
         */
        interface MArrayMatcher<T> {
            /**
             * Callers must pass non-null arrays; the overloads above guarantee this through
             * checkObjects.
             */
            default boolean matches(T[] left, T[] right, MArrayMatcherFunction<T> elementMatcher) {
                if (left.length != right.length) {
                    return false;
                }
                // Stops at the first non-matching index; two empty arrays match.
                for (int i = 0; i < left.length; i++) {
                    if (!elementMatcher.apply(left[i], right[i])) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Element comparator for MArrayMatcher; a single abstract method, so lambdas and method
         * references fit.
         */
        @FunctionalInterface
        interface MArrayMatcherFunction<T> {
            boolean apply(T left, T right);
        }

    }

}
