/*
 * Describes one column of a table input by wrapping a natural column registered in a physical
 * tables set, so name, type and size are all read from that registered column. A standalone column
 * registers a fresh common column. A column built from a mapped column registers a copy of that
 * column's natural column and keeps the mapped column for serialization. The owning input is not
 * known at construction; it is attached afterwards through the package-private setter, so getInput
 * returns null until then.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Column for rdm input.
 * If created from a mapped column, the natural column is registered as a copy of the mapped column's natural column
 * and serialization is delegated to the mapped column.
 */
public class RdmInputColumn {

	private final IRdmTableNaturalColumn naturalColumn;
	private final RdmColumn mappedColumn;
	private RdmTableInput input;

	public String getName(){
		return naturalColumn.getName();
	}


	public RdmColumnType getType() {
		return naturalColumn.getType();
	}



	/**
	 * Standalone mode: mappedColumn stays null, so createSerializer falls back to the natural
	 * column.
	 */
	public RdmInputColumn(String name, RdmColumnType type, Integer dbSizeType, IRdmPersistenceLayer.IRdmPhysicalTablesSet physicalTablesSet) {
		this.naturalColumn = physicalTablesSet.registerCommonColumn(name, type, dbSizeType);
		this.mappedColumn = null;
	}


    public RdmInputColumn(RdmColumn mappedColumn, IRdmPersistenceLayer.IRdmPhysicalTablesSubset physicalTablesSet) {
		// A null mapped column is rejected here because the other methods treat a null
		// mappedColumn as the standalone case.
		AssertUtil.assertNotNull(mappedColumn, "Internal error.");
		this.mappedColumn = mappedColumn;
        this.naturalColumn = physicalTablesSet.registerCopyCommonColumn(mappedColumn.asNaturalColumn());
    }


	public IStringSerializer createSerializer(SerializerFormat format){
		if (this.mappedColumn != null) {
			return this.mappedColumn.createSerializer(RdmSerializerType.TXT, format);
		} else {
			return this.naturalColumn.createSerializer(RdmSerializerType.TXT, format);
		}
	}

	public IRdmTableNaturalColumn getNaturalColumn() {
		return naturalColumn;
	}


	public IRdmColumn getMappedColumn() {
		return mappedColumn;
	}


	public RdmTableInput getInput() {
		return input;
	}


	/**
	 * Package-private, so only code in this package links the column to its owning input.
	 */
	void setInput(RdmTableInput input) {
		this.input = input;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Reads the input's name, so the input must already be attached.
		b.append("input name:'").append(getInput().getName()).append("' ");
		b.append("name:'").append(getName()).append("'");
		if (mappedColumn != null) {
			b.append(" mapped column:'").append(mappedColumn.toString()).append("'");
		}
		return b.toString();
	}


	public Integer getDbSizeType() {
		return naturalColumn.getDbSizeType();
	}
}
