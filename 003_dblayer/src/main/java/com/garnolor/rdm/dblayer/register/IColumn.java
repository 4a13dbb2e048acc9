package com.garnolor.rdm.dblayer.register;

/**
 * A column to create: logical name, Java type and size.
 */
public interface IColumn {
	String getName();

	Class<?> getType();

	/**
	 * @return the size, or null for the type's default
	 */
	Integer getSize();

	boolean isRequired();

	boolean isPk();
}
