package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;

public interface IRdmConfirmStrategySpi {

    /**
     * append 'where' which return rows which are waiting for confirm
     */
    void appendWaitingForConfirmCondition(IRdmSqlBuilder sqlBuilder, boolean disableConfirm, String alias);
    
    /**
     * Turns the waiting-for-confirm flag into a workflow state string.
     */
    String computeWorkflowState(boolean waitingForConfirm);

}
