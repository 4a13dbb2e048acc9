/*
 * Describes one column of an input: its name, type, optional database type size, and an optional
 * mapped name that must match a column of the target entity. validate asserts that name and type
 * are set and, when a mapping is given, that the entity has a column with exactly that name.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

public class RdmInputColumnConfig {
    private String name;
    private String mappedName;
    private RdmColumnType type;
    private Integer dbTypeSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public RdmColumnType getType() {
        return type;
    }

    public void setType(RdmColumnType type) {
        this.type = type;
    }

    public void validate(RdmEntityConfig table) {
        AssertUtil.assertNotNull(name, "Name of input column can't be null.");
        AssertUtil.assertNotNull(type, "Type of input column can't be null.");

        if (mappedName!=null){
            final RdmColumnConfig column = getColumn(table, mappedName);
            AssertUtil.assertNotNull(column, "Mapped column '" + mappedName + "' is not in '" + table.getName() + "'.");
        }
    }

    /**
     * Does a linear search with case counting and skips unnamed columns; it returns null on no
     * match, which validate then asserts against. For example, mappedName 'Code' does not find a
     * column named 'code'.
     */
    private RdmColumnConfig getColumn(RdmEntityConfig table, String columnName) {
        for (RdmColumnConfig col : table.getColumns()) {
            if (col.getName() != null && col.getName().equals(columnName))
                return col;
        }
        return null;
    }

    public Integer getDbTypeSize() {
        return dbTypeSize;
    }

    public void setDbTypeSize(Integer dbTypeSize) {
        this.dbTypeSize = dbTypeSize;
    }
}
