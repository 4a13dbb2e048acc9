// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.GwtEncodingUtil.
package com.garnolor.mdm.gwt;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of text for use in URLs.
 */
public final class GwtEncodingUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private GwtEncodingUtil() {
    }

    /**
     * Percent-encodes the UTF-8 bytes of the text: letters, digits and "-_.~" stay, every other
     * byte becomes %XX, e.g. "a b=ä" gives "a%20b%3D%C3%A4". Null gives null.
     */
    public static String encodeUtf8ToAsciiString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (byte by : s.getBytes(StandardCharsets.UTF_8)) {
            int c = by & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                b.append((char) c);
            } else {
                b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return b.toString();
    }
}
