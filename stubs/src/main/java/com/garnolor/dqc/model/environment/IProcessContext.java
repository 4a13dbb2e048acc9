// Stand-in of the plan engine's IProcessContext: the services a running process (and the
// expressions it evaluates) can ask its host for. The engine itself is not part of this project;
// RdmSimpleDqcProcessContext implements it for filter expressions.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.logging.loggers.ILocLogger;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.resources.local.IFileSystem;

/**
 * Services of the host a process runs in.
 */
public interface IProcessContext {

    /**
     * Stores a value under (objectClass, identification) for the process.
     */
    void setAttribute(Class<?> objectClass, Object identification, Object value);

    /**
     * @return the value stored under (objectClass, identification), or null
     */
    Object getAttribute(Class<?> objectClass, Object identification);

    ISharedDataStatistics[] getSharedStatistics();

    IDataHandle getSharedData(ISharedDataCreator dataCreator);

    IRequestAttributes getRequestAttributes();

    IRequestContext getRequestContext();

    IModelContext getModelContext();

    ILogger getLogger();

    ILocLogger getLocalizedLogger();

    IFileSystem getFileSystem();

    IRuntimeErrorProcessingSupport getErrorProcessingSupport();

    IDatabaseSupport getDatabaseSupport();

    /**
     * Registers a handler to run when the process ends.
     */
    void addDisposableHandler(IDisposableHandler disposableHandler);
}
