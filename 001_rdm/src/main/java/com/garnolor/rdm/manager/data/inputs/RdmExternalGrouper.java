/*
 * Moves grouping data between the database and an external grouper as maps from column name to
 * serialized string. The write methods stream rows from a select, serialize each column with the
 * given serializer type and pass one map per row to a writer callback. The read methods take maps
 * from an iterator and either update input-table key mappings or insert representant rows.
 * addInputs must run before any method that uses gpkColumn, editStateColumn or ggidColumn, because
 * those fields are set only there. In the maps, the edit-state column is keyed "ac_edit_state" and
 * the order column "ac_order" instead of by their own column names.
 */
package com.garnolor.rdm.manager.data.inputs;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmResultSet;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper.RdmGrouperInputTableParameters;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exchanges grouper input records and representants with an external grouper
 * as maps of serialized column values.
 */
class RdmExternalGrouper {
	/**
	 * Callback that takes one record at a time; the write methods call it once per result row, in
	 * result-set order.
	 */
	interface IRdmExternalGrouperWriter {
		void write(Map<String, String> serializedValues);
	}
	
	/**
	 * Map key under which the order column value travels instead of the column's own name.
	 */
	private final static String SOAP_NAME_ORDER_COLUMN = "ac_order";
	
	/**
	 * Map key that replaces the edit-state column name, both in maps sent out and in maps read
	 * back.
	 */
	private final static String SOAP_NAME_EDIT_STATE_COLUMN = "ac_edit_state";

	/**
	 * Offset that readMappings subtracts from negative keys; with pk -3 and offset 100 the key
	 * passed on becomes -103.
	 */
	private Long nextGpkValue;
	/**
	 * Pairs a column with its serializer so that readRepresentants can turn incoming strings back
	 * into column values.
	 */
	private class ColumnSerializer {
		private final IRdmTableNaturalColumn column;
		private IStringSerializer serializer;
		
		ColumnSerializer(IRdmTableNaturalColumn column, RdmSerializerType type) {
			this.column = column;
			this.serializer = column.createSerializer(type, null);
		}
		
		public IRdmTableNaturalColumn getName() {
			return column;
		}
		
		/**
		 * The edit-state column is looked up under "ac_edit_state" and every other column under
		 * its own name; this depends on editStateColumn having been set by addInputs.
		 */
		private String getSoapName() {
			if (column.equals(editStateColumn)) {
				return SOAP_NAME_EDIT_STATE_COLUMN;
			}
			return column.getName();
		}
		
		/**
		 * Reads the string stored under the column's map name and converts it back with the
		 * column's serializer; if the key is absent, null is passed to the serializer.
		 */
		public Object serialize(Map<String, String> repSoapValues) {
			return serializer.deserialize(repSoapValues.get(getSoapName()));
		}
	}

	/**
	 * Set by addInputs from its pk argument; it is the join column between input rows and
	 * representants in every query here.
	 */
	private IRdmTableNaturalColumn gpkColumn;
	private IRdmTableNaturalColumn editStateColumn;
	private IRdmTableNaturalColumn ggidColumn;
	
	RdmExternalGrouper(Long nextGpkValue) {
		this.nextGpkValue= nextGpkValue;
	}
	
	/**
	 * Streams all rows of one input table's query under the alias a. For each row it builds a map
	 * of the table's own columns plus the gpk value, the order value under "ac_order" and the
	 * edit-state value under "ac_edit_state".
	 */
	public void write(IRdmTransaction tran, IRdmExternalGrouperWriter w, RdmGrouperInputTableParameters it, RdmSerializerType type, CaseCapableString username, IRdmTableNaturalColumn spk) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		
		b.append(" select a.* from ");
		Collection<RdmSelectParameter> parameters = new ArrayList<>();
		it.appendSqlQuery(b, parameters, username);
		b.append(" a ");
		
		// The select reads the columns returned by it.getColumns with gpk, spk and edit state
		// added, so every r.getValue call below must name one of these.
		IRdmSelect select = tran.createSelect(b, it.getColumns(gpkColumn, spk, editStateColumn), null, parameters);
		IRdmResultSet resultSet = select.selectBig();
		try {
			IRdmRow r;
			while (null != ( r = resultSet.next())) {
				Map<String, String> serializedCol2Values = new HashMap<>();
				for (IRdmTableNaturalColumn c : it.getColumns()) {
					serializedCol2Values.put(c.getName(), c.createSerializer(type, null).serialize(r.getValue(c)));
				}
				serializedCol2Values.put(gpkColumn.getName(), gpkColumn.createSerializer(type, null).serialize(r.getValue(gpkColumn)));
				serializedCol2Values.put(SOAP_NAME_ORDER_COLUMN, spk.createSerializer(type, null).serialize(r.getValue(it.getOrderColumn())));
				serializedCol2Values.put(SOAP_NAME_EDIT_STATE_COLUMN, editStateColumn.createSerializer(type, null).serialize(r.getValue(editStateColumn)));
				
				w.write(serializedCol2Values);
			}
		} finally {
			// Closing in finally releases the result set even when the writer throws partway
			// through the rows.
			resultSet.close();
		}
		
	}
	
	/**
	 * Runs the caller's SQL, reading pk first and then the data columns, and passes each row's
	 * serialized values on with the pk value serialized again from r.getLong.
	 */
	public void write(IRdmTransaction tran, IRdmExternalGrouperWriter w, IRdmTableNaturalColumn[] nonGeneratedDataColumns, IRdmTableNaturalColumn pk, IRdmSqlBuilder sql, Collection<RdmSelectParameter> parameters, RdmSerializerType type) {
		IRdmSelect select = tran.createSelect(sql, ArrayUtil.joinArrays(new IRdmTableNaturalColumn[] { pk }, nonGeneratedDataColumns), null, parameters);
		IRdmResultSet resultSet = select.selectBig();
		try {
			IRdmRow r;
			while (null != ( r = resultSet.next())) {
				Map<String, String> serializedValues = r.getSerializedValues(type);
				serializedValues.put(pk.getName(), pk.createSerializer(type, null).serialize(r.getLong(pk)));
				w.write(serializedValues);
			}
		} finally {
			resultSet.close();
		}
	}
	
	/**
	 * Each record carries inputName, spk and pk; a record whose inputName matches no input table
	 * is skipped, and matched records update that table's key mapping within tran.
	 */
	public void readMappings(IRdmTransaction tran, RdmSession session, Iterator<Map<String, String>> reader,
			RdmSerializerType type, Collection<RdmGrouperInputTableParameters> inputTables) {
		while (reader.hasNext()) {
			final Map<String, String> values = reader.next();
			String inputName = values.get("inputName");
			RdmGrouperInputTableParameters input = getInput(inputName, inputTables);
			
			if (input != null) {
				RdmTableInput.IRdmTableInputMappingsUpdater mappingsUpdater = input.getMappingsUpdater();
				
				Long spk = getSpk(input, values.get("spk"), type);
				Long pk = getPk(input, values.get("pk"), type);
				
				// A negative key is shifted further down by nextGpkValue; for example, pk -5 with
				// nextGpkValue 20 becomes -25, while zero and positive keys pass through
				// unchanged.
				if (pk < 0) {
					pk-=nextGpkValue;
				}
				mappingsUpdater.updatePk(tran, spk, pk, session);
			}
		}		
	}

	/**
	 * Returns the first input table whose physical table name equals inputName, or null when none
	 * matches.
	 */
	private RdmGrouperInputTableParameters getInput(final String inputName, Collection<RdmGrouperInputTableParameters> inputTables) {
		for (RdmGrouperInputTableParameters it : inputTables) {
			if (it.getPhysicalInputTable().getPhysicalTable().getName().equals(inputName)) {
				return it;
			}
		}
		return null;
	}

	private Long getPk(RdmGrouperInputTableParameters input, String serializedSpk, RdmSerializerType type) {
		return (Long) input.getOrderColumn().createSerializer(type, null).deserialize(serializedSpk);
	}

	private Long getSpk(RdmGrouperInputTableParameters input, String serializedSpk, RdmSerializerType type) {
		return (Long) input.getGpkColumn().createSerializer(type, null).deserialize(serializedSpk);
	}

	
	/**
	 * Stores only three of its arguments: pk becomes gpkColumn, gpk becomes ggidColumn, and
	 * editStateColumn is kept as given.
	 */
	public void addInputs(IRdmTableNaturalColumn[] representantsNonGeneratedDataColumns, IRdmTableNaturalColumn pk, IRdmTableNaturalColumn editStateColumn, IRdmTableNaturalColumn gpk) {
		this.gpkColumn = pk;
		this.editStateColumn = editStateColumn;
		this.ggidColumn = gpk;
	}
	
	/**
	 * Sends rows of tableDataSql that have no representant row with the same gpk, found through a
	 * left join and a null check. When incremental is true and there is at least one input table,
	 * an inner join limits the rows to gpk values that occur in any input query.
	 */
	public void writeRecordsWithoutRepresentants(IRdmTransaction tran,
			Collection<RdmGrouperInputTableParameters> inputTables,
			RdmPhysicalRepresentantsTableForEntity representantsTable,
			IRdmTableNaturalColumn[] nonGeneratedDataColumns,
			IRdmSqlBuilder tableDataSql, IRdmExternalGrouperWriter writer,
			RdmSerializerType type, boolean incremental, CaseCapableString username) {
		
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append(" select e.");
		b.append(gpkColumn);
		for (IRdmTableNaturalColumn c: nonGeneratedDataColumns) {
			b.append(",e.").append(c);
		}
		b.append(" from ").append(tableDataSql).append(" e ");
		b.append(" left join ");
		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		representantsTable.appendToSql(username, b, parameters);
		b.append(" r on r.").append(gpkColumn).append(" = e.").append(gpkColumn);
		
		// The anonymous appender adds to the same parameters list as the surrounding query, so
		// parameters stay in the order their SQL fragments are appended.
		if (incremental && inputTables.size() > 0) {
			b.append(" inner join (select distinct i.").append(gpkColumn).append(" from (");
			// Joins one subselect per input table with " union "; the outer select distinct then
			// keeps a single s row per gpk value.
			GwtIterableUtils.appendJoinCollection(b, inputTables, " union ", new GwtIterableUtils.IRdmItemAppender<RdmGrouperInputTableParameters, IRdmSqlBuilder>() {
				@Override
				public void append(IRdmSqlBuilder b,
						RdmGrouperInputTableParameters i) {
					b.append(" select l.").append(gpkColumn).append(" from ");
					i.appendSqlQuery(b, parameters, username);
					b.append(" l ");
				}
			});
			
			b.append(") i ) s on s.").append(gpkColumn).append(" = e.").append(gpkColumn);
		}
		
		// The left join leaves r columns null exactly when the row has no representant, which
		// makes this filter an anti-join.
		b.append(" where r.").append(gpkColumn).append(" is null ");
		
		IRdmTableNaturalColumn[] selectColumns = new IRdmTableNaturalColumn[nonGeneratedDataColumns.length + 1];
		System.arraycopy(nonGeneratedDataColumns, 0, selectColumns, 0, nonGeneratedDataColumns.length);
		selectColumns[selectColumns.length-1] = gpkColumn;
		
		IRdmSelect select = tran.createSelect(b, selectColumns, null, parameters);
		IRdmResultSet rs = select.selectBig();
		
		try {
			IRdmRow r;
			while (null != ( r = rs.next())) {
				// No order column is passed here, so convert renames only the edit-state key.
				writer.write(convert(r.getSerializedValues(type), null));
			}
		} finally {
			rs.close();
		}
	}
	/**
	 * Copies the map and renames two keys: the edit-state column name becomes "ac_edit_state",
	 * and, when spk is non-null, spk's name becomes "ac_order". For example, {state: "1", id: "7"}
	 * with editStateColumn named state gives {ac_edit_state: "1", id: "7"}.
	 */
	private Map<String, String> convert(
			Map<String, String> serializedValues, IRdmTableNaturalColumn spk) {
		Map<String, String> newSerializedValues = new HashMap<>();

		for(Map.Entry<String, String> e : serializedValues.entrySet()) {
			String cn = e.getKey();
			String v = e.getValue();
			if (cn.equals(editStateColumn.getName())) {
				cn = SOAP_NAME_EDIT_STATE_COLUMN;
			} else if (spk != null && cn.equals(spk.getName())) {
				cn = SOAP_NAME_ORDER_COLUMN;
			}
			newSerializedValues.put(cn, v);
		}
		
		return newSerializedValues;
	}

	/**
	 * Per-input variant: selects the gpk, order, edit-state and data columns of one input query
	 * and keeps only rows with no representant of the same gpk.
	 */
	public void writeRecordsWithoutRepresentants(IRdmTransaction tran,
			RdmPhysicalRepresentantsTableForEntity representantsTable,
			IRdmTableNaturalColumn[] nonGeneratedDataColumns, final RdmGrouperInputTableParameters it,
			IRdmExternalGrouperWriter writer,
			RdmSerializerType type, CaseCapableString username) {

		IRdmSqlBuilder b = tran.createSqlBuilder();
		
		b.append(" select ");
		// Tracks the first column so that a comma goes before every later column but not before
		// the first.
		boolean first = true;
		for (IRdmTableNaturalColumn c: it.getColumns(gpkColumn, it.getOrderColumn(), editStateColumn)) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("s.").append(c);
			
			// Columns that have a representant counterpart are aliased to it, so the select, which
			// reads the mapped columns, finds them under the representant names.
			IRdmTableNaturalColumn representantColumn = it.getColumnMapper().getRepresentantColumn(c);
			if (representantColumn != null) {
				b.append(" as ").append(representantColumn);
			}
		}
		b.append(" from ");
		
		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		it.appendSqlQuery(b, parameters, username);
		b.append(" s ");
		
		b.append(" left join ");
		representantsTable.appendToSql(username, b, parameters);
		
		b.append(" r on r.").append(gpkColumn).append(" = s.").append(gpkColumn);
		
		b.append(" where r.").append(gpkColumn).append(" is null");
		
		IRdmSelect select = tran.createSelect(b, it.getAsMappedColumns(gpkColumn, it.getOrderColumn(), editStateColumn), null, parameters);
		
		IRdmResultSet rs = select.selectBig();
		
		try {
			IRdmRow r;
			while (null != ( r = rs.next())) {
				// Here the order column is given, so its key becomes "ac_order" as well.
				writer.write(convert(r.getSerializedValues(type), it.getOrderColumn()));
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Inserts one representant row per incoming map, converting the gpk, ggid, edit-state and data
	 * column values from their map strings with ColumnSerializer. Rows of a per-user representants
	 * table also receive the caller's username.
	 */
	public void readRepresentants(IRdmTransaction tran,
			Iterator<Map<String, String>> reader, RdmSerializerType type,
			boolean incremental, IRdmTableNaturalColumn[] nonGeneratedDataColumns, RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
		// Insert column list: gpk, edit state, ggid and the data columns, followed by the username
		// column only for per-user representants tables.
		IRdmTableNaturalColumn[] allColumns= ArrayUtil.joinArrays(
				new IRdmTableNaturalColumn[] {gpkColumn, editStateColumn, ggidColumn},
				nonGeneratedDataColumns,
				representantsTable instanceof RdmPhysicalUserRepresentantsTableForEntity ? new IRdmTableNaturalColumn[] {representantsTable.getUsernameColumn()} : IRdmTableNaturalColumn.EMPTY_ARRAY);
		
		List<ColumnSerializer> writers = new ArrayList<>();
		writers.add(new ColumnSerializer(gpkColumn, type));
		writers.add(new ColumnSerializer(ggidColumn, type));
		writers.add(new ColumnSerializer(editStateColumn, type));
		for (IRdmTableNaturalColumn c : nonGeneratedDataColumns) {
			writers.add(new ColumnSerializer(c, type));
		}
		
		IRdmInsertStmt insert = tran.createInsert(representantsTable.getPhysicalTable(), allColumns);
		while (reader.hasNext()) {
			Map<String, String> repValues = reader.next();
			Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
			for (ColumnSerializer w: writers) {
				col2values.put(w.getName(), w.serialize(repValues));
			}
			if (representantsTable instanceof RdmPhysicalUserRepresentantsTableForEntity) {
				// The username comes from the caller, not from the incoming map.
				col2values.put(representantsTable.getUsernameColumn(), username);
			}
			insert.insert(col2values);
		}
	}
}
