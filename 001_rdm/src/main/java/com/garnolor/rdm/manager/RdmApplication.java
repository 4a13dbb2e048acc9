package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.mdm.shared.IAdaptable;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.boot.RdmRepairingPublishedDataSession;
import com.garnolor.rdm.manager.startup.IRdmStartupFinishHook;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.manager.startup.context.RdmStartupContext;
import com.garnolor.rdm.templates.server.manager.TemplateEngine;
import com.garnolor.rdm.templates.server.manager.TemplatesManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * An application implementation. The application is identified by its startup context. The boot manager knows about
 * two application - the active one and the pending one. The active one is the one that was successfully deployed and is
 * able to serve data. The pending one is either a successor of the active one that is in the midst of startup process,
 * or is a failed deployment. As there may be several pending data sources at once, only the last one is remembered.
 *
 *
 */
public class RdmApplication implements IRdmApplication, IAdaptable {

    /**
     * Fixed for the lifetime of the application; every state, message and resume call is delegated
     * to it.
     */
    private final IRdmApplicationStartupContext context;

    /**
     * Null until the first getTemplateEngine call, then reused for every later call.
     */
    private TemplateEngine<RdmFsContext> templateEngine;

    /**
     * Creates the application for given environment
     */
    public RdmApplication(RdmEnvironment env) {
        context = new RdmStartupContext(env);
    }

    @Override
    public InputStream getAllMessagesStream() {
        return context.getAllMessagesStream();
    }

    @Override
    public RdmStartupState getState() {
        return context.getState();
    }

    @Override
    public void stopBootup() {
        context.breakRun();
    }

    @Override
    public String getMessagesAsString() {
        try {
            // Reads the whole message stream as UTF-8 text. The IOException is rethrown unchecked,
            // so callers need not declare it.
            return StreamUtil.readToString(getAllMessagesStream(), "UTF-8", 512);
        }
        catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    @Override
    public boolean isInRepairingPublishedDataSession(CaseCapableString username) {
        // True only while startup waits for action, a boot stop state exists, and its repairing
        // session belongs to this user. Every other case gives false. The username must be
        // non-null once a repairing session exists.
        if (RdmStartupState.WAITING_FOR_ACTION == getState()) {
            if (context.getBootStopState() == null) {
                return false;
            }
            RdmRepairingPublishedDataSession repairingPublishedDataSession = context.getBootStopState().getRepairingPublishedDataSession();
            if (repairingPublishedDataSession == null) {
                return false;
            }
            return username.equals(repairingPublishedDataSession.getOneUsernameSession());
        }
        return false;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T adapt(Class<T> clazz) {
        // Returns this for RdmApplication or any supertype or interface it implements, and null
        // for anything else. The class argument must not be null.
        if (clazz == RdmApplication.class || clazz.isAssignableFrom(getClass())) {
            return (T) this;
        }
        return null;
    }

    @Override
    public void resumeStartup(IRdmStartupFinishHook finishHook, boolean async) {
        context.resume(finishHook, async);
    }

    @Override
    public void cancelResume() {
        context.cancelResume();
    }

    @Override
    public ISimpleServerMessageReporter getReporter() {
        return context.getMessageStorage();
    }

    /**
     * Builds the engine on first use from the data manager's configuration model, so the startup
     * context must already have a data manager by then.
     */
    private void ensureTemplateEngine() {
        if (templateEngine != null) {
            return;
        }

        final TemplatesManager<RdmFsContext> tManager = context.getDataManager().getConfigurationModel().getTemplates();
        templateEngine = new TemplateEngine<>(tManager, context.getMessageStorage());
    }


    @Override
    public TemplateEngine<RdmFsContext> getTemplateEngine() {
        ensureTemplateEngine();
        return templateEngine;
    }

    @Override
    public IRdmApplicationStartupContext getStartupContext() {
        return context;
    }

    @Override
    public void close() {
        context.close();
    }
}
