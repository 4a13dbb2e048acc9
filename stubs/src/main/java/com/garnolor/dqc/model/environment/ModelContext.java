// Stand-in of the plan engine's model context: the supports contributed to a model, kept by
// their interface. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Model context holding contributed supports.
 */
public class ModelContext implements IModelContext {

    private final Map<Class<?>, Object> supports = new HashMap<>();

    /**
     * Adds or replaces the support of that kind.
     */
    public <T> void addContributedSupport(Class<T> supportClass, T support) {
        supports.put(supportClass, support);
    }

    @Override
    public <T> T getContributedSupport(Class<T> supportClass) {
        return supportClass.cast(supports.get(supportClass));
    }
}
