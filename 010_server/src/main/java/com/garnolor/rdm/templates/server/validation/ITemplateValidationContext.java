package com.garnolor.rdm.templates.server.validation;

import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.utils.Path;

/**
 * Context used for template validation.
 */
public interface ITemplateValidationContext extends ITemplateReportingContext {

    /**
     * Checks whether specified entity has templates.
     *
     * @param entityName entity name
     * @return true if specified entity has templates false otherwise
     */
    public boolean hasTemplatableEntity(String entityName);

    /**
     * Checks whether specified template slot is specified somewhere.
     *
     * @param slotName slot name
     * @return true if specified template slot is specified somewhere false otherwise
     */
    public boolean hasTemplateSlot(String slotName);

    /**
     * Checks whether specified entity has field specified by fieldName.
     *
     * @param entityName  entity name
     * @param templateRef field reference
     * @return true if entity has field specified by fieldName, false otherwise
     */
    public boolean hasEntityField(String entityName, String templateRef);

    /**
     * Resolve relation descriptor from specified entity with specified reference.
     *
     * @param entityName      entity name
     * @param relationRefName relation reference name
     * @return relation descriptor
     */
    public IDataRelationDescriptor<String> resolveRelationDescriptor(String entityName, String relationRefName);

    /**
     * Returns the base entity for the template being validated.
     *
     * @return
     */
    public IDataEntityDescriptor<String> getBaseEntity();

    /**
     * Returns the path to the current location (used for generating context-related error messages).
     *
     * @return
     */
    public String getTemplatePath();

    /**
     * Returns path object
     *
     * @return path object
     */
    public Path getPath();

    /**
     * Returns parameter declarations
     *
     * @return defined parameters
     */
    public TemplateModel.TemplateParameterDeclarations getParameterDeclarations();

    /**
     * Checks whether specified entity has template specified by parameters.
     *
     * @param entityName          entity name
     * @param requestTemplateName template name
     * @param requestContextType  context type
     * @param requestParameters   parameters
     * @return Returns true, if a proper template exists, false otherwise
     */
    public boolean hasTemplate(String entityName, String requestTemplateName, TemplateContextType requestContextType,
            TemplateParameterTO[] requestParameters);

    /**
     * Checks whether entity with given name has given templates with given context type and parameters. If template is not found, checks if helper
     * template can be found with parameters from tempateTransformer.
     *
     * @param userEntity          entity
     * @param requestTemplateName template name
     * @param requestContextType  context type
     * @param requestParameters   parameters
     * @return true if current templates contains template that has same parameters and context type (if template was specified)
     */
    public boolean ensureTemplate(String userEntity, String requestTemplateName, TemplateContextType requestContextType,
            TemplateParameterTO[] requestParameters);

    /**
     * Returns parts expression compiler
     *
     * @return that compiler
     */
    public IGeneralExpressionCompiler getPartsExpressionCompiler();
}
