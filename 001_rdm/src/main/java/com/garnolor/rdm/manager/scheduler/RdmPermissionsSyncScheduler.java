/*
 * Refreshes the security manager on a cron schedule and logs start, failure and finish under a
 * single action id.
 */
package com.garnolor.rdm.manager.scheduler;

import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmBootManager;

import java.beans.ConstructorProperties;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduled periodical permissions synchronization.
 */
@Component
public class RdmPermissionsSyncScheduler {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(RdmPermissionsSyncScheduler.class);
    private final RdmBootManager manager;

    private static final String USER_SYNCHRONIZATION_ACTION_ID = "user-synchronization-scheduled";

    /**
     * The cron expression comes from the garnolor.one.rdm.user-synchronization-schedule property.
     * The default "-" is Spring's disabled marker, so without the property the job never runs.
     */
    @Scheduled(cron = "${garnolor.one.rdm.user-synchronization-schedule:-}")
    void permissionsSynchronization() {
        ActionLogMessageBuilder actionLogMessageBuilder = log.actionId(USER_SYNCHRONIZATION_ACTION_ID);
        actionLogMessageBuilder.start().debug();
        try {
            // The security manager is looked up through the boot manager on every run, so each run
            // uses the application that is current at that moment.
            manager.getApplication().getStartupContext().getSecurityManager().refresh();
        } catch (RdmException e) {
            // Only RdmException is caught and logged; finish is still logged afterwards, and the
            // scheduler never sees the exception.
            actionLogMessageBuilder.failure().throwable(e).error();
        }
        actionLogMessageBuilder.finish().debug();
    }

    @ConstructorProperties("manager")
    public RdmPermissionsSyncScheduler(final RdmBootManager manager) {
        this.manager = manager;
    }
}
