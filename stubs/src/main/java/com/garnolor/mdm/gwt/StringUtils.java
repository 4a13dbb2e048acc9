// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.StringUtils.
package com.garnolor.mdm.gwt;

/**
 * String helpers usable on client and server.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The trimmed text, or null when it is null or blank.
     */
    public static String trimToNull(String s) {
        return GwtStringUtil.trimToNull(s);
    }

    /**
     * The value, or the default when the value is null.
     */
    public static String nvl(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
