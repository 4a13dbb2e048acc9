/*
 * An immutable holder for one task run's id, name, error text, start and finish times and user.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Date;

/**
 * Information for UI about finished/processing task
 */
public class RdmTaskRunInfo {
    private final String name;
    private final String error;
    /**
     * The Date objects are stored by reference and not copied, so callers share them.
     */
    private final Date start, finish;
    private final CaseCapableString username;
    private final Long id;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getError() {
        return error;
    }

    public Date getStart() {
        return start;
    }

    public Date getFinish() {
        return finish;
    }

    public CaseCapableString getUsername() {
        return username;
    }

    /**
     * Every value is stored as passed and none is checked, so any getter can return null.
     */
    public RdmTaskRunInfo(Long id, String name, String error, Date start, Date finish, CaseCapableString username) {
        super();
        this.id = id;
        this.name = name;
        this.error = error;
        this.start = start;
        this.finish = finish;
        this.username = username;
    }
}
