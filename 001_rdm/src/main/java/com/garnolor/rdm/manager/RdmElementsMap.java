/*
 * Holds element names mapped to their content strings. Adding under an existing name replaces the
 * earlier content.
 */
package com.garnolor.rdm.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RdmElementsMap {

	private Map<String, String> elements = new HashMap<>();
	
	public void addElement(String elementName, String content) {
		elements.put(elementName, content);
	}
	
	public Map<String, String> getElements() {
		// Returns a read-only view, so changes go through addElement or addAll.
		return Collections.unmodifiableMap(elements);
	}
	public void addAll(final Map<String, String> values) {
		// A null or empty input is ignored.
		if (values == null || values.isEmpty())  {
			return;
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			elements.put(entry.getKey(), entry.getValue());
		}
	}
}
