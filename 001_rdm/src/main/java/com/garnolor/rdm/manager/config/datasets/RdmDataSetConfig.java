/*
 * Holds the configuration of one data set: its name and label, column definitions, order columns,
 * the source that supplies rows, and optional business-date columns. validate reports every
 * problem it finds instead of throwing. It checks the required attributes, that order columns
 * refer to defined columns, that column names and labels are unique, each column's own rules, and
 * the business-date settings. Lookup methods find columns by name or by source name, and they
 * answer ordering and business-date questions for a given column.
 */
package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.manager.config.RdmBusinessDatesColumnsConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.utils.RdmUtil;

public class RdmDataSetConfig {


    private String name;

    private String label;

    private String docLink;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the name when no label is set, so the result is null only when both the label
     * and the name are null.
     */
    public String getLabel() {
        return this.label == null ? this.name : this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDocLink() {
        return docLink;
    }

    public void setDocLink(String docLink) {
        this.docLink = docLink;
    }

    /**
     * Defaults to an empty array, so lookups on a data set without configured columns find nothing
     * until columns are set.
     */
    private RdmDataSetColumnConfig[] columns = new RdmDataSetColumnConfig[0];

    /**
     * Defaults to an empty array, and validate reports an error unless at least one order column
     * is set.
     */
    private RdmEntityConfig.RdmColumnOrderConfig[] orderColumns = new RdmEntityConfig.RdmColumnOrderConfig[0];

    private IRdmDataSetSourceConfig source;

    private String description;

    public RdmDataSetColumnConfig[] getColumns() {
        return columns;
    }

    public void setColumns(RdmDataSetColumnConfig[] columns) {
        this.columns = columns;
    }

    public IRdmDataSetSourceConfig getSource() {
        return source;
    }

    public void setSource(IRdmDataSetSourceConfig source) {
        this.source = source;
    }

    /**
     * Null means the data set has no business-date columns; the business-date methods then return
     * false or null.
     */
    private RdmBusinessDatesColumnsConfig businessDatesColumns = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the first column whose source name equals sourceName, or null;
     * RdmConstantDataSetSourceConfig uses it to map CSV header names to columns.
     */
    public RdmDataSetColumnConfig getColumnBySourceName(String sourceName) {
        for (RdmDataSetColumnConfig cc : columns) {
            String columnSourceName = cc.getSourceName();
            if (columnSourceName.equals(sourceName)) {
                return cc;
            }
        }

        return null;
    }

    /**
     * Problems go to the reporter, so one call can list several of them; when columns is null,
     * checking stops right after the required-attribute checks.
     */
    public void validate(ISimpleServerMessageReporter messageReporter) {
        if (source == null) {
            messageReporter.error("Attribute source required.");
        }

        if (name == null) {
            messageReporter.error("Attribute name required.");
        }

        if (columns == null) {
            messageReporter.error("Attribute columns required.");
        } else if (columns.length == 0) {
            messageReporter.error("Must have columns.");
        }

        if (orderColumns == null) {
            messageReporter.error("Attribute orderColumns required.");
        } else if (orderColumns.length == 0) {
            messageReporter.error("Must have order columns.");
        }

        // Each order column is validated against the defined columns, and the lambda supplies each
        // column's name as the value to match.
        if (orderColumns != null && columns != null) {
            for (RdmEntityConfig.RdmColumnOrderConfig co: orderColumns) {
                co.validate(columns, c -> c.getName());
            }
        }

        // The uniqueness, per-column and business-date checks below all need the columns array.
        if (columns == null) {
            return;
        }


        // a) unique names
        RdmUtil.validateUniqueness(columns, new RdmUtil.IRdmUniqueItem<RdmDataSetColumnConfig>() {
            @Override
            public Object getKey(RdmDataSetColumnConfig item) {
                return item.getName();
            }

            @Override
            public String getDescription(RdmDataSetColumnConfig item) {
                return "Column '" + item.getName() + "'.";
            }
        }, messageReporter);

        // b) unique labels
        RdmUtil.validateUniqueness(columns, new RdmUtil.IRdmUniqueItem<RdmDataSetColumnConfig>() {
            @Override
            public Object getKey(RdmDataSetColumnConfig item) {
                return item.getLabel();
            }

            @Override
            public String getDescription(RdmDataSetColumnConfig item) {
                return "Column '" + item.getLabel() + "'.";
            }
        }, messageReporter);


        // Each column then applies its own rules through its validate method.
        for (RdmDataSetColumnConfig c : columns) {
            c.validate(messageReporter);
        }

        // Business-date settings are checked against the defined columns only when they are
        // configured.
        if (businessDatesColumns != null) {
            businessDatesColumns.validate(columns, messageReporter);
        }
    }

    /**
     * Looks up a column by its configured name; the first match wins, and null is returned when
     * none matches.
     */
    public RdmDataSetColumnConfig getColumn(String name) {
        for (RdmDataSetColumnConfig cc : columns) {
            if (cc.getName().equals(name)) {
                return cc;
            }
        }

        return null;
    }

    public RdmEntityConfig.RdmColumnOrderConfig[] getOrderColumns() {
        return orderColumns;
    }

    public void setOrderColumns(RdmEntityConfig.RdmColumnOrderConfig[] orderColumns) {
        this.orderColumns = orderColumns;
    }

    /**
     * Returns the desc flag of the first order column whose name matches this column, or null when
     * the column is not an order column; Column.orderDesc in the CSV source stores this three-way
     * result.
     */
    public Boolean isOrderDesc(RdmDataSetColumnConfig column) {
        for (RdmEntityConfig.RdmColumnOrderConfig co: orderColumns) {
            if (co.getName().equals(column.getName())) {
                return co.isDesc();
            }
        }

        return null;
    }

    /**
     * Returns false when no business-date columns are configured; otherwise it compares the
     * configured from-column name with this column's name.
     */
    public boolean isFromBusinessDateColumn(RdmDataSetColumnConfig col) {
        if (businessDatesColumns == null) {
            return false;
        }

        return businessDatesColumns.getFromColumn().equals(col.getName());
    }

    public boolean isToBusinessDateColumn(RdmDataSetColumnConfig col) {
        if (businessDatesColumns == null) {
            return false;
        }

        return businessDatesColumns.getToColumn().equals(col.getName());
    }

    /**
     * Returns the configured from-to difference of the business-date columns, or null when no
     * business-date columns are configured.
     */
    public RdmDateTimeUnit getToFromDifferenceSecs() {
        if ((businessDatesColumns == null) ) {
            return null;
        }

        return businessDatesColumns.getFromToDifference();
    }

    public RdmBusinessDatesColumnsConfig getBusinessDatesColumns() {
        return businessDatesColumns;
    }

    public void setBusinessDatesColumns(RdmBusinessDatesColumnsConfig businessDatesColumns) {
        this.businessDatesColumns = businessDatesColumns;
    }
}
