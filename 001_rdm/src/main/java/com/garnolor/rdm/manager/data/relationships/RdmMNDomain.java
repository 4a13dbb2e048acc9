/*
 * Wraps the parent table of an M:N relationship with an optional native SQL filter taken from
 * configuration. It returns a page of parent rows that the child fields, that filter and a
 * security filter restrict.
 */
package com.garnolor.rdm.manager.data.relationships;

import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmFilterConfig;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;

import java.util.Map;

public class RdmMNDomain {

    private final RdmTable parentTable;
    private final String nativeSqlFilter;

    public RdmMNDomain(RdmTable parentTable, RdmFilterConfig filterConfig) {
        this.parentTable = parentTable;
        // A null filter config leaves nativeSqlFilter null, and that null is passed on unchanged
        // to createParentFilter.
        this.nativeSqlFilter = filterConfig != null ? filterConfig.getNativeSql() : null;
    }

    public String getParentTableName() {
        return parentTable.getName();
    }

    public RdmRowResultSet findParentRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter, RdmSession session,
                                          Map<String, RdmSaveField> childFields, RdmTable childTable) {
        // restrict the parent rows by the child fields and the configured native SQL filter
        RdmTableFilter lFilter = parentTable.createParentFilter(filter, childFields, null, nativeSqlFilter, childTable);
        // offset, count, si, outCount, securityFilter and session go to findRows unchanged; only
        // the filter is replaced by the derived parent filter.
        return parentTable.findRows(offset, count, lFilter, si, outCount, securityFilter, session);
    }

}
