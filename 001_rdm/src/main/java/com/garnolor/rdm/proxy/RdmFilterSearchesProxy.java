/*
 * Builds the list of saved filter searches that the current security user may see, turning each
 * definition into an RdmFilterSearchProxy that carries its columns, operators, values, OR-join
 * flag and SQL condition. The definitions and the operation context are kept as given. Each
 * getFilters call reads the context's security user again and rebuilds the list.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.filters.RdmFilterSearchColumnDefinition;
import com.garnolor.rdm.manager.filters.RdmFilterSearchDefinition;

import java.util.ArrayList;
import java.util.List;

public class RdmFilterSearchesProxy {

	private final List<RdmFilterSearchDefinition> definitions;
	private final RdmOperationContext context;

	public RdmFilterSearchesProxy(List<RdmFilterSearchDefinition> definitions, RdmOperationContext context) {
		this.definitions = definitions;
		this.context = context;
	}

	/**
	 * Returns a new list on every call, in the same order as the definitions.
	 */
	public List<RdmFilterSearchProxy> getFilters() {
		List<RdmFilterSearchProxy> list = new ArrayList<RdmFilterSearchProxy>();
		RdmSecurityUserInstance securityUser = context.getSecurityUser();
		for (RdmFilterSearchDefinition d : definitions) {
			// A definition whose table the user cannot view is dropped without its columns being
			// checked.
			if (securityUser.canViewEntity(d.getTableName())) {
				List<RdmFilterSearchColumnProxy> columnProxies = new ArrayList<>();
				boolean valid = true;
				for (RdmFilterSearchColumnDefinition column : d.getColumns()) {
					RdmColumnPermissionsEnum columnPermissions = securityUser.getColumnPermissions(d.getTableName(), column.getColumn().getName());
					// One column with NONE permission throws away the whole filter: the loop stops
					// and valid stays false. Any other permission lets the column through.
					if (columnPermissions == RdmColumnPermissionsEnum.NONE) {
						valid = false;
						break;
					} else {
						RdmFilterSearchColumnProxy proxy = new RdmFilterSearchColumnProxy(column.getColumn(),column.getOperator(),column.getValue(),column.isCaseSensitive());
						columnProxies.add(proxy);
					}
				}
				// Only filters whose columns all passed are added, so no partial filter is
				// returned.
				if (valid) {
					RdmFilterSearchProxy proxy = new RdmFilterSearchProxy(d.getFilterName(), columnProxies, d.isJoinByOr(), d.getSqlCondition());
					list.add(proxy);
				}
			}
		}
		return list;
	}
}
