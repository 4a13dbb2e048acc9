/*
 * Holds one native SQL string for a filter, stored and returned unchanged.
 */
package com.garnolor.rdm.manager.config;

public class RdmFilterConfig {

	private String nativeSql;

	public String getNativeSql() {
		return nativeSql;
	}

	public void setNativeSql(String nativeSql) {
		this.nativeSql = nativeSql;
	}
	
}
