/*
 * Builds operation contexts for RDM operations and gates them on the boot state. createUserContext
 * refuses users while the application is not started. It makes one exception: a user in a
 * repairing-published-data session gets a super-user context. Once the application is started, it
 * delegates to createOperationContext. That method also gives repair-session users a super-user
 * context. For everyone else it requires a suitable node or configuration state, builds a context
 * that respects read-only mode, and attaches an identity and a session description.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.identity.IRdmIdentity;
import com.garnolor.rdm.manager.data.RdmNotStartedException;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmSessionDescription;

import java.beans.ConstructorProperties;

import org.springframework.stereotype.Component;

/**
 * Creates various contexts for operation execution on {@link RdmApplication}.
 *
 */
@Component
public class RdmContextFactory {
    /**
     * Used only to build the RdmNotStartedException thrown when the start-up states do not allow
     * operations.
     */
    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    public RdmSecurityUserInstance createUserContext(CaseCapableString username, String remoteAddress, RdmEnvironment environment)
            throws RdmNotStartedException {
        final RdmBootManager bootManager = environment.getBootManager();

        if (!bootManager.isStarted()) {
            // A repair session lets its user work before start-up completes, with super-user
            // rights.
            if (bootManager.isInRepairingPublishedDataSession(username)) {
                return RdmOperationContext.createSuperUserContext(username, bootManager.getApplication().getStartupContext())
                        .getSecurityUser();
            } else {
                // A not-started application outside a repair session fails with
                // IllegalStateException here, not with RdmNotStartedException.
                throw new IllegalStateException("Application is not properly started.");
            }
        }

        return createOperationContext(bootManager, bootManager.getApplication().getStartupContext(), username, remoteAddress)
                .getSecurityUser();
    }

    /**
     * Synchronized on the factory instance, so it runs one call at a time alongside
     * createSuperuserContext.
     */
    public synchronized RdmOperationContext createOperationContext(RdmBootManager bootManager,
			IRdmApplicationStartupContext appContext, CaseCapableString username, String remoteAddress) throws RdmNotStartedException {
        if (bootManager.isInRepairingPublishedDataSession(username)) {
            return RdmOperationContext.createSuperUserContext(username, appContext);
        }
        final RdmStartupState nodeState = bootManager.getContext().getState();
        final RdmStartupState configState = bootManager.getApplicationState();
        // Throws only when both conditions fail. For example, a node in another state but a
        // configuration state of SUCCESS still proceeds.
        if (!RdmStartupState.WAITING_FOR_ACTION.equals(nodeState) &&
                !RdmStartupState.SUCCESS.equals(configState)) {
            throw new RdmNotStartedException(serverMessages);
        }

        // The read-only flag is read once here, so the context keeps the mode that was in effect
        // when it was created.
        final boolean readOnly = bootManager.isReadOnly();
        final RdmOperationContext operationContext = RdmOperationContext.createContext(readOnly, appContext);

        // set identity and session description
        final IRdmIdentity identity = appContext.getSecurityManager().createIdentity(username);
        // The session description takes the name from the created identity, not from the raw
        // username argument.
        operationContext.setIdentity(identity, new RdmSessionDescription(identity.getName(), remoteAddress));
        return operationContext;
    }

    public synchronized RdmOperationContext createSuperuserContext(CaseCapableString username, IRdmApplicationStartupContext startupContext) {
    	return RdmOperationContext.createSuperUserContext(username, startupContext);
    }

    /**
     * Names the constructor parameter so that frameworks binding constructor arguments by name can
     * inject serverMessages.
     */
    @ConstructorProperties("serverMessages")
    public RdmContextFactory(IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.serverMessages = serverMessages;
    }
}
