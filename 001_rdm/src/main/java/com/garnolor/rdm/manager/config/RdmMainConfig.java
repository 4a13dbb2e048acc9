/*
 * Top-level configuration bean that groups three sections, the model settings, the customizations
 * and the audit settings, each behind a plain getter and setter. No field has a default, so each
 * section is null until its setter runs.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.customizations.RdmCustomizationsConfig;

public class RdmMainConfig {

    //--- properties
    private RdmModelMainConfig model;
    private RdmCustomizationsConfig customizations;

    private RdmAuditConfig audit;

    public RdmModelMainConfig getModel() {
        return model;
    }

    public void setModel(RdmModelMainConfig model) {
        this.model = model;
    }

    public RdmCustomizationsConfig getCustomizations() {
        return customizations;
    }

    public void setCustomizations(RdmCustomizationsConfig customizations) {
        this.customizations = customizations;
    }

    public RdmAuditConfig getAudit() {
        return audit;
    }

    public void setAudit(RdmAuditConfig audit) {
        this.audit = audit;
    }
}
