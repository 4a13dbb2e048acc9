// Stand-in of the plan engine's process context: the services of one running process. It serves
// the model context, error processing and logger it is made with, and keeps attributes and
// disposable handlers; shared data, files, databases and requests are the engine's and are not
// part of the stand-in.
package com.garnolor.dqc.model.environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.logging.loggers.ILocLogger;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.resources.local.IFileSystem;

/**
 * Context of a process run by the host.
 */
public class ProcessContext implements IProcessContext {

    private final IModelContext modelContext;
    private final IRuntimeErrorProcessingSupport errorProcessingSupport;
    private final ILogger logger;
    private final Map<List<Object>, Object> attributes = new HashMap<>();
    private final List<IDisposableHandler> disposableHandlers = new ArrayList<>();

    public ProcessContext(IModelContext modelContext, IRuntimeErrorProcessingSupport errorProcessingSupport, ILogger logger) {
        this.modelContext = modelContext;
        this.errorProcessingSupport = errorProcessingSupport;
        this.logger = logger;
    }

    @Override
    public synchronized void setAttribute(Class<?> objectClass, Object identification, Object value) {
        attributes.put(Arrays.asList(objectClass, identification), value);
    }

    @Override
    public synchronized Object getAttribute(Class<?> objectClass, Object identification) {
        return attributes.get(Arrays.asList(objectClass, identification));
    }

    /**
     * @return none: no data is shared between processes here
     */
    @Override
    public ISharedDataStatistics[] getSharedStatistics() {
        return new ISharedDataStatistics[0];
    }

    @Override
    public IDataHandle getSharedData(ISharedDataCreator dataCreator) {
        throw new UnsupportedOperationException("Shared data is not part of the plan engine stand-in.");
    }

    /**
     * @return null: the process was not started by a request
     */
    @Override
    public IRequestAttributes getRequestAttributes() {
        return null;
    }

    /**
     * @return null: the process was not started by a request
     */
    @Override
    public IRequestContext getRequestContext() {
        return null;
    }

    @Override
    public IModelContext getModelContext() {
        return modelContext;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    /**
     * @return null: no localized logger in the stand-in
     */
    @Override
    public ILocLogger getLocalizedLogger() {
        return null;
    }

    /**
     * @return null: no process file system in the stand-in
     */
    @Override
    public IFileSystem getFileSystem() {
        return null;
    }

    @Override
    public IRuntimeErrorProcessingSupport getErrorProcessingSupport() {
        return errorProcessingSupport;
    }

    /**
     * @return null: no database support in the stand-in
     */
    @Override
    public IDatabaseSupport getDatabaseSupport() {
        return null;
    }

    @Override
    public synchronized void addDisposableHandler(IDisposableHandler disposableHandler) {
        disposableHandlers.add(disposableHandler);
    }

    /**
     * @return the handlers registered so far, for the host to dispose when the process ends
     */
    public synchronized List<IDisposableHandler> getDisposableHandlers() {
        return Collections.unmodifiableList(new ArrayList<>(disposableHandlers));
    }
}
