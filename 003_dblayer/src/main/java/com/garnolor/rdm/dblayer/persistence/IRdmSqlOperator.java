/*
 * Declares an operator that renders its own text and appends a suffix from the left and right
 * expression nodes, and also binds values.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

public interface IRdmSqlOperator extends IRdmSqlValueAdapter {
	String render();

	IRdmSqlBuilder renderSuffix(RdmFilterDefinition.IRdmExpressionNode left, RdmFilterDefinition.IRdmExpressionNode right, IRdmSqlBuilder command);
}
