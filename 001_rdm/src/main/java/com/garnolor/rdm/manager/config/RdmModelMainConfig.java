/*
 * Main model settings: the names of the separate configuration files (model, hierarchies, tasks,
 * validators, workflow, systems, users, inputs, profile, login, data services, physical
 * adjustments, user partition, diagrams and filters), the primary key column name, and switches
 * for background operations, view mode and row permissions. Each is a plain field with a getter
 * and setter; nothing here opens the files, it only stores their names.
 * createRelationFkColumnName() is the only method that derives a value. The database type is not
 * stored at all, and the watchdog, locale and page size settings are marked obsolete or
 * deprecated.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;

public class RdmModelMainConfig {

    private String appServer;
    /**
     * Defaults to 5 seconds; the setter stores any value without a range check, so zero or
     * negative values pass through.
     */
    private int moveOperationToBackgroundIntervalSecs = 5;

    /**
     * Name of the main model file; like the other file fields below, it holds a name only and is
     * null until set.
     */
    private String modelConfigFile;

    /**
     * Base of every name built by createRelationFkColumnName(); null until set.
     */
    private String pkColumnName;

    private String hierarchiesConfigFile;

    private String tasksConfigFile;

    private String validatorsConfigFile;

    private String workflowConfigFile;

    private String systemsConfigFile;

    private String usersConfigFile;

    private String inputsConfigFile;

    private String profileConfigFile;

    private String loginConfigFile;

    private String dataServicesFile;

    private String physicalAdjustmentsFile;

    private String userPartitionFile;

    private String diagramsConfigFile;

    private String filtersConfigFile;

    /**
     * Off by default.
     */
    private boolean rowPermissionEditable = false;

    /**
     * Marked obsolete; only the deprecated isUseWatchDog() and setUseWatchDog() read or write it
     * here.
     */
    @Obsolete
    private boolean useWatchDog;

    /**
     * Off by default.
     */
    private boolean unattended = false;

    public String getPhysicalAdjustmentsFile() {
        return physicalAdjustmentsFile;
    }

    public void setPhysicalAdjustmentsFile(String physicalAdjustmentsFile) {
        this.physicalAdjustmentsFile = physicalAdjustmentsFile;
    }

    /**
     * Starts in edit mode unless configured otherwise; setDefaultViewMode() also accepts null,
     * which replaces this default.
     */
    private RdmRowSelectionInfo.RdmViewMode defaultViewMode = RdmRowSelectionInfo.RdmViewMode.EDIT;

    @Deprecated
    private String guiLocale = "en";

    /**
     * False by default, since it is a primitive with no initializer.
     */
    private boolean useInputs;

    @Deprecated
    private int maxPageSize = 0;

    /**
     * On by default, unlike the other boolean switches in this class.
     */
    private boolean sendLongOperationToThreads = true;

    public String getModelConfigFile() {
        return modelConfigFile;
    }

    public void setModelConfigFile(String fileName) {
        this.modelConfigFile = fileName;
    }

    public void setPkColumnName( String pkColumnName ) {
        this.pkColumnName = pkColumnName;
    }

    public String getPkColumnName() {
        return pkColumnName;
    }

    public String getHierarchiesConfigFile() {
        return hierarchiesConfigFile;
    }

    public void setHierarchiesConfigFile(String hierarchiesConfigFile) {
        this.hierarchiesConfigFile = hierarchiesConfigFile;
    }

    public String getTasksConfigFile() {
        return tasksConfigFile;
    }

    public void setTasksConfigFile(String tasksConfigFile) {
        this.tasksConfigFile = tasksConfigFile;
    }

    public String getValidatorsConfigFile() {
        return validatorsConfigFile;
    }

    public void setValidatorsConfigFile(String validatorsConfigFile) {
        this.validatorsConfigFile = validatorsConfigFile;
    }

    public void setWorkflowConfigFile(String workflowConfigFile) {
        this.workflowConfigFile = workflowConfigFile;
    }

    public String getWorkflowConfigFile() {
        return workflowConfigFile;
    }

    public void setSystemsConfigFile(String systemsConfigFile) {
        this.systemsConfigFile = systemsConfigFile;
    }

    public String getSystemsConfigFile() {
        return systemsConfigFile;
    }

    public void setUsersConfigFile(String usersConfigFile) {
        this.usersConfigFile = usersConfigFile;
    }

    public String getUsersConfigFile() {
        return usersConfigFile;
    }

    public void setAppServer(String appServer) {
        this.appServer = appServer;
    }

    public String getAppServer() {
        return appServer;
    }

    /**
     * Database type is not kept; always returns null.
     */
    public RdmDatabaseType getDbType() {
        return null;
    }

    /**
     * Database type is not kept; the value is ignored.
     */
    public void setDbType(RdmDatabaseType dbType) {
    }

    public String getInputsConfigFile() {
        return inputsConfigFile;
    }

    public void setInputsConfigFile(String inputsConfigFile) {
        this.inputsConfigFile = inputsConfigFile;
    }

    public int getMoveOperationToBackgroundIntervalSecs() {
        return moveOperationToBackgroundIntervalSecs;
    }

    public void setMoveOperationToBackgroundIntervalSecs(int moveOperationToBackgroundIntervalSecs) {
        this.moveOperationToBackgroundIntervalSecs = moveOperationToBackgroundIntervalSecs;
    }

    public boolean isUseInputs() {
        return useInputs;
    }

    public void setUseInputs(boolean useInputs) {
        this.useInputs = useInputs;
    }

    @Deprecated
    public String getGuiLocale() {
        return guiLocale;
    }

    @Deprecated
    public void setGuiLocale(String guiLocale) {
        this.guiLocale = guiLocale;
    }

    @Deprecated
    public int getMaxPageSize() {
        return maxPageSize;
    }

    @Deprecated
    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public boolean isSendLongOperationToThreads() {
        return sendLongOperationToThreads;
    }

    public void setSendLongOperationToThreads( boolean sendLongOperationToThreads ) {
        this.sendLongOperationToThreads = sendLongOperationToThreads;
    }

    public String getLoginConfigFile() {
        return loginConfigFile;
    }

    public void setLoginConfigFile(String loginConfigFile) {
        this.loginConfigFile = loginConfigFile;
    }

    public RdmRowSelectionInfo.RdmViewMode getDefaultViewMode() {
        return defaultViewMode;
    }

    public void setDefaultViewMode(RdmRowSelectionInfo.RdmViewMode defaultViewMode) {
        this.defaultViewMode = defaultViewMode;
    }

    public String getDataServicesFile() {
        return dataServicesFile;
    }

    public void setDataServicesFile(String dataServicesFile) {
        this.dataServicesFile = dataServicesFile;
    }

    /**
     * Joins the primary key column name and the relation name with an underscore, so pkColumnName
     * ID and relation parent give ID_parent. If setPkColumnName() has not run, string
     * concatenation turns the prefix into the text null, giving null_parent.
     */
    public String createRelationFkColumnName(String relationName) {
        return getPkColumnName() + '_' + relationName;
    }

    public String getProfileConfigFile() {
        return profileConfigFile;
    }

    public void setProfileConfigFile(String profileConfigFile) {
        this.profileConfigFile = profileConfigFile;
    }

    public String getUserPartitionFile() {
        return userPartitionFile;
    }

    public void setUserPartitionFile( String userPartitionFile ) {
        this.userPartitionFile = userPartitionFile;
    }

    public String getDiagramsConfigFile() {
        return diagramsConfigFile;
    }

    public void setDiagramsConfigFile(String diagramsConfigFile) {
        this.diagramsConfigFile = diagramsConfigFile;
    }

    public String getFiltersConfigFile() {
        return filtersConfigFile;
    }

    public void setFiltersConfigFile(String filtersConfigFile) {
        this.filtersConfigFile = filtersConfigFile;
    }

    public boolean isRowPermissionEditable() {
        return rowPermissionEditable;
    }

    public void setRowPermissionEditable(boolean rowPermissionEditable) {
        this.rowPermissionEditable = rowPermissionEditable;
    }

    @Deprecated
    public boolean isUseWatchDog() {
        return useWatchDog;
    }

    @Deprecated
    public void setUseWatchDog(boolean useWatchDog) {
        this.useWatchDog = useWatchDog;
    }

    public boolean isUnattended() {
        return unattended;
    }

    public void setUnattended(boolean unattended) {
        this.unattended = unattended;
    }
}
