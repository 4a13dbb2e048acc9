/*
 * Per-node context that customizers hand to template elements. It reports messages through the
 * server message reporter and prefixes each one with the template path and the node path. It also
 * exposes the data context and records whether any error was reported.
 */
package com.garnolor.rdm.templates.server.preprocessing.customizers;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.ValidationUtils;
import com.garnolor.rdm.templates.server.validation.ITemplateReportingContext;

public class TemplateElementCustomizerContext implements ITemplateReportingContext, ITemplateElementCustomizationContext {

    /**
     * The Path object passed in is kept, not copied, so a later push or pop on it changes what
     * getPath returns and the prefix of later messages.
     */
    private final Path path;
    private final ISimpleServerMessageReporter reporter;
    private final ITemplateDataCustomizationContext dataContext;
    private final String template;
    /**
     * Set only by error(); warning and info messages leave it false.
     */
    private boolean hasErrors = false;

    public TemplateElementCustomizerContext(final String template,final Path path, final ITemplateDataCustomizationContext dataContext, final ISimpleServerMessageReporter reporter) {
        this.reporter = reporter;
        this.dataContext = dataContext;
        this.path = path;
        this.template = template;
    }



    @Override
    public void error(final String message) {
        error(message,null);
    }

    @Override
    public void error(final String message,final Throwable e) {
        // The flag is set after reporting, so hasErrors turns true even for an error message with
        // no throwable.
        reporter.report(new ServerMessage(ServerMessageSeverity.ERROR, ValidationUtils.makePrefixedMessage(this,message),e));
        hasErrors=true;
    }

    @Override
    public void warning(final String message) {
        reporter.report(new ServerMessage(ServerMessageSeverity.WARNING,ValidationUtils.makePrefixedMessage(this,message),null));
    }

    @Override
    public void info(final String message) {
        reporter.report(new ServerMessage(ServerMessageSeverity.INFO,ValidationUtils.makePrefixedMessage(this,message),null));
    }

    @Override
    public boolean hasErrors() {
        return hasErrors;
    }

    @Override
    public ITemplateDataCustomizationContext getDataContext() {
        return dataContext;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getTemplatePath() {
        return template;
    }


}
