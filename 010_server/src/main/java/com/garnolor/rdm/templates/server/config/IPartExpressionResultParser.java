package com.garnolor.rdm.templates.server.config;

/**
 * Interface that parses result returned from configured partExpression in {@link TemplateModel}.
 */
public interface IPartExpressionResultParser {

    /**
     * Parses given result object into array of strings.
     *
     * @param object expression result
     * @return array of strings (parts)
     */
    public String[] parseParts(Object object);
}
