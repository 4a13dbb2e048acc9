package com.garnolor.rdm.manager.config.replacements;

import com.garnolor.mdm.shared.IReplacementsProvider;

import java.util.Map;

/**
 * Replacement values taken from a map; a key missing from the map has no value (null), so its
 * placeholder stays as written.
 */
public class MapBasedReplacementsProvider implements IReplacementsProvider {
    private final Map<String, String> replacements;

    public MapBasedReplacementsProvider(Map<String, String> replacements) {
        this.replacements = replacements;
    }

    @Override
    public Object getValue(String key) {
        return replacements.get(key);
    }
}
