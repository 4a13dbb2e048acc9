/*
 * Full contract of an entity, adding keys, owners, 1:N parent and child relationships, workflow
 * states, inputs, tags, systems, business dates and builders of id providers for bulk operations.
 * The nested value classes identify a history version by id and hcn, and an input row by id and
 * input name. Their equals compares both fields while hashCode uses id alone, so they work as hash
 * keys. Equal objects share a hash, and versions with the same id but a different hcn share a
 * bucket yet stay distinct.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.tasks.RdmSystem;

import java.util.Collection;
import java.util.Set;

public interface IRdmEntity extends IRdmEntityBase<IRdmColumn>, IRdmExpressionCompiler{

	@Override
	public RdmEntityType getEntityType();

	public Collection<RdmUniqueKey> getKeys();

	public RdmUsersGroupConfig getBusinessOwners();

	public RdmUsersGroupConfig getAdditionalOwners();

	public Rdm1NRelationships get1NParentRelationships();

	public Rdm1NRelationships get1NChildRelationships();

	public String[] getWorkflowStateNames();

	public String[] getInputNames();

	public String[] getTags();

	/**
	 * The history ids form a Set, so duplicate RdmHistoryId values collapse under the equals and
	 * hashCode below.
	 */
	public void addTags(String tag, Set<RdmHistoryId> historyIds);

	public RdmSystem[] getSystems();

	/**
	 * Both builders take the bulk selector that bounds which rows the operation may touch.
	 */
	public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createReturnToEditIdsProvider(RdmBulkOperationSelector bulkOperationSelector,UsernameValuesProvider usernameValues);
	
	public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createEditableRowsIdsProvider(RdmBulkOperationSelector bulkOperationSelector);
	
	public RdmBusinessDates getBusinessDates();

	/**
	 * Immutable pair of row id and hcn.
	 */
	public static class RdmHistoryId {
		
		private final Long id, hcn;
		
		public Long getId() {
			return id;
		}

		public Long getHcn() {
			return hcn;
		}

		public RdmHistoryId(Long id, Long hcn) {
			super();
			this.id = id;
			this.hcn = hcn;
		}

		/**
		 * Two history ids are equal only when both id and hcn are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RdmHistoryId)) {
				return false;
			}
			RdmHistoryId oh = (RdmHistoryId)obj;
			return oh.id.equals(id) && oh.hcn.equals(hcn);
		}

		@Override
		public int hashCode() {
			// Hashing on id alone keeps the hash equal for any two ids that equals treats as
			// equal.
			return id == null ? 0 : id.hashCode();
		}
		
	}
	
	public static class RdmInputId {
		private final Long id;
		private final String inputName;

		public Long getId() {
			return id;
		}

		public String getInputName() {
			return inputName;
		}

		/**
		 * The second argument is stored as inputName.
		 */
		public RdmInputId(Long id, String hcn) {
			super();
			this.id = id;
			this.inputName = hcn;
		}

		/**
		 * Equal only when both id and inputName match; hashCode uses id alone, which stays
		 * consistent with this.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RdmInputId)) {
				return false;
			}
			RdmInputId oh = (RdmInputId) obj;
			return oh.id.equals(id) && oh.inputName.equals(inputName);
		}

		@Override
		public int hashCode() {
			return id == null ? 0 : id.hashCode();
		}
		
	}
	
	
}
