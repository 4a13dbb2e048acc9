package com.garnolor.rdm.model.alterer;

/**
 * Helpers shared by the alterer and its tasks.
 */
public final class AlterUtils {

	private AlterUtils() {
	}

	/**
	 * Entity, table and column names are compared ignoring case. Two nulls are equal, a null and a
	 * name are not.
	 */
	public static boolean compareNames(String left, String right) {
		if (left == null || right == null) {
			return left == right;
		}
		return left.equalsIgnoreCase(right);
	}
}
