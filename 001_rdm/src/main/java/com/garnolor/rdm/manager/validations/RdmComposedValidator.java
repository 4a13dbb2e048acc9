/*
 * Combines several row validators into one, for single rows or for batches. With exactly one
 * validator it delegates straight through. Otherwise each validator is wrapped in a results
 * provider, and an RdmValidatorResultsCollector merges their outputs. Per-row providers implement
 * only validate, and batch providers only validateBatch, matching the collector method each path
 * calls.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.validations.RdmValidatorResultsCollector.IRdmValidatorResultsProvider;

import java.util.Collection;
import java.util.Iterator;

/**
 * Composition of multiple validators
 */
public class RdmComposedValidator implements IRdmRowValidator {
    
    /**
     * Their order is the order of the providers handed to the collector.
     */
    private final IRdmRowValidator[] validators;
    
    public RdmComposedValidator(IRdmRowValidator[] validators) {
        this.validators = validators;
    }
    
    @Override
    public IRdmRowValidatorResult validate(final IRdmNaturalColumnsValuesProvider values, final IRdmTransaction tran, final RdmRowSelectionInfo.RdmViewMode mode) {
        // A single validator bypasses the collector. Any other count, including zero, goes through
        // it.
        if (validators.length == 1) {
            return validators[0].validate(values, tran, mode);
        } else {
            IRdmValidatorResultsProvider[] validatorProviders = createValidatorProviders(values, tran, mode);
            return new RdmValidatorResultsCollector(validatorProviders).validate();
        }
    }

    /**
     * Each provider runs one validator's batch session over the same row collection. validate
     * returns null because only the collector's validateBatch path uses these providers.
     */
    private static IRdmValidatorResultsProvider[] createValidatorProviders(final Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values, final IRdmValidatorBatchSession[] validatorSessions) {
        IRdmValidatorResultsProvider[] validatorProviders = new IRdmValidatorResultsProvider[validatorSessions.length];
        for (int i = 0; i < validatorProviders.length; i++) {
            final IRdmValidatorBatchSession validator = validatorSessions[i];
            validatorProviders[i] = new IRdmValidatorResultsProvider() {
                @Override
                public Iterator<RdmRowData<IRdmRowValidatorResult>> validateBatch() {
                    return validator.validate(values);
                }
                
                @Override
                public IRdmRowValidatorResult validate() {
                    return null;
                }
            };
        }
        return validatorProviders;
    }

    /**
     * Each provider's validate evaluates one validator against the same row, transaction and mode.
     * validateBatch returns null because only the collector's validate path uses these providers.
     */
    private IRdmValidatorResultsProvider[] createValidatorProviders(final IRdmNaturalColumnsValuesProvider values, final IRdmTransaction tran, final RdmRowSelectionInfo.RdmViewMode mode) {
        IRdmValidatorResultsProvider[] validatorProviders = new IRdmValidatorResultsProvider[validators.length];
        for (int i = 0; i < validatorProviders.length; i++) {
            final IRdmRowValidator validator = validators[i];
            validatorProviders[i] = new IRdmValidatorResultsProvider() {
                @Override
                public Iterator<RdmRowData<IRdmRowValidatorResult>> validateBatch() {
                    return null;
                }
                
                @Override
                public IRdmRowValidatorResult validate() {
                    return validator.validate(values, tran, mode);
                }
            };
        }
        return validatorProviders;
    }
    
    /**
     * Child sessions are created once, when this session is created, all with the same transaction
     * and mode. Each later validate call wraps those same sessions in fresh providers.
     */
    @Override
    public IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {
        if (validators.length == 1) {
            return validators[0].createBatchSession(tran, mode);
        }
        final IRdmValidatorBatchSession[] sessions = new IRdmValidatorBatchSession[validators.length];
        for (int i = 0; i < sessions.length; i++) {
            sessions[i] = validators[i].createBatchSession(tran, mode);
        }
        return new IRdmValidatorBatchSession() {
            @Override
            public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
                IRdmValidatorResultsProvider[] validatorProviders = RdmComposedValidator.createValidatorProviders(values, sessions);
                return new RdmValidatorResultsCollector(validatorProviders).validateBatch();
            }
        };
    }
    

}
