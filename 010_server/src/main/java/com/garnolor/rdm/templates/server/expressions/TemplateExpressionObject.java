/*
 * Represents one record for the expression engine, keyed by column name in insertion order,
 * together with the record format derived from the same columns. The static resolver maps control
 * value types to expression types, and the two static helpers read or write the matching slot of a
 * field value. The accessors created by the column and format classes reach their data through
 * findColumn.
 */
package com.garnolor.rdm.templates.server.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.mdm.shared.codec.ControlValueType;
import com.garnolor.mdm.shared.to.data.DataFieldTO;
import com.garnolor.mdm.shared.to.data.DataFieldValueTO;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateExpressionObject implements IObject {

	protected TemplateExpressionRecordFormat recordFormat;
	private final Map<String, TemplateExpressionColumn> columnMap = new LinkedHashMap<String, TemplateExpressionColumn>();

	public TemplateExpressionObject(List<DataFieldTO> columns) {
		// Uses the static resolver, which is initialized with the class, before any instance is
		// built.
		this.recordFormat = new TemplateExpressionRecordFormat(columns, typeResolver);
		initializeColumns(columns, typeResolver);
	}

	/**
	 * Copy constructor
	 */
	protected TemplateExpressionObject(TemplateExpressionRecordFormat format, Map<String, TemplateExpressionColumn> columns) {
		this.recordFormat = format;
		if (columns != null) {
			columnMap.putAll(columns);
		}
	}

	private void initializeColumns(List<DataFieldTO> columnList, IExpressionTypeResolver typeResolver) {
		if (columnList.size() == 0) {
			return;
		}

		for (DataFieldTO column : columnList) {
			TemplateExpressionColumn srcColumn = new TemplateExpressionColumn(column, typeResolver);
			// On a duplicate name the later column replaces the earlier one in the map, while the
			// record format still lists both.
			columnMap.put(column.getName(), srcColumn);
		}

	}

	@Override
	public IObject createCopy() {
		return new TemplateExpressionObject(recordFormat.createCopy(), columnMap);
	}

	@Override
	public IObjectFormat getRecordFormat() {
		return recordFormat;
	}

	protected TemplateExpressionColumn findColumn(String name) {
		return columnMap.get(name);
	}

	public static final IExpressionTypeResolver typeResolver = new IExpressionTypeResolver() {
		@Override
		public DataTypeEnum toExpressionType(ControlValueType type) {
			switch(type) {
				case BOOLEAN: return DataTypeEnum.BOOLEAN;
				case DATETIME: return DataTypeEnum.DATETIME;
				case DAY: return DataTypeEnum.DAY;
				case BIG_DECIMAL: return DataTypeEnum.FLOAT;
				case INTEGER: return DataTypeEnum.INTEGER;
				case LONG: return DataTypeEnum.LONG;
				// BIG_INTEGER and LONG both map to LONG, and LONG values are stored in the
				// BigInteger slot (getBi/setBi). Any type not listed here throws.
				case BIG_INTEGER: return DataTypeEnum.LONG;
				case STRING: return DataTypeEnum.STRING;
				default: throw new IllegalStateException("Cannot convert ControlValueType's '" + type + "' to common DataType");
			}
		}
	};

	/**
	 * A null field value yields null for every type; otherwise the slot matching the type is
	 * returned, with DATETIME and DAY sharing the date slot.
	 */
	public static Object getExpressionValue(DataFieldValueTO value, DataTypeEnum type) {
		if (value == null) {
			return null;
		}
		switch (type) {
			case BOOLEAN:
				return value.getB();
			case DATETIME:
			case DAY:
				return value.getDate();
			case FLOAT:
				return value.getBd();
			case INTEGER:
				return value.getI();
			case LONG:
				return value.getBi();
			case STRING:
				return value.getS();
			default:
				throw new IllegalStateException("unsupported conversion");
		}
	}

	/**
	 * The value is cast to the slot's class: a LONG column needs a BigInteger, not a Long, and a
	 * FLOAT column needs a BigDecimal. The field value must not be null.
	 */
	public static void setObject(DataFieldValueTO field, Object value, DataTypeEnum type) {
		switch (type) {
			case BOOLEAN:
				field.setB((Boolean) value);
				break;
			case DATETIME:
			case DAY:
				field.setDate((Date) value);
				break;
			case FLOAT:
				field.setBd((BigDecimal) value);
				break;
			case INTEGER:
				field.setI((Integer) value);
				break;
			case LONG:
				field.setBi((BigInteger) value);
				break;
			case STRING:
				field.setS((String) value);
				break;
			default:
				throw new IllegalStateException("unsupported conversion");
		}
	}
}
