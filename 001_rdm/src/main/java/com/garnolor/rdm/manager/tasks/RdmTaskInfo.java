/*
 * An immutable record of a task's most recent run: id, name, error, start and finish times and
 * user, all set in the constructor.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Date;

public class RdmTaskInfo {
    private final String name;
    private final String lastError;
    /**
     * The Date objects are stored by reference, so callers that change them also change this
     * record.
     */
    private final Date lastStart, lastFinish;
    private final CaseCapableString lastUsername;
    private final Long lastId;

    public Long getLastId() {
        return lastId;
    }

    public String getName() {
        return name;
    }

    public String getLastError() {
        return lastError;
    }

    public Date getLastStart() {
        return lastStart;
    }

    public Date getLastFinish() {
        return lastFinish;
    }

    public CaseCapableString getLastUsername() {
        return lastUsername;
    }

    /**
     * Each parameter maps to the matching last* field. None is checked, so any getter can return
     * null.
     */
    public RdmTaskInfo(Long id, String name, String error, Date start, Date finish, CaseCapableString username) {
        super();
        this.lastId = id;
        this.name = name;
        this.lastError = error;
        this.lastStart = start;
        this.lastFinish = finish;
        this.lastUsername = username;
    }
}
