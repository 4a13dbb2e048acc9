/*
 * Extends the base SQL configuration with an ordered list of named parameters for the select.
 */
package com.garnolor.rdm.manager.config.diagrams;

/**
 * Column denoted by SQL select and its parameters
 */
public class RdmSqlValueConfig extends RdmSqlConfig {
    private RdmSqlParameterNameConfig[] parameters;

    {
        // Starts as an empty array, so getParameterNames returns an empty array, not null, when no
        // parameters are configured.
        parameters = new RdmSqlParameterNameConfig[0];
    }

    /**
     * Parameters
     */
    public RdmSqlParameterNameConfig[] getParameters() {
        return parameters;
    }

    /**
     * Parameter names
     */
    public String[] getParameterNames() {
        // The result keeps the configured order and length, and a parameter with no name yields
        // null at its position; for example, names A and unset give [A, null].
        String[] ret = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            ret[i] = parameters[i].name;
        }

        return ret;
    }

    public void setParameters(final RdmSqlParameterNameConfig[] parameters) {
        this.parameters = parameters;
    }

    public static class RdmSqlParameterNameConfig {
        String name;

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }
    }
}
