/*
 * Role type enum with an appender that writes each value into an SQL builder.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;

/**
 * Type of the role.
 */
public enum RdmRoleType {
	V,
	E,
	C;

	public static final GwtIterableUtils.IRdmItemAppender<RdmRoleType, IRdmSqlBuilder> APPENDER = new GwtIterableUtils.IRdmItemAppender<RdmRoleType, IRdmSqlBuilder>() {
		@Override
		public void append(IRdmSqlBuilder b, RdmRoleType i) {
			// A null item becomes the SQL literal null; otherwise the constant's name is written,
			// since toString is not overridden.
			if (i == null) {
				b.append("null");
			} else {
				b.append(i.toString());
			}
		}
	};
}
