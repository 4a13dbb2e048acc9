package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.config.profile.RdmProfileManagerConfig;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;
import com.garnolor.rdm.manager.profile.RdmProfileManager;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

public class RdmSetupSecurityPhase
    implements IRdmStartupPhase<IRdmApplicationStartupContext>
{
    @Override
    public void run(IRdmApplicationStartupContext ctx)
        throws Exception
    {
        // Must run before the profile setup below, which reads ctx.getSecurityManager().
        ctx.setSecurityManager(new RdmSecurityManager(ctx.getDataManager().getConfigurationContainer(), ctx));

	    // load profile manager
	    IRdmProfileManager profileManager;
	    RdmProfileManagerConfig profileConfig = ctx.getDataManager().getConfigurationModel().getProfileConfig();
	    // With no profile configuration, every username gets a profile whose two checks return
	    // null whatever count they are given.
	    if (profileConfig == null) {
		    profileManager = username ->
			    new IRdmProfileManager.IRdmProfile() {
				    @Override
				    public Integer canRunOperations(final int actualOperationsCount) {
					    return null;
				    }

				    @Override
				    public Integer canImportCountOfRows(final int actualCount) {
					    return null;
				    }
			    };

	    } else {
		    // The configured manager works through the security manager installed earlier in this
		    // phase.
		    profileManager = new RdmProfileManager(ctx.getSecurityManager(), profileConfig);
	    }

	    ctx.setProfileManager(profileManager);
    }

    @Override
    public String getName() {
        return "Setting up security";
    }

    @Override
    public StartupPhaseCode getCode() {
        return StartupPhaseCode.SETUP_SECURITY;
    }
}
