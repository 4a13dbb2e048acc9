/*
 * Adapts two plain data sources to the base provider. It supplies a factory that builds a table
 * definition validator over the main data source, and an anonymous IRdmSystemDataSourceProvider
 * that hands back the main and repository sources.
 */
package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.register.RdmDefaultTableDefinitionValidator;

import javax.sql.DataSource;

public class RdmDataSourceProvider extends AbstractRdmDataSourceProvider {
	
	public RdmDataSourceProvider(
			final DataSource dataSource, final DataSource repoDataSource,
			final ISimpleServerMessageReporter messageReporter,
            final IEventBus eventBus) {
		super(
				messageReporter,
				() -> new RdmDefaultTableDefinitionValidator(dataSource),
				new IRdmSystemDataSourceProvider() {
						@Override
						public DataSource getDataSource() {
							return dataSource;
						}
						@Override
						public DataSource getRepositoryDataSource() {
							return repoDataSource;
						} 
					},
				eventBus
				);
	}
}
