/*
 * Binds a template prototype to one user and a list of part resolvers. createInstanceFor first
 * copies the prototype with the given tree root, so each instance works on its own model. The
 * constructor computes a key from the copied prototype plus the user, then stores the resolvers
 * and collects the driving fields of the model's parts. The getters return unmodifiable views of
 * the resolver list and the driving-field set.
 */
package com.garnolor.rdm.templates.server.config;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Context interface for a runnable model instance. Prototype + associated user + resolvers.
 * <p/>
 * Instances are bound to particular user, see {@link #calculateInstanceKey(String, String, String, com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO[])}
 *
 *
 */
public class TemplateModelInstance {
    private String instanceId;
    private TemplateModelPrototype prototype;

    private String user;
    /**
     * Holds its own list, so later changes to the caller's resolver list do not reach the
     * instance.
     */
    private List<PartResolver> partResolvers = new ArrayList<>();
    private Set<String> groupDrivingFields = new HashSet<>();

    private TemplateModelInstance(final TemplateModelPrototype prototype,
            final String user,
            final List<PartResolver> resolvers) {
        this.prototype = prototype;
        this.user = user;
        // The prototype must be set first because the key is read from its name, entity and
        // parameters.
        this.instanceId = calculateInstanceKey(user, prototype.getName(), prototype.getEntity(), prototype.getParameters());
        initialize(resolvers);
    }

    /**
     * Clears any earlier resolvers before adding the new ones; a null list leaves the instance
     * with none.
     */
    private void initialize(final List<PartResolver> resolvers) {
        partResolvers.clear();
        if (resolvers != null) {
            partResolvers.addAll(resolvers);
        }

        final TemplateModel.TemplateParts parts = prototype.getModel().getParts();
        if (parts != null) {
            // Calling collectDrivingFields here builds the parts' cached set from the used columns
            // known at this point, and those are added to the instance's own set.
            final Set<String> collected = prototype.getModel().getParts().collectDrivingFields();
            if (collected != null) {
                groupDrivingFields.addAll(collected);
            }
        }
    }

    public String getKey() {
        return instanceId;
    }

    /**
     * Appends the user to the prototype key, so the same template, entity and parameters give a
     * separate key for each user, for example a prototype key k and user u give "k_u".
     */
    public static String calculateInstanceKey(final String user,
            final String name,
            final String entity,
            final TemplateParameterTO[] templateParams) {
        return TemplateModelPrototype.calculateKey(name, entity, templateParams) + "_" + user;
    }

    public static TemplateModelInstance createInstanceFor(final TemplateModelPrototype prototype,
            final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> newRoot,
            final String userName,
            final List<PartResolver> partResolvers) {

        // The copied prototype has no alias, so the instance key uses the prototype's own entity.
        final TemplateModelPrototype newProto = prototype.copy(newRoot);
        return new TemplateModelInstance(newProto, userName, partResolvers);
    }

    public TemplateModelPrototype getPrototype() {
        return prototype;
    }

    public String getUser() {
        return user;
    }

    public List<PartResolver> getPartResolvers() {
        return Collections.<PartResolver>unmodifiableList(partResolvers);
    }

    public Set<String> getGroupDrivingFields() {
        return Collections.unmodifiableSet(groupDrivingFields);
    }
}
