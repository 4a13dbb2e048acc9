/*
 * Holds the task definitions and checks them against the data manager: each task needs a name, and
 * each table it lists must resolve to a system table by its system and table names.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.config.tasks.RdmTaskTableConfig;

/**
 * Config of tasks.
 */
public class RdmTasksConfig {
    /**
     * Tasks.
     */
    private RdmTaskConfig[] tasks = new RdmTaskConfig[0];
    
    /**
     * @return tasks
     */
    public RdmTaskConfig[] getTasks() {
        return tasks;
    }

    /**
     * @param tasks Sets the tasks.
     */
    public void setTasks(RdmTaskConfig[] tasks) {
        this.tasks = tasks;
    }

    /**
     * Validates this tasks config.
     *
     * @param dataManager the data manager
     */
    public void validate(RdmManager dataManager) {
        // Null entries are rejected first, so the loop below can call getName() on every task.
        AssertUtil.assertNoNullInArray(tasks, "Tasks error.");
        
        for (RdmTaskConfig tc : tasks) {
            AssertUtil.assertNotNull(tc.getName(), "Name must not be null.");
            
            for (RdmTaskTableConfig ttc : tc.getTables()) {
                // A null result from getSystemTable for the (system, table) pair fails with a
                // message naming both.
                AssertUtil.assertNotNull(dataManager.getSystemTable(ttc.getSystem(), ttc.getTable()),
                        "Table '" + ttc.getTable() + "' in system '" + ttc.getSystem() + "' does not exist.");
            }
        }
    }
}
