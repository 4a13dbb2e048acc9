/*
 * Validates and loads the auditor's logging configuration, and formats audit entries as JSON
 * messages. validate first checks that loggerConfig is non-blank and names an existing item in the
 * given filesystem, then opens that item and fills a new LoggingConfigBean from its content
 * through BeanUtil. Configuration problems are sent to the reporter and end validation early.
 * asMessage extends the base class's JSON with the entry's remote address.
 */
package com.garnolor.rdm.manager.audit;

import com.garnolor.auditing.exceptions.AuditException;
import com.garnolor.auditing.manager.AbstractLoggerAuditWriter;
import com.garnolor.auditing.manager.IAuditEntry;
import com.garnolor.dqc.commons.logging.config.LoggingConfigBean;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.gwt.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/** Implementation of logger auditing.
 * Adds the client's remote address to each audit message. */
public class LoggerAuditWriter extends  AbstractLoggerAuditWriter {

		public <F extends IFilesystem<C>, C extends IFilesystemContext> void validate (F fs, C context, ISimpleServerMessageReporter reporter) throws AuditException {
			// A null or whitespace-only loggerConfig is reported before the filesystem is touched.
			if(StringUtil.trimToNull(loggerConfig)==null) {
				reporter.error("LoggerAuditWriter config : missing parameter 'loggerConfig'");
				return;
			}
			try {
		        if (!fs.hasItem(loggerConfig, context)) {
		            reporter.error("LoggerAuditWriter config '"+id+"':  logging config file '" + loggerConfig + "' does not exist.");
		            return;
		        }
			} catch (FilesystemException e) {
				// Only a filesystem failure during this existence check escapes as an
				// AuditException; failures while reading are only reported.
				throw new AuditException(e);
			}

			
	        
	        IFile<C> f = fs.getItem(loggerConfig, context);
	        InputStream fis = null;
	        // configBean is replaced before the read starts, so a failed read leaves this new bean
	        // in place rather than any earlier one.
	        configBean = new LoggingConfigBean();
			try {
				fis = f.open(context);
				BeanUtil.setUpBean(configBean, fis);
			} catch (FilesystemException e) {
				reporter.error("Problem reading logger configuration", e);
				return;
			} catch (ReflectionException e) {
				reporter.error("Problem setting up auditor's logger configuration", e);
				return;
			} catch (SAXException e) {
				reporter.error("Problem parsing auditor's logger configuration", e);
				return;
			} catch (IOException e) {
				reporter.error("Problem reading auditor's  logger configuration", e);
				return;
			} finally {
				// This runs on every path, including the early returns in the catch blocks, so the
				// opened stream is closed.
				StreamUtil.safeClose(fis);
			}

		}

		/** Add additional entries */
		protected String asMessage(IAuditEntry entry) {
			// The base class builds the common fields; this method only adds one key to that
			// object.
			JSONObject out = asMessagePrep(entry);
			try {
				out.put("REMOTE_ADDR",entry.getRemoteAddress());
				return out.toString();
			} catch (JSONException e) {
				// asMessage declares no checked exceptions, so a JSONException is rethrown as an
				// unchecked wrapper.
				throw new WrappingRuntimeException("cannot compose JSON audit object",e);
			}
			
		}


}
