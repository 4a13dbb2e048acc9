/*
 * Represents a field shown in a view: getName returns the alias given at construction instead of
 * the column name, and the field reports no hidden value whatever hidden values it was built with.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.List;

public class RdmViewField extends RdmField {
	
	private final String alias;
	
	public RdmViewField(String alias, IRdmColumn column, Object value, Object hiddenValue, Long fkValue, Long fkHiddenValue, RdmMNReferencesType mnGidsValue, RdmMNReferencesType hiddenMnGidsValue, List<RdmValidationColumnMessageBean> validationMessages) {
		super(column, value, hiddenValue, fkValue, fkHiddenValue, mnGidsValue, hiddenMnGidsValue, validationMessages);
		this.alias = alias;
	}
	
	@Override
	public String getName() {
		return alias;
	}

	@Override
	public boolean containsHiddenValue() {
		return false;
	}
}
