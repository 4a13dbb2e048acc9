/*
 * Wraps a task together with the requesting user and the shared operation context, so each call
 * reaches the task through the three of them. The synchronisation check runs against the user's
 * session. The task's dominant tables become table proxies looked up by name in the context, and
 * any table the context returns null for is dropped from the result.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.manager.tasks.RdmTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Task Proxy.
 *
 */
public class RdmTaskProxy {

  private final RdmTask task;
  
  private final RdmSecurityUserInstance securityUser;
  
  public List<RdmSystemTable> getSystemTables(String systemName){
    return task.getSystemTables(systemName);
  }
  
  private final RdmOperationContext context;
  
  public RdmTaskProxy(RdmTask task, RdmSecurityUserInstance securityUser, RdmOperationContext context) {
    this.task = task;
    this.securityUser = securityUser;
    this.context = context;
  }

  public boolean isSynchronized() throws RdmExecException {
    return task.isSynchronized(securityUser.getSession());
  }
  
  public RdmResultSetProxy findRows(int offset, int count, long[] fill) {
    return null;
  }

  /**
   * The array is sized from the collection first, then each slot takes the next name from the
   * iterator, so names keep the collection's iteration order; an empty collection gives an empty
   * array.
   */
  public String[] getSystemNames() {
    Collection<RdmSystem> sys = this.task.getSystems();
    String[] out = new String[sys.size()];
    Iterator<RdmSystem> it = sys.iterator();
    for (int i = 0; i < out.length; i++) {
      out[i] = it.next().getName();
    }
    return out;
  }

  public Collection<RdmTableProxy> getTables() throws RdmException {
    List<RdmTableProxy> ts = new ArrayList<>(); 
    for(RdmSystemTable.RdmSystemDominantTable t : task.getTables()){
      RdmTableProxy tp = context.getTable(t.getName(), false);
      if(tp != null){
        ts.add(tp);
      }
    }
    return ts;
  }
}
