/*
 * Describes an M:N relationship by its parent table name and by the parent table's column proxies
 * named in the relationship. Those columns are resolved once, in the constructor, and kept for the
 * life of the object.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;

import java.util.ArrayList;
import java.util.Collection;

public class RdmMNRelationshipProxy {
    private final RdmMNRelationship relationship;

    public RdmMNRelationshipProxy(RdmTableProxy table, RdmMNRelationship relationship) throws RdmException {
        this.relationship = relationship;
        parentColumns = new ArrayList<IRdmColumnProxy>();
        // With a null table the parent column list stays empty but is not null.
        if(table != null){
            for (String cn : relationship.getParentColumnNames()) {
                IRdmColumnProxy cp = table.getColumn(cn);
                // Column names the table proxy does not resolve are skipped, so the list can be
                // shorter than getParentColumnNames.
                if (cp != null) {
                    parentColumns.add(cp);
                }
            }
        }
    }

    /**
     * Filled by the constructor and returned directly by the getter.
     */
    private final Collection<IRdmColumnProxy> parentColumns;

    public Collection<IRdmColumnProxy> getParentColumns() {
        return parentColumns;
    }

    public String getParentTableName() {
        return relationship.getParentTableName();
    }
}
