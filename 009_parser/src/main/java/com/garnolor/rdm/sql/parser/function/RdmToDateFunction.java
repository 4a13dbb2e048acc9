/*
 * Declares toDate, a DATE function of two STRING arguments whose value is computed at analysis
 * time. analyze strips the apostrophes from both literal arguments, normalises the pattern, asks
 * the compiler context to convert the date and appends the result to values. toString then writes
 * only a placeholder, so the argument text never reaches the SQL string.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.ISqlCompilerContext;
import com.garnolor.rdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;
import com.garnolor.rdm.sql.parser.RdmSqlInput;

import java.util.List;

/**
 * Usage: toDate(dateString, pattern); in the pattern Y is read as y and D as d.
 */
public class RdmToDateFunction extends RdmAbstractFunctionNode.FunctionDeclaration {
	private final ISqlCompilerContext compilerContext;
	
	public RdmToDateFunction(final String name, final ISqlCompilerContext compilerContext) {
		super(RdmExprType.DATE, name, RdmExprType.STRING, RdmExprType.STRING);
		this.compilerContext = compilerContext;
	}
	
	private static String unquote(final IRdmSqlNode node) {
		// The cast holds only because analyze first checks that both children are
		// RdmDefaultLiteralNode. Every apostrophe is removed, not just the outer pair, so
		// 'dd.MM.yyyy' becomes dd.MM.yyyy.
		final String textWithApostrophes = ((RdmDefaultLiteralNode) node).text;
		return textWithApostrophes.replace("'", "");
	}
	
	private static String normalizeFormat(final IRdmSqlNode node) {
		// Upper-case Y and D are folded to lower case, so 'DD.MM.YYYY' becomes dd.MM.yyyy, while
		// other letters such as M keep their case.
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
				String date = null;
				// Only an IllegalArgumentException from toDate becomes a parse error, and any
				// other exception propagates. On either error path no value is added.
				date = compilerContext.toDate(inputDate, inputFormat);
				values.add(new RdmParserValue(RdmExprType.DATE, date));
			} catch (final IllegalArgumentException e) {
				reporter.reportError(new RdmSqlCompiler.RdmParserError("toDate() can't parse '" + inputDate + "' from format '" + inputFormat + "'", 0, 0));
			}
		} else {
			reporter.reportError(new RdmSqlCompiler.RdmParserError("toDate('date', 'format') takes 2 string arguments", 0, 0));
		}
	}

	@Override
	public void toString(final StringBuilder b, final List<IRdmSqlNode> children) {
		// Rendered as a bind parameter placeholder
		b.append("?");
	}
	
}
