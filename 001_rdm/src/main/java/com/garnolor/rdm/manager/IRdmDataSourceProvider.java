/*
 * Supplies the repository data source, chosen with a validation flag, and a general data source,
 * and accepts a running provider whose check returns a message object that carries text and a
 * Throwable.
 */
package com.garnolor.rdm.manager;

import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;

public interface IRdmDataSourceProvider {

	IRdmDataSource getRepositoryDataSource(boolean validation);

	IRdmDataSource getDataSource();

	interface IRdmRunningProvider {
		RdmRunningProviderMessage isRunning();
	}

	void setRunningProvider(IRdmRunningProvider runningProvider);

	class RdmRunningProviderMessage {
		private final String msg;
		private final Throwable t;

		public String getMsg() {
			return msg;
		}

		public Throwable getT() {
			return t;
		}

		public RdmRunningProviderMessage(String msg, Throwable t) {
			this.msg = msg;
			this.t = t;
		}
	}

}
