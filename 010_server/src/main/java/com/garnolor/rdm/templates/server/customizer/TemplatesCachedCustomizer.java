/*
 * Builds per-user instances of template prototypes and caches them under the key computed by
 * TemplateModelInstance. customizeTemplate returns a cached instance while its prototype's model
 * checksum still matches. Otherwise it computes a new one by running security and hide-if-empty
 * customizers over the template tree, and by building part resolvers from the part definitions and
 * providers whose columns the user may read. Every public method synchronizes on this object, so
 * one user's computation blocks lookups for all others. dropCachesFor removes one user's entries
 * by key suffix, and dropAllCaches empties the map.
 */
package com.garnolor.rdm.templates.server.customizer;

import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.mdm.shared.to.templates.PartNamesParser;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.IPartExpressionResultParser;
import com.garnolor.rdm.templates.server.config.PartResolver;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.preprocessing.TemplatePreprocessor;
import com.garnolor.rdm.templates.server.preprocessing.customizers.HideIfEmptyCustomizer;
import com.garnolor.rdm.templates.server.preprocessing.customizers.ITreeCustomizer;
import com.garnolor.rdm.templates.server.preprocessing.customizers.SecurityCustomizer;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplatesCachedCustomizer {

    /**
     * Keys come from calculateInstanceKey; findInstance takes an instance id as such a key, and
     * dropCachesFor expects keys to end with '_' plus the user name.
     */
    private Map<String, TemplateModelInstance> cache = new HashMap<>();

    /**
     * Returns the template model instance for given template prototype and customization context.
     * Instance calculated in this method is cached. Cache is keyed by user, template name, entity and
     * parameters. The prototype is checked to be the same, i.e. the checksum of template model is the same.
     *
     * @param rootEntity The root entity for the object opened, can be different than prototype entity (for related objects)
     */

    public synchronized TemplateModelInstance customizeTemplate(TemplateModelPrototype prototype, String rootEntity, String username, ITemplateDataCustomizationContext custContext, ISimpleServerMessageReporter reporter) {
        if (prototype == null) {
            return null;
        }
        String key = TemplateModelInstance.calculateInstanceKey(username, prototype.getName(), prototype.getEntity(), prototype.getParameters());
        TemplateModelInstance t = cache.get(key);
        // A hit is reused only if its prototype's model checksum equals the current one; otherwise
        // a fresh instance overwrites the stale entry below.
        if (t != null && t.getPrototype().getModel().getChecksum().equals(prototype.getModel().getChecksum())) {
            return t;
        }
        TemplateModelInstance out = computeCustomizedTemplate(prototype, username, custContext, reporter);
        cache.put(key, out);
        return out;
    }

    /**
     * Plain lookup with no checksum check; returns null when the key is absent or its entry was
     * dropped.
     */
    public synchronized TemplateModelInstance findInstance(String instanceId) {
        return this.cache.get(instanceId);
    }

    private boolean keyBelongsToUser(String key, String username) {
        if (key == null) {
            return false;
        }
        // e.g. user 'bob' matches any key ending in '_bob'.
        return key.endsWith("_" + username);
    }

    private TemplateModelInstance computeCustomizedTemplate(TemplateModelPrototype iModel, String username, ITemplateDataCustomizationContext custContext, ISimpleServerMessageReporter reporter) {
        reporter.report(new ServerMessage(ServerMessageSeverity.INFO, "Computing customized template '" + iModel.getName() + "' for user '" + username + "'", null));
        // The assertion is only evaluated when assertions are enabled.
        assert iModel.isEntity() : "template prototype is not mapped to entity";

        TemplatePreprocessor preprocessor = new TemplatePreprocessor();
        List<ITreeCustomizer<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> customizers = new ArrayList<>();

        Path path = new Path();

        customizers.add(new SecurityCustomizer(iModel.getName(), custContext, reporter));
        customizers.add(new HideIfEmptyCustomizer(iModel.getName(), reporter));
        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> newRoot = preprocessor.preprocessTemplate(iModel.getModel().getRoot(), customizers, path);

        TemplateModel.TemplateParts parts = iModel.getModel().getParts();
        List<PartResolver> partResolvers = new ArrayList<PartResolver>();

        // A single expression context is shared by every part expression instance created below.
        SimpleExpressionExecutionContext context = new SimpleExpressionExecutionContext();

        // Without parts, the instance gets an empty resolver list.
        if (parts != null) {
            List<TemplateModel.TemplatePartDefinition> defs = parts.getDefinitions();
            for (TemplateModel.TemplatePartDefinition def : defs) {
                // A definition is skipped if the user lacks rights to any column it uses, so it
                // never contributes a part.
                if (isProcessable(iModel.getEntity(), def.getUsedColumns(), custContext)) {
                    IGeneralExpression.IGeneralExpressionInstance eInstance = def.getExpression().createInstance(context);
                    // The expression must yield a Boolean: true gives the definition's own name as
                    // the single part, while false or any other result gives null.
                    partResolvers.add(new PartResolver(eInstance, (value) -> {
                        if (!(value instanceof Boolean)) {
                            return null;
                        }
                        return ((Boolean) value) ? new String[]{def.getName()} : null;
                    }));
                }
            }

            List<TemplateModel.TemplatePartProvider> provs = parts.getProviders();
            for (TemplateModel.TemplatePartProvider prov : provs) {
                if (isProcessable(iModel.getEntity(), prov.getUsedColumns(), custContext)) {
                    IGeneralExpression.IGeneralExpressionInstance eInstance = prov.getExpression().createInstance(context);
                    // The provider's expression must yield a String, which PartNamesParser turns
                    // into part names.
                    partResolvers.add(new PartResolver(eInstance, new StringResultParser()));
                }
            }
        }

        TemplateModelInstance instance = TemplateModelInstance.createInstanceFor(iModel, newRoot, username, partResolvers);
        reporter.report(new ServerMessage(ServerMessageSeverity.INFO, "Template '" + iModel.getName() + "' was customized for user '" + username + "'", null));
        return instance;
    }

    private boolean isProcessable(String entity, List<String> fields, ITemplateDataCustomizationContext context) {
        // An empty column list counts as processable.
        for (String field : fields) {
            if (!context.userHasEntityFieldRights(entity, field)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void dropCachesFor(String username) {
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its keySet throws ConcurrentModificationException.
        Set<String> toDrop = new HashSet<>();
        for (String key : cache.keySet()) {
            if (keyBelongsToUser(key, username)) {
                toDrop.add(key);
            }
        }
        for (String key : toDrop) {
            cache.remove(key);
        }
    }

    public synchronized void dropAllCaches() {
        cache.clear();
    }

    /**
     * Any non-String result gives null and therefore no parts.
     */
    static class StringResultParser implements IPartExpressionResultParser {
        @Override
        public String[] parseParts(Object result) {
            if (!(result instanceof String)) {
                return null;
            }
            return PartNamesParser.parse((String) result);
        }
    }
}
