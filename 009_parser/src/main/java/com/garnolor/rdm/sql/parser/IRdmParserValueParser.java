package com.garnolor.rdm.sql.parser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads literals as written in an expression (strings with their quotes).
 */
public interface IRdmParserValueParser {

    /**
     * 'text' with '' for a quote, integers and decimals with a '.', and null.
     */
    IRdmParserValueParser SIMPLE_EXPR_PARSER = new IRdmParserValueParser() {

        @Override
        public List<RdmExprType> getTypes(String literal) {
            if (literal.startsWith("'")) {
                return Arrays.asList(RdmExprType.STRING);
            }
            if ("null".equalsIgnoreCase(literal)) {
                return Arrays.asList(RdmExprType.values());
            }
            // An integer also fits the wider number types.
            Object value = parse(literal).getValue();
            List<RdmExprType> types = new ArrayList<RdmExprType>();
            if (value instanceof Integer) {
                types.add(RdmExprType.INTEGER);
            }
            if (value instanceof Integer || value instanceof Long) {
                types.add(RdmExprType.LONG_INTEGER);
            }
            if (!(value instanceof Double)) {
                types.add(RdmExprType.BIG_INTEGER);
            }
            types.add(RdmExprType.FLOAT);
            return types;
        }

        @Override
        public RdmParserValue parse(String literal) {
            if (literal.startsWith("'")) {
                return new RdmParserValue(RdmExprType.STRING, literal.substring(1, literal.length() - 1).replace("''", "'"));
            }
            if ("null".equalsIgnoreCase(literal)) {
                return null;
            }
            if (literal.indexOf('.') >= 0) {
                return new RdmParserValue(RdmExprType.FLOAT, Double.valueOf(literal));
            }
            BigInteger value = new BigInteger(literal);
            if (value.bitLength() < 32) {
                return new RdmParserValue(RdmExprType.INTEGER, value.intValue());
            }
            if (value.bitLength() < 64) {
                return new RdmParserValue(RdmExprType.LONG_INTEGER, value.longValue());
            }
            return new RdmParserValue(RdmExprType.BIG_INTEGER, value);
        }
    };

    /**
     * The types the literal may have, the type of its value first.
     */
    List<RdmExprType> getTypes(String literal);

    /**
     * The value of the literal; null for the null literal, which is written as NULL.
     */
    RdmParserValue parse(String literal);
}
