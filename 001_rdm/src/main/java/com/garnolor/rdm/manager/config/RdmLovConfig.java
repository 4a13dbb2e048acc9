/*
 * Names an entity and one of its columns as a list-of-values source. validate() checks both
 * against the configured entities: it takes the first entity with that name, then the first column
 * with the matching name, and asserts non-null after each lookup. A null column never matches,
 * because equals(null) is false, so it fails the last assertion.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;

public class RdmLovConfig {

    private String entity;

    private String column;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void validate(RdmEntityConfig[] entities) {
        AssertUtil.assertNotNull(entity, "Entity in lov can't be null.");

        RdmEntityConfig foundEntity = null;
        for (RdmEntityConfig e : entities) {
            if (entity.equals(e.getName())) {
                foundEntity = e;
                break;
            }
        }

        AssertUtil.assertNotNull(foundEntity, "Entity '" + entity + "' in domain does not exist.");

        RdmColumnConfig foundColumn = null;
        for (RdmColumnConfig cc : foundEntity.getColumns()) {
            if (cc.getName() != null && cc.getName().equals(column)) {
                foundColumn = cc;
                break;
            }
        }

        AssertUtil.assertNotNull(foundColumn, "Column '" + column + "' in lov does not exist in entity '" + entity + "'.");
    }
}
