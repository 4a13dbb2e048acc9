/*
 * Carries the data for one new row: its gpk and ggid identifiers plus the natural-column values,
 * wrapped in a container. Callers read the values back through the provider interface.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public class RdmNewRowMessenger {

	private final RdmNaturalColumnsValuesContainer values;
	private final Long gpk;
	private final Long ggid;

	/**
	 * Delegates to the other constructor. Both ids are Long, so a caller who swaps gpk and ggid
	 * gets no compile error.
	 */
	public RdmNewRowMessenger(Long gpk, Long ggid, Map<IRdmTableNaturalColumn, Object> values) {
		this(values, gpk, ggid);
	}

	public RdmNewRowMessenger(Map<IRdmTableNaturalColumn, Object> values, Long gpk, Long ggid) {
		this.values = new RdmNaturalColumnsValuesContainer(values);
		this.gpk = gpk;
		this.ggid = ggid;
	}

	public IRdmNaturalColumnsValuesProvider getValues() {
		return values;
	}

	public Long getGpk() {
		return gpk;
	}

	public Long getGgid() {
		return ggid;
	}
}
