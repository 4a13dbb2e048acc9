/*
 * Edit states of a row. APPENDER writes a state's name into an SQL builder, and
 * appendHistoryEditStateColumn uses it to build a CASE expression that derives the state in SQL
 * from the aliases n, c and p.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * The edit state of a single row in a local records area.
 *
 */
public enum RdmRowEditState {
	UNCHANGED,
	CHANGED,
	DELETED,
	NEW;

	public static final GwtIterableUtils.IRdmItemAppender<RdmRowEditState, IRdmSqlBuilder> APPENDER = new GwtIterableUtils.IRdmItemAppender<RdmRowEditState, IRdmSqlBuilder>() {
		@Override
		public void append(IRdmSqlBuilder b, RdmRowEditState i) {
			// A null state appends nothing.
			if (i != null) {
				b.append(i.toString());
			}
		}
	};

	/**
	 * Method appendHistoryEditStateColumn.
	 *
	 * @param b IRdmSqlBuilder
	 * @param idColumn IRdmTableNaturalColumn
	 * @param toHistoryColumn IRdmTableNaturalColumn
	 */
	public static void appendHistoryEditStateColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn idColumn, IRdmTableNaturalColumn toHistoryColumn) {
		// WHEN branches are tested in order, so DELETED takes priority over NEW. For example, with
		// n.id null, c.toHistory null and p.id null, the first test fails and the row becomes NEW.
		// This expression never yields UNCHANGED.
		b.append("case when n.").append(idColumn).append(" is null and c.").append(toHistoryColumn)
				.append(" is not null then '").append(DELETED, APPENDER).append("' ");
		b.append(" when p.").append(idColumn).append(" is null then '").append(NEW, APPENDER).append("' ");
		b.append(" else '").append(CHANGED, APPENDER).append("' end ");
	}
}
