/*
 * Collects a row's values for saving. Fields are keyed by natural column, and reference attributes
 * map a column name to a gid.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.HashMap;
import java.util.Map;

public class RdmRowConvertedToSaveData {
	private final Map<IRdmTableNaturalColumn, RdmSaveField> fields = new HashMap<>();
	private final Map<String, Long> attributes = new HashMap<>();

	public Map<IRdmTableNaturalColumn, RdmSaveField> getFields() {
		return fields;
	}

	/**
	 * Builds a new name-keyed map on every call. If two columns share a name, only one survives,
	 * and which one depends on HashMap iteration order.
	 */
	public Map<String, RdmSaveField> getStringFields() {
		Map<String, RdmSaveField> convertedFields = new HashMap<>();
		for (Map.Entry<IRdmTableNaturalColumn, RdmSaveField> sf : fields.entrySet()) {
			convertedFields.put(sf.getKey().getName(), sf.getValue());
		}
		return convertedFields;
	}

	/**
	 * A second add for the same column replaces the earlier value.
	 */
	public void add(IRdmTableNaturalColumn column, RdmSaveField value) {
		fields.put(column, value);
	}

	public void addAttribute(String refColumnName, Long gid) {
		attributes.put(refColumnName, gid);
	}

	public Map<String, Long> getAttributes() {
		return attributes;
	}

	public RdmSaveField get(IRdmTableNaturalColumn nc) {
		return fields.get(nc);
	}

	public boolean containsField(IRdmTableNaturalColumn nc) {
		return fields.containsKey(nc);
	}

	/**
	 * Returns null both when the name is absent and when a null gid was stored.
	 */
	public Long getRefAttribute(String name) {
		return attributes.get(name);
	}
}
