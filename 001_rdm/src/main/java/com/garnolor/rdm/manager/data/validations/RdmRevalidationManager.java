package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.utils.RdmNames;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Carries what a configuration change leaves unchanged from the running configuration to the
 * boot of the new one: the data sets of the running configuration (the baseline) and the result
 * of comparing the two models. Unchanged tables skip validation at start, and unchanged data sets
 * keep their history tables. Without a comparison result nothing counts as unchanged.
 */
public class RdmRevalidationManager {
    private RdmRevalidationChecker.RdmRevalidationResult result;
    private RdmSqlDataSet[] oldDataSets = new RdmSqlDataSet[0];

    public void setResult(RdmRevalidationChecker.RdmRevalidationResult result) {
        this.result = result;
    }

    /**
     * Data sets of the running configuration, with the history tables they have built.
     */
    public void setOldDataSets(RdmSqlDataSet[] oldDataSets) {
        this.oldDataSets = oldDataSets == null ? new RdmSqlDataSet[0] : oldDataSets;
    }

    public Set<String> getUnchangedTableNames() {
        return result == null ? Collections.<String>emptySet() : result.getUnchangedTableNames();
    }

    /**
     * Per table, the reasons why it has to be validated again.
     */
    public Map<String, Set<String>> getEntityMessagesMap() {
        return result == null || result.getEntityMsgMap() == null ? new HashMap<>() : result.getEntityMsgMap();
    }

    /**
     * History of each unchanged old data set that has one, by data set name.
     */
    public Map<String, RdmHistoryCompareAsyncProducer> getUnchangedDataSetsHistoryConfigs() {
        Map<String, RdmHistoryCompareAsyncProducer> out = new HashMap<>();
        if (result == null) {
            return out;
        }
        Set<String> unchanged = result.getUnchangedDataSets();
        for (RdmSqlDataSet ds : oldDataSets) {
            if (unchanged.contains(RdmNames.normalizeName(ds.getName())) && ds.getHistory() != null) {
                out.put(ds.getName(), ds.getHistory());
            }
        }
        return out;
    }

    /**
     * SQL names of the temporary history tables of the unchanged data sets, which must survive the
     * dropping of temporary tables.
     */
    public Set<String> getUnchangedDataSetsTempTableNames() {
        Set<String> out = new HashSet<>();
        for (RdmHistoryCompareAsyncProducer h : getUnchangedDataSetsHistoryConfigs().values()) {
            if (h.getHistoryTable() != null) {
                out.add(h.getHistoryTable().getSqlName());
            }
        }
        return out;
    }
}
