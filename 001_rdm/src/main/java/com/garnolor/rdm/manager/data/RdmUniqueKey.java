/*
 * Identifies a unique key over an entity's columns and builds SQL that finds rows breaking it and
 * collects the row ids a uniqueness check must revisit. The constructor fixes the columns, key
 * name and physical table. init must then supply the key SPI and optional business dates before
 * any SQL is built, because every query reaches the table through the SPI. With business dates,
 * duplicates count only when their validity intervals intersect. Without them, rows with equal or
 * jointly null key values are reported.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.persistence.IRdmUniqueKeySpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RdmUniqueKey {
	
	private IRdmUniqueKeySpi keySpi;

	private final List<RdmColumn> keyColumns;
	
	private final String name;

	/**
	 * Call this before getNonUniqueRows or appendCheckedIds; a null businessDates selects the
	 * non-temporal duplicate query.
	 */
	public void init(IRdmUniqueKeySpi keySpi, RdmBusinessDates businessDates) {
		this.keySpi = keySpi;
		this.businessDates = businessDates;
	}

	private final RdmPhysicalDescriptionsForEntity physicalTable;
	private RdmBusinessDates businessDates;

	/**
	 * Holds one reported gpk together with the key it violates; getName and getKey read from the
	 * enclosing key instance.
	 */
	class RdmNonUniqueRow {
		private final Long gpk;
		
		RdmNonUniqueRow(Long gpk)
		{
			this.gpk = gpk;
		}
		
		public String getName() {
			return name;
		}

		public RdmUniqueKey getKey() {
			return RdmUniqueKey.this;
		}
		
		public Long getGpk() {
			return gpk;
		}
	}
	
	/**
	 * Names are returned in key-column order, so index i matches getKeyColumns().get(i).
	 */
	public String [] getColumnNames() {
		String [] columnNames = new String [getKeyColumns().size()];
		for (int i = 0; i < getKeyColumns().size(); i++) {
			columnNames[i] = getKeyColumns().get(i).getName();
		}
		return columnNames;
	}

	public String getName() {
		return name;
	}

	public RdmUniqueKey(List<RdmColumn> keyColumns, String name, RdmPhysicalDescriptionsForEntity physicalTable)
	{
		this.keyColumns = keyColumns;
		this.name = name;
		this.physicalTable = physicalTable;
	}
	
	/**
	 * Returns the gpk of each row whose key values collide with another row, streamed through
	 * selectBig. When checkedIdsAuxTable is non-null, only rows it lists are reported, but their
	 * duplicates are still searched across the whole table.
	 */
	public IRdmSelect.IRdmGenericResultSet<RdmNonUniqueRow> getNonUniqueRows(IRdmTransaction tran, boolean confirmedOnly, IRdmAuxiliaryGpksTableHandle checkedIdsAuxTable)
	{
		IRdmSelect select = tran.createSelect(createSql(confirmedOnly, checkedIdsAuxTable, tran), new IRdmTableNaturalColumn [] {physicalTable.getGpkColumn()}, null);
		return select.selectBig(new IRdmSelect.IRdmResultSetRowAdapter<RdmNonUniqueRow>() {
			@Override
			public RdmNonUniqueRow adapt(IRdmRow r) {
				return new RdmNonUniqueRow(r.getLong(physicalTable.getGpkColumn()));
			}
		});
	}
	
	private IRdmSqlBuilder createSql(boolean confirmedOnly, IRdmAuxiliaryGpksTableHandle checkedIdsAuxTable, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		// Non-temporal case: joins each row to the groups of key values that occur more than once.
		if (businessDates == null) {
			b
			.append(" select a.")
			.append(physicalTable.getGpkColumn())
			.append(" from ");
			keySpi.getTableSpi().appendTableToSql(b, confirmedOnly, false);

			b.append(" a ");
			if (checkedIdsAuxTable != null) {
				b.append(" inner join ").append(checkedIdsAuxTable).append(" ids on ids.").append(checkedIdsAuxTable.getGpkColumn()).append(" = a.").append(physicalTable.getGpkColumn());
			}
			b.append(" inner join (select ");
			appendKeyColumns(b);
			b.append(" from ");
			keySpi.getTableSpi().appendTableToSql(b, confirmedOnly, false);
			b.append("  a group by ");
			appendKeyColumns(b);
			// GROUP BY puts nulls in one group, so the join condition below must also match null
			// to null.
			b.append(" having count(*) > 1) b on ");
			boolean first = true;
			for (RdmColumn c : getKeyColumns())
			{
				if (first) {
					first = false;
				}
				else {
						b.append(" and ");
				}
				// Required columns use plain equality; nullable ones match when equal and non-null
				// or when both are null. Example: a.x = 5 and b.x = 5 gives not(false or false or
				// false), which is true; a.x null and b.x 5 makes both parts false, so there is no
				// match.
				if (c.isRequired()) {
					b.append("a.").append(c.asNaturalColumn()).append(" = b.").append(c.asNaturalColumn());
				}
				else {
					b.append("( not (a.").append(c.asNaturalColumn()).append("<> b.").append(c.asNaturalColumn()).append(" or a.").append(c.asNaturalColumn()).append(" is null or b.").append(c.asNaturalColumn()).append(" is null)");
					b.append(" or (a.").append(c.asNaturalColumn()).append(" is null and b.").append(c.asNaturalColumn()).append(" is null)").append(")");
				}	
			}

			// Drops matches where every key column is null in both rows, so a row with an entirely
			// empty key is never reported; one non-null column keeps it.
			b.append(" and not(");
			int i = 0;
			for (RdmColumn c : keyColumns) {
				b.append(" a.").append(c.asNaturalColumn()).append(" is null ").
					append(" and b.").append(c.asNaturalColumn()).append(" is null ");
				i++;
				if (i < keyColumns.size()) {
					b.append(" and ");
				}
			}
			b.append(" )");
		} else {
			// Temporal case: pairs rows with equal key values, different gpks and intersecting
			// business-date intervals. distinct removes repeats of a row that has several
			// partners. Plain equality here means a null key value never matches.
			b
				.append("select distinct a.").append(physicalTable.getGpkColumn());
			b.append(" as ").append(physicalTable.getGpkColumn());
			b.append(" from ");
			keySpi.getTableSpi().appendTableToSql(b, confirmedOnly, false);
			b.append(" a ");
			if (checkedIdsAuxTable != null) {
				b.append(" inner join ").append(checkedIdsAuxTable).append(" ids on ids.").append(checkedIdsAuxTable.getGpkColumn()).append(" = a.").append(physicalTable.getGpkColumn());
			}
			b.append(" inner join ");
			keySpi.getTableSpi().appendTableToSql(b, confirmedOnly, false);
			b.append(" b on ");

			GwtIterableUtils.appendJoinCollection(b, getKeyColumns(), " and ", new GwtIterableUtils.IRdmItemAppender<RdmColumn, IRdmSqlBuilder>() {

				@Override
				public void append(IRdmSqlBuilder b, RdmColumn c) {
					b.append("a.").append(c.asNaturalColumn()).append(" = b.").append(c.asNaturalColumn());
				}
			});
			b.append(" and a.").append(physicalTable.getGpkColumn()).append(" <> b.").append(physicalTable.getGpkColumn());
			b
				.append(" and ");
			businessDates.appendIntersectsIntervals(b, "a", "b");
		}
		return b;
	}
	
	/**
	 * Writes the key columns comma-separated and without an alias, which fits both the select list
	 * and the group by of the subquery.
	 */
	private void appendKeyColumns(IRdmSqlBuilder b) {
		boolean first = true;
		for (RdmColumn c : getKeyColumns()) {
			if (first) {
				first = false;
			}
			else {
				b.append(",");
			}
			b.append(c.asNaturalColumn());
		}
	}
	
	/**
	 * True when at least one key column equals an entry of columns; null entries are skipped.
	 */
	public boolean hasAnyOfColumns(RdmColumn [] columns) {
		for (RdmColumn c : getKeyColumns())
		{
			if (contains(c, columns)) {
				return true;
			}
		}
		
		return false;
	}

	private static boolean contains(RdmColumn c, RdmColumn [] columns) {
		for (RdmColumn co : columns) {
			if (co != null && co.equals(c)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsColumn(RdmColumn c) {
		if (c == null) {
			return false;
		}
		for (RdmColumn kc : keyColumns) {
			if (c.equals(kc)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Order matters: key (x, y) matches [x, y] but not [y, x]. A null array or a different length
	 * returns false.
	 */
	public boolean hasColumns(RdmColumn [] columns)
	{
		if (columns != null && columns.length == getKeyColumns().size()) {
			for (int i = 0; i < columns.length; i++) {
				if (!getKeyColumns().get(i).equals(columns[i])) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The serializator's table comes from the first key column, so the key needs at least one
	 * column.
	 */
	public RdmTableRowSerializator createKeySerializator(IRdmTransaction tran, RdmRowSelectionInfo si, RdmSerializerType serializerType, boolean computeValues, SerializerFormat format)
	{
		RdmColumn [] keyColumnsArr = getKeyColumns().toArray(new RdmColumn [] {});
		return new RdmTableRowSerializator(tran, keyColumnsArr[0].getTable(), keyColumnsArr, si, serializerType, computeValues, format);
	}

	/**
	 * Describes what triggered a uniqueness check. The constructor takes all before afterDelete,
	 * unlike the field order, so arguments must follow the parameter list.
	 */
	public static class RdmUniqueKeyValidationMessenger {
		
		private final boolean afterNew;
		private final boolean afterEdit;
		private final boolean afterDelete;
		private final boolean all;
		private final Long id;
		private final IRdmNaturalColumnsValuesProvider oldValues, newValues;
		private final RdmColumn [] editedColumns;
		private final IRdmAuxiliaryGpksTableHandle idsTable;
		
		public RdmUniqueKeyValidationMessenger(boolean afterNew, boolean afterEdit, boolean all, boolean afterDelete, Long id, IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues, RdmColumn [] editedColumns, IRdmAuxiliaryGpksTableHandle idsTable) {
			super();
			this.all = all;
			this.afterNew = afterNew;
			this.afterEdit = afterEdit;
			this.afterDelete = afterDelete;
			this.id = id;
			this.idsTable = idsTable;
			this.newValues = newValues;
			this.editedColumns = editedColumns;
			this.oldValues = oldValues;
		}
		
		public boolean isAfterNew() {
			return afterNew;
		}
		public boolean isAfterEdit() {
			return afterEdit;
		}
		public boolean isAll() {
			return all;
		}
		public Long getId() {
			return id;
		}
		public boolean isAfterDelete() {
			return afterDelete;
		}
		public IRdmNaturalColumnsValuesProvider getNewValues() {
			return newValues;
		}
		public IRdmNaturalColumnsValuesProvider getOldValues() {
			return oldValues;
		}
		public RdmColumn[] getEditedColumns() {
			return editedColumns;
		}
		public IRdmAuxiliaryGpksTableHandle getIdsTable() {
			return idsTable;
		}
	}
	
	/**
	 * Adds to checkedIdsAuxTable the gpk and ggid of each row to revisit, chosen by the first
	 * matching case. c records that case so parameters are bound below in the order their
	 * placeholders were written. Non-null business dates always lead to case 4.
	 */
	public void appendCheckedIds(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle checkedIdsAuxTable, RdmUniqueKeyValidationMessenger validationType)
	{
		IRdmSqlBuilder b = tran.createSqlBuilder();
		IRdmTableNaturalColumn primaryKeyColumn = physicalTable.getGpkColumn();
		IRdmTableNaturalColumn groupPrimaryKeyColumn = physicalTable.getGgidColumn();
		int c;
		// Case 1, new row: rows whose key columns each equal the new value or are null.
		if (businessDates == null && validationType.isAfterNew() && validationType.getNewValues() != null) {
			c = 1;
			createAppendSqlCheckedIds(b, primaryKeyColumn, groupPrimaryKeyColumn);
		} else if (businessDates == null && validationType.isAfterEdit() && validationType.getNewValues() != null
				&& validationType.getOldValues() != null) {
			// Case 2, edit with both value sets: the same select runs twice, bound first to new
			// values and then to old. With two key columns, new values take parameters 1-2 and old
			// values take 3-4.
			c = 2;
			createAppendSqlCheckedIds(b, primaryKeyColumn, groupPrimaryKeyColumn);
			b.append(" union ");
			createAppendSqlCheckedIds(b, primaryKeyColumn, groupPrimaryKeyColumn);
		} else if (businessDates == null && validationType.isAfterEdit() && validationType.getIdsTable() != null) {
			// Case 3, edit given as an ids table: listed rows from the main and edit tables are
			// joined to all rows with equal key values, plus ids already recorded as invalid for
			// this key.
			c = 3;
			b.append("select distinct e.").append(primaryKeyColumn).append(", e.").append(groupPrimaryKeyColumn).append(" from ("); 
			appendUkColumnsAndPkSelect(b);
			b.append(") n inner join ").append(validationType.getIdsTable()).append(" ids on ids.").append(validationType.getIdsTable().getGpkColumn()).append(" = n.").append(primaryKeyColumn);
			b.append(" inner join (");
			appendUkColumnsAndPkSelect(b);
			b.append(") e on ");
			boolean first = true;
			for (RdmColumn col : getKeyColumns()) {
				if (first) {
					first = false;
				}
				else {
					b.append(" and ");
				}
				b.append(" e.").append(col.asNaturalColumn()).append(" = n.").append(col.asNaturalColumn());
			}
			b.append(" union ");
			keySpi.getTableSpi().appendInvalidIds(b, getName(), "uk");
		} else {
			// Case 4, fallback: every id the table SPI reports as edited, with no parameters.
			c = 4;
			b.append(" select ").append(primaryKeyColumn);
			b.append(",").append(groupPrimaryKeyColumn);
			b.append(" from (");
			keySpi.getTableSpi().appendAllEditedIdsSelect(b);
			b.append(") a ");
			
		}
		// Unions in the aux table's current ids, so earlier entries stay in the result and
		// duplicates of them are dropped.
		b.append(" union select ").append(checkedIdsAuxTable.getGpkColumn()).append(" as ").append(primaryKeyColumn).append(",").append(checkedIdsAuxTable.getGgidColumn()).append(" as ").append(groupPrimaryKeyColumn).append(" from ").append(checkedIdsAuxTable);
		IRdmSelect select = tran.createSelect(b, new IRdmTableNaturalColumn [] {physicalTable.getGpkColumn(), physicalTable.getGgidColumn()}, null);
		RdmFilterDefinition filter = select.createFilter();
		int i = 1;
		switch (c) {
		case 1:
			i = setAppendValues(filter, i, validationType.getNewValues());
			break;
		case 2:
			i = setAppendValues(filter, i, validationType.getNewValues());
			i = setAppendValues(filter, i, validationType.getOldValues());
			break;
		case 3: 
			// Binds the key name and "uk", the same two values passed to appendInvalidIds in case
			// 3.
			filter.setValue(i++, getName(), physicalTable.getValidationNameColumn().getType());
			filter.setValue(i++, "uk", physicalTable.getValidationTypeColumn().getType());
			break;
		case 4:
			break;
		}
		
		// The result's gpk and ggid map in order onto the aux table's gpk and ggid columns.
		IRdmTableNaturalColumn [] insertColumns = new IRdmTableNaturalColumn [] {checkedIdsAuxTable.getGpkColumn(), checkedIdsAuxTable.getGgidColumn()};
		select.insertIntoTable(checkedIdsAuxTable.getPhysicalTable(), new IRdmTableNaturalColumn [] {physicalTable.getGpkColumn(), physicalTable.getGgidColumn()}, insertColumns, false, Optional.of(insertColumns));
	}
	

	/**
	 * Binds one value per key column, in key-column order, starting at index i. It returns the
	 * next free index so a second call can continue, as case 2 does.
	 */
	private int setAppendValues(RdmFilterDefinition filter, int i, IRdmNaturalColumnsValuesProvider values) {
		for (RdmColumn c : getKeyColumns()) {
			Object keyValue = c.getValue(values);
			filter.setValue(i++, keyValue, c.getType());
		}
		return i;
	}

	/**
	 * Writes one "?" per key column in key-column order, matching setAppendValues; a stored null
	 * also counts as a match.
	 */
	private void createAppendSqlCheckedIds(IRdmSqlBuilder b,
			IRdmTableNaturalColumn primaryKeyColumn, IRdmTableNaturalColumn groupPrimaryKeyColumn) {
		b.append(" select e.").append(primaryKeyColumn).append(", e.").append(groupPrimaryKeyColumn).append(" from ");
		keySpi.getTableSpi().appendTableToSql(b, false, false);
		b.append(" e ");
		b.append(" where ");
		boolean first = true;
		for (RdmColumn c : getKeyColumns())	{
			if (first) {
				first = false;
			}
			else {
				b.append(" and ");
			}
			b.append(" (e.").append(c.asNaturalColumn()).append(" = ? or e.").append(c.asNaturalColumn()).append(" is null)");
		}
	}

	/**
	 * Takes the union of the main and edit tables, each row giving gpk, ggid and the key columns.
	 */
	private void appendUkColumnsAndPkSelect(IRdmSqlBuilder b) {
		b.append("select c.");
		b.append(keySpi.getTableSpi().getTable().getGpkColumn()).append(",");
		b.append(keySpi.getTableSpi().getTable().getGgidColumn());
		for (RdmColumn c : getKeyColumns()) {
			b.append(",c.").append(c.asNaturalColumn());
		}
		b.append(" from ").append(keySpi.getTableSpi().getTable().getTable());
		b.append(" c union ");
		b.append("select e.");
		b.append(keySpi.getTableSpi().getTable().getGpkColumn()).append(",");
		b.append(keySpi.getTableSpi().getTable().getGgidColumn());
		for (RdmColumn c : getKeyColumns()) {
			b.append(",e.").append(c.asNaturalColumn());
		}
		b.append(" from ").append(keySpi.getTableSpi().getTable().getEditTable());
		b.append(" e ");
	}
	
	/**
	 * Same order as getKeyColumns.
	 */
	public IRdmTableNaturalColumn [] getNaturalKeyColumns() {
		List<IRdmTableNaturalColumn> nKeyColumns = new ArrayList<>();
		for (RdmColumn c : getKeyColumns()) {
			nKeyColumns.add(c.asNaturalColumn());
		}
		return nKeyColumns.toArray(new IRdmTableNaturalColumn [] {});
	}

	public RdmColumn [] getColumns() {
		return getKeyColumns().toArray(new RdmColumn [] {});
	}

	public List<RdmColumn> getKeyColumns() {
		return keyColumns;
	}
}
