// Stand-in of the plan engine's URL resource contribution: the named URL resources of a model,
// kept in a map. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment.contribution;

import java.util.HashMap;
import java.util.Map;

import com.garnolor.dqc.commons.url.IUrlResource;

/**
 * URL resources by name.
 */
public class UrlResourceSupport implements IUrlResourceSupport {

    private final Map<String, IUrlResource> resources = new HashMap<>();

    /**
     * Adds or replaces the resource of that name.
     */
    public void addUrl(String name, IUrlResource resource) {
        resources.put(name, resource);
    }

    @Override
    public IUrlResource getUrlByName(String name) {
        return resources.get(name);
    }
}
