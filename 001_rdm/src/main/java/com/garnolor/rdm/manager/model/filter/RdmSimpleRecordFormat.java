/*
 * Describes a fixed record layout built from parallel arrays of column names and types, each
 * column being read-write. getColumns returns the columns in the order the constructor received
 * them, and positional records such as the entity filter's InternalRecord rely on that order. Name
 * lookup goes through a map. Creating records, unions and converters throws. Compatibility and
 * equality checks accept any format, and validate and serializer return null.
 */
package com.garnolor.rdm.manager.model.filter;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.AbstractRecordFormat;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdmSimpleRecordFormat extends AbstractRecordFormat {
    private String[] names;
    private Map<String, ColumnInfo> map = new HashMap<>();

    public RdmSimpleRecordFormat(String[] names, DataTypeEnum[] types) {
        super();
        // names and types must have equal length, because a shorter types array throws
        // ArrayIndexOutOfBoundsException. With a repeated name the later entry replaces the
        // earlier one in the map, and getColumns then returns that later column at both positions.
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], new ColumnInfo(types[i], names[i], AccessMode.RW));
        }
        this.names = names;
    }

    @Override
    public ColumnInfo[] getColumns() {
        List<ColumnInfo> out = new ArrayList<>();
        for (String name : names) {
            out.add(map.get(name));
        }
        // A new array is built on each call, so callers may change it without affecting the
        // format.
        return out.toArray(new ColumnInfo[0]);
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        return map.get(name);
    }

    @Override
    public IRecord createNewRecord() {
        throw new IllegalStateException("operation is not supported");
    }

    @Override
    public IRecord createNewRecord(IRecord rec) {
        throw new IllegalStateException("operation is not supported");
    }

    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        return null;
    }

    @Override
    public ISerializer<IRecord> serializer() {
        return null;
    }

    /**
     * Returns true for any format, including null.
     */
    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        return true;
    }

    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        throw new IllegalStateException("operation is not supported");
    }

    @Override
    public IOneWayRecordConverter createConverter(IRecordFormat fmtTo) {
        throw new IllegalStateException("operation is not supported");
    }

    /**
     * Returns true for any format, so two formats with different columns still count as equal.
     */
    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        return true;
    }

}
