// Stand-in of the plan engine's IRecordFormat: the columns of the records flowing through a plan
// and the operations of the engine on them.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.messages.ModelMessages;

/**
 * Format (column list) of records.
 */
public interface IRecordFormat {

    /**
     * Converts records of one format to another (see createConverter).
     */
    interface IOneWayRecordConverter {
    }

    ColumnInfo[] getColumns();

    /**
     * @return the column of that name, or null
     */
    ColumnInfo getColumnByName(String name);

    IRecord createNewRecord();

    /**
     * @return a new record of this format with the values of rec's columns of the same names
     */
    IRecord createNewRecord(IRecord rec);

    ModelMessages validate(IModelElement referenceModelElement);

    ISerializer<IRecord> serializer();

    boolean isCompatibleWith(IRecordFormat that);

    IRecordFormat createUnionFormat(IRecordFormat[] otherFmts);

    IOneWayRecordConverter createConverter(IRecordFormat fmtTo);

    boolean equalsFmt(IRecordFormat fmt);

    /**
     * @return a binding to the named column, of the binding class of the column's type
     *         (StringBinding, IntBinding, LongBinding, BooleanBinding, DateTimeBinding; Binding for
     *         the other types)
     * @throws IllegalArgumentException when the format has no such column
     */
    <B extends Binding> B createBinding(String columnName, AccessMode accessMode);

    /**
     * @throws IllegalArgumentException when the format has no such STRING column
     */
    StringBinding createStringBinding(String columnName, AccessMode accessMode);

    /**
     * @throws IllegalArgumentException when the format has no such INTEGER column
     */
    IntBinding createIntBinding(String columnName, AccessMode accessMode);

    /**
     * @throws IllegalArgumentException when the format has no such LONG column
     */
    LongBinding createLongBinding(String columnName, AccessMode accessMode);

    /**
     * @throws IllegalArgumentException when the format has no such BOOLEAN column
     */
    BooleanBinding createBooleanBinding(String columnName, AccessMode accessMode);
}
