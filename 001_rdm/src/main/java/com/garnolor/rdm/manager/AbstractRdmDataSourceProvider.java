package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.mdm.be.shared.LoggerWrapper;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.impl.RdmDataSource;
import com.garnolor.rdm.dblayer.register.IFatalMessageReporter;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.monitoring.events.RdmMonitoredDataSource;

import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * Gives the data and repository data sources as IRdmDataSource, each with its tables register,
 * created on first use and kept. Register failures go to the message reporter; a repository
 * data source asked for without validation reports them to the log only.
 */
public abstract class AbstractRdmDataSourceProvider implements IRdmDataSourceProvider {
	private static final LoggerWrapper LOG = LoggerWrapper.from(AbstractRdmDataSourceProvider.class, "mdm-sql");

	private final ISimpleServerMessageReporter messageReporter;
	private final Supplier<IRdmTableDefinitionValidator> validatorSupplier;
	private final IRdmSystemDataSourceProvider systemDataSourceProvider;
	private final IEventBus eventBus;
	private IRdmRunningProvider runningProvider;
	private IRdmDataSource dataSource;
	private IRdmDataSource repositoryDataSource;

	protected AbstractRdmDataSourceProvider(ISimpleServerMessageReporter messageReporter,
			Supplier<IRdmTableDefinitionValidator> validatorSupplier, IRdmSystemDataSourceProvider systemDataSourceProvider,
			IEventBus eventBus) {
		this.messageReporter = messageReporter;
		this.validatorSupplier = validatorSupplier;
		this.systemDataSourceProvider = systemDataSourceProvider;
		this.eventBus = eventBus;
	}

	@Override
	public synchronized IRdmDataSource getDataSource() {
		if (dataSource == null) {
			dataSource = create(systemDataSourceProvider.getDataSource(), true);
		}
		return dataSource;
	}

	/**
	 * @param validation report register problems to the message reporter (else only to the log)
	 *            when the data source is created now
	 */
	@Override
	public synchronized IRdmDataSource getRepositoryDataSource(boolean validation) {
		if (repositoryDataSource == null) {
			repositoryDataSource = create(systemDataSourceProvider.getRepositoryDataSource(), validation);
		}
		return repositoryDataSource;
	}

	@Override
	public synchronized void setRunningProvider(IRdmRunningProvider runningProvider) {
		this.runningProvider = runningProvider;
	}

	public synchronized IRdmRunningProvider getRunningProvider() {
		return runningProvider;
	}

	public IEventBus getEventBus() {
		return eventBus;
	}

	private IRdmDataSource create(DataSource ds, boolean report) {
		try {
			// Every connection is monitored: its statements are reported on the event bus.
			return RdmDataSource.create(new RdmMonitoredDataSource(ds, eventBus), createReporter(report), validatorSupplier.get());
		} catch (SQLException e) {
			throw new RdmSqlException("Opening the data source failed: " + e.getMessage(), e);
		}
	}

	private IFatalMessageReporter createReporter(boolean report) {
		return new IFatalMessageReporter() {
			@Override
			public void fatal(String message) {
				fatal(message, null);
			}

			@Override
			public void fatal(String message, Throwable t) {
				LOG.error(message, t);
				if (report && messageReporter != null) {
					if (t == null) {
						messageReporter.error(message);
					} else {
						messageReporter.error(message, t);
					}
				}
			}

			@Override
			public void error(String message) {
				LOG.error(message, null);
				if (report && messageReporter != null) {
					messageReporter.error(message);
				}
			}
		};
	}
}
