/*
 * Factory for many-to-many relationship SPIs: one call combines the parent and child physical
 * descriptions, with a primary-key column from each, into an IRdmMNRelationshipSpi.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public interface IRdmMNRelationshipManagerSpi
{
  IRdmMNRelationshipSpi createMNRelationshipSpi(RdmPhysicalDescriptionsForEntity parentDescr, IRdmTableNaturalColumn parentPkColumn, IRdmTableNaturalColumn childPkColumn,
									RdmPhysicalDescriptionsForEntity child);
}
