package com.garnolor.rdm.manager.startup.context;

import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.IRdmStartupPhaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Context with messages. Common so instance phases and application phases can be part of the same sequence.
 */
public interface IRdmStartupContext<T extends IRdmStartupContext> extends ISimpleServerMessageReporter {

	/**
	 * Return list of phases that are in the context, with their actual state.
	 * 
	 * @return list with phases info.
	 */
	List<IRdmStartupPhaseInfo> getSteps();

	/**
	 * Add next phase. It will be added to the end of list.
	 * 
	 * @param phase to add
	 */
	void addStep(IRdmStartupPhase<T> phase);

	/**
	 * Run one step.
	 * 
	 * @param step step to run
	 */
	void runStep(IRdmStartupPhase<T> step);

	/**
	 * Evaluate state of log.
	 * 
	 * @return message severity
	 */
	ServerMessageSeverity getSeverity();

	/**
	 * Access to messages.
	 * 
	 * @return message storage
	 */
	ServerMessageStorage getMessageStorage();

	/**
	 * Phases which are not finished or failed.
	 * 
	 * @return phases wich are not successfully finished yet
	 */
	default List<IRdmStartupPhase<T>> getPhasesForResume() {
		// Contexts without resume support report nothing to resume.
		return Collections.emptyList();
	}

	/**
	 * May be a no-op; InstanceStartupContext keeps its steps.
	 */
	void clearSteps();

	/**
	 * Run all steps as configured.
	 */
	void run();

	/**
	 * In BaseStartupContext, these come from the context's own record and exist whether or not a
	 * parent storage was given.
	 */
	Collection<IServerMessage> getMessages();

	String getMessagesAsString() throws IOException;

	InputStream getAllMessagesStream();

}
