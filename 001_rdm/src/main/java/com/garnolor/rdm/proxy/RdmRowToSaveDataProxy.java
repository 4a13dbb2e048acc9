/*
 * Gathers field values for saving a row of one entity. Each named value goes through the entity's
 * column proxy, which writes it into a shared RdmRowToSaveData. Reference attributes go into the
 * same object directly.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSaveField;

import java.util.Map;

public class RdmRowToSaveDataProxy {

	private final RdmEntityProxy entity;

	public RdmRowToSaveDataProxy(RdmEntityProxy entity) {
		this.entity = entity;
	}

	private final RdmRowToSaveData saveData = new RdmRowToSaveData();

	/**
	 * Values are dropped without an error when the column is unknown, read-only or the field is
	 * null. Otherwise the column proxy decides how the value is stored.
	 */
	public void add(String name, RdmSaveField f) throws RdmException {
		IRdmColumnProxy c = entity.getColumn(name);
		if (c != null && !c.isReadOnly() && f != null) {
			c.setAttrs(f, saveData);
		}
	}

	/**
	 * The same instance is returned on every call, so callers see later additions.
	 */
	public RdmRowToSaveData getFields() {
		return saveData;
	}

	public Map<String, RdmSaveField> getStringFields() {
		return saveData.getStringFields();
	}

	/**
	 * Skips the column lookup and read-only check that add performs.
	 */
	public void addAttribute(String refColumnName, Long gid) {
		saveData.addAttribute(refColumnName, gid);
	}
}
