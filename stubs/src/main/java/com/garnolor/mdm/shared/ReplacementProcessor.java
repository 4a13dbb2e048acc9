// Replacement for the mdm-shared library type com.garnolor.mdm.shared.ReplacementProcessor.
package com.garnolor.mdm.shared;

import java.util.regex.Pattern;

/**
 * Replaces placeholders written between a start and an end delimiter, e.g. "${name}", by the
 * values of a provider.
 */
public class ReplacementProcessor {

    private final String regex;

    /**
     * @param start delimiter opening a placeholder, e.g. "${"
     * @param end delimiter closing it, e.g. "}"
     */
    public ReplacementProcessor(String start, String end) {
        // The key is the shortest text up to the end delimiter.
        this.regex = Pattern.quote(start) + "(.*?)" + Pattern.quote(end);
    }

    /**
     * Asks the provider for each placeholder's key (in order of appearance) and puts the value's
     * text in its place. A placeholder whose value is null stays as written. Null input gives
     * null.
     */
    public String evaluate(String input, IMatcher matcher, IReplacementsProvider provider) {
        if (input == null) {
            return null;
        }
        matcher.init(input, regex);
        StringBuilder b = new StringBuilder();
        int last = 0;
        while (matcher.nextMatch()) {
            Object value = provider.getValue(matcher.group(1));
            if (value != null) {
                b.append(input, last, matcher.start()).append(value);
                last = matcher.end();
            }
        }
        b.append(input, last, input.length());
        return b.toString();
    }
}
