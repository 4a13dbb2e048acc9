/*
 * Validation that writes the selected rows to the log instead of checking them. It selects all
 * history published at the given hcn and streams each table through a serializer that logs at FINE
 * level. It then returns a default result, which is valid. The persistence layer, configuration
 * model and token settings are not used. An IOException during serialization is printed and
 * swallowed, so the returned result is still valid in that case.
 */
package com.garnolor.rdm.manager.config.validations;

import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmAbstractTablesRowsSerializer;

import java.io.IOException;
import java.util.logging.Logger;

public class RdmConsoleConfirmFinalValidationConfig extends RdmAbstractConfirmFinalValidationConfig {
    @Override
    public IRdmConfirmFinalValidation createValidation(IRdmPersistenceLayer persistenceLayer) {
        return new IRdmConfirmFinalValidation() {
            @Override
            public IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult validate(IRdmTablesIdsProvider idsProvider, IRdmSecurityFilterProvider securityFilterProvider, IRdmTransaction tran, Long hcn, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) {
                Serializer s = new Serializer();

                // Same selection as the SOAP validation: all history published at hcn.
                RdmRowSelectionInfo si = new RdmRowSelectionInfo();
                si.setPublishedAtHcn(hcn);
                si.setState(RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY);

                try {
                    s.serialize(Logger.getLogger(RdmConsoleConfirmFinalValidationConfig.class.getName()), idsProvider, si, securityFilterProvider, tran);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Default result: valid is true and the error is null.
                return new IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult();
            }
        };
    }

    /**
     * Writer adapter for the base row serializer with a Logger as its target. appendStartTable and
     * appendEndTable log table markers, and appendRow logs one line per field.
     */
    private static class Serializer extends RdmAbstractTablesRowsSerializer<Logger> {
        Serializer() {
        }

        @Override
        protected void appendRow(RdmRow row, Logger w, String tableName) {
            for (RdmField f : row.getAllFields()) {
                String column = f.getName();
                // Each value is rendered in the TXT serializer format, with null as the second
                // argument.
                String value = f.serializeValue(RdmSerializerType.TXT, null);

                // Column and quoted value are joined with no space, so column CODE with value X
                // logs CODE'X'.
                w.fine(column + "'" + value + "'");
            }
        }

        @Override
        protected void appendStartTable(String tableName, Logger w) {
            w.fine("TABLE START '" + tableName + "'");
        }

        @Override
        protected void appendEndTable(String tableName, Logger w) {
            w.fine("TABLE END '" + tableName + "'");
        }
    }
}
