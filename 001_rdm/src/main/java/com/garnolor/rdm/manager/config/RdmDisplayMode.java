package com.garnolor.rdm.manager.config;

/**
 * Enumeration of display modes. Two modes are used: 
 * <li>NORMAL</li>
 * <li>LABEL</li>
 * 
 */
public enum RdmDisplayMode {
	/**
	 * RdmColumnConfig defaults to NORMAL. Columns of MNREFERENCES type must stay NORMAL.
	 */
	NORMAL, LABEL;
}
