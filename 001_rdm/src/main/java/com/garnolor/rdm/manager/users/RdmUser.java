/*
 * Holds a user's name and answers every edit and confirm permission check with true, whatever
 * table is passed in.
 */
package com.garnolor.rdm.manager.users;

import com.garnolor.rdm.manager.data.RdmTable;

/**
 * Base class for RDM users
 */
public class RdmUser {
    
    private String name;
    
    public RdmUser(String username) {
        this.name = username;
    }
    
    public boolean canEdit(RdmTable modelClass) { return true; }
    public boolean canConfirm(RdmTable modelClass) { return true; }
    public String getName() { return name; }
}
