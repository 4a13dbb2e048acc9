// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.StringEscapes.
package com.garnolor.dqc.commons.util;

/**
 * Backslash escapes as in Java string literals.
 */
public final class StringEscapes {

    /**
     * A malformed escape sequence.
     */
    public static class EscapingException extends Exception {
        private static final long serialVersionUID = 1L;

        public EscapingException(String message) {
            super(message);
        }
    }

    private StringEscapes() {
    }

    /**
     * Replaces the escapes \t \b \n \r \f \' \" \\, octal escapes \0 to \377 and unicode
     * escapes backslash-u plus four hex digits by the characters they stand for, e.g. "a\\tb"
     * gives a tab between a and b.
     *
     * @throws EscapingException for an unknown escape or one cut short
     */
    public static String unescape(String value) throws EscapingException {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i++);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= value.length()) {
                throw new EscapingException("Escape at the end of '" + value + "'");
            }
            char e = value.charAt(i++);
            switch (e) {
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 'f': sb.append('\f'); break;
            case '\'': sb.append('\''); break;
            case '"': sb.append('"'); break;
            case '\\': sb.append('\\'); break;
            case 'u': {
                while (i < value.length() && value.charAt(i) == 'u') {
                    i++;
                }
                if (i + 4 > value.length()) {
                    throw new EscapingException("Unicode escape cut short in '" + value + "'");
                }
                try {
                    sb.append((char) Integer.parseInt(value.substring(i, i + 4), 16));
                } catch (NumberFormatException ex) {
                    throw new EscapingException("Bad unicode escape in '" + value + "'");
                }
                i += 4;
                break;
            }
            default:
                if (e >= '0' && e <= '7') {
                    int code = e - '0';
                    int max = e <= '3' ? 2 : 1;
                    for (int n = 0; n < max && i < value.length() && value.charAt(i) >= '0' && value.charAt(i) <= '7'; n++) {
                        code = code * 8 + (value.charAt(i++) - '0');
                    }
                    sb.append((char) code);
                } else {
                    throw new EscapingException("Unknown escape '\\" + e + "' in '" + value + "'");
                }
            }
        }
        return sb.toString();
    }
}
