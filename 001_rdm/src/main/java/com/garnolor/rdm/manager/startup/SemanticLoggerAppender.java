/*
 * Passes each server message to the semantic logger registered under the RdmApplication class
 * name. Every entry gets the fixed message id, the message text as a parameter and the message's
 * cause. WARNING severity is logged with warn, ERROR with error, and any other severity with info.
 */
package com.garnolor.rdm.manager.startup;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageLogging;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.rdm.manager.RdmApplication;

public class SemanticLoggerAppender implements IMessageAppender<IServerMessage> {

	public static final String RDM_MESSAGE_ID = "rdm-msg";
	public static final String PARAM_MESSAGE = "message";

	private static final String SEMANTIC_LOG_KEY = RdmApplication.class.getName();
	private final SemanticLogger logger = SemanticLoggerFactory.getLogger(SEMANTIC_LOG_KEY);

	@Override
	public void message(IServerMessage message) {
		LogMessageLogging logMessage = logger
				.messageId(RDM_MESSAGE_ID)
				.param(PARAM_MESSAGE, message.getMessage())
				.throwable(message.getCause());

		// Any severity besides WARNING and ERROR goes to the default branch and is logged as info.
		switch (message.getSeverity()) {
		case WARNING:
			logMessage.warn();
			break;
		case ERROR:
			logMessage.error();
			break;
		default:
			logMessage.info();
			break;
		}
	}

	/**
	 * Nothing to release, because the logger is not opened per appender.
	 */
	public void close() {
		// do nothing
	}
}
