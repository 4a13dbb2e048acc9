/*
 * Configures a data set whose rows come from a SQL source, and builds data sources that page,
 * count, stream and filter those rows by configured column names. createInstance returns an inner
 * MyDataSource that turns each configured column into a natural column named by its source name.
 * Every query path goes through createSelect, which builds the select from the container,
 * registers those columns, applies the caller's orders, filter and security filter to them, and
 * wraps the result. Rows are read back by configured name. The data source reads sqlSource,
 * supportsIncremental and the username provider from this config on each call, so later changes to
 * them reach data sources already created.
 */
package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.data.IRdmBaseColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

public class RdmSqlDataSetConfig implements IRdmDataSetSourceConfig {

    /**
     * SQL source handed to the container to build the select, to append history selects and to
     * look up affecting tables.
     */
    private String sqlSource;

    /**
     * Defaults to false; every data source from this config reports it through
     * supportsIncrementalMode.
     */
    private boolean supportsIncremental = false;

    /**
     * Overwritten by each createInstance call and read whenever a data source applies its filter,
     * so the provider from the latest call serves all data sources of this config.
     */
    private UsernameValuesProvider usernameValuesProvider;

    @Override
    public IRdmDataSetSource createInstance(IRdmPersistenceLayer persistenceLayer, IRdmDataSetContainer container, RdmDataSetConfig dataSetConfig, ISimpleServerMessageReporter messageReporter, IRdmBusinessDatesSpi businessDatesSpi, IRdmServerMessages<RdmMessageTO> serverMessages, UsernameValuesProvider usernameValuesProvider) {
        this.usernameValuesProvider = usernameValuesProvider;
        return new MyDataSource(container, persistenceLayer, dataSetConfig, businessDatesSpi);
    }

    public String getSqlSource() {
        return sqlSource;
    }

    public void setSqlSource(String sqlSource) {
        this.sqlSource = sqlSource;
    }

    @Override
    public void validate(ISimpleServerMessageReporter messageReporter) {

    }

    public boolean isSupportsIncremental() {
        return supportsIncremental;
    }

    public void setSupportsIncremental(boolean supportsIncremental) {
        this.supportsIncremental = supportsIncremental;
    }

    /**
     * Pairs a configured column with the natural column built from its source name. orderDesc null
     * means the column adds no order; any other value is passed to addOrder unchanged.
     */
    private static class Column {
        private final RdmDataSetColumnConfig configColumn;
        private final IRdmTableNaturalColumn nc;
        private final Boolean orderDesc;

        Column(IRdmTableNaturalColumn nc, RdmDataSetColumnConfig configColumn, Boolean orderDesc) {
            this.nc = nc;
            this.configColumn = configColumn;
            this.orderDesc = orderDesc;
        }

        /**
         * Compares the configured name, not the source name, with case-sensitive equality; every
         * name lookup in the data source goes through here.
         */
        public boolean hasName(String name) {
            return configColumn.getName().equals(name);
        }

        /**
         * Reads by natural column, so the value is the one stored under the source name.
         */
        public Object getValue(IRdmRow row) {
            return row.getValue(nc);
        }

        public Boolean getOrderDesc() {
            return orderDesc;
        }
    }

    private class MyDataSource implements IRdmDataSetSource {
        private IRdmDataSetContainer dataSetContainer;
        private IRdmPersistenceLayer persistenceLayer;
        private final Column[] columns;
        private final IRdmBusinessDatesSpi businessDatesSpi;

        /**
         * Builds one Column per configured column, in configured order. That order decides which
         * column wins when two share a name, since every lookup returns the first match.
         */
        MyDataSource(IRdmDataSetContainer dataSetContainer, IRdmPersistenceLayer persistenceLayer, RdmDataSetConfig dataSetConfig, IRdmBusinessDatesSpi businessDatesSpi) {
            this.dataSetContainer = dataSetContainer;
            this.persistenceLayer = persistenceLayer;
            columns = new Column[dataSetConfig.getColumns().length];
            for (int i = 0; i < columns.length; i++) {
                RdmDataSetColumnConfig c = dataSetConfig.getColumns()[i];
                columns[i] = new Column(persistenceLayer.createNaturalColumn1(c.getSourceName(), c.getType(), null), dataSetConfig.getColumns()[i], dataSetConfig.isOrderDesc(c));
            }
            this.businessDatesSpi = businessDatesSpi;
        }

        /**
         * Shared by both findRows methods and countRows. It builds the select, attaches a name
         * translator, adds orders to the caller's filter, then lets that filter write its
         * conditions into the select's filter definition.
         */
        private Selection createSelect(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) {
            IRdmStatements.IRdmSqlSelectBuilder b = dataSetContainer.createSelect(sqlSource, si);
            // The set registers a natural column once even when several configured columns map to
            // equal natural columns; its iteration gives no fixed registration order.
            Set<IRdmTableNaturalColumn> uniqueNaturalColumns = Arrays.stream(columns).map(column -> column.nc).collect(Collectors.toSet());
            for (IRdmTableNaturalColumn column : uniqueNaturalColumns) {
                b.registerColumn(column);
            }
            IRdmSelect select = persistenceLayer.createSelect(b);
            // Offset and count page the select; countRows and the unpaged findRows pass 0 and -1.
            RdmFilterDefinition selectFilter = select.createFilter(offset, count);
            // A filter or an order names a column by its configured name, which resolves to the
            // natural column of its source name.
            selectFilter.setColumnNamesTranslator(new RdmFilterDefinition.IRdmColumnNamesTranslator() {
                @Override
                public IRdmTableNaturalColumn getAliasForColumn(IRdmTableNaturalColumn column) {
                    // Lookups by column object are not translated and yield null.
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getAliasForColumn(String columnName) {
                    // The first configured column with that name wins; an unknown name yields
                    // null.
                    for (Column col : columns) {
                        if (col.hasName(columnName)) {
                            return col.nc;
                        }
                    }
                    return null;
                }
            });
            for (Column column : columns) {
                // Ordering, like filter lookups in getColumn below and in the select's filter,
                // takes the configured name.
                if (column.getOrderDesc() != null) {
                    // Orders go onto the caller's filter object in configured column order, before
                    // findRowsFilter reads that filter.
                    filter.addOrder(column.configColumn.getName(), column.getOrderDesc());
                }
            }
            // The provider resolves only configured names and the two business-date columns; every
            // other special column it is asked for is null.
            filter.findRowsFilter(selectFilter, securityFilter, session, false, si, false, new RdmTableFilter.IRdmColumnProvider() {
                @Override
                public IRdmTableNaturalColumn getGgidColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getGpkColumn() {
                    return null;
                }

                @Override
                public IRdmBaseColumn getColumn(String name) {
                    for (Column col : columns) {
                        if (col.hasName(name)) {
                            // Wraps the natural column so that it serves as both the natural
                            // column and its own alias.
                            return new IRdmBaseColumn() {
                                @Override
                                public IRdmTableNaturalColumn asNaturalColumn() {
                                    return col.nc;
                                }

                                @Override
                                public IRdmTableNaturalColumn getAliasNaturalColumn() {
                                    return asNaturalColumn();
                                }
                            };
                        }
                    }
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getDeleteColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getToBusinessDateColumn() {
                    // Both business-date columns come from the SPI given to the constructor.
                    return businessDatesSpi.getToColumn();
                }

                @Override
                public IRdmTableNaturalColumn getFromBusinessDateColumn() {
                    return businessDatesSpi.getFromColumn();
                }

                @Override
                public IRdmTableNaturalColumn getValidationValidColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getExpiryDateColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getWorkflowStateColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getEditStateColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getToHistoryColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getFromHistoryColumn() {
                    return null;
                }

                @Override
                public IRdmTableNaturalColumn getUsernameColumn() {
                    return null;
                }
            }, usernameValuesProvider);
            return new Selection(select, columns);
        }

        /**
         * Keeps the select together with the columns used to read its rows.
         */
        private class Selection {
            private final IRdmSelect select;
            private final Column[] columns;

            Selection(IRdmSelect select, Column[] columns) {
                this.select = select;
                this.columns = columns;
            }
        }

        @Override
        public IRdmDataSetRowSet findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) {
            Selection selection = createSelect(offset, count, filter, si, securityFilter, session);
            // One-element holder passed to select as an out-parameter; getCount later reports its
            // first slot.
            long[] outCount = new long[1];
            Iterator<IRdmRow> rows = selection.select.select(outCount, new RdmNullMonitoring()).iterator();
            return new IRdmDataSetRowSet() {
                @Override
                public IRdmDataSetRow next() {
                    // Returns null when no rows remain.
                    if (!rows.hasNext()) return null;
                    IRdmRow row = rows.next();
                    return createSetRow(selection, row);
                }

                @Override
                public long getCount() {
                    return outCount[0];
                }

                @Override
                public void close() {
                }
            };
        }

        /**
         * A null row maps to null, so end of rows passes through to next. Otherwise values are
         * looked up by configured name, and an unknown name gives null.
         */
        private IRdmDataSetRow createSetRow(Selection selection, IRdmRow row) {
            if (row == null) return null;
            return new IRdmDataSetRow() {
                @Override
                public Object getValue(String name) {
                    for (Column c : selection.columns) {
                        if (c.hasName(name)) {
                            return c.getValue(row);
                        }
                    }
                    return null;
                }
            };
        }

        @Override
        public long countRows(RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) {
            // Builds the same unpaged select as the streaming findRows and asks it only for its
            // count.
            Selection selection = createSelect(0, -1, filter, si, securityFilter, session);
            return selection.select.count();
        }

        @Override
        public IRdmDataSetRowSet findRows(RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) {
            Selection selection = createSelect(0, -1, filter, si, securityFilter, session);
            // selectBig yields a result set read one row per next call; close on the returned row
            // set closes it.
            IRdmSelect.IRdmResultSet rs = selection.select.selectBig();
            return new IRdmDataSetRowSet() {
                @Override
                public IRdmDataSetRow next() {
                    IRdmRow row = rs.next();
                    return createSetRow(selection, row);
                }

                @Override
                public long getCount() {
                    // No count is computed on this path, so getCount always reports 0.
                    return 0;
                }

                @Override
                public void close() {
                    rs.close();
                }
            };
        }

        @Override
        public void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn) {
            // Builds a fresh history-mode selection at the given hcn, so no caller filter or order
            // applies, and appends the container's select for the SQL source to b.
            RdmRowSelectionInfo si = new RdmRowSelectionInfo();
            si.setState(RdmRowSelectionInfo.RdmViewMode.HISTORY);
            si.setAtHcn(hcn);
            b.append(dataSetContainer.createSelect(sqlSource, si));
        }

        @Override
        public RdmTable[] getAffectingTables() {
            return dataSetContainer.getAffectingTables(sqlSource);
        }

        @Override
        public boolean supportsIncrementalMode() {
            return isSupportsIncremental();
        }
    }
}
