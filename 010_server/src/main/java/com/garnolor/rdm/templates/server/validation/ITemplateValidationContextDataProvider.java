package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;

/**
 * Context data provider (model transformations such as content adapting etc.) This class should return information that can used to transform
 * template model.
 */
public interface ITemplateValidationContextDataProvider {

    /**
     * Checks whether specified entity has templates.
     *
     * @param entityName entity name
     * @return true if specified entity has templates false otherwise
     */
    public boolean hasTemplatableEntity(String entityName);

    /**
     * Checks whether specified entity has field specified by fieldName
     *
     * @param entityName entity name
     * @param fieldName  field name
     * @return true if entityName has field fieldName, false otherwise
     */
    public boolean hasEntityField(String entityName, String fieldName);

    /**
     * Returns model descriptor provider
     *
     * @return modl descriptor provider
     */
    public IDescriptorProvider getDescriptorProvider();

    /**
     * Returns expression type resolver
     *
     * @return expression type resolver
     */
    public IExpressionTypeResolver getTypeResolver();
}
