/*
 * Runs each validation runner at most once per context instance: validate records the runner in a
 * HashSet, using the runner's equals and hashCode, and a later call with an equal runner returns
 * without running it.
 */
package com.garnolor.rdm.manager.data.validations;

import java.util.HashSet;
import java.util.Set;

public class RdmValidationContext implements IRdmValidationContext {
    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------

    private Set<IRdmValidationContextRunner> alreadyRunRunners = new HashSet<IRdmValidationContextRunner>();

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void validate(IRdmValidationContextRunner runner) {
        if (alreadyRunRunners.contains(runner)) {
            return;
        }

        // The runner is recorded before it runs, so if it calls validate with itself during its
        // own run, that call returns at once instead of recursing.
        alreadyRunRunners.add(runner);
        runner.validate();
    }
}
