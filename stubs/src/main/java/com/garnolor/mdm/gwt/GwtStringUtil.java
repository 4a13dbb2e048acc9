// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.GwtStringUtil.
package com.garnolor.mdm.gwt;

/**
 * String helpers usable on client and server.
 */
public final class GwtStringUtil {

    private GwtStringUtil() {
    }

    /**
     * The trimmed text, or null when it is null or blank.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
