// Replacement for the mdm-shared library type com.garnolor.mdm.shared.UnitParser.
package com.garnolor.mdm.shared;

import java.util.Locale;

/**
 * Parses CSS-like sizes of layout panels, e.g. "120px", "50%", "2.5em" or a bare number
 * (pixels).
 */
public final class UnitParser {

    private static final String[] UNITS = {"px", "%", "em", "ex", "pt", "pc", "cm", "mm", "in"};

    private UnitParser() {
    }

    /**
     * Checks the size and returns its number.
     *
     * @throws NumberFormatException when the text is null, the number is missing or invalid, or
     *         the unit is not one of px, %, em, ex, pt, pc, cm, mm, in
     */
    public static double parse(String size) {
        if (size == null) {
            throw new NumberFormatException("null");
        }
        String s = size.trim().toLowerCase(Locale.ROOT);
        String number = s;
        for (String unit : UNITS) {
            if (s.endsWith(unit)) {
                number = s.substring(0, s.length() - unit.length()).trim();
                break;
            }
        }
        if (number.isEmpty() || !number.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
            throw new NumberFormatException("Invalid size '" + size + "'");
        }
        return Double.parseDouble(number);
    }
}
