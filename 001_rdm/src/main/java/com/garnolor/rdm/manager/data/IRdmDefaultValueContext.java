package com.garnolor.rdm.manager.data;

/**
 * Supplies the username that default value computation can use.
 */
public interface IRdmDefaultValueContext {
	
	String getUsername();

}
