/*
 * Appends a hint to the SQL only when the Optional is present and holds a RdmSqlTextHint. Any
 * other hint type adds nothing.
 */
package com.garnolor.rdm.dblayer.persistence;

import java.util.Optional;

public interface IRdmSqlHints {

	public static void appendHint(Optional<IRdmSqlHints> hint, IRdmSqlBuilder b) {
		hint.ifPresent(hintInner -> {
			appendHint(b, hintInner);
		});
	}

	public static void appendHint(IRdmSqlBuilder b, IRdmSqlHints hintInner) {
		if (hintInner instanceof RdmSqlTextHint) {
			b.append(((RdmSqlTextHint)hintInner).getHint());
		}
	}

}
