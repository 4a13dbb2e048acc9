package com.garnolor.rdm.templates.server.config.elements;

import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.to.templates.elements.EnablementTO;

import java.util.List;
import java.util.Map;

/**
 * Context for template data related stuff in customization - for example contains method to check user
 * entity rights, etc.
 *
 */
public interface ITemplateDataCustomizationContext {
    /**
     * Checks if user from context has rights for specified relation agains given rights descriptor.
     *
     * @param relation relation, for which rights are checked
     * @param rights specific rights as a enitity - able to specific set of attributes
     * @return true only if user has rights to given relation with given rights descriptor
     */
    boolean userHasRelationRights(IDataRelationDescriptor<String> relation, Map<String, List<String>> rights);

    /**
     * Checks, if user or entity given in context has any rights for given entity.
     * @param entityName name of the entity
     * @return <code>true</code> only if user has any rights to the entity
     */
    boolean userHasEntityRights(String entityName);
    /**
     * Checks, if user or entity given in context has any rights to given entity attribute,
     * or attribute is readonly.
     * @param entityName name of the entity
     * @param attrName name of the entity attribute
     *
     * @return <code>true</code> only if user has any rights, or attribute is readonly
     */
    boolean userHasEntityFieldRights(String entityName, String attrName);

    /**
     * Checks if user or entity given in context has eccess rights to given action on given base entity.
     * @param baseEntityName name of the base entity
     * @param actionName name of the action to be checked
     * @return <code>true</code> only if user has rights to the action or base entity is <code>null</code>
     */
    boolean userHasAction(String baseEntityName, String actionName);

    /**
     * Returns name of the home entity in current context.
     * @return name of the home entity
     */
    String getHomeEntity();

    /**
     * Name of user/entity that is being checked for.
     * @return name of user/entity
     */
    String getUsername();

    /**
     * Gives the default enablement for the named action. Plain content elements customize their
     * actions against getHomeEntity(), while row grids and row iterators use the base entity
     * resolved from their relation during validation.
     */
    EnablementTO getDefaultActionEnablement(String actionName);
}
