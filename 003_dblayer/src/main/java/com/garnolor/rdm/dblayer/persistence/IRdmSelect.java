/*
 * Declares a query that hands back its rows in several forms: as a full list, as a count, as a
 * closeable result set read with next(), optionally adapted row by row, or by pushing each row to
 * a processor that can stop early. It can also insert its result into another table. Filters are
 * created or fetched on the select itself. Generated columns are looked up by
 * RdmGeneratedColumnNames. RdmSelectParameter pairs a value with its column type for binding.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface IRdmSelect {
	List<IRdmRow> select();
	IRdmResultSet selectBig();
	<T> IRdmGenericResultSet<T> selectBig(IRdmResultSetRowAdapter<T> adapter);
	void selectBig(IRdmSelectRowProcessor rowProcessor);
	List<IRdmRow> select(long[] pks, IRdmProgressMonitor monitor);
	long count();

	/**
	 * @param selectFields only columns allowed - column aliases must be present
	 * @param generateKeyFix repetitive small fragments - large affects performance
	 */
	int insertIntoTable(IRdmPhysicalTable destinationTable, IRdmTableNaturalColumn[] insertedColumns,
			IRdmTableNaturalColumn[] selectFields, boolean generateKeyFix, Optional<IRdmTableNaturalColumn[]> keys);

	RdmFilterDefinition createFilter(int maxSize, int minSize);
	RdmFilterDefinition createFilter();
	RdmFilterDefinition getFilter();

	RdmFilterDefinition createDirectSqlFilter();

	IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name);

	/**
	 * Each constant carries a lowercase column name that toString returns, so appending a constant
	 * as a string yields that name and not the constant name. For example, ROWID_COLUMN prints as
	 * r and ORDER_COLUMN as orderc.
	 */
	public static enum RdmGeneratedColumnNames {
		EDIT_STATE("aceditstate"),
		FROM_COLUMN("fromhistory"),
		TO_COLUMN("tohistory"),
		ROW_NUMBER("rownumber"),
		COUNTALL("countall"),
		COUNTNEW("countnew"),
		COUNTDELETED("countdeleted"),
		COUNTEDITED("countedited"),
		TABLENAME("tablename"),
		COUNTCHANGED("countchanged"),
		ROWID_COLUMN("r"),
		ORDER_COLUMN("orderc"),
		SOURCEID("srcid"),
		VALID("valid");

		private final String name;

		private RdmGeneratedColumnNames(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class RdmGeneratedColumnHint {
		private final String name;
		private final RdmColumnType type;

		public String getName() {
			return name;
		}

		public RdmColumnType getType() {
			return type;
		}

		public RdmGeneratedColumnHint(String name, RdmColumnType type) {
			this.name = name;
			this.type = type;
		}
	}

	public static interface IRdmSelectRowProcessor {
		/**
		 * Processes the given row.
		 *
		 * @return true to continue, false to break here
		 */
		boolean process(IRdmRow row);
	}

	public static interface IRdmResultSetRowAdapter<T> {
		T adapt(IRdmRow row);
	}

	public static interface IRdmGenericResultSet<T> {
		void close();

		T next();
	}

	public static interface IRdmResultSet extends IRdmGenericResultSet<IRdmRow> {
	}

	/**
	 * Both fields are final and set only in the constructor, so the type and value pairing cannot
	 * be changed after creation.
	 */
	public static class RdmSelectParameter {

		private final RdmColumnType type;
		private final Object value;

		public RdmSelectParameter(RdmColumnType type, Object value) {
			this.type = type;
			this.value = value;
		}

		public RdmColumnType getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * Reads a flat array of alternating value and type and builds one parameter per pair, in
		 * order. Null or empty input gives an empty mutable list. Example: parameters(5L, t, "a",
		 * u) yields two parameters, (t, 5L) then (u, "a"). An odd length throws
		 * ArrayIndexOutOfBoundsException on the last value. A type slot holding anything other
		 * than RdmColumnType throws ClassCastException.
		 */
		public static List<RdmSelectParameter> parameters(Object... parameters)  {
			ArrayList<RdmSelectParameter> result = new ArrayList<RdmSelectParameter>();
			if (parameters == null || parameters.length == 0) {
				return result;
			}
			// parameters come as value, type pairs
			for (int i = 0; i < parameters.length; i += 2) {
				Object v = parameters[i+0];
				RdmColumnType type = (RdmColumnType)parameters[i+1];
				result.add(new RdmSelectParameter(type, v));
			}
			return result;
		}

	}
}
