package com.garnolor.rdm.dblayer.util;

import com.garnolor.mdm.be.shared.match.RegexMatcher;

import java.util.ArrayList;
import java.util.List;

import org.stringtemplate.v4.ST;

public class RdmSTUtil {
    public static ST createST(String template) {
        // Uses '$' as both start and stop delimiter instead of StringTemplate's default angle
        // brackets, so expressions are written as $name$.
        return new ST(template, '$', '$');
    }

    /**
     * Extract expressions from an input string in String Template format (i.e. expressions delimited by $).
     * If input is null or does not contain any expressions, an empty list is returned.
     */
    public static List<String> extractExpressionsFromST(String input) {
        List<String> variables = new ArrayList<>();
        if (input != null) {
            RegexMatcher matcher = new RegexMatcher();
            // The reluctant match pairs neighbouring delimiters, so "$a$ and $b$" yields "a" and
            // "b". Duplicates are kept in order of appearance.
            matcher.init(input, "\\$(.+?)\\$");
            while (matcher.nextMatch()) {
                variables.add(matcher.group(1));
            }
        }
        return variables;
    }
}
