/*
 * Builds one select that joins several sub-selects, each wrapped in parentheses under the alias j
 * plus its position, starting with j0 for the main select given to the constructor. Each part
 * added later by appendJoin names, for every join column, the earlier part and column it is
 * matched with. Every requested column gets an alias column named after its SQL name and made
 * unique through one set shared by all parts, and getAliasColumn reads it back. appendTo writes
 * the select list, then the from clause with its joins, copying each part's parameters in part
 * order.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * select j0.c as c, j1.c as c1, ... from (main) j0 left join (second) j1 on j0.fk = j1.pk and ...
 * Every column of every part is returned under an alias column no other part uses.
 */
public class RdmSqlJoinSelectBuilder implements IRdmStatements.IRdmSqlJoinSelectBuilder {
    private final IRdmSqlContext context;
    private final List<Join> joins = new ArrayList<>();
    /**
     * Lower-case alias names used so far by any part. Each Join constructor adds to it, so later
     * parts get suffixed names: if j0 and j1 both return id, their alias columns are id and id1.
     */
    private final Set<String> takenAliases = new HashSet<>();

    public RdmSqlJoinSelectBuilder(IRdmSqlContext context, IRdmStatements.IRdmSqlSelectBuilder main, Collection<IRdmTableNaturalColumn> columns,
            Collection<RdmSelectParameter> parameters) {
        this.context = context;
        // The main part has no join columns, so appendTo writes it first, without a join keyword
        // or an on clause.
        joins.add(new Join(main, parameters, null, columns, null, false, false));
    }

    @Override
    public IRdmStatements.IRdmSqlJoin appendJoin(IRdmStatements.IRdmSqlSelectBuilder select, Collection<RdmSelectParameter> parameters,
            Collection<IRdmStatements.RdmJoinColumnPair> joinColumns, Collection<IRdmTableNaturalColumn> columns,
            IRdmAdditionalCondition additionalCondition, boolean outer, boolean nullsEqual) {
        Join j = new Join(select, parameters, joinColumns, columns, additionalCondition, outer, nullsEqual);
        joins.add(j);
        return j;
    }

    @Override
    public IRdmStatements.IRdmSqlJoin getMainJoin() {
        return joins.get(0);
    }

    @Override
    public void appendTo(IRdmStatements.IRdmSqlSelectBuilder b) {
        // The select list goes part by part in the order the parts were added, and within a part
        // in the order of its columns. Each entry reads alias.column as aliasColumn.
        b.append("select ");
        boolean first = true;
        for (Join j : joins) {
            for (Map.Entry<IRdmTableNaturalColumn, IRdmTableNaturalColumn> e : j.aliases.entrySet()) {
                b.append(first ? "" : ", ").append(j.alias).append(".").append(e.getKey()).append(" as ").append(e.getValue());
                first = false;
            }
        }
        b.append(" from ");
        for (Join j : joins) {
            // Any part with join columns, even an empty collection of them, gets a join keyword
            // and an on clause.
            if (j.joinColumns != null) {
                b.append(j.outer ? " left join " : " inner join ");
            }
            b.append("(").append(j.select.getText()).append(") ").append(j.alias);
            // Parameters are added right after the part's text, so they follow the order of the
            // parts in the from clause.
            for (RdmSelectParameter p : j.parameters()) {
                b.getParameters().add(p);
            }
            if (j.joinColumns != null) {
                b.append(" on ");
                boolean firstCondition = true;
                for (IRdmStatements.RdmJoinColumnPair pair : j.joinColumns) {
                    b.append(firstCondition ? "" : " and ");
                    firstCondition = false;
                    IRdmSqlBuilder left = b.createBuilder();
                    // The left side is the column of the earlier part the pair names; the right
                    // side is this part's own column.
                    pair.getJoin().appendColumn(left, pair.getJoinColumn(), j);
                    IRdmSqlBuilder right = b.createBuilder();
                    j.appendColumn(right, pair.getColumn(), j);
                    // With nullsEqual the context writes its null-safe comparison, so two nulls
                    // match, which a plain = never does.
                    if (j.nullsEqual) {
                        context.appendNullSafeEquals(b, left, right);
                    } else {
                        b.append(left).append(" = ").append(right);
                    }
                }
                if (j.additionalCondition != null) {
                    IRdmSqlBuilder extra = b.createBuilder();
                    // The condition is written only when its append returns true. It is wrapped in
                    // parentheses and joined by and when a column condition came before it.
                    if (j.additionalCondition.append(extra, j)) {
                        b.append(firstCondition ? "(" : " and (").append(extra).append(")");
                        firstCondition = false;
                    }
                }
                // When no condition was written, the on clause gets 1=1 so it is never empty.
                if (firstCondition) {
                    b.append("1=1");
                }
            }
        }
    }

    private class Join implements IRdmStatements.IRdmSqlJoin {
        private final IRdmStatements.IRdmSqlSelectBuilder select;
        private final Collection<RdmSelectParameter> givenParameters;
        private final Collection<IRdmStatements.RdmJoinColumnPair> joinColumns;
        private final IRdmAdditionalCondition additionalCondition;
        private final boolean outer;
        private final boolean nullsEqual;
        private final String alias;
        /**
         * Maps each requested column to its alias column in the order given. A column listed twice
         * keeps the second alias, though both names stay taken.
         */
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> aliases = new LinkedHashMap<>();

        Join(IRdmStatements.IRdmSqlSelectBuilder select, Collection<RdmSelectParameter> parameters,
                Collection<IRdmStatements.RdmJoinColumnPair> joinColumns, Collection<IRdmTableNaturalColumn> columns,
                IRdmAdditionalCondition additionalCondition, boolean outer, boolean nullsEqual) {
            this.select = select;
            this.givenParameters = parameters;
            this.joinColumns = joinColumns;
            this.additionalCondition = additionalCondition;
            this.outer = outer;
            this.nullsEqual = nullsEqual;
            // joins.size() is read before this part is added, so the main part is j0 and the next
            // part j1.
            this.alias = "j" + joins.size();
            if (columns != null) {
                for (IRdmTableNaturalColumn c : columns) {
                    aliases.put(c, RdmSqlExpressions.generateNonExistingColumns(context, takenAliases,
                            context.getNamedItemAdapter().adaptColumn(c).getSqlName(), c.getType())[0]);
                }
            }
        }

        /**
         * The given parameters, or else those of the select.
         */
        Collection<RdmSelectParameter> parameters() {
            // An empty given collection counts as none, so the select's own parameters are used.
            return givenParameters != null && !givenParameters.isEmpty() ? givenParameters : select.getParameters();
        }

        @Override
        public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmStatements.IRdmSqlJoin context) {
            // The column is written under its own SQL name, qualified by the part alias. The alias
            // column is not used, and the context argument is ignored.
            b.append(alias).append(".").append(column);
        }

        @Override
        public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
            IRdmTableNaturalColumn a = aliases.get(column);
            if (a == null) {
                // Only columns passed when the part was created have alias columns.
                throw new IllegalArgumentException("Column " + column.getName() + " is not returned by join part " + alias + ".");
            }
            return a;
        }
    }
}
