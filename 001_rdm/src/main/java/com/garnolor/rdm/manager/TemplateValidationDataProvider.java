/*
 * Answers template validation queries against the static configuration container: whether an
 * entity exists, whether it has a given column, and which descriptor provider and type resolver to
 * use. Entity lookups call container.getEntity with false as the second argument and treat a null
 * result as absent. A checked RdmException is rethrown inside WrappingRuntimeException, because
 * these overriding methods declare no checked exceptions.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.templates.server.expressions.TemplateExpressionObject;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;

/**
 * Provides info to templates validation logic about validation data (registered entities etc).
 *
 */
public class TemplateValidationDataProvider implements ITemplateValidationContextDataProvider {

    private RdmStaticConfigurationContainer container;
    private IExpressionTypeResolver expressionTypeResolver;

    public TemplateValidationDataProvider(RdmStaticConfigurationContainer container) {
        this.container = container;
        // The resolver is read once here from the static TemplateExpressionObject.typeResolver
        // field, so getTypeResolver keeps returning this same object.
        this.expressionTypeResolver = TemplateExpressionObject.typeResolver;
    }

    @Override
    public boolean hasTemplatableEntity(String entityName) {
        try {
            return container.getEntity(entityName, false) != null;
        } catch (RdmException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    @Override
    public boolean hasEntityField(String entityName, String field) {
        try {
            IRdmEntity entity = container.getEntity(entityName, false);
            // An unknown entity yields false before any column lookup, so getColumn is never
            // called on null.
            if (entity == null) {
                return false;
            }
            IRdmColumn column = entity.getColumn(field);
            // The field counts as present only when getColumn returns a non-null column.
            return column != null;

        } catch (RdmException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    @Override
    public IDescriptorProvider getDescriptorProvider() {
        return container.getDescriptorProvider();
    }


    @Override
    public IExpressionTypeResolver getTypeResolver() {
        return expressionTypeResolver;
    }
}
