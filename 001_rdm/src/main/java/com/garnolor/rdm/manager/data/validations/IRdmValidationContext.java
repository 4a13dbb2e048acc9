package com.garnolor.rdm.manager.data.validations;

/**
 * Shared by the checks of one validation run, so a check reached from several tables (for
 * example a relationship seen from its parent and from its child) runs only once.
 */
public interface IRdmValidationContext {

    /**
     * Runs the runner unless an equal runner already ran in this context.
     */
    void validate(IRdmValidationContextRunner runner);

    /**
     * One check. Equal runners (equals and hashCode) stand for the same check.
     */
    interface IRdmValidationContextRunner {
        void validate();
    }
}
