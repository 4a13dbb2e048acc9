package com.garnolor.rdm.monitoring.events;

import com.garnolor.rdm.monitoring.common.MonitoringIdGenerator;

import java.util.Date;

/**
 * A scheduled (background) operation as the monitoring sees it. The scheduler sets the start before
 * it fires RdmScheduledOperationStartedEvent, and the finish and the failure, if any, before it fires
 * RdmScheduledOperationEndEvent; the id ties both events together.
 */
public class RdmMonitoredScheduledOperation {

    private final long id;
    private final String userName;
    private final String operationLabel;
    private Date start;
    private Date finish;
    private Throwable e;

    public RdmMonitoredScheduledOperation(String userName, String operationLabel) {
        this.id = MonitoringIdGenerator.nextId();
        this.userName = userName;
        this.operationLabel = operationLabel;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getOperationLabel() {
        return operationLabel;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date finish) {
        this.finish = finish;
    }

    /**
     * @return the failure the operation ended with, null when it succeeded
     */
    public Throwable getE() {
        return e;
    }

    public void setE(Throwable e) {
        this.e = e;
    }
}
