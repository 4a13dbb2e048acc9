// Replacement for the expression library's IExpressionTreeVisitor: walks the nodes of a compiled
// expression (see IGeneralExpression.acceptVisitor).
package com.garnolor.dqc.expressions.model.util;

/**
 * Visitor of a compiled expression tree. Each node is passed to visitPreorder before its operands
 * and to visitPostorder after them.
 */
public interface IExpressionTreeVisitor {

    void visitPreorder(IGeneralExpression expression);

    void visitPostorder(IGeneralExpression expression);
}
