/*
 * Base for configurations that build a validation object from a persistence layer. The validation
 * receives table ids, a security filter, a transaction, an hcn, the configuration model and token
 * settings, and it returns a result. Results can be combined with merge so that several
 * validations report one outcome.
 */
package com.garnolor.rdm.manager.config.validations;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;

public abstract class RdmAbstractConfirmFinalValidationConfig {

    public abstract IRdmConfirmFinalValidation createValidation(IRdmPersistenceLayer persistenceLayer);

    public static interface IRdmConfirmFinalValidation {

        public RdmConfirmFinalValidationResult validate(IRdmTablesIdsProvider idsProvider, IRdmSecurityFilterProvider securityFilterProvider, IRdmTransaction tran, Long hcn, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException;

        public static class RdmConfirmFinalValidationResult {
            /**
             * Defaults to true, so the no-argument constructor yields a passing result with a null
             * error.
             */
            private boolean valid = true;
            private String error;

            public RdmConfirmFinalValidationResult(boolean valid, String error) {
                this.valid = valid;
                this.error = error;
            }

            public RdmConfirmFinalValidationResult() {
            }

            public boolean isValid() {
                return this.valid;
            }

            /**
             * valid becomes the logical AND of both results, and errors are concatenated with no
             * separator. For example, errors A and B give AB, and null plus B gives B.
             */
            public void merge(RdmConfirmFinalValidationResult validate) {
                this.valid = this.valid && validate.valid;
                if (this.getError() == null) {
                    this.error = validate.getError();
                } else if (validate.getError() != null) {
                    this.error += validate.getError();
                }
            }

            public String getError() {
                return this.error;
            }
        }
    }
}
