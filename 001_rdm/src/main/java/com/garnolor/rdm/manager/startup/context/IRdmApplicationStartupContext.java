package com.garnolor.rdm.manager.startup.context;

import com.garnolor.auditing.manager.Auditor;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.boot.RdmBootStopState;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;
import com.garnolor.rdm.manager.startup.IRdmStartupFinishHook;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.IRdmStartupPhaseInfo;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.tasks.RdmTasksManager;

import java.util.List;
import java.util.Map;

/**
 * Application-level startup context. It holds the manager references exposed through the setters
 * below and supports stopping, resuming and rewinding the phase sequence.
 */
public interface IRdmApplicationStartupContext extends IRdmStartupContext<IRdmApplicationStartupContext> {

	/**
	 * Return list of phases that are in the context, with their actual state.
	 * 
	 * @return list with phases info.
	 */
	@Override
	List<IRdmStartupPhaseInfo> getSteps();

	/**
	 * Add phase to be run after all steps are executed (even when any previous phase is failed).
	 * 
	 * @param phase to add
	 */
	void addFinallyStep(IRdmStartupPhase<IRdmApplicationStartupContext> phase);

	/**
	 * Run application startup.
	 * 
	 * @param finishHook hook after finish
	 * @param async run asynchronously?
	 */
	void run(boolean async, IRdmStartupFinishHook finishHook);

	void reset();

	boolean isStopped();

	void breakRun();

	RdmStartupState getState();

	RdmBootStopState getBootStopState();

	RdmEnvironment getEnvironment();

	/**
	 * All steps before this one will be finished and the rest suspended.
	 * 
	 * @param startupPhaseCode step code to resume
	 */
	void stopForResume(StartupPhaseCode startupPhaseCode);


	/**
	 * Sets the rewind point.
	 * 
	 * @param rewindPoint The rewind point.
	 */
	void requestRewindToPhase(StartupPhaseCode rewindPoint);

	void setDataManager(final RdmManager dataManager);

	RdmManager getDataManager();

	void setAuditor(final Auditor auditor);

	Auditor getAuditor();

	void setProfileManager(final IRdmProfileManager profileManager);

	IRdmProfileManager getProfileManager();

	void setSecurityManager(final RdmSecurityManager securityManager);

	RdmSecurityManager getSecurityManager();

	void setTasksManager(final RdmTasksManager tasksManager);

	RdmTasksManager getTasksManager();

	void cancelResume();

	void setConfigurationModel(RdmConfigurationModel configurationModel);

	RdmConfigurationModel getConfigurationModel();

	/**
	 * Flag of read-only instance.
	 * 
	 * @return true if instance should not do any changes. False otherwise.
	 */
	boolean isReadOnly();

	/**
	 * Continues the phases suspended by stopForResume. The parameter order is the reverse of
	 * run(async, finishHook).
	 */
	void resume(IRdmStartupFinishHook finishHook, boolean async);

	/**
	 * Release all resources.
	 */
	void close();

	/**
	 * Expression replacements used in configuration.
	 *
	 * @return expression replacements object
	 */
	Map<String,String> getExpressionReplacements();
}
