package com.garnolor.rdm.manager.persistence;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface IRdmNameProvider
{
	/**
	 * @return returns usable name of element (table name, column name)
	 */
    String getName();
}
