/*
 * Wraps another natural-column values provider so its values suit DQC expressions. A LocalDate
 * value of a DATE column is printed in ISO text and parsed back with a yyyy-MM-dd format into
 * java.util.Date. Every other value, and the column list, passes through from the delegate
 * unchanged.
 */
package com.garnolor.rdm.manager.expressions;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;

/**
 * Adapter of {@link IRdmNaturalColumnsValuesProvider} values for DQC expressions.
 * Adapts values provided by delegate:
 * <ul>
 *      <li>{@link java.time.LocalDate} is converted to {@link java.util.Date} for DQC-expression compatibility</li>
 * </ul>
 */
public class DQCExpressionValuesAdapter implements IRdmNaturalColumnsValuesProvider {
    private final IRdmNaturalColumnsValuesProvider delegate;

    /**
     * The pattern matches the ISO form printed by LocalDate.toString, so the text built in
     * getValue parses back with this format.
     */
    private final ThreadSafeSimpleDateFormat iso8601DateFormat = new ThreadSafeSimpleDateFormat("yyyy-MM-dd");

    public DQCExpressionValuesAdapter(IRdmNaturalColumnsValuesProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getValue(IRdmTableNaturalColumn column) {
        Object v = delegate.getValue(column);

        // Null values are returned as they are. The cast assumes the delegate yields a LocalDate
        // for every non-null DATE column.
        if ((RdmColumnType.DATE == column.getType()) && (v != null)) {
            String sValue = ((LocalDate) v).toString();
            try {
                v = iso8601DateFormat.parse(sValue);
            } catch (ParseException e) {
                //Unexpected error, this should never happen
                throw new IllegalStateException("Internal error: cannot convert LocalDate to java.util.Date : " + sValue);
            }
        }

        return v;
    }

    @Override
    public Collection<IRdmTableNaturalColumn> getColumns() {
        return delegate.getColumns();
    }
}
