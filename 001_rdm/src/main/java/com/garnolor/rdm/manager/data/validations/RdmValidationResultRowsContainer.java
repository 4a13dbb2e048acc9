/*
 * Groups the result containers of one table by row gpk. merge stores the first erroring container
 * for a gpk by reference. Later containers for the same gpk are added into that stored object, so
 * it is mutated as results arrive. getErrorCount totals stored messages. mergeInto folds this
 * table's rows into another rows container.
 */
package com.garnolor.rdm.manager.data.validations;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RdmValidationResultRowsContainer {

    private final Map<Long, RdmValidationResultContainer> thisTableValidateResults;

    public RdmValidationResultRowsContainer() {
        thisTableValidateResults = new HashMap<Long, RdmValidationResultContainer>();
    }

    public void merge(RdmValidationResultContainer vcr) {
        // The row key comes from the container itself, so containers must carry the right gpk.
        RdmValidationResultContainer thisIdResults = thisTableValidateResults.get(vcr.getGpk());
        if (thisIdResults != null) {
            // add on the stored container ignores incoming containers that have no error.
            thisIdResults.add(vcr);
        } else {
            // Containers without errors are not stored, so merge alone never registers a clean
            // row; put can still register one.
            if (vcr.isError()) {
                thisTableValidateResults.put(vcr.getGpk(), vcr);
            }
        }
    }

    public Collection<RdmValidationResultContainer> getResults() {
        return thisTableValidateResults.values();
    }

    public Collection<Long> getGpks(){
        return thisTableValidateResults.keySet();
    }

    public RdmValidationResultContainer getResultForRow(Long id) {
        return thisTableValidateResults.get(id);
    }

    public boolean isError() {
        for (RdmValidationResultContainer container : thisTableValidateResults.values()) {
            if (container.isError()) {
                return true;
            }
        }
        return false;
    }

    public void visit(IRdmValidationResultRowsContainerVisitor visitor) {
        for (Map.Entry<Long, RdmValidationResultContainer> ec : thisTableValidateResults.entrySet()) {
            visitor.visit(ec.getKey(), ec.getValue());
        }
    }

    /**
     * Counts only messages held in the collections. Messages that a limited container omitted are
     * not included, so this can be lower than that container's total counts.
     */
    public int getErrorCount() {
        int count = 0;
        for (RdmValidationResultContainer container : thisTableValidateResults.values()) {
            count += container.getGlobalMessages().size();
            for (String column : container.getErrorColumns()) {
                // Never null here, because each column name comes from the container's own key
                // set.
                count += container.getColumnMessages(column).size();
            }
        }
        return count;
    }

    public void put(Long id, RdmValidationResultContainer validations) {
        thisTableValidateResults.put(id, validations);
    }

    /**
     * Rows missing from the target get this container's objects by reference, so later changes to
     * either side show up in both. Rows already present are merged through the target container's
     * add.
     */
    public void mergeInto(RdmValidationResultRowsContainer mergedInto) {
        for (Map.Entry<Long, RdmValidationResultContainer> e : thisTableValidateResults.entrySet()) {
            Long id = e.getKey();
            RdmValidationResultContainer validationResultContainer = mergedInto.getResultForRow(id);
            if (validationResultContainer == null) {
                mergedInto.put(id, e.getValue());
            } else {
                validationResultContainer.add(e.getValue());
            }
        }
    }

    public interface IRdmValidationResultRowsContainerVisitor {
        void visit(Long gpk, RdmValidationResultContainer container);
    }
}
