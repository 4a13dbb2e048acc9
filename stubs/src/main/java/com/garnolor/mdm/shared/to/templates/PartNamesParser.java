// Replacement for com.garnolor.mdm.shared.to.templates.PartNamesParser of the maker's mdm shared
// library (served by no registry).
package com.garnolor.mdm.shared.to.templates;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list of part names, such as the parts attribute of an element or the result of a part
 * provider's expression.
 */
public class PartNamesParser {

    private PartNamesParser() {
    }

    /**
     * Names are separated by commas or whitespace; blank entries are dropped. "a, b c" gives a, b
     * and c; null gives an empty array.
     */
    public static String[] parse(String parts) {
        List<String> out = new ArrayList<>();
        if (parts != null) {
            for (String part : parts.split("[,\\s]+")) {
                if (!part.isEmpty()) {
                    out.add(part);
                }
            }
        }
        return out.toArray(new String[0]);
    }
}
