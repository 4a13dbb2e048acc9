/*
 * Collects physical database adjustments: SQL commands linked to table-name patterns that run
 * after table creation, and the client settings columns. Both properties have non-null defaults,
 * an empty command array and a fresh client settings object. validate checks only the client
 * settings; the table commands are not examined here.
 */
package com.garnolor.rdm.manager.config.physical;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;

public class RdmPhysicalAdjustementsConfig {
    public static class RdmSqlCommand {
        private String sql;

        /**
         * The text is written through setSql but read back through getSqlTemplate, so both names
         * refer to the one sql field.
         */
        public String getSqlTemplate() {
            return sql;
        }

        public void setSql(final String sql) {
            this.sql = sql;
        }
    }

    /**
     * Pairs one table-name regular expression with one SQL command.
     */
    public static class RdmTablesSqlCommandConfig {
        private String tableNameRegex;

        private RdmSqlCommand command;

        public String getTableNameRegex() {
            return tableNameRegex;
        }

        public void setTableNameRegex(final String tableNameRegex) {
            this.tableNameRegex = tableNameRegex;
        }

        public RdmSqlCommand getCommand() {
            return command;
        }

        public void setCommand(final RdmSqlCommand command) {
            this.command = command;
        }
    }

    private RdmTablesSqlCommandConfig[] afterTableCreationCommands = new RdmPhysicalAdjustementsConfig.RdmTablesSqlCommandConfig[0];

    public RdmTablesSqlCommandConfig[] getAfterTableCreationCommands() {
        return afterTableCreationCommands;
    }

    public void setAfterTableCreationCommands(final RdmTablesSqlCommandConfig[] afterTableCreationCommands) {
        this.afterTableCreationCommands = afterTableCreationCommands;
    }

    public RdmClientSettingsConfig getClientSettings() {
        return clientSettings;
    }

    public void setClientSettings(final RdmClientSettingsConfig clientSettings) {
        this.clientSettings = clientSettings;
    }

    private RdmClientSettingsConfig clientSettings = new RdmClientSettingsConfig();

    /**
     * Depends on clientSettings being non-null, which the default provides unless
     * setClientSettings was given null.
     */
    public void validate(final ISimpleServerMessageReporter reporter) {
        clientSettings.validate(reporter);
    }
}
