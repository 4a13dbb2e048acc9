package com.garnolor.rdm.manager.startup.context;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.MemoryAppender;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.IRdmStartupPhaseInfo;
import com.garnolor.rdm.manager.startup.PhaseInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Base of startup contexts. Holds the phases to run and collects the messages they report.
 */
public abstract class BaseStartupContext<T extends IRdmStartupContext> {

	/**
	 * Every message goes here first. It passes them on to the parent storage, if one was given,
	 * and to memoryAppender.
	 */
	protected final ServerMessageStorage storage = new ServerMessageStorage();

	/**
	 * This local record always exists, and getSeverity, hasFatals and getMessages read from it.
	 * They therefore work even without a parent storage.
	 */
	private MemoryAppender memoryAppender = new MemoryAppender();

	/**
	 * phases to be run
	 */
	protected final List<PhaseInfo<T>> startPhases = new ArrayList<>();

	/**
	 * phases to be resumed
	 */
	protected final List<PhaseInfo<T>> runPhases = new ArrayList<>();

	/**
	 * True if all phases were executed.
	 */
	protected boolean finished = false;

	private final SemanticLogger logger = SemanticLoggerFactory.getLogger(BaseStartupContext.class);

	/**
	 * Create new context with logs to parent storage. Parent may be null if no parent should exist. Parent storage
	 * will also contain everything that is logged to this context.
	 * 
	 * @param mainStorage parent storage
	 */
	protected BaseStartupContext(ServerMessageStorage mainStorage) {
		// A null parent is allowed; messages then stay in this context only.
		if (mainStorage != null) {
			storage.addAppender(mainStorage);
		}

		// let's set a new memory appender to have a minimum recorded events in case that no parent exists
		storage.addAppender(memoryAppender);
	}

	protected void addPhase(PhaseInfo<T> pi) {
		startPhases.add(pi);
	}

	/**
	 * Add step to run.
	 * 
	 * @param phase step to add
	 */
	public void addStep(IRdmStartupPhase<T> phase) {
		// Unchecked cast: a subclass must implement T. A mismatch only shows up when the phase
		// uses the context.
		addPhase(new PhaseInfo<T>(phase, (T) this, false));
	}

	/**
	 * Run processing.
	 */
	public void run() {
		runInternal(startPhases);
	}

	/**
	 * Run inner phases and set result for this context.
	 * 
	 * @param phasesToRun run
	 */
	abstract void runInternal(List<PhaseInfo<T>> phasesToRun);

	/**
	 * Runs one phase at once, outside startPhases and runInternal. Its result is ignored, and it
	 * is not added to getSteps, but its messages still reach this storage.
	 */
	public void runStep(IRdmStartupPhase<T> phase) {
		PhaseInfo pi = new PhaseInfo(phase, (IRdmStartupContext) this);
		pi.run();
	}

	/**
	 * Evaluate state of log.
	 * 
	 * @return message severity
	 */
	public ServerMessageSeverity getSeverity() {
		// Covers every message recorded since the last clearMessages, not only the latest phase.
		return memoryAppender.resolveSeverity();
	}

	public boolean hasFatals() {
		return ServerMessageSeverity.ERROR.equals(getSeverity());
	}

	/**
	 * @return the storage
	 */
	public ServerMessageStorage getMessageStorage() {
		return storage;
	}

	public void error(String msg) {
		storage.error(msg);
		logger.messageId("startup-rdm")
				.param("message", msg)
				.error();
	}

	public void error(String msg, Throwable t) {
		storage.error(msg, t);
		logger.messageId("startup-rdm")
				.param("message", msg)
				.throwable(t)
				.error();
	}

	public void info(String msg) {
		storage.info(msg);
		logger.messageId("startup-rdm")
				.param("message", msg)
				.info();
	}

	public void report(IServerMessage message) {
		storage.report(message);
		logger.messageId("startup-rdm")
				.param("message", message)
				.info();
	}

	public void warning(String message) {
		storage.warning(message);
		logger.messageId("startup-rdm")
				.param("message", message)
				.warn();
	}

	public void warning(String message, Throwable t) {
		storage.warning(message, t);
		logger.messageId("startup-rdm")
				.param("message", message)
				.throwable(t)
				.warn();
	}

	/**
	 * Close all opened resources.
	 */
	public void close() {
		getMessageStorage().close();
	}

	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * A copy, so callers cannot change the phase list. The PhaseInfo objects are shared and show
	 * their live state.
	 */
	public List<IRdmStartupPhaseInfo> getSteps() {
		return new ArrayList<>(this.startPhases);
	}

	/**
	 * Message to stream conversion.
	 * 
	 * @param messages messages to convert, may be null
	 * @return UTF-8 stream with one message per line
	 */
	protected InputStream toStream(Collection<IServerMessage> messages) {
		// A null collection gives an empty stream. Messages are joined with "\n" and no trailing
		// newline, so two messages "a" and "b" give "a\nb".
		String result = Optional.ofNullable(messages)
				.orElse(Collections.emptyList())
				.stream()
				.map(IServerMessage::asString)
				.collect(Collectors.joining("\n"));

		return new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Retrieve the list of messages collected by this startup manager.
	 * 
	 * @return The list of messages collected by this startup manager.
	 */
	public Collection<IServerMessage> getMessages() {
		return memoryAppender.getMessages();
	}

	protected void clearMessages() {
		// Both the local record and the storage severity are reset, so getSeverity reflects only
		// messages reported after this call.
		memoryAppender.clear();
		storage.clearSeverity();
	}

	public InputStream getAllMessagesStream() {
		return toStream(getMessages());
	}

	/**
	 * Returns all the messages which have been so far obtained by the manager.
	 * 
	 * @return all the messages which have been so far obtained by the manager.
	 * @throws IOException If some I/O exception arises
	 */
	public String getMessagesAsString() throws IOException {
		// Reads back the same UTF-8 stream that getAllMessagesStream returns, so the text matches
		// it.
		return StreamUtil.readToString(getAllMessagesStream(), "UTF-8", 512);
	}
}
