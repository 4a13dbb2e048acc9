/*
 * Describes a record's columns as expression attribute infos, computed once from field descriptors
 * and held in a fixed array. Name lookup scans that array, and bindings built from it read or
 * write values by finding the same-named column in a TemplateExpressionObject at each call. Copies
 * share the array instead of recomputing it.
 */
package com.garnolor.rdm.templates.server.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.mdm.shared.data.IFieldBasicDescriptor;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;

import java.util.ArrayList;
import java.util.List;

public class TemplateExpressionRecordFormat implements IObjectFormat {

    private final ObjectAttributeInfo[] infos;

    public TemplateExpressionRecordFormat(List<? extends IFieldBasicDescriptor> columns, IExpressionTypeResolver adapterProvider) {
        this.infos = computeInfos(columns, adapterProvider);
    }

    protected TemplateExpressionRecordFormat(ObjectAttributeInfo[] infos) {
        this.infos = infos;
    }

    private ObjectAttributeInfo[] computeInfos(List<? extends IFieldBasicDescriptor> columns, IExpressionTypeResolver adapterProvider) {
        List<ObjectAttributeInfo> infos = new ArrayList<>();
        // A null column list yields an empty format rather than an error.
        if (columns != null) {
            for (IFieldBasicDescriptor bi : columns) {
                infos.add(new ObjectAttributeInfo(bi.getName(), RuntimeDataType.valueOf(adapterProvider.toExpressionType(bi.getType()))));
            }
        }
        return infos.toArray(new ObjectAttributeInfo[0]);
    }

    @Override
    public ObjectAttributeInfo[] getColumns() {
        return infos;
    }

    @Override
    public ObjectAttributeInfo getColumnByName(String name) {
        // A linear, case-sensitive scan; with duplicate names the first entry wins, and an unknown
        // name gives null.
        for (ObjectAttributeInfo ai : infos) {
            if (ai.getName().equals(name)) {
                return ai;
            }
        }
        return null;
    }

    @Override
    public IObjectAttributeAccessor createBinding(final String columnName) {
        ObjectAttributeInfo ai = getColumnByName(columnName);
        // Callers get null rather than an accessor for a name the format does not know.
        if (ai == null) {
            return null;
        }

        // The type comes from the stored info, so it matches what computeInfos resolved for this
        // column.
        final DataTypeEnum expressionType = ai.getType().toEnum();

        return new IObjectAttributeAccessor() {
            @Override
            public void set(IObject object, Object value) {
                TemplateExpressionObject teo = (TemplateExpressionObject) object;
                // The column is looked up on each call, so the object must hold a column named
                // columnName.
                TemplateExpressionColumn tec = teo.findColumn(columnName);
                TemplateExpressionObject.setObject(tec.getColumnValue().getTypedValue(), value, expressionType);
            }

            @Override
            public Object get(IObject object) {
                TemplateExpressionObject teo = (TemplateExpressionObject) object;
                TemplateExpressionColumn tec = teo.findColumn(columnName);
                return TemplateExpressionObject.getExpressionValue(tec.getColumnValue().getTypedValue(), expressionType);
            }
        };
    }

    @Override
    public IObject createNewObject() {
        return null;
    }

    public TemplateExpressionRecordFormat createCopy() {
        // The array itself is passed on, not copied, so the copy and the original share the same
        // infos.
        return new TemplateExpressionRecordFormat(infos);
    }

}
