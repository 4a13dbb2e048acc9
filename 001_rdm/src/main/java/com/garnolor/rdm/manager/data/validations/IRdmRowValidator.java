package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Validates the values of one row, either one row at a time (validate) or in batches through a
 * session (createBatchSession), for the given view mode.
 */
public interface IRdmRowValidator {

    IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmViewMode mode);

    IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmViewMode mode);

    /**
     * Outcome of validating one row: validity, messages for the whole row and messages for one
     * column. The message getters append to the caller's list.
     */
    interface IRdmRowValidatorResult {
        boolean isValid();

        void getGlobalMsg(List<RdmMessageTO> msgs);

        void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName);
    }

    /**
     * Validates several rows together. The returned iterator holds results keyed by the row ids
     * of the input; a validator may leave out rows it has nothing to say about.
     */
    interface IRdmValidatorBatchSession {
        Iterator<RdmRowData<IRdmRowValidatorResult>> validate(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values);
    }

    /**
     * A row id paired with data of that row (its values, or a validation result).
     */
    class RdmRowData<T> {
        private final Long id;
        private final T data;

        public RdmRowData(Long id, T data) {
            this.id = id;
            this.data = data;
        }

        public Long getId() {
            return id;
        }

        public T getData() {
            return data;
        }
    }
}
