/*
 * Writes each row as a SOAP XML element named after its table, holding a values block with the new
 * and the old (hidden) value of every field, followed by the row's gpk and edit state. Table start
 * and end write nothing, so row elements sit directly inside whatever element the writer currently
 * has open. Every tag goes through the namespace-prefix helpers of the config given at
 * construction, so that config decides the prefix of all elements written here.
 */
package com.garnolor.rdm.manager.config.validations;

import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.setserializer.RdmAbstractTablesRowsSerializer;
import com.garnolor.rdm.manager.validations.RdmAbstractSoapConfig;

import java.io.IOException;

/**
 * SOAP based row serializer.
 */
public class SoapTablesRowsSerializer extends RdmAbstractTablesRowsSerializer<XmlWriter> {

	/**
	 * Used for every start and end tag, so all elements get the prefix this config applies.
	 */
	private final RdmAbstractSoapConfig config;

	public SoapTablesRowsSerializer(RdmAbstractSoapConfig config) {
		super();
		this.config = config;
	}
	
	/**
	 * Emits no wrapper element for the table.
	 */
	@Override
	protected void appendStartTable(String tableName, XmlWriter w) {
		// do nothing
	}
	
	@Override
	protected void appendRow(RdmRow row, XmlWriter w, String tableName) throws IOException {
		// Layout written: table > values > (new > fields, old > fields), then gpk and edit_state
		// as siblings of values.
		config.startTagWithNamespacePrefix(w, tableName);
		config.startTagWithNamespacePrefix(w, "values");
		config.startTagWithNamespacePrefix(w, "new");
		for(RdmField f : row.getAllFields()){
			config.startTagWithNamespacePrefix(w, f.getName());
			w.text(f.serializeValue(RdmSerializerType.SOAP, null));
			config.endTagWithNamespacePrefix(w, f.getName());
		}
		config.endTagWithNamespacePrefix(w, "new");
		config.startTagWithNamespacePrefix(w, "old");
		// Same getAllFields iteration as the new block, so old elements follow the same field
		// order and names.
		for(RdmField f : row.getAllFields()){
			config.startTagWithNamespacePrefix(w, f.getName());
			w.text(f.serializeHiddenValue(RdmSerializerType.SOAP, null));
			config.endTagWithNamespacePrefix(w, f.getName());
		}
		config.endTagWithNamespacePrefix(w, "old");
		config.endTagWithNamespacePrefix(w, "values");
		config.startTagWithNamespacePrefix(w, "gpk");
		// The gpk goes through the LONG_INTEGER SOAP serializer so its text is formatted like
		// other long-integer columns.
		w.text(RdmColumnType.LONG_INTEGER.getSerializer(RdmSerializerType.SOAP, null).serialize(row.getGpk()));
		config.endTagWithNamespacePrefix(w, "gpk");
		config.startTagWithNamespacePrefix(w, "edit_state");
		// The enum constant name of the row status, not a localized label.
		w.text(row.getStatus().name());
		config.endTagWithNamespacePrefix(w, "edit_state");
		config.endTagWithNamespacePrefix(w, tableName);
	}

	@Override
	protected void appendEndTable(String tableName, XmlWriter w) {
		// do nothing
	}

}
