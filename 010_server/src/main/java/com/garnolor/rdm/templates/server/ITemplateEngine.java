/*
 * Declares the operations a template engine offers to its callers: choosing template parts for
 * objects, finding a model instance for a type, request setup, locale and customization context,
 * exporting such an instance, and giving a map of CSS definitions.
 */
package com.garnolor.rdm.templates.server;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;

import java.util.Map;
import java.util.Set;

public interface ITemplateEngine {

    /**
     * The result is a set, so a part name produced more than once appears only once.
     */
    public Set<String> evaluateTemplateParts(String templateId, IObject[] object);

    public TemplateModelInstance findTemplate(String type, TemplateRequestConfigTO req, String locale,
                                              ITemplateDataCustomizationContext customizationContext);


    public Map<String, String> getCssDefinitions();
    
    public TemplateConfigModelTO exportInstance(TemplateModelInstance inst);
}
