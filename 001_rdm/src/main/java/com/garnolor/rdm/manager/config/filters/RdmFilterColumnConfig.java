package com.garnolor.rdm.manager.config.filters;

/**
 * A condition of a filter on one column: the operator and the value as text, which the column's
 * serializer turns into the column's type.
 */
public class RdmFilterColumnConfig {
    private String name;

    private String value;

    private String operator;

    private boolean caseSensitive;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(final String operator) {
        this.operator = operator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(final boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
}
