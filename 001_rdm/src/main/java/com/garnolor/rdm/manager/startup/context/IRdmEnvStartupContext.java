/*
 * Startup context for environment-level phases, adding the overall run state, the environment, and
 * phase codes that InstanceStartupContext skips when running.
 */
package com.garnolor.rdm.manager.startup.context;

import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;

import java.util.Set;

public interface IRdmEnvStartupContext extends IRdmStartupContext<IRdmEnvStartupContext> {

	RdmStartupState getState();

	void setBlacklistedSteps(Set<StartupPhaseCode> blacklistedSteps);

	RdmEnvironment getEnvironment();
}
