/*
 * Turns table rows into single CSV lines and maps parsed lines back to row ids. When computeValues
 * is set, the constructor loads the table's rows once through findRows. It stores each row's CSV
 * text under its ggid and indexes its column values with its business-date interval.
 * serialize(Long) reads the first map. deserialize parses one line with the per-column
 * serializers, rebuilds the values key and scans the matching ids. RowSerializer presents one row
 * at a time to the CsvWriter as a one-row table.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.mdm.be.shared.sql.CSVUtils;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serializes table rows to CSV lines and maps serialized lines back to row ids.
 */
public class RdmTableRowSerializator {

	/**
	 * Appended in deserialize so the reader receives a terminated line.
	 */
	private static final String LINE_END = "\n";
	/**
	 * Multi-valued, so rows sharing a ggid all keep their serialized text.
	 */
	private final MultiHashMap<Long, IRdmSerializedRow> gid2SerializedRows = new MultiHashMap<Long, RdmTableRowSerializator.IRdmSerializedRow>();
	/**
	 * Rows with identical column values keep all their ids, in load order, and deserialize scans
	 * them in that order.
	 */
	private final MultiHashMap<Values, IntervalId> rows2ids = new MultiHashMap<Values, IntervalId>();
	private final CSVLineProvider rowsReader ;
	private final IStringSerializer[] serializers;
	private final RowSerializer rowSerializer;
	private RdmBusinessDates businessDates;

	/**
	 * @param computeValues whether the table rows are loaded and indexed up front
	 * @param format format settings for serializers
	 */
	public RdmTableRowSerializator(IRdmTransaction tran, RdmTable table,
			RdmColumn[] columns, RdmRowSelectionInfo si,
			RdmSerializerType serializerType, boolean computeValues,
			SerializerFormat format) {
		// Receives a count from findRows that is not read afterwards.
		long[] outCount = new long[1];
		CsvWriter w  = CSVUtils.createCSVWriter(false,"");
		rowSerializer = new RowSerializer(columns, tran, serializerType, format);
		businessDates = table.getBusinessDates();
		
		serializers = new IStringSerializer[columns.length];
		for (int i = 0; i < serializers.length; i++) {
			serializers[i] = columns[i].createSerializer(serializerType, format);
		}
		
		if(computeValues) {
			RdmRowResultSet rows = table.findRows(tran, 0, -1, table.createFilter(null), si, outCount, null, null, new RdmNullMonitoring(),null);
			// A result set that still needs filtering is not indexed at all; deserialize then
			// finds no match and returns null.
			if(!rows.isNeedsFilter()) {
				for (RdmRow r : rows.getRows())  {
					gid2SerializedRows.put(r.getGgid(), serialize(r, w, rowSerializer));
					Date from;
					Date to;
					if(businessDates == null) {
						from = null;
						to = null;
					}
					else {
						// The casts expect the business-date columns to hold Date values.
						from = (Date) r.getField(businessDates.getFromColumn().getName()).getValue();
						to = (Date) r.getField(businessDates.getToColumn().getName()).getValue();
					}
					// The key uses the same columns in the same order as the serializers array, so
					// values rebuilt in deserialize line up position by position.
					rows2ids.put(getValues(columns,r), new IntervalId(r.getGgid(),from,to));
				}
			}
		}
		// Shared by all deserialize calls; each call reopens it on a fresh stream.
		rowsReader = CSVUtils.createCSVReader(LINE_END);
	}

	public String serialize(RdmRow row) {
		CsvWriter w  = CSVUtils.createCSVWriter(false,"");
		return this.serialize(row, w,rowSerializer).getSerializedValue();
	}
	
	private Values getValues(RdmColumn[] columns,RdmRow r) {
		Object[] values = new Object[columns.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = r.getField(columns[i].getName()).getValue();
		}
		return new Values(values);
	}


	public List<IRdmSerializedRow> serialize(Long gid)  {
		return gid2SerializedRows.get(gid);
	}



	/**
	 * Loads the row into the provider, lets the writer pull every column into a StringWriter, and
	 * wraps the text. An IOException becomes an unchecked RuntimeException.
	 */
	private IRdmSerializedRow serialize(RdmRow r, CsvWriter w, RowSerializer dataProvider) {
		StringWriter sw = new StringWriter();
		try {
			dataProvider.setup(r);
			w.write(dataProvider, sw);
			sw.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new SerializedRow(sw.toString());
	}



	/**
	 * Adapts one RdmRow to IDataTableProvider. setup must run before each write so that exactly
	 * one row is offered.
	 */
	private static class RowSerializer implements IDataTableProvider {

		private RdmRow r;
		private boolean nextRow;

		private final RdmColumn[] columns;
		private final IRdmTransaction tran;
		private final RdmSerializerType serializerType;
		private final SerializerFormat format;



		RowSerializer(RdmColumn[] columns,IRdmTransaction tran,RdmSerializerType serializerType, SerializerFormat format) {
			this.columns = columns;
			this.tran = tran;
			this.serializerType = serializerType;
			this.format = format;
		}



		public void setup(RdmRow r) {
			this.r = r;
			this.nextRow = true;
		}



		/**
		 * Returns true once after setup and false afterwards, because finally clears the flag
		 * after the result is chosen: setup, then true, then false.
		 */
		public boolean nextRow() {
			//only next line
			try {
				if(nextRow) return true;
				return false;
			} finally {
				nextRow = false;
			}
		}



		public String getColumnValue(int i) {
			RdmColumn c = columns[i];
			if(r.hasField(c.getName())) {
				RdmField f = r.getField(c.getName());
				// Builds a serializer per cell from the same type and format as the constructor's
				// serializers array.
				return c.createSerializer(serializerType, format).serialize(f.getValue());
			} else {
				// A column missing from the row is written as an empty field.
				return "";
			}
			
		}



		public String[] getColumnNames() {
			throw new IllegalStateException("Internal error.");
		}



		public int getColumnCount() {
			return columns.length;
		}



		public boolean isColumnString(int i) {
			return RdmColumnType.STRING.equals(columns[i].getType());
		}

	}



	/**
	 * Parses the line and returns the id of the first matching row whose interval fits the given dates, or null.
	 */
	public Long deserialize(String line,Date f,Date t,RdmBusinessDates includingBusinessDates) {
		if(line == null) return null;
		try {
			rowsReader.open(new ByteArrayInputStream((line + LINE_END).getBytes(StandardCharsets.UTF_8)), "utf-8", false);
			ParsedLine readLine = rowsReader.readLine();
			// A non-zero status means the line could not be parsed, and its status text is
			// reported.
			if(readLine.getStatus() != 0) {
				throw new RdmDeserializeException(readLine.getStatusAsText());
			}
			String[] fieldsStr = readLine.getData();
			// The field count must equal the column count; a line with 3 fields against 4 columns
			// is rejected.
			if(fieldsStr.length != serializers.length) throw new RdmDeserializeException("Read " + fieldsStr.length + " fields but expected " + serializers.length + ".");
			Object[] values = new Object[fieldsStr.length];
			for (int i = 0; i < values.length; i++) {
				// Each field is turned back into a value by its column's serializer, so it can
				// equal the value read from the row field.
				values[i] = serializers[i].deserialize(fieldsStr[i]);
			}
			List<RdmTableRowSerializator.IntervalId> ids = rows2ids.get(new Values(values));
			// No indexed row has these values.
			if(ids == null || ids.size() == 0) return null;
			for(IntervalId id : ids) {
				// Without business dates on this table or on the including one the first indexed id
				// wins; with both, the first whose interval fits the given dates.
				if(businessDates == null || includingBusinessDates == null) return id.id;
				if(businessDates.includes(includingBusinessDates,f,t, id.from, id.to)) 
					return id.id;
			}
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}



	/**
	 * Wraps an Object[] with element-wise equality via ObjectUtils.objectsEqual, so value arrays
	 * work as map keys instead of comparing by identity.
	 */
	private static class Values {
		private final Object[] values;



		Values(Object[] values) {
			this.values = values;
		}



		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Values)) return false;
			Object[] oValues = ((Values)obj).values;
			if(oValues.length != values.length) return false;
			for (int i = 0; i < values.length; i++) {
				if(!ObjectUtils.objectsEqual(values[i], oValues[i]))
					return false;
			}
			return true;
		}



		@Override
		public int hashCode() {
			// Sums the element hashes, with nulls adding 0, so equal arrays always hash alike. {1,
			// null} and {null, 1} share hash 1, but equals still tells them apart.
			int code = 0;
			for (Object value : values) {
				if(value != null) code += value.hashCode();
			}
			return code;
		}

	}



	public interface IRdmSerializedRow {
		String getSerializedValue();
		
		
		boolean intersectsInterval(RdmInfiniteDate f,RdmInfiniteDate t);
	}
	
	

	
	/**
	 * A row id with its business-date bounds; both bounds are null when the table has no business
	 * dates.
	 */
	private static class IntervalId {
		private final Long id;
		private final Date from;
		private final Date to;
		IntervalId(Long id,Date from,Date to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}
	}



	private static class SerializedRow implements IRdmSerializedRow {

		private final String serializedValue;
		
		SerializedRow(String serializedValue) {
			this.serializedValue = serializedValue;
		}



		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getSerializedValue() {
			return serializedValue;
		}



		@Override
		public boolean intersectsInterval(RdmInfiniteDate f,RdmInfiniteDate t) {
			// Every stored row counts as intersecting any interval.
			return true;
		}
	}

}
