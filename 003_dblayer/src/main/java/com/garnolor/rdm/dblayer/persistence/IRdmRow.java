package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

/**
 * Values are looked up by natural column. Generated columns use the RdmGeneratedColumnNames
 * overload.
 */
public interface IRdmRow {
	Map<IRdmTableNaturalColumn, Object> getValues();
	/**
	 * Values serialized to strings, keyed by string, in the format chosen by serializerType.
	 */
	Map<String, String> getSerializedValues(RdmSerializerType serializerType);

	/**
	 * For PK NULL (0) is returned modified to NULL.
	 */
	Object getValue(IRdmTableNaturalColumn natural);

	Object getValue(RdmGeneratedColumnNames generatedColumn);

	/** For PK NULL (0) is returned modified to NULL. */
	Long getLong(IRdmTableNaturalColumn natural);

	/** For PK NULL (0) is returned modified to NULL. */
	Integer getInteger(IRdmTableNaturalColumn natural);

	Number getNumber(IRdmTableNaturalColumn natural);

	/**
	 * getDatetime keeps the time part in a java.util.Date; getDate returns a LocalDate with no
	 * time.
	 */
	Date getDatetime(IRdmTableNaturalColumn natural);
	LocalDate getDate(IRdmTableNaturalColumn natural);

	String getString(IRdmTableNaturalColumn natural);

	Double getDouble(IRdmTableNaturalColumn natural);

	/** Boolean is allowed to be NULL in MS SQL. */
	Boolean getBoolean(IRdmTableNaturalColumn natural);

	RdmMNReferencesType getMNValue(IRdmTableNaturalColumn natural);

	CaseCapableString getCaseCapableString(IRdmTableNaturalColumn natural);
}
