/*
 * Describes one expected data column by its name, data type and column kind, and decides whether a
 * header cell refers to it. RdmStepColumnType splits the header text into a kind and a name. Only
 * NORMAL columns also compare the name, so a column of any other kind matches any header cell of
 * the same kind, whatever its name.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.rdm.commons.types.RdmStepColumnType;

/**
 * Column definition.
 */
@DisplayExpression("${name} ${type}")
public class RdmStepColumn {
    private String name;

    private RdmStepDataType type;

    /**
     * Defaults to NORMAL, so a column built with either constructor is matched on both kind and
     * name unless its kind is changed.
     */
    private RdmStepColumnType columnType = RdmStepColumnType.NORMAL;

    public RdmStepColumn() {
    }

    public RdmStepColumn(String name, RdmStepDataType type) {
        this.name = name;
        this.type = type;
    }

    @Required
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Required
    public RdmStepDataType getType() {
        return type;
    }

    public void setType(RdmStepDataType type) {
        this.type = type;
    }

    /**
     * Column type (attribute, normal ...)
     * @return column type
     */
    @Required
    public RdmStepColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(RdmStepColumnType columnType) {
        this.columnType = columnType;
    }

    /**
     * Checks if column read from header matches this column
     * @param headerColumn column name as read from the header
     * @return true if the header column matches this column
     */
    public boolean matchesHeaderColumn(String headerColumn) {
        RdmStepColumnType type = RdmStepColumnType.extractColumnType(headerColumn);

        switch (getColumnType()) {
            case NORMAL:
                final String name = RdmStepColumnType.extractColumnName(headerColumn);

                if (ObjectUtils.objectsEqual(type, getColumnType()) &&
                        ObjectUtils.objectsEqual(name, getName())) {
                    return true;
                }
                break;
            // Non-NORMAL kinds match on kind alone, and the name part of the header is ignored.
            default:
                if (ObjectUtils.objectsEqual(type, getColumnType())) {
                    return true;
                }
                break;

        }

        return false;
    }
}
