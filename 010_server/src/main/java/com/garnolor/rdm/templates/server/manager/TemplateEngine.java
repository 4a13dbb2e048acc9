/*
 * Serves template lookups by resolving a request to a prototype through the manager, then
 * customizing that prototype for one user through the cached customizer. The customizer also keeps
 * the resulting instances so that evaluateTemplateParts can find them again by id. Customized
 * instances can be dropped for all users or for one user, and dropTemplates also clears the
 * manager. initialize loads the definitions and then validates them, and lookups rely on that
 * state.
 */
package com.garnolor.rdm.templates.server.manager;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.rdm.templates.server.ITemplateEngine;
import com.garnolor.rdm.templates.server.config.PartResolver;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.customizer.TemplatesCachedCustomizer;
import com.garnolor.rdm.templates.server.serializer.TOTemplateModelExporter;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TemplateEngine<T extends IFilesystemContext> implements ITemplateEngine {

    /**
     * Source of prototypes and CSS definitions; dropTemplates clears it.
     */
    private final TemplatesManager<T> manager;
    /**
     * Holds customized per-user instances, which evaluateTemplateParts looks up by instance id.
     */
    private final TemplatesCachedCustomizer customizer = new TemplatesCachedCustomizer();
    private final TOTemplateModelExporter toExporter = new TOTemplateModelExporter();
    private final ISimpleServerMessageReporter reporter;

    public TemplateEngine(IFilesystem<T> filesystem, ISimpleServerMessageReporter reporter) {
        this(new TemplatesManager<>(filesystem, reporter), reporter);
    }

    public TemplateEngine(TemplatesManager<T> manager, ISimpleServerMessageReporter reporter) {
        this.manager = manager;
        this.reporter = reporter;
    }

    @Override
    public TemplateModelInstance findTemplate(String exactName, TemplateRequestConfigTO request, String username, ITemplateDataCustomizationContext custContext) {
        // The request's entity becomes the root entity for customization, so a null request fails
        // on the next line.
        TemplateModelPrototype prototype = manager.resolveTemplateRequest(exactName, request);
        return restrictTemplateToUser(prototype, request.getEntity(), username, custContext);
    }

    private TemplateModelInstance restrictTemplateToUser(TemplateModelPrototype model, String rootEntity, String username, ITemplateDataCustomizationContext custContext) {
        return customizer.customizeTemplate(model, rootEntity, username, custContext, reporter);
    }

    @Override
    public Set<String> evaluateTemplateParts(String templateInstanceId, IObject[] record) {
        TemplateModelInstance instance = customizer.findInstance(templateInstanceId);
        // An unknown instance id yields an empty immutable set rather than an error.
        if (instance == null) {
            return Collections.emptySet();
        }

        Set<String> partsCollector = new HashSet<>();
        // Parts are evaluated with an empty expression context, so resolvers can draw only on the
        // record.
        IExpressionEvaluationContext eec = IExpressionEvaluationContext.EMPTY;

        // Every resolver adds into the same collector, and the set merges any duplicate results.
        for (PartResolver resolver : instance.getPartResolvers()) {
            resolver.process(record, eec, partsCollector);
        }

        return partsCollector;
    }

    public void dropAllCaches() {
        customizer.dropAllCaches();
        reporter.info("Dropping all customized template instances");
    }

    public void dropCachesFor(String username) {
        customizer.dropCachesFor(username);
        reporter.info("Dropping customized template instances for user '" + username + "'");
    }

    public void dropTemplates() {
        // Customized instances are dropped before the prototypes they were built from are cleared.
        dropAllCaches();
        manager.clear();
    }

    @Override
    public TemplateConfigModelTO exportInstance(TemplateModelInstance instance) {
        if (instance == null) {
            return null;
        }
        return toExporter.export(instance);
    }

    /**
     * Validation runs after loading so it checks the freshly read definitions; a read failure
     * throws before validate is reached.
     */
    public void initialize(T fsContext, ITemplateValidationContextDataProvider contextDataProvider) throws FilesystemException, IOException {
        manager.initialize(fsContext);

        manager.validate(contextDataProvider);
    }

    @Override
    public Map<String, String> getCssDefinitions() {
        return manager.getCssDefinitions();
    }
}
