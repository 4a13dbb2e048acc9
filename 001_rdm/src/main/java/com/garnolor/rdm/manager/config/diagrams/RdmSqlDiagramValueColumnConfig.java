package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

/**
 * Column of a diagram's SQL select whose value a value parameter takes: its SQL name and type.
 */
public class RdmSqlDiagramValueColumnConfig {
    private String sqlName;
    private RdmColumnType type;

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(final String sqlName) {
        this.sqlName = sqlName;
    }

    public RdmColumnType getType() {
        return type;
    }

    public void setType(final RdmColumnType type) {
        this.type = type;
    }
}
