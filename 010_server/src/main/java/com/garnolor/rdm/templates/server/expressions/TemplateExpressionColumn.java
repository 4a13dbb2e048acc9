/*
 * Pairs a data field with the attribute info and the accessor that the expression engine uses for
 * it, deriving both from the field's type through the resolver. The accessor does not hold this
 * column's value; on each call it looks up the column with the same name inside the object it is
 * given. As a result, one accessor serves every TemplateExpressionObject that has a column of that
 * name.
 */
package com.garnolor.rdm.templates.server.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.mdm.shared.to.data.DataFieldTO;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;

public class TemplateExpressionColumn {

	private final ObjectAttributeInfo attributeInfo;
	private final IObjectAttributeAccessor accessor;
	private final DataFieldTO field;
	private final IExpressionTypeResolver typeResolver;

	public TemplateExpressionColumn(DataFieldTO field, IExpressionTypeResolver typeResolver) {
		// The resolver must be assigned before the two resolve calls below, since both use it.
		this.typeResolver = typeResolver;
		this.field = field;
		this.attributeInfo = resolveAttributeInfo(field);
		this.accessor = resolveAccessor(field);
	}

	public String getName() {
		return field.getName();
	}

	public DataFieldTO getColumnValue() {
		return field;
	}

	public ObjectAttributeInfo getAttributeInfo() {
		return attributeInfo;
	}

	public IObjectAttributeAccessor getAccessor() {
		return accessor;
	}

	public ObjectAttributeInfo resolveAttributeInfo(DataFieldTO column) {
		return new ObjectAttributeInfo(column.getName(), RuntimeDataType.valueOf(typeResolver.toExpressionType(column.getType())));
	}

	public IObjectAttributeAccessor resolveAccessor(DataFieldTO column) {
		final DataTypeEnum exprType = typeResolver.toExpressionType(column.getType());
		// The expression type is resolved once here and captured, so later get and set calls do no
		// type lookup. The object passed in must be a TemplateExpressionObject holding a column
		// named like this field.
		return new IObjectAttributeAccessor() {
			@Override
			public void set(IObject obj, Object value) {
				TemplateExpressionObject teo = (TemplateExpressionObject) obj;
				TemplateExpressionColumn tec = teo.findColumn(column.getName());
				// The value is cast to the Java class matching the expression type, so a Date
				// passed for a STRING column fails with ClassCastException.
				TemplateExpressionObject.setObject(tec.getColumnValue().getTypedValue(), value, exprType);
			}

			@Override
			public Object get(IObject obj) {
				TemplateExpressionObject teo = (TemplateExpressionObject) obj;
				TemplateExpressionColumn tec = teo.findColumn(column.getName());
				return TemplateExpressionObject.getExpressionValue(tec.getColumnValue().getTypedValue(), exprType);
			}
		};
	}

}
