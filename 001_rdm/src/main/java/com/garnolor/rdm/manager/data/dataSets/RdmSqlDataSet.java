/*
 * Presents a SQL data source as a data set entity that can list, count, export and synchronize its
 * rows. Plain reads go straight to the IRdmDataSetSource. When the source supports incremental
 * mode, an RdmHistoryCompareAsyncProducer keeps a history table instead. The all-history listing
 * and the synchronize export then build their select from that producer and call waitForData
 * before running it. The history field is shared state: createStructuresInDatabase or setHistory
 * must assign it before any history path runs. Confirm notifications are passed on to the same
 * producer so it can record new confirm numbers.
 */
package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmResultSet;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.IRdmConfirmListener;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetRow;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetRowSet;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetSource;
import com.garnolor.rdm.manager.data.IRdmBaseColumn;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmExportHeadersType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.export.GetExportColumnsMessenger;
import com.garnolor.rdm.manager.data.export.IRdmExportColumn;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeColumnsProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmCsvSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmSynchronizeException;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer.IRdmAllHistoryStrategy;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy.IRdmHistoryCollectResult;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer.RdmCreateAllHistorySelectMessenger;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity for one data set whose columns are mapped to physical columns by columnAdapter; it also
 * receives confirm events through confirmed.
 */
public class RdmSqlDataSet extends RdmEntityBase<RdmDataSetColumn> implements IRdmExpressionCompiler, IRdmConfirmListener {
    private final IRdmDataSetSource dataSource;
	/**
	 * Iteration order of this collection fixes the order of getColumns, of the values added to
	 * each row and of the exported columns.
	 */
	private Collection<RdmDataSetColumn> columns;
	private IRdmDataSetColumnAdapter columnAdapter;
	private final String name;
	/**
	 * Null until createStructuresInDatabase (only for incremental sources) or setHistory assigns
	 * it; the ALL_HISTORY and history export paths dereference it without a check.
	 */
	private RdmHistoryCompareAsyncProducer history;
	/**
	 * Supplies the history bookkeeping columns (username, from/to history, confirm numbers, group
	 * key) used by both history strategies below.
	 */
	private final RdmPhysicalSharedColumns sharedColumns;
	private final IRdmManagerSpi managerSpi;
	private final IRdmBusinessDatesSpi businessDatesSpi;
    private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
    private final String docLink;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final UsernameValuesProvider usernameValuesProvider;


    public RdmSqlDataSet(IRdmDataSetSource dataSource, String name, String label, Collection<RdmDataSetColumn> columns,
                         String description, String docLink, IRdmDataSetColumnAdapter columnAdapter, IRdmPersistenceLayer persistenceLayer,
                         IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, RdmPhysicalSharedColumns sharedColumns, IRdmManagerSpi managerSpi, IRdmBusinessDatesSpi businessDatesSpi, IRdmServerMessages<RdmMessageTO> serverMessages,
                         UsernameValuesProvider usernameValuesProvider) {
        super(label, description, persistenceLayer);
        this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
        this.dataSource = dataSource;
        this.name = name;
		this.columns = columns;
		this.columnAdapter = columnAdapter;
		this.sharedColumns = sharedColumns;
		this.managerSpi = managerSpi;
		this.businessDatesSpi = businessDatesSpi;
        this.docLink = docLink;
        this.serverMessages = serverMessages;
        this.usernameValuesProvider = usernameValuesProvider;
    }



	/**
	 * ALL_HISTORY counts rows of the history select, built with offset 0 and count -1; any other
	 * state is counted by the data source itself.
	 */
	public Long countRows(RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) throws RdmException {
        if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
            if (supportsIncrementalMode()) {
                CreateAllHistorySelectMessenger m = createAllHistorySelect(0, -1, filter, si, securityFilter, session);

                // Blocks until the producer has filled its history table, so the count does not
                // run against partial data.
                history.waitForData();

                return m.select.count();
            } else {
                // An ALL_HISTORY request on a source without incremental mode is rejected with a
                // localized message naming the data set.
                throw new RdmExecException(serverMessages.dataSetDoesNotSupportIncrementalMode(name));
            }
        } else {
            return this.dataSource.countRows(filter, si, securityFilter, session);
        }
    }

    /**
     * Settings for the interactive all-history view: no point-in-time or increment date, no
     * confirm number, and both all-rows flags true.
     */
    private CreateAllHistorySelectMessenger createAllHistorySelect(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) {
        return createAllHistorySelect(offset, count, filter, si, securityFilter, session, null, null, true, null, true, null);
    }

    /**
     * Builds the history select in four steps: it creates a builder, asks the producer to append
     * its all-history SQL, wraps that in a paged select, and lets the table filter add its
     * conditions. The messenger returned to the caller carries the select together with the column
     * handles that are needed to read its rows.
     */
    private CreateAllHistorySelectMessenger createAllHistorySelect(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session, Date atDate, Date incDate, boolean incDateAllRows, Long incHcn, boolean allRows, RdmInfiniteDate businessDate) {
        IRdmStatements.IRdmSqlSelectBuilder b = getPersistenceLayer().createSqlSelectBuilder();

        // Asks the builder for an edit-state column whose name does not clash with existing ones;
        // the single name/type pair yields a one-element array.
        IRdmTableNaturalColumn editStateColumn = b.generateNonExistingColumns(new Object[] {IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING})[0];


        final IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy = createAllHistoryStrategy(editStateColumn);

        // Must run before the column provider is used below, because that provider reads the
        // username, history and confirm columns from this messenger.
        RdmCreateAllHistorySelectMessenger allHistorySelectMessenger = history.createAllHistorySelect(b, atDate,
                incDate, incDateAllRows, incHcn, allHistoryStrategy, allRows, businessDate);

        IRdmSelect select = getPersistenceLayer().createSelect(b);
        // Offset and count become the paging of the filter, for example offset 50 and count 25 for
        // the third page of 25.
        RdmFilterDefinition persFilter = select.createFilter(offset, count);


        // A null filter is replaced by an empty one so that security and selection restrictions
        // are still applied.
        RdmTableFilter tableFilter = filter == null ? new RdmTableFilter() : filter;

        tableFilter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createAllHistoryColumnProvider(editStateColumn, allHistorySelectMessenger), this.usernameValuesProvider);
        return new CreateAllHistorySelectMessenger(select, allHistorySelectMessenger, allHistoryStrategy);
    }

    /**
     * Bundles the select with the history messenger and strategy, because the callers read rows
     * using column handles from all three.
     */
    private static class CreateAllHistorySelectMessenger {
        private final IRdmSelect select;
        private final RdmCreateAllHistorySelectMessenger allHistorySelectMessenger;
        private final IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy;

        CreateAllHistorySelectMessenger(IRdmSelect select, RdmCreateAllHistorySelectMessenger allHistorySelectMessenger, IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy) {
            this.select = select;
            this.allHistorySelectMessenger = allHistorySelectMessenger;
            this.allHistoryStrategy = allHistoryStrategy;
        }
    }

    /**
     * Marker shared by the two export column classes.
     */
    private interface IDataSetExportColumn {}
	
	/**
	 * For ALL_HISTORY, each history row becomes a row with edit state, username, from/to history
	 * dates, confirm number and, per column, a current and a hidden value. For any other state it
	 * reads rows from the data source.
	 */
	public RdmDataSetRowsResult findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session) throws RdmException {
        if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
            if (supportsIncrementalMode()) {
                CreateAllHistorySelectMessenger m = createAllHistorySelect(offset, count, filter, si, securityFilter, session);


                // One-element array used as an out parameter through which select reports the
                // total row count for the result.
                long []outCount = new long [1];

                history.waitForData();

                List<IRdmRow> selectRows = m.select.select(outCount, new RdmNullMonitoring());
                RdmDataSetRowsResult rows = new RdmDataSetRowsResult(outCount[0]);
                for (IRdmRow row : selectRows) {
                    RdmDataSetRow dataSetRow = new RdmDataSetRow(
                            RdmEntity.getEditState(true, row, m.allHistoryStrategy.getEditStateColumn()),
                            row.getCaseCapableString(m.allHistorySelectMessenger.getUsernameColumn()),
                            row.getDatetime(m.allHistorySelectMessenger.getFromHistoryColumn()),
                            row.getDatetime(m.allHistorySelectMessenger.getToHistoryColumn()),
                            row.getLong(m.allHistorySelectMessenger.getConfirmNumberColumn()));
                    // Each column carries both its visible and its hidden aliased value, read
                    // through the strategy's column mapping.
                    for (RdmDataSetColumn column : this.columns) {
                        dataSetRow.addValue(column,
                                new RdmDataSetColumnValue(row.getValue(m.allHistoryStrategy.getAliasNaturalColumn(column))),
                                new RdmDataSetColumnValue(row.getValue(m.allHistoryStrategy.getAliasHiddenNaturalColumn(column))));
                    }

                    rows.addRow(dataSetRow);
                }
                return rows;
            } else {
                throw new RdmExecException(serverMessages.dataSetDoesNotSupportIncrementalMode(name));
            }
        } else {
            // Outside the history view a data set has no workflow state, edit state or validity,
            // so filters on them raise an error instead of being ignored.
            if (si.getWorkflowStates() != null || si.getEditStates() != null || si.getValid() != null) {
                throw new RdmExecException(this.serverMessages.dataSetCannotEditStatesWorkflowStatesValidity(name));
            }

            IRdmDataSetRowSet rs = this.dataSource.findRows(offset, count, filter, si, securityFilter, session);

            RdmDataSetRowsResult rows = new RdmDataSetRowsResult(rs.getCount());
            // The row set is closed in finally, even if the column adapter throws while reading
            // values.
            try {
                IRdmDataSetRow row;
                while((row = rs.next()) != null) {
                    RdmDataSetRow row1 = new RdmDataSetRow();
                    for (IRdmDataSetColumn column : this.columns) {

                        RdmDataSetColumnValue value = this.columnAdapter.getValue(row, column);

                        // The same value fills both slots, because a plain row has no separate
                        // hidden value.
                        row1.addValue(column, value, value);
                    }

                    rows.addRow(row1);
                }
            } finally {
               rs.close();
            }
            return rows;
        }
    }


	/**
	 * Maps the filter's column names onto the history select's columns. Edit state uses the
	 * generated column, history columns come from the producer's messenger, and business-date
	 * columns come from businessDatesSpi. Workflow, validity, gpk, ggid, expiry, delete and named
	 * lookups return null.
	 */
	private RdmTableFilter.IRdmColumnProvider createAllHistoryColumnProvider(final IRdmTableNaturalColumn editStateColumn, final RdmCreateAllHistorySelectMessenger allHistorySelectMessenger) {
		return new RdmTableFilter.IRdmColumnProvider() {

			public IRdmTableNaturalColumn getEditStateColumn() {
				return editStateColumn;
			}

			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return null;
			}

			public IRdmTableNaturalColumn getValidationValidColumn() {
				return null;
			}

			public IRdmTableNaturalColumn getUsernameColumn() {
				return allHistorySelectMessenger.getUsernameColumn();
			}

			public IRdmTableNaturalColumn getToHistoryColumn() {
				return allHistorySelectMessenger.getToHistoryColumn();
			}

			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				return businessDatesSpi.getToColumn();
			}

			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return allHistorySelectMessenger.getConfirmNumberColumn();
			}

			public IRdmTableNaturalColumn getGpkColumn() {
				return null;
			}

			public IRdmTableNaturalColumn getGgidColumn() {
				return null;
			}

			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return allHistorySelectMessenger.getFromHistoryColumn();
			}

			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				return businessDatesSpi.getFromColumn();
			}

			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return null;
			}

			public IRdmTableNaturalColumn getDeleteColumn() {
				return null;
			}

			public IRdmBaseColumn getColumn(String name) {
				return null;
			}
		};
	}

	/**
	 * Tells the producer how data set columns map to physical columns. Values come through the
	 * adapter's visible and hidden aliases, and bookkeeping columns through sharedColumns. Unlike
	 * the column provider above, the ggid here is the shared group primary key column.
	 */
	private IRdmAllHistoryStrategy<RdmDataSetColumn> createAllHistoryStrategy(final IRdmTableNaturalColumn editStateColumn) {
		return new IRdmAllHistoryStrategy<RdmDataSetColumn>() {
						
			public RdmDataSetColumn[] getColumns() {
				return RdmSqlDataSet.this.getColumns();
			}
			
			public IRdmTableNaturalColumn getAliasNaturalColumn(RdmDataSetColumn column) {
				return RdmSqlDataSet.this.columnAdapter.asNaturalColumn(column);
			}

			public IRdmTableNaturalColumn getAliasHiddenNaturalColumn(RdmDataSetColumn column) {
				return RdmSqlDataSet.this.columnAdapter.asHiddenNaturalColumn(column);
			}

			public IRdmTableNaturalColumn getGgidColumn() {
				return sharedColumns.getGroupPrimaryKeyColumn();
			}					
									
			public IRdmTableNaturalColumn getUsernameColumn() {
				return sharedColumns.getUsernameColumn();
			}

			public IRdmTableNaturalColumn getToHistoryColumn() {
				return sharedColumns.getToHistoryColumn();
			}

			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return sharedColumns.getFromHistoryColumn();
			}

			public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
				return sharedColumns.getToHistoryConfirmNumberColumn();
			}

			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return sharedColumns.getHistoryConfirmNumberColumn();
			}

			public IRdmTableNaturalColumn getEditStateColumn() {
				return editStateColumn;
			}

            // The collect result must be the CollectResult built by
            // HistoryStrategy.collectAndCreateDataColumns; any other implementation fails the
            // cast.
            public IRdmTableNaturalColumn getHistoryColumn(RdmDataSetColumn c, IRdmHistoryCollectResult historyStrategy) {
                return ((RdmSqlDataSet.CollectResult) historyStrategy).getColumn(c);
            }

            @Override
            public IRdmBusinessDatesSpi getBusinessDatesSpi() {
                return businessDatesSpi;
            }
		};
	}

	/**
	 * The filter is bound to this data set so that its conditions refer to this data set's
	 * columns.
	 */
	public RdmTableFilter createFilter() {
		return new RdmTableFilter(this);
	}
	
	@Override
	public RdmDataSetColumn[] getColumns() {
		// Returns a new array on every call, in the collection's iteration order.
		return this.columns.toArray(new RdmDataSetColumn[0]);
	}
	
	@Override
	public boolean isShowInAllEntities() {
		return true;
	}
	

	@Override
	public RdmEntityType getEntityType() {
		return RdmEntityType.DATASET;
	}
	
	@Override
	public String getName() {
		return this.name;
	}


    public IRdmBusinessDatesSpi getBusinessDatesSpi() {
        return businessDatesSpi;
    }

    public RdmHistoryCompareAsyncProducer getHistory() {
        return history;
    }

    @Override
    public String getDocLink() {
        return docLink;
    }

    /**
     * Replaces any producer set earlier, including one created by createStructuresInDatabase.
     */
    public void setHistory(RdmHistoryCompareAsyncProducer history) {
        this.history = history;
    }

    /**
     * Returns the filter unchanged, whatever the relation name and parent id.
     */
    @Override
	protected RdmTableFilter exportFilter(RdmTableFilter filter, String relationName, Long parentId) {
		return filter;
	}
	
	@Override
	protected IExportResultSet createExportResultSet(IRdmTransaction tran, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session, final SerializerFormat format) {
		final IRdmDataSetRowSet result = this.dataSource.findRows(filter, si, securityFilter, session);
		return new IExportResultSet() {
			public IExportResultSet.IExportRow<IRdmExportColumn> next() {
				final IRdmDataSetRow row = result.next();
				// A null source row ends the export.
				if(row == null) {
					return null;
				}
				return new IExportResultSet.IExportRow<IRdmExportColumn>() {
					@Override
					public String serialize(IRdmExportColumn column) {
						// Text serializer chosen from the column type and the requested format.
						return column.getColumnType().getSerializer(RdmSerializerType.TXT, format).serialize(getValue(column));
					}

					@Override
					public boolean isEmpty(IRdmExportColumn column) {
						Object value = getValue(column);
						return value == null;
					}
					
					@Override
					public Object getValue(IRdmExportColumn exportColumn) {
						return row.getValue(exportColumn.getName());
					}
					
					@Override
					public String getString(IRdmExportColumn column) {
						// The typed getters cast the raw value, so the source must return String,
						// Date, LocalDate or Boolean for the matching column types, or a
						// ClassCastException follows.
						return (String) getValue(column);
					}

					@Override
					public Double getDouble(IRdmExportColumn column) {
						return column.getColumnType().convertToDouble(getValue(column));
					}

					@Override
					public Date getDatetime(IRdmExportColumn column) {
						return (Date) getValue(column);
					}
					
					@Override
					public LocalDate getDate(IRdmExportColumn column) {
						return (LocalDate) getValue(column);
					}

					@Override
					public Boolean getBoolean(IRdmExportColumn column) {
						return (Boolean) getValue(column);
					}
				};
			}

			@Override
			public void close() {
				// Callers must close the result set to release the underlying row set.
				result.close(); 
			}
		};
	}
	
	@Override
	protected GetExportColumnsMessenger createExportColumns(RdmSecurityFilter securityFilter, RdmRowSelectionInfo si, RdmSession session, RdmExportHeadersType headersType, Collection<RdmExportIdColumn> wantedColumnsToExport, boolean includeSystemColumns, SerializerFormat format) {
		Collection<IRdmExportColumn> exportColumns = new ArrayList<IRdmExportColumn>();
		Collection<String> labels = new ArrayList<String>();
		for(RdmDataSetColumn col : this.columns) {
			if((securityFilter == null || securityFilter.contains(col.getName())) && contains(wantedColumnsToExport, col)) {
				String label;
				// LABELS uses the display label; every other header type falls back to the column
				// name.
				switch(headersType) {
				case LABELS:
					label = col.getLabel();
					break;
				default:
					label = col.getName();
					break;
				}
				labels.add(label);
				
				exportColumns.add(new MyExportColumn(col, format));
			}
		}
		return new GetExportColumnsMessenger(exportColumns.toArray(new IRdmExportColumn[0]), labels.toArray(new String[0]));
	}
	
	private boolean contains(Collection<RdmExportIdColumn> wantedColumnsToExport, RdmDataSetColumn col) {
		// A null wanted collection selects every column; otherwise columns are matched by name
		// only.
		return wantedColumnsToExport == null || wantedColumnsToExport.stream().anyMatch(wantedCol -> col.getName().equals(wantedCol.getName()));
	}

	/**
	 * Adapts a physical natural column to the export column interface by exposing its name and
	 * type.
	 */
	private static class NaturalColumnExportColumn implements IRdmExportColumn, IDataSetExportColumn {
		private final IRdmTableNaturalColumn column;
		NaturalColumnExportColumn(IRdmTableNaturalColumn column) {
			this.column = column;
		}
		@Override
		public String getName() {
			return this.column.getName();
		}
		public boolean isString() {
			return column.getType().isString();
		}
		@Override
		public RdmColumnType getColumnType() {
			return column.getType();
		}
	}
	
	/**
	 * Export column for a data set column; in the history path it serializes a value read through
	 * the strategy's visible alias.
	 */
	private static class MyExportColumn implements IRdmExportColumn, IDataSetExportColumn {
		private final RdmDataSetColumn col;
		private final SerializerFormat format;
		MyExportColumn(RdmDataSetColumn col, SerializerFormat format) {
			this.col = col;
			this.format = format;
		}
		public boolean isString() {
			return getColumnType().isString();
		}
		@Override
		public String getName() {
			return getCol().getName();
		}
		@Override
		public RdmColumnType getColumnType() {
			return getCol().getType();
		}
		public RdmDataSetColumn getCol() {
			return this.col;
		}

		public String serialize(IRdmRow r, IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy) {
			IStringSerializer serializer = col.getType().getSerializer(RdmSerializerType.TXT, this.format);
			// Reads the visible alias column, never the hidden one, so synchronize exports contain
			// current values.
			return serializer.serialize(r.getValue(allHistoryStrategy.getAliasNaturalColumn(col)));
		}
	}
	
	/**
	 * Keeps the columns whose names the security filter contains, in getColumns order;
	 * securityFilter must be non-null because it is dereferenced for every column.
	 */
	private RdmDataSetColumn[] getSynchronizeColumns(RdmSecurityFilter securityFilter) {
		List<RdmDataSetColumn> allowedColumns = new ArrayList<>();
		for (RdmDataSetColumn c : this.getColumns()) {
			if (securityFilter.contains(c.getName())) {
				allowedColumns.add(c);
			}
		}
		return allowedColumns.toArray(new RdmDataSetColumn[0]);
	}
	
	/**
	 * Index-based column description handed to RdmCsvSynchronizeDataProvider for the history
	 * export; index i refers to the same column in every method.
	 */
	private static class SynchronizeExportColumnsMessenger implements IRdmSynchronizeColumnsProvider {
		private final MyExportColumn[] columns;
		private final IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy;
		SynchronizeExportColumnsMessenger(RdmDataSetColumn []columns, IRdmTransaction tran, RdmSession session, IRdmPersistenceLayer persistenceLayer, IRdmAllHistoryStrategy<RdmDataSetColumn> allHistoryStrategy, SerializerFormat format) {
			this.allHistoryStrategy = allHistoryStrategy;
			this.columns = new MyExportColumn[columns.length];
			for(int i = 0; i < this.columns.length; i++) {
				this.columns[i] = new MyExportColumn(columns[i], format);
			}
		}
		@Override
		public int getColumnCount() {
			return columns.length;
		}
		
		@Override
		public String getName(int i) {
			return columns[i].getName();
		}
		
		@Override
		public String getHeaderName(int i) {
			// Header is the column name followed by the NORMAL step column type in square
			// brackets.
			return columns[i].getName() + "[" + RdmStepColumnType.NORMAL +  "]";
		}
		
		@Override
		public RdmColumnType getType(int i) {
			return columns[i].getColumnType();
		}

		@Override
		public String serialize(int i, IRdmRow r) {
			return columns[i].serialize(r, this.allHistoryStrategy);
		}
	}
	
	
	

	/**
	 * Opens a transaction and derives a business date from atDate unless business dates are
	 * ignored or no date is given. Incremental sources export from history. Other sources reject
	 * an increment date and otherwise export through the source SQL. The transaction is finished
	 * in every case.
	 */
	@Override
	public void synchronizeExport(RdmStepCommunicationWriter os, RdmSecurityFilter securityFilter, RdmSession session, String system, final Date atDate,
			Date incDate, boolean ignoreBusinessDates, boolean deduplicateIncrement, RdmTableFilter filter, SerializerFormat format) throws RdmException {
		IRdmTransaction tran = getPersistenceLayer().createTransaction();

		RdmInfiniteDate businessDate;
		// For example, ignoreBusinessDates false with atDate set gives a business date at that
		// same instant; either condition failing leaves it null.
		if (!ignoreBusinessDates && atDate != null) {
			businessDate = new RdmInfiniteDate(atDate);
		} else {
			businessDate = null;
		}

		try {
            if (supportsIncrementalMode()) {
                synchronizeExportUsingHistory(tran, os, securityFilter, session, system, atDate, incDate, deduplicateIncrement, filter, businessDate);
            } else {
                if (incDate != null) {
                    throw new RdmException(serverMessages.dataSetDoesNotSupportIncrementalMode(this.getName()));
                } else {
                    synchronizeExportUsingDataSetSql(tran, os, securityFilter, session, system, atDate, filter, businessDate);
                }
            }
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}
	

	/**
	 * Exports the history table as of atDate, or the increment since incDate, with allRows false.
	 * Deduplication is passed inverted as incDateAllRows, so deduplicateIncrement true asks for
	 * fewer increment rows.
	 */
	private void synchronizeExportUsingHistory(IRdmTransaction tran, IRdmTableDataWriter os, RdmSecurityFilter securityFilter,
			RdmSession session, String system, final Date atDate, Date incDate, boolean deduplicateIncrement,
			RdmTableFilter filter, RdmInfiniteDate businessDate) throws RdmException {
		IRdmResultSet exportRs = null;
		try {

			SynchronizeExportColumnsMessenger exportColumns = null;

			if (filter == null) {
				// A fresh empty filter stands in for null so that createAllHistorySelect always
				// receives one.
				filter = new RdmTableFilter();
			}

			RdmRowSelectionInfo si = new RdmRowSelectionInfo();
			si.setState(RdmRowSelectionInfo.HISTORY);

			CreateAllHistorySelectMessenger m = this.createAllHistorySelect(0, -1, filter, si, securityFilter, session, atDate, incDate, !deduplicateIncrement, null, false, businessDate);

			// Column descriptors are built before waiting, and the security filter also limits
			// which columns are written.
			exportColumns = new SynchronizeExportColumnsMessenger(getSynchronizeColumns(securityFilter), tran, session, getPersistenceLayer(), m.allHistoryStrategy, os.getFormat());

			// The select must not run until the producer has filled the history table.
			history.waitForData();

			// selectBig returns a result set that is read row by row while the writer consumes it;
			// the finally block closes it.
			exportRs = m.select.selectBig();

			os.writeTable(new RdmCsvSynchronizeDataProvider(exportRs, exportColumns, null));

		} catch (UnsupportedEncodingException e) {
			// Caught before IOException because it is a subclass of it.
			throw new IllegalStateException("Internal error");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (RdmSynchronizeException e) {
			// Errors raised inside the writer's row callbacks arrive wrapped and are unwrapped
			// back to the RdmException they carry.
			throw e.getRdmException();
		} finally {
			if (exportRs != null) {
				exportRs.close();
			}
		}
	}

	/**
	 * Non-incremental export: asks the source for all rows in HISTORY state at atDate (and
	 * business date, if any) and streams them through CsvSynchronizeDataProvider.
	 */
	private void synchronizeExportUsingDataSetSql(IRdmTransaction tran, IRdmTableDataWriter os, RdmSecurityFilter securityFilter,
								  RdmSession session, String system, final Date atDate, RdmTableFilter filter, RdmInfiniteDate businessDate) {

		RdmRowSelectionInfo si = new RdmRowSelectionInfo();
		si.setState(RdmRowSelectionInfo.HISTORY);
		si.setDate(atDate);
		// Business date stays null when it was ignored or no atDate was given.
		si.setBusinessDate(businessDate != null ? businessDate.getDate() : null);

		IRdmDataSetRowSet rs = this.dataSource.findRows(0, -1, filter, si, securityFilter, session);
		try {
			os.writeTable(new CsvSynchronizeDataProvider(rs, getSynchronizeColumns(securityFilter), os.getFormat()));
		} catch (IOException e) {
			// Writer I/O failures are rethrown as RdmSqlException; the row set is closed either
			// way.
			throw new RdmSqlException(e);
		} finally {
			rs.close();
		}
	}


    /**
     * Cursor over a source row set for the table writer. nextRow advances and keeps the current
     * row, and getColumnValue serializes one column of that row as text. Columns and names share
     * indexes.
     */
    private static class CsvSynchronizeDataProvider implements IDataTableProvider {
		private final String[] columnNames;
		private final IRdmDataSetRowSet rs;
		private IRdmDataSetRow row;
		private final RdmDataSetColumn[] columns;
		private final SerializerFormat format;
		
		CsvSynchronizeDataProvider(IRdmDataSetRowSet rs, RdmDataSetColumn[] columns, SerializerFormat format) {
			this.rs = rs;
			this.columns = columns;
			this.columnNames = new String[columns.length];
			this.format = format;
			for (int i = 0; i < columns.length; i++) {
				this.columnNames[i] = columns[i].getName();
			}
		}
		
		public boolean nextRow() {
			try {
				boolean exists  = (this.row = this.rs.next()) != null;
				return exists;
			} catch (RdmSqlException e) {
				// Source SQL errors are wrapped as RdmSynchronizeException carrying an
				// RdmException.
				throw new RdmSynchronizeException(new RdmException(e));
			}
		}
		
		public String getColumnValue(int i) {
			// The row is also null after nextRow has returned false at the end of the set.
			if (this.row == null) {
				//synchronize must call next before getting values
				return null;
			}
			return this.columns[i].createSerializer(RdmSerializerType.TXT, this.format).serialize(this.row.getValue(this.columns[i].getName()));
		}
		
		public String[] getColumnNames() {
			return this.columnNames;
		}
		
		public int getColumnCount() {
			return this.columnNames.length;
		}
		
		/**
		 * Both STRING and MNREFERENCES columns are reported as string columns.
		 */
		public boolean isColumnString(int i) {
			RdmColumnType type = this.columns[i].getType();
			return type.equals(RdmColumnType.STRING) || type.equals(RdmColumnType.MNREFERENCES);
		}
	}

	@Override
	protected IRdmTableNaturalColumn[] getDataNaturalColumns() {
		IRdmTableNaturalColumn []ncs = new IRdmTableNaturalColumn[this.columns.size()];
		int i = 0;
		for (RdmDataSetColumn col : this.columns) {
			ncs[i] = this.columnAdapter.asNaturalColumn(col);
			i++;
		}
		return ncs;
	}

	/**
	 * Only incremental sources get a history producer; for others history keeps whatever value it
	 * had.
	 */
	public void createStructuresInDatabase(RdmSession session, RdmOperationsScheduler scheduler, ISimpleServerMessageReporter messages, boolean async) throws SQLException {
        if (supportsIncrementalMode()) {
            this.history = new RdmHistoryCompareAsyncProducer(session,
                    getPersistenceLayer(),
                    new HistoryStrategy(messages),
                    scheduler,
                    async, messages, afterTableCreateSqlRunner);
        }
    }


    /**
     * Describes to the history producer how to build and fill the temporary history table: which
     * key columns identify a row, which data columns to create, how to select the source data at a
     * confirm number, and which confirm numbers exist. It also supplies the messages used for
     * progress and errors.
     */
    private class HistoryStrategy implements IRdmHistoryStrategy {

        private final ISimpleServerMessageReporter messages;

        HistoryStrategy(ISimpleServerMessageReporter messages) {
            this.messages = messages;
        }
        @Override
        public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
            return sharedColumns.getToHistoryConfirmNumberColumn();
        }


        @Override
        public IRdmTableNaturalColumn getToHistoryColumn() {
            return sharedColumns.getToHistoryColumn();
        }

        @Override
        public String getInitOperationLabel() {
            return "All history for '" + RdmSqlDataSet.this.getLabel() + "'";
        }

        @Override
        public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
            return sharedColumns.getHistoryConfirmNumberColumn();
        }

        @Override
        public RdmTableNaturalColumnDescription[] getKeyColumns() {
            // Each key column from the adapter is wrapped in a description with the flag false,
            // keeping the order of the keys.
            IRdmTableNaturalColumn[] keyColumns = columnAdapter.getKeyColumns();
            RdmTableNaturalColumnDescription[] keyDescriptionColumns = new RdmTableNaturalColumnDescription[keyColumns.length];
            int i = 0;
            for (IRdmTableNaturalColumn kc : keyColumns) {
                keyDescriptionColumns[i] = new RdmTableNaturalColumnDescription(kc, false);
                i++;
            }
            return keyDescriptionColumns;
        }

        @Override
        public IRdmTableNaturalColumn getFromHistoryColumn() {
            return sharedColumns.getFromHistoryColumn();
        }

        @Override
        public IRdmSelect createSelectAllDistinctHcns(IRdmTransaction tran, IRdmTableNaturalColumn []outHcnColumn, IRdmTableNaturalColumn []outFromColumn, IRdmTableNaturalColumn []outUsernameColumn) {
            // Distinct confirm numbers are gathered over every table the source depends on; the
            // out arrays receive the column handles of the result.
            return managerSpi.createSelectAllDistinctHcns(tran, dataSource.getAffectingTables(), outHcnColumn, outFromColumn, outUsernameColumn);
        }

        @Override
        public IRdmHistoryCollectResult collectAndCreateDataColumns(Collection<IRdmTableNaturalColumn> dataColumns, IRdmPhysicalTable historyTable) {
            CollectResult result = new CollectResult();
            for (RdmDataSetColumn column : RdmSqlDataSet.this.getColumns()) {
                dataColumns.add(result.registerColumns(column, historyTable.registerColumn(column.getName(), column.getType(), null)));
            }
            return result;
        }

        @Override
        public void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn) {
            b.append("select ");
            GwtIterableUtils.appendJoinArray(b,
                    RdmSqlDataSet.this.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<RdmDataSetColumn, IRdmStatements.IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmStatements.IRdmSqlSelectBuilder b, RdmDataSetColumn c) {
                    b.append(c.getSourceName()).append(" as ").append(c.getName());
                }
            });

            b.append(" from (");
            dataSource.appendSelect(b, hcn);
            b.append(") a ");


        }

        @Override
        public void writeTmpTableCreated(IRdmPhysicalTable historyTable) {
            // The reporter may be null, in which case table creation is not reported.
            if (messages != null) {
                messages.info("All history temporary table '" + historyTable.toString() + "' for data set '" + RdmSqlDataSet.this.getLabel() + "' created.");
            }
        }

        @Override
        public RdmMessageTO createErrorCreatingData() {
            return serverMessages.viewAllHistoryError(RdmSqlDataSet.this.getLabel());
        }

        @Override
        public RdmColumnType getUsernameColumnType() {
            return sharedColumns.getUsernameColumn().getType();
        }
    }

    /**
     * Map from data set column to its history table column, filled during
     * collectAndCreateDataColumns; the ggid column is null for data sets.
     */
    private static class CollectResult implements IRdmHistoryCollectResult {
        private final Map<RdmDataSetColumn, IRdmTableNaturalColumn> dataSetColumnToHistoryColumn = new HashMap<>();

        public  IRdmTableNaturalColumn registerColumns(RdmDataSetColumn column, IRdmTableNaturalColumn historyColumn) {
            this.dataSetColumnToHistoryColumn.put(column, historyColumn);
            return historyColumn;
        }

        public  IRdmTableNaturalColumn getColumn(RdmDataSetColumn c) {
            return dataSetColumnToHistoryColumn.get(c);
        }

        @Override
        public IRdmTableNaturalColumn getGgidColumn() {
            return null;
        }
    }

    @Override
    public void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session) {
        if (history != null) {
            history.confirmed(confirmedTables, hcn, at, session, dataSource.getAffectingTables());
        }
    }


    /**
     * Incremental support is decided entirely by the data source.
     */
    public boolean supportsIncrementalMode() {
        return dataSource.supportsIncrementalMode();
    }
}
