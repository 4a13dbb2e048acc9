/*
 * Declares the manager-level persistence operations: selects over edit tables, changed rows and
 * history numbers, plus access to a cart table and to three table SPIs declared here as nested
 * interfaces. Each of those three nested SPIs declares its own ensureTables with the same
 * startup-context parameter as the top-level one. RdmChangedRowidsSelectMessenger is the only
 * concrete type here: an immutable bundle, returned by createChangedRowidsSelect, that pairs a
 * select with four column references.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.Map;
import java.util.Set;

public interface IRdmManagerSpi {
    
	public IRdmSelect createFindEditTablesSelect(IRdmCartSpi cart, CaseCapableString username, IRdmTransaction tx, IRdmFindEditSelectTables tables) throws RdmExecException;

	/**
	 * The result is a messenger rather than a bare IRdmSelect, so the caller receives the select
	 * together with four column references in one object.
	 */
	public RdmChangedRowidsSelectMessenger createChangedRowidsSelect(RdmTable[] tables, Map<String, Long> table2GreaterHcn,
			RdmRowEditState state, IRdmTableNaturalColumn unionColumn, Map<String, RdmSecurityFilter> viewFilters);

	public IRdmTagTableSpi getTagTable();

	public IRdmBulkOperationsTableSpi getBulkOperationsTable();


    public IRdmImportsTableSpi getImportsTable();
    
	public void ensureTables(IRdmApplicationStartupContext context);

	public IRdmSelect createSelectTablesInTags(IRdmTransaction newTransaction,
			Set<String> tagsPart);

	public IRdmCartSpi getCartTable();
	
	/**
	 * Java passes array references by value, so an implementation that writes into an element of
	 * outHcnColumn, outFromColumn or outUsernameColumn makes that column visible to the caller
	 * beside the returned select. The signature fixes no array length.
	 */
	public IRdmSelect createSelectAllDistinctHcns(IRdmTransaction tx, RdmTable[] readTables, IRdmTableNaturalColumn[] outHcnColumn, IRdmTableNaturalColumn[] outFromColumn, IRdmTableNaturalColumn[] outUsernameColumn);
	
	
	/**
	 * All five fields are final and assigned only in the constructor, and there are no setters, so
	 * a messenger's references cannot be reassigned after construction. The getters return the
	 * stored references as they are.
	 */
	public static class RdmChangedRowidsSelectMessenger
	{
		private final IRdmTableNaturalColumn tableNameColumn;
		private final IRdmTableNaturalColumn fromDateColumn;
		private final IRdmTableNaturalColumn usernameColumn;
		private final IRdmTableNaturalColumn toDateColumn;
		private final IRdmSelect select;
		

		public IRdmTableNaturalColumn getTableNameColumn()
		{
			return tableNameColumn;
		}


		public IRdmTableNaturalColumn getFromDateColumn()
		{
			return fromDateColumn;
		}


		public IRdmTableNaturalColumn getUsernameColumn()
		{
			return usernameColumn;
		}


		public IRdmTableNaturalColumn getToDateColumn()
		{
			return toDateColumn;
		}


		/**
		 * The column arguments follow the field order (table name, from date, username, to date),
		 * but the select, which is last among the fields, comes first here. All four columns share
		 * one type, so swapping two of them still compiles.
		 */
		public RdmChangedRowidsSelectMessenger(IRdmSelect select, IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn, IRdmTableNaturalColumn toDateColumn)
		{
			this.select = select;
			this.tableNameColumn = tableNameColumn;
			this.fromDateColumn = fromDateColumn;
			this.usernameColumn = usernameColumn;
			this.toDateColumn = toDateColumn;
		}
		
		public IRdmSelect getSelect()
		{
			return select;
		}
		
		
	}
	
	public static interface IRdmManagerSpiTable
	{
		public RdmPhysicalTable getTable();
		
		public RdmPhysicalTable getEditTable();
		
		
		public IRdmTableNaturalColumn getPrimaryKey();
		public IRdmTableNaturalColumn getDeleteColumn();
		public IRdmTableNaturalColumn getWorkflowStateColumn();
		public String getName();


		/**
		 * It appends into the caller-owned sqlBuilder and returns void, so the condition becomes
		 * part of whatever statement that builder is assembling.
		 */
		public void appendWaitingForConfirmCondition(IRdmSqlBuilder sqlBuilder, boolean ignoreConfirm, String tableEditAlias);
	}
	
	public static interface IRdmFindEditSelectTables
	{
		
		public IRdmManagerSpiTable[] getTables();
		
		public RdmSecurityFilter getFilter(IRdmManagerSpiTable mgrSpiTable);
	}
	
	
	
	
	
	
	public static interface IRdmTagTableSpi
	{
		public IRdmPersistenceLayer.IRdmPhysicalTable getName();

		public IRdmTableNaturalColumn getHistoryConfirmNumberColumn();

		public IRdmTableNaturalColumn getPrimaryKeyColumn();

		public IRdmTableNaturalColumn getTableNameColumn();

		public IRdmTableNaturalColumn getTagNameColumn();

		public IRdmSelect createGetTagsSelect();

		public IRdmExecute createRemoveTagsFromHistoryRows(IRdmTransaction tx, String tagName, Set<IRdmEntity.RdmHistoryId> rows,
				String tableName);

		public void removeTagsFromRows(IRdmTransaction transaction, String tag, Set<Long> rows, String tableName);

		void ensureTables(IRdmApplicationStartupContext context);
		
		public IRdmSelect createAllTagsSelect();
	}
	
	public static interface IRdmBulkOperationsTableSpiBatch
	{
		/**
		 * The final modifier on parameters of an abstract interface method does not bind
		 * implementers. The two overloads differ after tableName: this one takes a single gpk and
		 * ggid pair, the next a whole IRdmAuxiliaryGpksTableHandle.
		 */
		IRdmExecute createInsert(IRdmTransaction tx, final String tableName, final Long gpk, final Long ggid);

		IRdmExecute createInsert(IRdmTransaction tx, final String tableName, final IRdmAuxiliaryGpksTableHandle idsTable);

		IRdmExecute createCleanIfOnlyOneRow(IRdmTransaction tx);

	}
	
	public static interface IRdmBulkOperationsTableSpi
	{
		public IRdmPersistenceLayer.IRdmPhysicalTable getName();

		public IRdmTableNaturalColumn getGpkColumn();

		public IRdmTableNaturalColumn getGgidColumn();

		public IRdmTableNaturalColumn getTableNameColumn();

		public IRdmBulkOperationsTableSpiBatch createBatch();
		

		public boolean containsIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer ids);

		/**
		 * It returns void, while containsIds returns a boolean for the same container type, so any
		 * result of fillIds can reach the caller only through changes to the container passed in.
		 */
		public void fillIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer ids);

		public IRdmExecute createDeleteOperations(IRdmTransaction tx, Set<Long> operationIds);

		public IRdmExecute createDelete(IRdmTransaction tx, String name,
				final IRdmAuxiliaryGpksTableHandle selectHandle);

		public void ensureTables(IRdmApplicationStartupContext context);
	}
	
	public static interface IRdmImportsTableSpi {
       	public IRdmTableNaturalColumn getUsernameColumn();

        public IRdmTableNaturalColumn getTableNameColumn();

        public IRdmExecute createClear(IRdmTransaction newTx);

        /**
         * createInsert and createMerge both return an IRdmInsertStmt, so callers handle a merge
         * through the same statement type as an insert.
         */
        public IRdmInsertStmt createInsert(IRdmTransaction tran);

        public IRdmSelect createImportedTablesSelect(IRdmTransaction newTx, CaseCapableString currentUsername);

        public IRdmInsertStmt createMerge(IRdmTransaction tran);

        public void ensureTables(IRdmApplicationStartupContext context);
        
    }

}
