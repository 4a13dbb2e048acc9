/*
 * Declares an abstract toDateTime function of two STRING arguments with a DATETIME result. analyze
 * checks for exactly two literal arguments, strips their apostrophes, lowercases Y and D in the
 * pattern and hands both strings to the subclass's toDateTime. The returned Date is appended to
 * values as a DATETIME parameter, and toString writes only a placeholder. Subclasses supply only
 * the conversion.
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

import java.util.Date;
import java.util.List;

/**
 * Usage: toDateTime(dateString, pattern); in the pattern Y is read as y and D as d.
 */
public abstract class RdmToDateTimeFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

	protected RdmToDateTimeFunction(final String name) {
		super(RdmExprType.DATETIME, name, RdmExprType.STRING, RdmExprType.STRING);
	}

	private static String unquote(final IRdmSqlNode node) {
		final String textWithApostrophes = ((RdmDefaultLiteralNode) node).text;
		return textWithApostrophes.replace("'", "");
	}

	private static String normalizeFormat(final IRdmSqlNode node) {
		return unquote(node)
				.replace('Y', 'y')
				.replace('D', 'd');
	}

	@Override
	public void analyze(final IRdmParseErrorReporter reporter, final RdmSqlInput rdmSqlInput, final List<RdmParserValue> values, final IRdmSqlNode parent,
			final IRdmParserValueParser valueParser, final List<IRdmSqlNode> children) {
		if (children.size() == 2 && children.get(0) instanceof RdmDefaultLiteralNode && children.get(1) instanceof RdmDefaultLiteralNode) {
			final String inputDate = unquote(children.get(0));
			final String inputFormat = normalizeFormat(children.get(1));
			try {
				final Date date = toDateTime(inputDate, inputFormat);
				final RdmParserValue sqlParameter = new RdmParserValue(RdmExprType.DATETIME, date);
				values.add(sqlParameter);
			} catch (final IllegalArgumentException e) {
				reporter.reportError(new RdmSqlCompiler.RdmParserError("toDateTime() can't parse '" + inputDate + "' from format '" + inputFormat + "'", 0, 0));
			}
		} else {
			// Reached for a wrong argument count or for any non-literal argument, such as a
			// column. The position is reported as 0, 0 and no value is added.
			reporter.reportError(new RdmSqlCompiler.RdmParserError("toDateTime('date', 'format') takes 2 string arguments", 0, 0));
		}
	}

	@Override
	public void toString(final StringBuilder b, final List<IRdmSqlNode> children) {
		// Rendered as a bind parameter placeholder
		b.append("?");
	}

	/**
	 * Implementations must report unparsable input with IllegalArgumentException, because analyze
	 * catches only that type. The input arrives already unquoted, with Y and D lowercased in the
	 * pattern.
	 */
	protected abstract Date toDateTime(String inputDate, String inputFormat) throws IllegalArgumentException;
}
