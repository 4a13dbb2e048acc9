package com.garnolor.rdm.commons.utils;

/**
 * Interface to provide generalized mechanism of limiting the size of collections or maps.
 * Size of such an element is incremented using {@link #incrementSize()}, after a new element is added.
 * An attempt to add the element is cancelled, if {@link #hasCapacity()} returns false.
 */
public interface ISizeLimitGuard {

	/**
	 * Checks whether the size is still < limit
	 *
	 * @return <code>true</code> if the size is still < limit, <code>false</code> otherwise
	 */
	boolean hasCapacity();

	/**
	 * Increments the size
	 */
	void incrementSize();
}
