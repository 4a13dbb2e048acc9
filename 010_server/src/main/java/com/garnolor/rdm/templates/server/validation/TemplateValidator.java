/*
 * Validates a template prototype in a fixed order: entity mapping, then the prototype's parameter
 * values against the model's declarations, then the template parts, then the element tree
 * recursively. Checks for each element are delegated to that element's own validate method. This
 * class keeps the context's path in step with the tree, pushing a segment before each element and
 * popping it afterwards, so errors raised deeper down see the current location. If the context
 * holds any error after the mapping check, the later steps are skipped.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.layout.AbstractLayoutElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.Set;

/**
 * Template validator.
 */
public class TemplateValidator {

    /**
     * Validates template mappings.
     *
     * @param templateName template name
     * @param mappings     template mappings
     * @param context      validation context
     */
    private void validateMappings(String templateName, TemplateModel.TemplateMappingsModel mappings, ITemplateValidationContext context) {
        // Push and pop bracket the check so the path points at the mappings while an error is
        // reported; without the pop the path would stay one level too deep.
        context.getPath().push("mappings", 0);
        // A blank entity counts as no entity and is not checked.
        String entity = StringUtil.trimToNull(mappings.getEntity());
        if (entity != null) {
            if (!context.hasTemplatableEntity(entity)) {
                context.error("Invalid entity name '" + entity + "' in template mapping for " + "template '" + templateName + "'");
            }
        }
        context.getPath().pop();
    }

    /**
     * Validates template content.
     *
     * @param element element with layout configuration
     * @param context validation context
     */
    private void validateContent(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element, ITemplateValidationContext context, int elementIndex) {
        // Siblings after the first get a 1-based suffix; for example, the child at index 2 becomes
        // name#3, while the first keeps the bare name.
        String name = element.getElement().asPathElement();
        if (elementIndex > 0) {
            name = name + "#" + (elementIndex + 1);
        }
        context.getPath().push(name, elementIndex);
        // Layout elements without children are skipped before their own validate runs. The early
        // pop keeps the path balanced.
        if (element.getChildren().isEmpty() && element.is(AbstractLayoutElement.class)) {
            context.getPath().pop();
            return; // nothing to validate here
        }
        // custom validation
        element.getElement().validate(element, context);
        // validate indexed children
        int index = 0;
        // Indexes start at 0 within each child list, so the numbering restarts for every parent.
        for (TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> to : element.getChildren()) {
            validateContent(to, context, index++);
        }

        context.getPath().pop();
    }

    private void validateParts(TemplateModel.TemplateParts parts, ITemplateValidationContext context) {
        parts.validate(context);
    }

    private void validateParameters(TemplateModelPrototype prototype, ITemplateValidationContext context) {
        TemplateModel.TemplateParameterDeclarations decl = prototype.getModel().getParameterDeclarations();
        TemplateParameterTO[] pars = prototype.getParameters();
        Set<String> declaredNames;
        // No declarations, or a null set, means nothing to check. The assignment inside the
        // condition reads the set only when decl is not null.
        if (decl == null || (declaredNames = decl.getDeclaredParameters()) == null) {
            return;
        }

        // Only declared names without a value are reported; extra parameters on the prototype are
        // ignored.
        for (String declaredName : declaredNames) {
            if (!hasParameterValue(pars, declaredName)) {
                context.error("Template '" + prototype.getName() + "' prototype for entity '" + prototype.getEntity() + "' is missing parameter '" + declaredName + "'");
            }
        }

    }

    /**
     * Linear scan by name. A null array means no parameter has a value, so every declared name is
     * reported.
     */
    private boolean hasParameterValue(TemplateParameterTO[] pars, String parName) {
        if (pars == null) {
            return false;
        }
        for (TemplateParameterTO par : pars) {
            if (parName.equals(par.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates template according to passed context.
     *
     * @param prototype template prototype
     * @param context   validation context
     */
    public void validateTemplate(TemplateModelPrototype prototype, ITemplateValidationContext context) {
        TemplateModel model = prototype.getModel();
        AssertUtil.assertNotNull(model, "Attempt to use null template");
        validateMappings(model.getName(), model.getMappings(), context);
        // hasErrors covers any error already in the context, not only mapping errors, so a context
        // that arrives with errors also skips the remaining steps.
        if (context.hasErrors()) {
            return; // apparently the model proto is not valid for the template validation
        }
        validateParameters(prototype,  context);
        validateParts(model.getParts(), context);
        validateContent(model.getRoot(), context, 0);
    }
}
