/*
 * A substring declaration that checks its index arguments during analysis. It needs three children
 * with a literal begin and a literal length. It analyzes the string argument, then adds begin,
 * shifted to be 1-based, and length to the values list in that order. Range and number errors are
 * reported at offset 0 with length 0.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;
import com.garnolor.rdm.sql.parser.RdmSqlInput;

import java.util.List;

/**
 * String substring function substring(str, begin, length) where begin >= 0 and length >= 1.
 */
class RdmDefaultSubstringFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

    RdmDefaultSubstringFunction(RdmExprType returnType, String name, RdmExprType... types) {
        super(returnType, name, types);
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser,
            List<IRdmSqlNode> children) {

    		// Both index arguments must be literal nodes so their text can be parsed here; any
    		// other shape, or a different count, gets the generic incompatible-arguments error.
    		if (children.size() == 3 && (children.get(1) instanceof RdmDefaultLiteralNode) && (children.get(2) instanceof RdmDefaultLiteralNode)) {
    			children.get(0).analyze(reporter, input, values, parent, parser);

    			try {
    				int beginIndex = parseValue(children.get(1), "beginIndex", 0);

    				// Turns the 0-based input into the 1-based index that SQL uses: substring(s,
    				// 0, 3) adds the values 1 and 3.
    				beginIndex = beginIndex + 1; // shift to a 1-based index
    				values.add(new RdmParserValue(RdmExprType.INTEGER, beginIndex));

    				int length = parseValue(children.get(2), "length", 1);
    				values.add(new RdmParserValue(RdmExprType.INTEGER, length));
    			} catch (IllegalArgumentException e) {
    				reporter.reportError(new RdmSqlCompiler.RdmParserError(e.getLocalizedMessage(), 0, 0));
    			}
    		} else {
    			reporter.reportError(new RdmSqlCompiler.RdmParserError("substring('string', beginIndex: integer, length: integer) received incompatible arguments", 0, 0));
    		}
     
    }


    /**
     * Parses the literal text as an int and checks the minimum: "-1" for beginIndex fails the
     * range check, and "x" or "2.5" fail parsing. Both come out as IllegalArgumentException.
     */
    private static int parseValue(IRdmSqlNode node, String paramName, int minValue) {
        String text = ((RdmDefaultLiteralNode) node).text;
        try {
            int value = Integer.parseInt(text);
            if (value < minValue) {
               throw new IllegalArgumentException("Invalid substring()  " + paramName + " '" + text + "'. Value must be greater or equal " + minValue);
            } else {
                return value;
            }

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid substring() " + paramName + " '" + text + "'. beginIndex and length must be integer numbers.");
        }
    }

}
