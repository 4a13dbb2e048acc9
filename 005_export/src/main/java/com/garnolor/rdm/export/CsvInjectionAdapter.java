/*
 * Prefixes an apostrophe to text starting with =, +, - or @, so spreadsheets read it as text.
 */
package com.garnolor.rdm.export;

public class CsvInjectionAdapter {

    public static String adapt(String str) {
        if (str == null) {
            return null;
        }
        if (str.startsWith("=") || str.startsWith("+") || str.startsWith("-") || str.startsWith("@")) {
            return "'" + str;
        } else {
            return str;
        }
    }
}
