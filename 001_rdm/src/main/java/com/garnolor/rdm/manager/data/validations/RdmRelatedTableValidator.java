package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table validator of some entity, attached to a table whose changes it declares. When that
 * table changes, the validator runs and its results are kept in the storage of the entity that
 * owns it, under the validator's name. It runs only for edits of its declared type (an ALL on
 * either side matches every edit).
 */
public class RdmRelatedTableValidator {
    private final RdmTableValidationsStorage storage;
    private final RdmTableValidatorConfig.IRdmTablesValidator validator;
    private final IRdmTableNaturalColumn idColumn;
    private final String name;
    private final RdmWorkflowEditActionTypeConfig editType;

    public RdmRelatedTableValidator(RdmTableValidationsStorage storage, RdmTableValidatorConfig.IRdmTablesValidator validator,
            IRdmTableNaturalColumn idColumn, String name, RdmWorkflowEditActionTypeConfig editType) {
        this.storage = storage;
        this.validator = validator;
        this.idColumn = idColumn;
        this.name = name;
        this.editType = editType;
    }

    /**
     * Validates and returns the merged result of row id, or null when the validator reports
     * nothing for it or does not run for this edit type.
     */
    public IRdmRowValidator.IRdmRowValidatorResult validate(IRdmTransaction tran, Long id, RdmViewMode mode,
            RdmWorkflowEditActionTypeConfig editType, String validationType) {
        if (!runsFor(editType)) {
            return null;
        }
        return runValidator(tran, mode, editType).get(id);
    }

    /**
     * Replaces the results stored by this validator in the owning entity's storage with the
     * results of a new run.
     */
    public void validateAndStore(IRdmTransaction tran, RdmViewMode mode, RdmWorkflowEditActionTypeConfig editType, String validationType) {
        if (storage == null || !runsFor(editType)) {
            return;
        }
        storage.clearValidations(tran, validationType, name);
        for (Map.Entry<Long, IRdmRowValidator.IRdmRowValidatorResult> e : runValidator(tran, mode, editType).entrySet()) {
            storage.storeValidations(tran, e.getKey(), validationType, name, e.getValue());
        }
    }

    /**
     * Validates the confirmed data and merges the errors into the owning entity's results.
     */
    public void validate(IRdmTransaction tran, RdmWorkflowEditActionTypeConfig editType, String validationType,
            RdmValidationResultTablesRowsContainer validateResults) {
        if (storage == null || !runsFor(editType)) {
            return;
        }
        RdmValidationResultRowsContainer tableResults = validateResults.ensureResults(storage.getTableName());
        for (Map.Entry<Long, IRdmRowValidator.IRdmRowValidatorResult> e : runValidator(tran, RdmViewMode.CONFIRMED, editType).entrySet()) {
            RdmValidationResultContainer c = new RdmValidationResultContainer(e.getKey());
            c.add(e.getValue(), storage.getColumns(), RdmValidationColumnMessageType.SERVER);
            tableResults.merge(c);
        }
    }

    private boolean runsFor(RdmWorkflowEditActionTypeConfig changeType) {
        return editType == null || changeType == null || editType == RdmWorkflowEditActionTypeConfig.ALL
                || changeType == RdmWorkflowEditActionTypeConfig.ALL || editType == changeType;
    }

    /**
     * Runs the validator and joins the results reported for the same row (a validator may report
     * one result per message).
     */
    private Map<Long, IRdmRowValidator.IRdmRowValidatorResult> runValidator(IRdmTransaction tran, RdmViewMode mode,
            RdmWorkflowEditActionTypeConfig changeType) {
        Map<Long, RdmMergedResult> id2result = new LinkedHashMap<>();
        Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> it = validator.validate(tran, mode, changeType, idColumn);
        while (it.hasNext()) {
            IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> r = it.next();
            if (r == null) {
                break;
            }
            id2result.computeIfAbsent(r.getId(), k -> new RdmMergedResult()).add(r.getData());
        }
        return new LinkedHashMap<Long, IRdmRowValidator.IRdmRowValidatorResult>(id2result);
    }

    /**
     * Invalid when any joined result is invalid; messages of all joined results in order.
     */
    private static class RdmMergedResult implements IRdmRowValidator.IRdmRowValidatorResult {
        private final List<IRdmRowValidator.IRdmRowValidatorResult> results = new ArrayList<>();

        void add(IRdmRowValidator.IRdmRowValidatorResult r) {
            results.add(r);
        }

        @Override
        public boolean isValid() {
            for (IRdmRowValidator.IRdmRowValidatorResult r : results) {
                if (!r.isValid()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void getGlobalMsg(List<RdmMessageTO> msgs) {
            for (IRdmRowValidator.IRdmRowValidatorResult r : results) {
                r.getGlobalMsg(msgs);
            }
        }

        @Override
        public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
            for (IRdmRowValidator.IRdmRowValidatorResult r : results) {
                r.getValidationMsg(msgs, colName);
            }
        }
    }
}
