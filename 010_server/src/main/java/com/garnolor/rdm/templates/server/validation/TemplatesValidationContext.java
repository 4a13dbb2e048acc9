/*
 * Holds the validation state for one template model. Message calls go to a shared reporter, and
 * error and info messages get a context prefix. Lookup queries are delegated to the config data
 * provider, the templates manager and the fixed slot set in ITemplateConstants. An expression
 * compiler for the model's base entity is built lazily. The first error marks the context as
 * failed.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.template.ITemplateConstants;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.expressions.TemplateExpressionCompilerProvider;
import com.garnolor.rdm.templates.server.manager.ITemplatesManager;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.ValidationUtils;

/**
 * Implementation of a template validation context.
 *
 *
 * @param <T> IFilesystemContext
 */
public class TemplatesValidationContext<T extends IFilesystemContext> implements ITemplateValidationContext {

	/**
	 * Set only by error(String, Throwable); warnings and info leave it untouched, and nothing
	 * resets it.
	 */
	private boolean hasErrors = false;

	private final ISimpleServerMessageReporter reporter;
	private ITemplateValidationContextDataProvider configModel;
	private TemplateModelPrototype prototype;
	private ITemplatesManager<T> templatesManager;
	private Path path;
	/**
	 * compiler provider
	 */
	private TemplateExpressionCompilerProvider compilerProvider;
	/**
	 * Cached after the first successful build in getPartsExpressionCompiler.
	 */
	private IGeneralExpressionCompiler compiler;

	/**
	 * @param path cesta k template modelu
	 */
	public TemplatesValidationContext(final TemplateModelPrototype prototype, final ITemplatesManager<T> templateManager,
			final ITemplateValidationContextDataProvider configProvider, final ISimpleServerMessageReporter reporter,
			final Path path) {
		this.prototype = prototype;
		this.templatesManager = templateManager;
		this.configModel = configProvider;
		this.reporter = reporter;
		this.path = path;
		// getBaseEntity reads prototype and configModel, so those fields must be assigned before
		// this call.
		final IDataEntityDescriptor<String> eDesc = getBaseEntity();
		if (eDesc != null) {
			// If the base entity has no descriptor, compilerProvider stays null and
			// getPartsExpressionCompiler returns null.
			this.compilerProvider = new TemplateExpressionCompilerProvider(configProvider.getTypeResolver());
		}
	}

	@Override
	public void warning(String message) {
		// Warnings are passed through without the prefix that error and info add.
		reporter.warning(message);
	}

	@Override
	public boolean hasTemplateSlot(String slot) {
		return ITemplateConstants.SLOTS.contains(slot);
	}

	@Override
	public boolean hasTemplatableEntity(String entityName) {
		return configModel.hasTemplatableEntity(entityName);
	}

	@Override
	public boolean hasTemplate(String entity, String templateName, TemplateContextType contextType, TemplateParameterTO[] params) {
		return templatesManager.findTemplate(entity, templateName, contextType, params) != null;
	}

	@Override
	public IDataEntityDescriptor<String> getBaseEntity() {
		return configModel.getDescriptorProvider().findEntityDescriptor(this.prototype.getModel().getBaseEntity());
	}

	@Override
	public boolean hasEntityField(String entity, String field) {
		return configModel.hasEntityField(entity, field);
	}

	@Override
	public IDataRelationDescriptor<String> resolveRelationDescriptor(String entity, String relationName) {
		return configModel.getDescriptorProvider().findRelationDescriptor(entity, relationName);
	}

	@Override
	public boolean hasErrors() {
		return hasErrors;
	}

	@Override
	public void error(String message) {
		// Routes through the two-argument overload so the error flag is set in one place.
		error(message, null);
	}

	@Override
	public void error(String message, Throwable t) {
		// The flag is set before reporting, so it stays set even if the reporter throws.
		this.hasErrors = true;
		reporter.error(ValidationUtils.makePrefixedMessage(this, message), t);
	}

	@Override
	public void info(String message) {
		reporter.info(ValidationUtils.makePrefixedMessage(this, message));
	}

	@Override
	public String getTemplatePath() {
		return this.prototype.getModel().getName();
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public TemplateModel.TemplateParameterDeclarations getParameterDeclarations() {
		return prototype.getModel().getParameterDeclarations();
	}

	@Override
	public IGeneralExpressionCompiler getPartsExpressionCompiler() {
		// Builds the compiler only once a provider exists, resolving the base entity again at this
		// point.
		if ((compiler == null) && (compilerProvider != null)) {
			compiler = compilerProvider.getCompiler(getBaseEntity());
		}
		return compiler;
	}

	@Override
	public boolean ensureTemplate(String entity, String templateName, TemplateContextType contextType, TemplateParameterTO[] params) {
		// An exact match for the given entity, name, context type and parameters is enough.
		if (templatesManager.hasTemplate(entity, templateName, contextType, params)) {
			return true;
		}

		// The fallback looks for a generic template with the ROW context type, whatever
		// contextType was requested.
		if (templatesManager.hasGenericTemplate(templateName, TemplateContextType.ROW)) {
			// Creates a prototype of the generic template for this entity, so true means a usable
			// template now exists.
			templatesManager.createGenericTemplatePrototype(templateName, entity, params);
			return true;
		}

		return false;
	}
}
