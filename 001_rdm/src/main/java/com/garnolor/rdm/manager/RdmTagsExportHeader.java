package com.garnolor.rdm.manager;

import com.garnolor.rdm.manager.data.IRdmColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * First part of a tags export: the warnings of the export, the format of the data parts and the
 * exported tables with their columns, in the order their data follows. An import reads it back to
 * find the tables and to check the column types. It is written as a bean, so every property has a
 * getter and a setter and the nested descriptions have no-argument constructors.
 */
public class RdmTagsExportHeader {
    private String message;
    private RdmTagsExportType type;
    private List<RdmTagsExportTableDesc> tables = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RdmTagsExportType getType() {
        return type;
    }

    public void setType(RdmTagsExportType type) {
        this.type = type;
    }

    public List<RdmTagsExportTableDesc> getTables() {
        return tables;
    }

    public void setTables(List<RdmTagsExportTableDesc> tables) {
        this.tables = tables;
    }

    /**
     * Format of the exported data.
     */
    public enum RdmTagsExportType {
        TXT
    }

    /**
     * An exported table: its name and its columns.
     */
    public static class RdmTagsExportTableDesc {
        private String name;
        private List<RdmTagsExportTableColumnDesc> columns = new ArrayList<>();

        public RdmTagsExportTableDesc() {
        }

        public RdmTagsExportTableDesc(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<RdmTagsExportTableColumnDesc> getColumns() {
            return columns;
        }

        public void setColumns(List<RdmTagsExportTableColumnDesc> columns) {
            this.columns = columns;
        }
    }

    /**
     * An exported column: its name and the name of its column type.
     */
    public static class RdmTagsExportTableColumnDesc {
        private String name;
        private String type;

        public RdmTagsExportTableColumnDesc() {
        }

        public RdmTagsExportTableColumnDesc(IRdmColumn column) {
            this.name = column.getName();
            this.type = column.getType().name();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Name of the RdmColumnType constant.
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
