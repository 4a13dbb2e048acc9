package com.garnolor.rdm.dblayer.register;

/**
 * Decides about names before the register probes them in the database.
 */
public interface IRdmTableDefinitionValidator {
	/**
	 * @return true: the name is allowed, false: it is not, null: unknown, try it in the database
	 */
	Boolean checkColumnName(String name);
}
