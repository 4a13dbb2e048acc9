// Replacement for the auditing library type com.garnolor.auditing.manager.AbstractLoggerAuditWriter;
// it writes through java.util.logging.
package com.garnolor.auditing.manager;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.garnolor.dqc.commons.logging.config.LoggingConfigBean;

/**
 * Audit writer that logs each entry as one JSON line to the logger "audit.&lt;id&gt;" at level
 * INFO. Subclasses may add to the message by overriding {@link #asMessage(IAuditEntry)}.
 */
public abstract class AbstractLoggerAuditWriter implements IAuditWriter {

    /** Name of the writer, also the last part of the logger name. */
    protected String id;

    /** Path of the writer's logging configuration file. */
    protected String loggerConfig;

    /** The logging configuration read from {@link #loggerConfig}, once validated. */
    protected LoggingConfigBean configBean;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoggerConfig() {
        return loggerConfig;
    }

    public void setLoggerConfig(String loggerConfig) {
        this.loggerConfig = loggerConfig;
    }

    @Override
    public void write(IAuditEntry entry) {
        Logger.getLogger("audit." + id).log(Level.INFO, asMessage(entry));
    }

    /**
     * @return the entry as the logged text
     */
    protected String asMessage(IAuditEntry entry) {
        return asMessagePrep(entry).toString();
    }

    /**
     * @return the entry as a JSON object: TYPE, OPERATION, USERNAME, DATE (ISO-8601 instant),
     *         REMOTE_ADDR and ATTRIBUTES, each left out when null
     */
    protected JSONObject asMessagePrep(IAuditEntry entry) {
        JSONObject o = new JSONObject();
        o.put("TYPE", entry.getType());
        o.put("OPERATION", entry.getOperation());
        o.put("USERNAME", entry.getUsername());
        if (entry.getDate() != null) {
            o.put("DATE", DateTimeFormatter.ISO_INSTANT.format(entry.getDate().toInstant()));
        }
        o.put("REMOTE_ADDR", entry.getRemoteAddress());
        Map<String, Object> attributes = entry.getAttributes();
        if (attributes != null) {
            JSONObject a = new JSONObject();
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                a.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
            o.put("ATTRIBUTES", a);
        }
        return o;
    }
}
