/*
 * Minimal process context that filterElements passes when it creates an expression instance. Every
 * getter returns null and both mutators discard their arguments, so an expression that asks the
 * context for logging, shared data, request or model context, files, database support or
 * attributes receives null. Code that evaluates filters through this context must not rely on any
 * of these services.
 */
package com.garnolor.rdm.manager.model.filter;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.logging.loggers.ILocLogger;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IRequestAttributes;
import com.garnolor.dqc.model.environment.IRequestContext;
import com.garnolor.dqc.model.environment.ISharedDataStatistics;
import com.garnolor.dqc.resources.local.IFileSystem;

public class RdmSimpleDqcProcessContext implements IProcessContext {

    /**
     * The value is not stored, so getAttribute still returns null afterwards for the same class
     * and identification.
     */
    @Override
    public void setAttribute(Class<?> objectClass, Object identification, Object value) {

    }

    @Override
    public ISharedDataStatistics[] getSharedStatistics() {
        return null;
    }

    @Override
    public IDataHandle getSharedData(ISharedDataCreator dataCreator) {
        return null;
    }

    @Override
    public IRequestAttributes getRequestAttributes() {
        return null;
    }

    @Override
    public IModelContext getModelContext() {
        return null;
    }

    @Override
    public ILogger getLogger() {
        return null;
    }

    @Override
    public IFileSystem getFileSystem() {
        return null;
    }

    @Override
    public IRuntimeErrorProcessingSupport getErrorProcessingSupport() {
        return null;
    }

    @Override
    public IDatabaseSupport getDatabaseSupport() {
        return null;
    }

    @Override
    public Object getAttribute(Class<?> objectClass, Object identification) {
        return null;
    }

    /**
     * The handler is not kept, so this context holds nothing to dispose.
     */
    @Override
    public void addDisposableHandler(IDisposableHandler disposableHandler) {

    }

    /**
     * Null like the plain logger, so expressions evaluated here get no localized logging from the
     * context.
     */
    @Override
    public ILocLogger getLocalizedLogger() {
        return null;
    }

    @Override
    public IRequestContext getRequestContext() {
        return null;
    }
}
