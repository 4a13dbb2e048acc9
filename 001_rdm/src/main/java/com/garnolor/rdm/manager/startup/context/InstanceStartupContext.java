package com.garnolor.rdm.manager.startup.context;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.startup.PhaseInfo;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Startup context for standalone instance startup.
 * <p>
 * Common operations can use this context.
 */
public class InstanceStartupContext extends BaseStartupContext<IRdmEnvStartupContext> implements IRdmEnvStartupContext {

	/** blacklisted phases, will not run */
	private final Set<StartupPhaseCode> blacklisted = new HashSet<>();

	private final RdmEnvironment environment;

	/**
	 * Kept apart from each phase's state. Only runInternal moves it away from INITIAL.
	 */
	private RdmStartupState state = RdmStartupState.INITIAL;


	/**
	 * env must not be null, because its storage is read before the field is set.
	 */
	public InstanceStartupContext(RdmEnvironment env) {
		// all instance logs will go to environment storage
		super(env.getMessageStorage());
		this.environment = env;
	}

	@Override
	public void setBlacklistedSteps(Set<StartupPhaseCode> blacklisted) {
		if (blacklisted != null) {
			this.blacklisted.addAll(blacklisted);
		}
	}

	@Override
	void runInternal(List<PhaseInfo<IRdmEnvStartupContext>> phasesToRun) {
		info("========== RDM boot initiated ==========");
		boolean success = true;

		state = RdmStartupState.STARTING;
		// Every non-blacklisted phase runs even after an earlier one fails; success only records
		// whether any failed.
		for (PhaseInfo pi : phasesToRun) {
			// Blacklisted phases are not run and keep their previous state, so they never count
			// against success.
			if (blacklisted.contains(pi.getCode())) {
				continue;
			}

			// The non-short-circuit &= always evaluates pi.run(). Using && would skip all phases
			// after the first failure.
			success &= pi.run();
		}

		if (success) {
			info("RDM Core started");
			this.state = RdmStartupState.SUCCESS;
		} else {
			this.state = RdmStartupState.FAILURE;
		}

	}

	@Override
	public void clearSteps() {
		// no-op for the instance context
	}

	/**
	 * @return the startup state
	 */
	@Override
	public RdmStartupState getState() {
		return state;
	}

	/**
	 * Get a string containing all the messages which have been so far obtained by the manager.
	 * 
	 * @return All obtained messages.
	 */
	public String getAllMessagesAsString() {
		try {
			// Same text as getMessagesAsString, but an IOException is rethrown unchecked.
			return StreamUtil.readToString(this.toStream(this.getMessages()), "UTF-8", 512);
		} catch (IOException e) {
			throw new WrappingRuntimeException(e);
		}
	}

	@Override
	public RdmEnvironment getEnvironment() {
		return environment;
	}
}
