package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.tasks.IRdmTablesDataWriter;
import com.garnolor.rdm.manager.tasks.RdmErrorsTableInstance;
import com.garnolor.rdm.manager.tasks.RdmTaskInstance;

import java.util.List;

/**
 * Proxy for {@link RdmTaskInstance}.
 *
 */
public class RdmTaskInstanceProxy {

  private final RdmTaskInstance taskInstance;
  
  private final IRdmSecurityFilterProvider filterProvider;
  
  private final RdmOperationContext context;
  
  /**
   * The filter provider is kept for the proxy's lifetime and handed to the task instance on every
   * getData call.
   */
  public RdmTaskInstanceProxy(RdmTaskInstance instance, IRdmSecurityFilterProvider filterProvider, RdmOperationContext context) {
    this.taskInstance = instance;
    this.filterProvider = filterProvider;
    this.context = context;
  }
  
  /**
   * Rows are written through the filter provider given at construction, so the writer only
   * receives what that provider allows.
   */
  public void getData(IRdmTablesDataWriter writer) throws RdmException {
    this.taskInstance.getData(writer, this.filterProvider);
  }
  
  public Long getId() {
    return taskInstance.getId();
  }

  /**
   * Writes errors to the underlying task instance.
   * @param systemName the system name.
   * @param tableName the system table name.
   * @param errorsIterator the iterator over errors being exported. 
   */
  public void writeErrors(String systemName, String tableName, RdmStepCommunicationReader.RdmStepCommunicationIterator errorsIterator) throws RdmExecException, RdmLockedObjectException {
    taskInstance.writeErrors(systemName, tableName, errorsIterator);
  }

  /**
   * Returns all task instance error tables for the given system.
   * @param systemName the system name.
   * @return list of {@link RdmErrorsTableInstance}.
   */
  public List<RdmErrorsTableInstance> getErrorTables(String systemName) {
    return this.taskInstance.getErrorTables(systemName);
  
  }

  /**
   * Looks up one error table for a single system table; getErrorTables returns all of them for the
   * system instead.
   */
  public RdmErrorsTableInstance getErrorTable(String systemName, String systemTableName) throws RdmException {
    return this.taskInstance.getErrorsTableInstance(systemName, systemTableName);
  }
}
