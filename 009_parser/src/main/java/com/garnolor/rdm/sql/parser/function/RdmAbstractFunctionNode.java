/*
 * Represents a function call in the expression tree and resolves it against a registry of
 * declarations keyed by function name. getFunctions picks the registry, and subclasses override it
 * so each database backend sees its own entries. toString, getTypes and analyze all look the
 * node's name up there and pass the node's children to the declaration it finds. getTypes checks
 * arity and argument types, the declaration's analyze handles the children, and its toString
 * writes the SQL; analyzeInjected reports unknown names during analyze.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmAbstractSqlNode;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlInput;
import com.garnolor.rdm.sql.parser.compile.CompilerMessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract sql node representing sql functions which could be different in different databases.
 */
public abstract class RdmAbstractFunctionNode
		extends
		RdmAbstractSqlNode {


	protected final String name;

	/**
	 * Stays true until the first addChild call. The first node added is dropped, so only the later
	 * nodes become children and are matched by position against the declared argument types.
	 */
	protected boolean firstChild = true;

	/**
	 * The common functions keyed by function name. Each concrete node class starts its own copy
	 * (a static field of the same name) from this one and puts its entries into the copy, where an
	 * entry put with an existing key replaces the old one; see getFunctions.
	 */
	protected static final Map<String, IFunctionDeclaration> functions = new HashMap<String, RdmAbstractFunctionNode.IFunctionDeclaration>();

	static {
		// These entries are shared by every backend; a subclass copy may replace any of them under
		// the same key.
		functions.put(IRdmFunctionNames.UPPER, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.UPPER,
				RdmExprType.STRING));
		functions.put(IRdmFunctionNames.LOWER, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.LOWER,
				RdmExprType.STRING));
		functions.put(IRdmFunctionNames.LENGTH, new FunctionDeclaration(RdmExprType.INTEGER, IRdmFunctionNames.LENGTH,
				RdmExprType.STRING));
		functions.put(IRdmFunctionNames.CONCAT, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.CONCAT,
				RdmExprType.STRING, RdmExprType.STRING));
		functions.put(IRdmFunctionNames.INT_TO_STRING, new FunctionDeclaration(RdmExprType.STRING,
				IRdmFunctionNames.INT_TO_STRING, RdmExprType.INTEGER));
	}

	/**
	 * One declaration instance serves every node with that name and gets the node's children as a
	 * parameter on each call.
	 */
	protected interface IFunctionDeclaration {

		void toString(StringBuilder b, List<IRdmSqlNode> children);

		void reportError(IRdmParseErrorReporter reporter, Tree tree);

		void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
					 IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children);

		RdmExprType getReturnType();

		RdmExprType[] getTypes();
	}

	/**
	 * Writes a function as a bare SQL expression, such as a keyword, with no parentheses or
	 * arguments, while still analyzing any children it was given.
	 */
	protected static class FunctionAsVariable extends AbstractFunction {

		private final String variableName;

		protected FunctionAsVariable(RdmExprType exprType, String variableName, String functionName) {
			super(exprType, functionName);
			this.variableName = variableName;
		}

		@Override
		public void toString(StringBuilder b, List<IRdmSqlNode> children) {
			b.append(variableName);
		}

		@Override
		public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
				IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children) {

			for (IRdmSqlNode child : children) {
				child.analyze(reporter, input, values, parent, parser);
			}
		}
	}

	protected static class FunctionDeclaration extends AbstractFunction {

		public FunctionDeclaration(RdmExprType returnType, String name, RdmExprType... types) {
			super(returnType, name, types);
		}

		@Override
		public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
							IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children) {

			for (IRdmSqlNode child : children) {
				child.analyze(reporter, input, values, parent, parser);
			}
		}
	}

	/**
	 * Keeps the signature and supplies the default SQL output and the signature error.
	 */
	protected abstract static class AbstractFunction implements IFunctionDeclaration {

		private final String name;

		private final RdmExprType returnType;

		private final RdmExprType[] types;

		protected AbstractFunction(RdmExprType returnType, String name, RdmExprType... types) {
			this.returnType = returnType;
			this.types = types;
			this.name = name;
		}

		@Override
		public RdmExprType getReturnType() {
			return returnType;
		}

		@Override
		public RdmExprType[] getTypes() {
			return types;
		}

		@Override
		public void reportError(IRdmParseErrorReporter reporter, Tree tree) {
			// The message contains the full signature: the return type, then the name, then the
			// argument types separated by commas in parentheses. It is placed at the node's tree
			// token.
			reporter.reportError(CompilerMessageHelper.createParseError("Function: '" + name + "' has signature: " + typeToString(), tree));
		}

		protected String typeToString() {
			StringBuilder b = new StringBuilder();
			b.append(getReturnType()).append(' ').append(name).append('(');
			boolean first = true;
			for (RdmExprType t : getTypes()) {
				if (first) {
					first = false;
				} else {
					b.append(',');
				}
				b.append(t);
			}
			b.append(')');
			return b.toString();
		}

		/**
		 * Default SQL output: upper with child x becomes "upper(x) ", and the trailing space
		 * separates it from what follows.
		 */
		@Override
		public void toString(StringBuilder b, List<IRdmSqlNode> children) {
			b.append(name).append("(");
			boolean first = true;
			for (IRdmSqlNode node : children) {
				if (first) {
					first = false;
				} else {
					b.append(",");
				}
				node.toString(b);
			}
			b.append(") ");
		}
	}

	protected final Tree tree;

	protected RdmAbstractFunctionNode(String name, Tree tree) {
		super();
		this.name = name;
		this.tree = tree;
	}

	/**
	 * The registry this node looks its name up in. Each concrete node class keeps its own copy,
	 * filled by its static block, so the front end and several databases can be used in one JVM.
	 */
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}

	@Override
	public void toString(StringBuilder b) {
		// Uses the lookup result directly, so it relies on the name being registered; analyze is
		// where an unknown name gets reported.
		IFunctionDeclaration f = getFunctions().get(name);
		f.toString(b, children);
	}

	@Override
	public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
		// The result only ever holds the declared return type; the argument checks report errors
		// but don't change it.
		List<RdmExprType> types = new ArrayList<RdmExprType>();
		IFunctionDeclaration f = getFunctions().get(name);
		if (f != null) {
			types.add(f.getReturnType());
		} else {
			// unknown functions are reported in analyzeInjected
			return types;
		}

		// Arity is checked first. Only when the counts match is each child compared by position,
		// and the first mismatch reports once and stops. For example, length(a, b) fails on the
		// count against its single STRING parameter.
		if (children.size() != f.getTypes().length) {
			f.reportError(reporter, tree);
		} else {
			for (int i = 0; i < f.getTypes().length; i++) {
				RdmExprType et = f.getTypes()[i];
				IRdmSqlNode expr = children.get(i);

				if (!expr.getTypes(input, parser, reporter).contains(et)) {
					f.reportError(reporter, tree);
					break;
				}
			}
		}
		return types;
	}

	@Override
	protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
		// This only reports the error; analyze carries on and just skips the declaration step when
		// nothing is registered.
		if (!getFunctions().containsKey(name)) {
			reporter.reportError(CompilerMessageHelper.createParseError("Unknown function: '" + name + "'", tree));
		}
	}

	@Override
	public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
			IRdmSqlNode parent, IRdmParserValueParser parser) {

		// When the name is unknown, the children are not analyzed at all, because only the
		// declaration walks them.
		this.analyzeInjected(reporter, input);

		IFunctionDeclaration functionDeclaration = getFunctions().get(name);
		if (functionDeclaration != null) {
			functionDeclaration.analyze(reporter, input, values, this, parser, children);
		}
	}

	@Override
	public void addChild(IRdmSqlNode ch) {
		// The first node given to a function node is discarded; the rest are added as arguments in
		// order.
		if (firstChild) {
			firstChild = false;
		} else {
			super.addChild(ch);
		}
	}
}
