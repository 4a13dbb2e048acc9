package com.garnolor.rdm.dblayer.register;

/**
 * Where the register reports its failures.
 */
public interface IFatalMessageReporter {
	void fatal(String message);

	void fatal(String message, Throwable t);

	void error(String message);
}
