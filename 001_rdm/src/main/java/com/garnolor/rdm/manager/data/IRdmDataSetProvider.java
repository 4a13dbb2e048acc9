package com.garnolor.rdm.manager.data;

/**
 * Declares no methods; it only nests the table set class.
 */
public interface IRdmDataSetProvider {
	
	public static class RdmDataSetProviderTableSet {

		public RdmDataSetProviderTableSet(String tableName) {

		}
		
		
	}
}
