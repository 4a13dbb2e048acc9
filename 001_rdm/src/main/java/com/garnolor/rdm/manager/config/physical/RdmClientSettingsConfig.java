/*
 * Describes extra client settings columns and validates them through the reporter. Validation runs
 * in stages. First, each column checks that it has a name and a type. Only when every column
 * passes are the names checked against the reserved settings columns and for duplicates. A null
 * column array means there are no extra columns, and it passes without any message.
 */
package com.garnolor.rdm.manager.config.physical;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.utils.RdmUtil;

public class RdmClientSettingsConfig {
    public static class Column {
        private String name;
        private RdmColumnType type;
        private Integer dbTypeSize;

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public RdmColumnType getType() {
            return type;
        }

        public void setType(final RdmColumnType type) {
            this.type = type;
        }

        public Integer getDbTypeSize() {
            return dbTypeSize;
        }

        public void setDbTypeSize(final Integer dbTypeSize) {
            this.dbTypeSize = dbTypeSize;
        }

        /**
         * Returns true when an error was reported, not when the column is valid. Both checks
         * always run, so a column with neither a name nor a type produces two messages.
         */
        public boolean validate(final ISimpleServerMessageReporter reporter) {
            boolean errorFound = false;
            if (name == null) {
                reporter.error("Additional column in settings must not have empty name.");
                errorFound = true;
            }
            if (type == null) {
                reporter.error("Additional column in settings must not have empty type.");
                errorFound = true;
            }

            return errorFound;
        }
    }

    private Column[] additionalColumns;

    public Column[] getAdditionalColumns() {
        return additionalColumns;
    }

    public void setAdditionalColumns(final Column[] additionalColumns) {
        this.additionalColumns = additionalColumns;
    }

    public void validate(final ISimpleServerMessageReporter reporter) {
        if (additionalColumns == null) {
            return;
        }

        boolean errorFound = false;
        // The loop does not stop at the first bad column, so the problems of every column are
        // reported in one pass.
        for (final Column c : additionalColumns) {
            if (c.validate(reporter)) {
                errorFound = true;
            }
        }

        // The later checks depend on names, which may still be null here, so they are skipped once
        // any basic error exists. For example, with a column named a and a column with a type but
        // no name, one error is reported and the reserved and duplicate checks never run.
        if (errorFound) {
            return;
        }

        for (final Column c : additionalColumns) {
            if (RdmClientSettings.getReservedColumns().contains(c.getName())) {
                reporter.error("Column '" + c.getName() + "' is already used in settintgs.");
            }
        }

        // Uniqueness is judged by column name, and the same name is used to describe the item in
        // any message.
        RdmUtil.validateUniqueness(additionalColumns, new RdmUtil.IRdmUniqueItem<Column>() {

            @Override
            public Object getKey(final Column item) {
                return item.getName();
            }

            @Override
            public String getDescription(final Column item) {
                return item.getName();
            }
        }, reporter);
    }
}
