/*
 * Registers per-column default values and value generators for a table and answers lookups against
 * them. addValue files each value into the general list and, depending on its flags, into the NVL
 * and import lists, while addGenerator files generators separately. The complement methods return
 * the registered defaults for columns a caller did not supply. The NVL and import lookups each
 * pick a single default for one column.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmDefaultColumnValues {

    private final List<RdmColumnValue> nvlColumnValues = new ArrayList<>();
    private final List<RdmColumnValue> generatedColumnValues = new ArrayList<>();
    private final List<RdmColumnValue> columnValues = new ArrayList<>();
    private final List<RdmColumnValue> importColumnValues = new ArrayList<>();

    /**
     * A null generator is dropped silently; a stored entry carries a null value alongside its
     * generator.
     */
    public void addGenerator(IRdmTableNaturalColumn c, IRdmColumnValueGenerator generator) {
        RdmColumnValue columnValue = new RdmColumnValue(c, null, generator);
        if (generator != null) {
            generatedColumnValues.add(columnValue);
        }
    }

    /**
     * The same RdmColumnValue instance goes into every list it is flagged for, and it always goes
     * into the general list.
     */
    public void addValue(IRdmTableNaturalColumn c, Object value, boolean nvlValue, boolean importedDefaultValue) {
        RdmColumnValue defaultValue = c.createValue(value);
        if (nvlValue) {
            nvlColumnValues.add(defaultValue);
        }
        if (importedDefaultValue) {
            importColumnValues.add(defaultValue);
        }
        columnValues.add(defaultValue);
    }

    /**
     * The first match by natural-column equality wins; the result is null when no NVL value is
     * registered for the column.
     */
    public RdmColumnValue getNvlValue(IRdmBaseColumn name) {
        for (RdmColumnValue cv : nvlColumnValues) {
            if (cv.getColumn().equals(name.asNaturalColumn())) {
                return cv;
            }
        }
        return null;
    }

    public Collection<RdmColumnValue> getComplementGeneratedColumnValues(List<RdmColumn> columns) {
        List<RdmColumnValue> complementColumnValues = new ArrayList<>();
        addColumnValue(generatedColumnValues, columns, complementColumnValues);
        return complementColumnValues;
    }

    public Collection<RdmColumnValue> getComplementColumnValues(List<RdmColumn> columns) {
        List<RdmColumnValue> complementColumnValues = new ArrayList<>();
        addColumnValue(columnValues, columns, complementColumnValues);
        return complementColumnValues;
    }

    /**
     * Keeps registration order and skips any value whose column appears in columns; for example,
     * defaults for A and B with columns [A] yield only B.
     */
    private static void addColumnValue(List<RdmColumnValue> columnValues, List<RdmColumn> columns, List<RdmColumnValue> complementColumnValues) {
        for (RdmColumnValue cv : columnValues) {
            if (isIn(columns, cv)) {
                continue;
            }
            complementColumnValues.add(cv);
        }
    }

    private static boolean isIn(List<RdmColumn> columns, RdmColumnValue cv) {
        for (RdmColumn c : columns) {
            if (c.asNaturalColumn().equals(cv.getColumn())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used for resolving default value in import.
     * @param mappedColumn Already mapped target column
     * @return Default value, or null if none is registered for the column
     */
    public Object getImportDefaultValue(IRdmColumn mappedColumn) {
        for (RdmColumnValue cv : importColumnValues) {
            // Unlike the other lookups, this one matches by column name rather than by
            // natural-column equality.
            if (cv.getName().equals(mappedColumn.getName())) {
                return cv.getValue();
            }
        }
        return null;
    }
}
