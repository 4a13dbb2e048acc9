package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.model.alterer.ITableColumn;

/**
 * A typed logical column. Its SQL name comes from IRdmSqlBuilderNamedItemAdapter.adaptColumn.
 * Columns are compared by value: name, type and size.
 */
public interface IRdmTableNaturalColumn extends ITableColumn<RdmColumnType> {
	IRdmTableNaturalColumn[] EMPTY_ARRAY = new IRdmTableNaturalColumn[0];

	@Override
	String getName();

	@Override
	RdmColumnType getType();

	/**
	 * Size in the database (characters for strings); null for the type's default.
	 */
	@Override
	Integer getDbSizeType();

	default IStringSerializer createSerializer(RdmSerializerType serializerType, SerializerFormat format) {
		return getType().getSerializer(serializerType, format);
	}

	default RdmColumnValue createValue(Object value) {
		return new RdmColumnValue(this, value, null);
	}
}
