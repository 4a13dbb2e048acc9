// Replacement for the dqc-io library type com.garnolor.dqc.io.commons.MimeType.
package com.garnolor.dqc.io.commons;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed media type header value, e.g. {@code multipart/mixed; boundary="abc"}: the base type
 * (lower case) and its parameters (names in lower case, quotes removed).
 */
public class MimeType {

    private final String baseType;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    /**
     * @param value a Content-Type header value
     * @throws IllegalArgumentException when value is null
     */
    public MimeType(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No media type.");
        }
        String[] parts = splitParameters(value);
        baseType = parts[0].trim().toLowerCase(Locale.ROOT);
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            parameters.put(name, v);
        }
    }

    /** Splits at ';' outside quotes. */
    private static String[] splitParameters(String value) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * @return e.g. "multipart/mixed"
     */
    public String getBaseType() {
        return baseType;
    }

    /**
     * @param name parameter name, any case
     * @return the parameter's value, or null
     */
    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(baseType);
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            sb.append("; ").append(e.getKey()).append("=\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
        }
        return sb.toString();
    }
}
