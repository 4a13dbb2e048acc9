/*
 * Expands placeholders in configuration strings. The map constructor builds a processor for
 * placeholders written between "${" and "}" and answers them from the given map. evaluate runs
 * each input through that processor with a new RegexMatcher, and the map-backed provider resolves
 * the names.
 */
package com.garnolor.rdm.manager.config.replacements;

import com.garnolor.mdm.be.shared.match.RegexMatcher;
import com.garnolor.mdm.shared.IReplacementsProvider;
import com.garnolor.mdm.shared.ReplacementProcessor;

import java.util.Map;

public class ConfigReplacementProcessor {
    private final ReplacementProcessor processor;

    private final IReplacementsProvider replacements;

    public ConfigReplacementProcessor(Map<String, String> replacements) {
        this(new ReplacementProcessor("${", "}"), new MapBasedReplacementsProvider(replacements));
    }

    public ConfigReplacementProcessor(ReplacementProcessor processor, IReplacementsProvider provider) {
        this.processor = processor;
        this.replacements = provider;
    }

    public String evaluate(String input) {
        return processor.evaluate(input, new RegexMatcher(), replacements);
    }

}
