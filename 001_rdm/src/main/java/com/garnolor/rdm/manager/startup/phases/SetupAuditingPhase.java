/*
 * Creates an Auditor for the application startup context. When the configuration model has audit
 * writers, it registers them and subscribes the auditor to seven RDM event types on the injected
 * event bus. The auditor is placed on the context before any configuration check, so the context
 * always holds one, even when auditing is not configured. Each audited event is turned into an
 * IAuditEntry by asAuditEntry.
 */
package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.manager.Auditor;
import com.garnolor.auditing.manager.IAuditEntry;
import com.garnolor.auditing.manager.IEventAuditorAdapter;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.audit.LoggerAuditWriter;
import com.garnolor.rdm.manager.config.RdmAuditConfig;
import com.garnolor.rdm.manager.events.RdmDataActionEvent;
import com.garnolor.rdm.manager.events.RdmDataExportedEvent;
import com.garnolor.rdm.manager.events.RdmDataModifiedEvent;
import com.garnolor.rdm.manager.events.RdmDataPublishedEvent;
import com.garnolor.rdm.manager.events.RdmDataReadEvent;
import com.garnolor.rdm.manager.events.RdmSecurityEvent;
import com.garnolor.rdm.manager.events.RdmSystemEvent;
import com.garnolor.rdm.manager.events.RdmWorkflowEvent;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import lombok.AllArgsConstructor;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Startup phase which handles auditing configuration.
 */
@AllArgsConstructor
public class SetupAuditingPhase implements IRdmStartupPhase<IRdmApplicationStartupContext> {

    private final IEventBus eventBus;

    @Override
    public String getName() {
        return "Setting up auditing";
    }

    @Override
    public void run(IRdmApplicationStartupContext ctx) {
        Auditor auditor = new Auditor();
        // Set before the early returns below, so a context without audit configuration still gets
        // an auditor, just one with no writers or subscriptions.
        ctx.setAuditor(auditor);

        RdmConfigurationModel configModel = ctx.getDataManager().getConfigurationModel();
        RdmAuditConfig config = configModel.getAuditModel();
        if (config == null) {
            return;
        }

        LoggerAuditWriter[] writers = config.getWriters();
        // A null or empty writer array ends the phase before any event subscription is made.
        if (writers == null || writers.length == 0) {
            return;
        }

        for (LoggerAuditWriter writer : writers) {
            auditor.appendWriter(writer);
        }

        // One adapter instance serves every event type registered below.
        IEventAuditorAdapter<RdmDataActionEvent.EventAttributes> adapter = this::asAuditEntry;
        // Read events are the only type given a list of four operation names; every other type
        // passes null.
        auditor.auditEvents(eventBus, RdmDataReadEvent.TYPE, Arrays.asList("READ_ENTITY_DESCRIPTION", "READ_TABLES_CHANGES", "FIND_ROWS", "FIND_ROW_DETAIL"), adapter);
        auditor.auditEvents(eventBus, RdmDataModifiedEvent.TYPE, null, adapter);
        auditor.auditEvents(eventBus, RdmDataPublishedEvent.TYPE, null, adapter);
        auditor.auditEvents(eventBus, RdmDataExportedEvent.TYPE, null, adapter);
        auditor.auditEvents(eventBus, RdmSecurityEvent.TYPE, null, adapter);
        auditor.auditEvents(eventBus, RdmWorkflowEvent.TYPE, null, adapter);
        auditor.auditEvents(eventBus, RdmSystemEvent.TYPE, null, adapter);
    }

    /**
     * The returned entry keeps a reference to the event and reads from it on each getter call, so
     * its values are never copied when the entry is created.
     */
    private IAuditEntry asAuditEntry(ActionEvent<RdmDataActionEvent.EventAttributes> event) {
        return new IAuditEntry() {
            public String getUsername() {
                return event.getUserId();
            }

            public Date getDate() {
                return event.getDate();
            }

            public Map<String, Object> getAttributes() {
                return event.getData().getAttributes();
            }

            public String getOperation() {
                return event.getOperation();
            }

            public String getType() {
                return event.getType().getName();
            }

            @Override
            public String getRemoteAddress() {
                // The event's source is looked up on each call to this getter.
                return event.getSource().getRemoteAddress();
            }
        };
    }

    @Override
    public StartupPhaseCode getCode() {
        return StartupPhaseCode.SETUP_AUDIT;
    }
}
