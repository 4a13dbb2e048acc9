/*
 * Operation result that records the entities whose tables an operation changed, kept in a HashSet
 * so an entity added twice, by its equals, appears once.
 */
package com.garnolor.rdm.manager;

import com.garnolor.rdm.manager.data.IRdmEntity;

import java.util.HashSet;
import java.util.Set;

public class RdmOperationChangingTablesResult extends RdmOperationsScheduler.RdmOperationResult {

        private final Set<IRdmEntity> entities;

        public RdmOperationChangingTablesResult() {
            this.entities = new HashSet<>();
        }

        public void addEntity(IRdmEntity entity) {
            this.getEntities().add(entity);
        }

        public Set<IRdmEntity> getEntities() {
            return this.entities;
        }
    }
