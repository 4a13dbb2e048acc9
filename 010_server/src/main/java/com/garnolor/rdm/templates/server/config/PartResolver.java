package com.garnolor.rdm.templates.server.config;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.util.Arrays;
import java.util.Set;

/**
 * Resolver of configured parts.
 */
public class PartResolver {

    /**
     * Parser of generated expression result into array of strings.
     */
    private final IPartExpressionResultParser parser;

    /**
     * Expression used for template parts resolving.
     */
    private final IGeneralExpression.IGeneralExpressionInstance expression;

    /**
     * Constructor.
     *
     * @param partExpr expression
     * @param partParser parts parser
     */
    public PartResolver(IGeneralExpression.IGeneralExpressionInstance partExpr, IPartExpressionResultParser partParser) {
        // Both must be non-null, because process calls each of them without a check.
        this.parser = partParser;
        this.expression = partExpr;
    }

    /**
     * Processes given object (mainly) with expression passed into constructor
     * and parses the result with {@link IPartExpressionResultParser} parser.
     *
     * Result parts are added into partsCollector.
     *
     * @param object object as input for expression
     * @param evaluationContext expression evaluation context
     * @param partsCollector array of resolved parts
     */
    public void process(IObject[] object, IExpressionEvaluationContext evaluationContext, Set<String> partsCollector) {

        // The expression may yield any type; turning it into part names is left entirely to the
        // parser.
        Object res = expression.evaluate(object, evaluationContext);
        String[] value = parser.parseParts(res);

        // A null result adds nothing; a part already in the collector is not added twice when it
        // is a set.
        if (value != null) {
            partsCollector.addAll(Arrays.asList(value));
        }
    }

}
