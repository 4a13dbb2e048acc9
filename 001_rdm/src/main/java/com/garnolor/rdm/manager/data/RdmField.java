/*
 * A changed field extended with its column's validation messages and a nullable workflow flag.
 * Every constructor leads into the eight-argument form, which hands the values, hidden values,
 * foreign keys and M:N references to RdmChangedField. The overloads differ only in which
 * foreign-key or M:N arguments they pass as null.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.ArrayList;
import java.util.List;

public class RdmField extends RdmChangedField {

    /**
     * Starts as an empty list, so a field built with null messages still reports none.
     */
    private List<RdmValidationColumnMessageBean>  validationMessages = new ArrayList<>();
    /**
     * Null until set, which gives three states: unset, true and false.
     */
    private Boolean workflow;

    public RdmField(IRdmDataSetColumn column, Object value, Object hiddenValue, List<RdmValidationColumnMessageBean> validationMessages) {
        this(column, value, hiddenValue, null, null, null, null, validationMessages);
    }

    public RdmField(IRdmDataSetColumn column, Object value, Object hiddenValue, RdmMNReferencesType fkValue, RdmMNReferencesType fkHiddenValue, List<RdmValidationColumnMessageBean> validationMessages) {
        this(column, value, hiddenValue, null, null, fkValue, fkHiddenValue, validationMessages);
    }

    /**
     * Messages are added to this field's own list, so later additions to the caller's list do not
     * appear here.
     */
    public RdmField(IRdmDataSetColumn column, Object value, Object hiddenValue, Long fkValue, Long fkHiddenValue, RdmMNReferencesType mnGids, RdmMNReferencesType hiddenMnGids, List<RdmValidationColumnMessageBean> validationMessages) {
        super(column, value, hiddenValue, fkValue, fkHiddenValue, mnGids, hiddenMnGids);
        if (validationMessages != null) {
            this.validationMessages.addAll(validationMessages);
        }
    }

    public RdmField(IRdmDataSetColumn column, Object value, Object hiddenValue, Long fkValue, Long fkHiddenValue, List<RdmValidationColumnMessageBean> validationMessages) {
        this(column, value, hiddenValue, fkValue, fkHiddenValue, null, null, validationMessages);
    }

    public List<RdmValidationColumnMessageBean> getValidationMessages() {
        return validationMessages;
    }

    /**
     * Unlike the constructors, this stores the given list itself, so the field may end up holding
     * null or sharing the caller's list.
     */
    public void setValidationMessages(List<RdmValidationColumnMessageBean> validationMessages) {
        this.validationMessages = validationMessages;
    }

    public Boolean getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Boolean workflow) {
        this.workflow = workflow;
    }
}
