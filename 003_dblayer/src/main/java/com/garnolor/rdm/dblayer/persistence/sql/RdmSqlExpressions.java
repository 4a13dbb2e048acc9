/*
 * Compiles expressions over table columns into native SQL and creates alias columns with names no
 * other column uses. compile rewrites each $name$ outside quoted literals into a '?' parameter and
 * registers the columns and placeholders with an RdmSqlInput. It then runs RdmSqlCompiler for the
 * context's database type and replaces each '?' of the result by a marker of the matching value.
 * placeholders finds the same names without compiling. names can build a set of lower-case names
 * from existing columns, and generateNonExistingColumns checks new names against such a set and
 * adds them to it.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.RdmBENodeFactory;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;
import com.garnolor.rdm.sql.parser.RdmSqlInput;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Expression compilation and generated alias columns, shared by the layer and the builders.
 */
public final class RdmSqlExpressions {

    private RdmSqlExpressions() {
    }

    /**
     * See IRdmStatements.compile. A $name$ of the expression is a placeholder: it is compiled as
     * a parameter and left in the text as a marker that RdmFilterDefinition's native expressions
     * fill. Every value of the expression is a marked '?' (RdmSqlText).
     */
    public static String compile(IRdmSqlContext context, String expression, IRdmTableNaturalColumn[] columns, boolean adjustToLeft,
            boolean checkFunctionNames, IRdmStatements.IRdmColumnAliasProvider aliasProvider) {
        StringBuilder prepared = new StringBuilder();
        String source = expression == null ? "" : expression;
        RdmSqlInputBuilder input = new RdmSqlInputBuilder();
        int i = 0;
        // Scans the expression once into prepared. Example: a = $x$ and b = 'it''s $y$' becomes a
        // = ? and b = 'it''s $y$' with placeholders [x], because the quoted $y$ stays text.
        while (i < source.length()) {
            char c = source.charAt(i);
            // end is used only when c is '$', and it is -1 when no closing '$' follows.
            int end = c == '$' ? source.indexOf('$', i + 1) : -1;
            if (c == '\'') {
                int close = source.indexOf('\'', i + 1);
                // A quote followed directly by another quote is an escaped quote inside the
                // literal, so the search goes on two characters later.
                while (close >= 0 && close + 1 < source.length() && source.charAt(close + 1) == '\'') {
                    close = source.indexOf('\'', close + 2);
                }
                // An unclosed literal runs to the end of the expression.
                close = close < 0 ? source.length() : close + 1;
                prepared.append(source, i, close);
                i = close;
            } else if (end > i + 1) {
                prepared.append('?');
                // A placeholder used twice is recorded twice, once per '?', so the list stays
                // aligned with the parameters.
                input.placeholders.add(source.substring(i + 1, end));
                i = end + 1;
            } else {
                prepared.append(c);
                i++;
            }
        }
        RdmSqlInput sqlInput = new RdmSqlInput(prepared.toString(), false);
        if (columns != null) {
            for (IRdmTableNaturalColumn col : columns) {
                // With an alias provider the column keeps its own name and type in the expression
                // but is written under its alias column's SQL name. Without a provider, or when
                // the provider returns null, the column's own SQL name is used.
                IRdmTableNaturalColumn sqlColumn = aliasProvider == null ? null : aliasProvider.getAlias(col);
                sqlColumn = sqlColumn == null ? col : sqlColumn;
                sqlInput.addColumn(col, col.getName(), toExprType(col.getType()),
                        context.getNamedItemAdapter().adaptColumn(sqlColumn).getSqlName());
            }
        }
        // Placeholders are added in the order of their '?' in the prepared text. Wrapping each one
        // in Placeholder lets the loop below tell it apart from values the compiler found.
        for (String ph : input.placeholders) {
            sqlInput.addParameter(null, new Placeholder(ph));
        }
        RdmSqlCompiler.Result result = new RdmSqlCompiler(new RdmBENodeFactory(context.getDatabaseType()))
                .compile(sqlInput, IRdmParserValueParser.SIMPLE_EXPR_PARSER);
        if (result.isError()) {
            // The message quotes the expression as given, not the prepared text.
            throw new RdmSqlException("Expression '" + expression + "' cannot be compiled: " + result.getMessages());
        }
        String sql = result.getNativeSql();
        List<RdmParserValue> values = result.getValues();
        StringBuilder out = new StringBuilder();
        int v = 0;
        // Each '?' of the native SQL takes the next compiled value in order: a placeholder becomes
        // its named marker, and any other value becomes a plain value marker. A '?' left over once
        // all values are used stays as it is.
        for (int k = 0; k < sql.length(); k++) {
            char c = sql.charAt(k);
            if (c == '?' && v < values.size()) {
                Object value = values.get(v++).getValue();
                out.append(value instanceof Placeholder ? RdmSqlText.placeholderMarker(((Placeholder) value).name) : RdmSqlText.marker(value));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The $name$ placeholders of a native expression, in order of first use.
     */
    public static Collection<String> placeholders(String expression) {
        // Unlike compile, this does not skip quoted literals. A closing '$' ends its pair and the
        // search restarts after it, so $a$b$c$ gives a and c, never b. An empty $$ is skipped, and
        // an unpaired final '$' ends the search.
        RdmSqlInputBuilder b = new RdmSqlInputBuilder();
        if (expression != null) {
            int i = expression.indexOf('$');
            while (i >= 0) {
                int end = expression.indexOf('$', i + 1);
                if (end < 0) {
                    break;
                }
                if (end > i + 1 && !b.placeholders.contains(expression.substring(i + 1, end))) {
                    b.placeholders.add(expression.substring(i + 1, end));
                }
                i = expression.indexOf('$', end + 1);
            }
        }
        return b.placeholders;
    }

    /**
     * The expression type of a column type.
     */
    public static RdmExprType toExprType(RdmColumnType type) {
        // A null type gives null, and every column type not listed below maps to STRING.
        if (type == null) {
            return null;
        }
        switch (type) {
        case INTEGER:
            return RdmExprType.INTEGER;
        case LONG_INTEGER:
            return RdmExprType.LONG_INTEGER;
        case BIG_INTEGER:
            return RdmExprType.BIG_INTEGER;
        case FLOAT:
            return RdmExprType.FLOAT;
        case DATETIME:
            return RdmExprType.DATETIME;
        case DATE:
            return RdmExprType.DATE;
        case BOOLEAN:
            return RdmExprType.BOOLEAN;
        case MNREFERENCES:
            return RdmExprType.MNREFERENCES;
        default:
            return RdmExprType.STRING;
        }
    }

    /**
     * See IRdmStatements.generateNonExistingColumns; taken holds the names (any case) already
     * used and receives the new ones.
     */
    public static IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmSqlContext context, Set<String> taken, Object... namesAndTypes) {
        // namesAndTypes alternates a name and an RdmColumnType. A pair whose second item is not an
        // RdmColumnType fails with ClassCastException.
        if (namesAndTypes == null || namesAndTypes.length % 2 != 0) {
            throw new IllegalArgumentException("Names and types must come in pairs.");
        }
        IRdmTableNaturalColumn[] result = new IRdmTableNaturalColumn[namesAndTypes.length / 2];
        for (int i = 0; i < result.length; i++) {
            // The check against taken is case-sensitive on the lower-cased name, so it only
            // matches lower-case entries of taken.
            String base = String.valueOf(namesAndTypes[2 * i]).toLowerCase(Locale.ROOT);
            RdmColumnType type = (RdmColumnType) namesAndTypes[2 * i + 1];
            String name = base;
            int n = 1;
            // The suffix restarts at 1 for each pair. With id and id1 taken, the base ID gives
            // id2, which is added to taken so that a later ID pair gets id3.
            while (taken.contains(name)) {
                name = base + n++;
            }
            taken.add(name);
            result[i] = context.createColumn(name, type, null);
        }
        return result;
    }

    /**
     * The lower-case names and SQL names of the columns.
     */
    public static Set<String> names(IRdmSqlContext context, Collection<IRdmTableNaturalColumn> columns) {
        // Null entries are skipped. Each column adds its lower-case name and, when the adapter
        // gives one, its lower-case SQL name, so the set can serve as taken for
        // generateNonExistingColumns.
        Set<String> names = new HashSet<>();
        for (IRdmTableNaturalColumn c : columns) {
            if (c != null) {
                names.add(c.getName().toLowerCase(Locale.ROOT));
                String sqlName = context.getNamedItemAdapter().adaptColumn(c).getSqlName();
                if (sqlName != null) {
                    names.add(sqlName.toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    private static class RdmSqlInputBuilder {
        /**
         * Holds placeholder names in order; compile keeps repeats, while placeholders drops them.
         */
        private final java.util.List<String> placeholders = new java.util.ArrayList<>();
    }

    /**
     * Wraps a placeholder name as a parameter value, so after compiling it can be told apart from
     * literal values by its type.
     */
    private static class Placeholder {
        private final String name;

        Placeholder(String name) {
            this.name = name;
        }
    }
}
