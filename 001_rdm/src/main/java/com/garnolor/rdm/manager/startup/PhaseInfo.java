/*
 * Wraps one startup phase definition together with the context it runs in, and records that
 * phase's state for status display. run() adds a private memory appender to the context's message
 * storage, so the messages reported while the phase runs decide its result. The phase fails if it
 * throws or if any ERROR message was reported during it. reset() sets the state to RESETTED and
 * discards the captured messages.
 */
package com.garnolor.rdm.manager.startup;

import com.garnolor.mdm.be.shared.messages.MemoryAppender;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.startup.context.IRdmStartupContext;

/**
 * Phase implementation.
 */
public class PhaseInfo<T extends IRdmStartupContext> implements IRdmStartupPhaseInfo {
	private final IRdmStartupPhase<T> phaseDefinition;

	private RdmStartupState state = RdmStartupState.INITIAL;

	private final T phaseContext;

	private final boolean isFinalizer;

	private static final String SFX_STARTED = " (started)";
	private static final String SFX_DONE = " (done)";
	private static final String SFX_FAILED = " (failed)";

	/** local message appender storing current phase messages */
	private final MemoryAppender localAppender = new MemoryAppender();

	public PhaseInfo(IRdmStartupPhase<T> phaseDefinition, T phaseContext) {
		this(phaseDefinition, phaseContext, false);
	}

	/**
	 * Create phase info for the given definition and context.
	 * 
	 * @param phaseDefinition phase definition
	 * @param phaseContext phase context
	 * @param isFinalizer true if is finalizer
	 */
	public PhaseInfo(IRdmStartupPhase<T> phaseDefinition, T phaseContext, boolean isFinalizer) {
		this.phaseDefinition = phaseDefinition;
		this.phaseContext = phaseContext;
		this.isFinalizer = isFinalizer;
	}

	/**
	 * Run phase.
	 * 
	 * @return success
	 */
	public boolean run() {
		state = RdmStartupState.STARTING;

		String phaseName = getPhaseDefinition().getName();

		phaseContext.info(phaseName + SFX_STARTED);

		// Attached after the "(started)" line is logged, so that line is not captured. The finally
		// block detaches it even when the phase throws, so it never keeps collecting messages from
		// later phases.
		phaseContext.getMessageStorage().addAppender(localAppender);

		try {
			// A phase can return normally and still fail: if it reported an ERROR through the
			// context, the check below sets the state to FAILURE.
			getPhaseDefinition().run(phaseContext);

			// evaluate message storage if some errors were thrown
			if (ServerMessageSeverity.ERROR.equals(localAppender.resolveSeverity())) {
				this.state = RdmStartupState.FAILURE;
			} else {
				this.state = RdmStartupState.SUCCESS;
			}

			phaseContext.info(phaseName + SFX_DONE);

			// The "(done)" line is logged even when the phase fails through a reported error, and
			// in that case this returns false.
			return RdmStartupState.SUCCESS.equals(state);
		} catch (RdmException e) {
			this.state = RdmStartupState.FAILURE;
			phaseContext.error(e.getMessage(), e);
			phaseContext.info(phaseName + SFX_FAILED);
			return false;
		} catch (Throwable e) {
			this.state = RdmStartupState.FAILURE;
			phaseContext.error("Uncaught exception.", e);
			phaseContext.info(phaseName + SFX_FAILED);
			return false;
		} finally {
			phaseContext.getMessageStorage().removeAppender(localAppender);
		}

	}

	@Override
	public String getName() {
		return getPhaseDefinition().getName();
	}

	@Override
	public RdmStartupState getState() {
		return state;
	}

	/**
	 * Clearing the local appender drops the errors captured by an earlier run, so they do not
	 * count against the next run.
	 */
	public void reset() {
		this.state = RdmStartupState.RESETTED;
		localAppender.clear();
	}

	@Override
	public StartupPhaseCode getCode() {
		return getPhaseDefinition().getCode();
	}

	@Override
	public boolean isFinalizer() {
		return isFinalizer;
	}

	/**
	 * @return the phaseDefinition
	 */
	public IRdmStartupPhase<T> getPhaseDefinition() {
		return phaseDefinition;
	}
}
