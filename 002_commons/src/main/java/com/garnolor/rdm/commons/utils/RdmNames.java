package com.garnolor.rdm.commons.utils;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;

public class RdmNames {

	/**
	 * <p>
	 * Normalizes the name to the canonical value of a case capable string.
	 */
	static public String normalizeName(String name) {
		return new CaseCapableString(name, true).getCanonicalValue();
	}

	/**
	 * <p>
	 * Checks whether two names are equal. Uses {@link #normalizeName(String)} to compute two values and then compares
	 * them with null handling.
	 */
	static public boolean namesEqual(String name1, String name2) {
		// Both names are normalized first, so names differing only in ways the canonical value
		// removes compare equal; two nulls are handled by ObjectUtils.
		return ObjectUtils.objectsEqual(normalizeName(name1), normalizeName(name2));
	}

}
