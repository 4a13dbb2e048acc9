/*
 * Pairs a data set column with two RdmSaveField snapshots, the current value and the hidden value.
 * Each snapshot has an optional foreign-key Long and optional many-to-many references. isChanged
 * compares the two snapshots, and fillValues copies only the current snapshot into a value
 * container or map through the column. The serialize methods format either value with the
 * serializer of the column's type.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;

import java.util.Map;

public class RdmChangedField {
    final private IRdmDataSetColumn column;
    final private RdmSaveField fieldValue;
    final private RdmSaveField hiddenFieldValue;

    public RdmChangedField(IRdmDataSetColumn column, Object value, Object hiddenValue) {
        // The null casts select the five-argument Long overload. A bare null would match both it
        // and the RdmMNReferencesType overload and would not compile.
        this(column, value, hiddenValue, (Long) null, (Long) null);
    }

    /**
     * The full constructor. The public constructors pass either foreign-key values or many-to-many
     * references and leave the other as null.
     */
    protected RdmChangedField(IRdmDataSetColumn column, Object value, Object hiddenValue, Long fkValue, Long fkHiddenValue, RdmMNReferencesType gids, RdmMNReferencesType hiddenGids) {
        this.column = column;
        this.fieldValue = new RdmSaveField(value, fkValue, gids);
        this.hiddenFieldValue = new RdmSaveField(hiddenValue, fkHiddenValue, hiddenGids);
    }

    public RdmChangedField(IRdmDataSetColumn column, Object value, Object hiddenValue, Long fkValue, Long fkHiddenValue) {
        this(column, value, hiddenValue, fkValue, fkHiddenValue, null, null);
    }

    public RdmChangedField(IRdmDataSetColumn column, Object value, Object hiddenValue, RdmMNReferencesType gids, RdmMNReferencesType hiddenGids) {
        this(column, value, hiddenValue, null, null, gids, hiddenGids);
    }

    public String getName() {
        return column.getName();
    }

    public Object getValue() {
        return fieldValue.getValue();
    }
    
    public IRdmDataSetColumn getColumn() {
        return column;
    }

    public Object getHiddenValue() {
        return hiddenFieldValue.getValue();
    }

    public Long getFkValue() {
        return fieldValue.getFkGgid();
    }

    public Long getFkHiddenValue() {
        return hiddenFieldValue.getFkGgid();
    }

    public RdmMNReferencesType getMnGids() {
        return fieldValue.getMnGgids();
    }

    public RdmMNReferencesType getHiddenMnGids() {
        return hiddenFieldValue.getMnGgids();
    }

    /**
     * Compares the two RdmSaveField objects with ObjectUtils.objectsEqual. Whether a field counts
     * as changed therefore depends on how RdmSaveField defines equality.
     */
    public boolean isChanged() {
        return !ObjectUtils.objectsEqual(fieldValue, hiddenFieldValue);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The foreign-key part is printed for any column that is not an IRdmColumn. For an
        // IRdmColumn it is printed only when the column has a relationship.
        boolean printGgid = !(column instanceof IRdmColumn) || (((IRdmColumn) column).getRelationship() != null);
        b.append(column.getName()).append(" ").append(fieldValue.toString("", printGgid)).append(" ").append(hiddenFieldValue.toString("", printGgid));
        return b.toString();
    }

    /**
     * Only the current value is filled in; neither overload writes the hidden value.
     */
    public void fillValues(RdmNaturalColumnsValuesContainer values) {
        this.column.fillValues(this.fieldValue, values);
    }

    public void fillValues(Map<IRdmTableNaturalColumn, Object> values) {
        this.column.fillValues(this.fieldValue, values);
    }

    private String serializeValue(RdmSerializerType serializerType, Object value, SerializerFormat format) {
        return this.getColumn().getType().getSerializer(serializerType, format).serialize(value);
    }

    public String serializeValue(RdmSerializerType serializerType, SerializerFormat format) {
        return serializeValue(serializerType, getValue(), format);
    }

    public String serializeHiddenValue(RdmSerializerType serializerType, SerializerFormat format) {
        return serializeValue(serializerType, getHiddenValue(), format);
    }

    /**
     * Always true for this class.
     */
    public boolean containsHiddenValue() {
        return true;
    }
}
