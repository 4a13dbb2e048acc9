/*
 * Builds a generator that computes the next column value inside the database with one SQL query.
 * The query takes the maximum of the column across the entity's main, edit and history tables,
 * each optionally filtered by the where expression and converted to a number by a template. It
 * then returns start when there is no maximum and maximum plus increment otherwise, optionally
 * converted back through a second template. Every setting is read from this object at each
 * generate call.
 */
package com.garnolor.rdm.manager.config.generators;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.utils.RdmUtil;

import org.stringtemplate.v4.ST;

/**
 * Column value generator
 */
public class RdmMaxDbGeneratorConfig implements IRdmColumnValueGeneratorConfig {
    /**
     * When null, the column is used as it is; otherwise the template's expression attribute is
     * filled with a. followed by the column.
     */
    private String longNumberExtractorSqlExpressionTemplate;
    private String whereExpression;
    /**
     * With both defaults the values run 1, 2, 3: with no rows the query yields 1, and with a
     * maximum of 41 it yields 42.
     */
    private Long start = 1L;
    private Long increment = 1L;
    /**
     * Applied to the whole final case expression; null leaves the result as the case computes it.
     */
    private String fromLongNumberExpressionTemplate;
    private String suffix;

    public String getFromLongNumberExpressionTemplate() {
        return fromLongNumberExpressionTemplate;
    }

    public void setFromLongNumberExpressionTemplate(final String fromLongNumberExpressionTemplate) {
        this.fromLongNumberExpressionTemplate = fromLongNumberExpressionTemplate;
    }

    /**
     * @return value generated when no record has a value yet; later values are max + increment
     */
    public Long getStart() {
        return start;
    }

    public void setStart(final Long start) {
        this.start = start;
    }

    /**
     * @return Template of sql expression, that transforms this column type into number. The parameter of the template is the name of the column
     * - e.g. 'cast($expression$ as bigint)'
     */
    public String getLongNumberExtractorSqlExpressionTemplate() {
        return longNumberExtractorSqlExpressionTemplate;
    }

    public void setLongNumberExtractorSqlExpressionTemplate(final String longNumberExtractorSqlExpression) {
        this.longNumberExtractorSqlExpressionTemplate = longNumberExtractorSqlExpression;
    }

    /**
     * Optional expression for where clause of select max
     */
    public String getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(final String whereExpression) {
        this.whereExpression = whereExpression;
    }

    /**
     * Optional suffix
     */
    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }

    @Override
    public IRdmColumnValueGenerator createGenerator(final IRdmTableNaturalColumn column, final RdmPhysicalDescriptionsForEntity physicalTable, final IRdmPersistenceLayer persistenceLayer) {
        return new IRdmColumnValueGenerator() {
            @Override
            public Object generate(final IRdmTransaction tran) {
                IRdmSqlBuilder b = tran.createSqlBuilder();

                // Builder b itself ends up holding the maximum query. The same where text is added
                // to each of the three subselects, so the filter must be valid for all three
                // tables. union all keeps duplicates, which does not change the maximum.
                IRdmSqlBuilder maxSelect = b.append("select max(").append(createToNumberExpression(b.createBuilder().append("a.").append(column).getText()))
                        .append(") as ").append(column)
                        .append(" from (select ").append(column).append(" from ").append(physicalTable.getTable()).append(createWhereExpression())
                        .append(" union all ")
                        .append("select ").append(column).append(" from ").append(physicalTable.getEditTable()).append(createWhereExpression())
                        .append(" union all ")
                        .append("select ").append(column).append(" from ").append(physicalTable.getHistoryTable()).append(createWhereExpression())
                        .append(") a ");

                // Wraps the maximum query as subquery a, so the outer case sees a single row whose
                // column may be null.
                IRdmSqlBuilder incSelect = createIncrementSelect(maxSelect, column, b);
                IRdmSelect select = tran.createSelect(incSelect, new IRdmTableNaturalColumn[]{column}, null);
                select.createDirectSqlFilter();
                // An aggregate without group by returns exactly one row even when the tables are
                // empty, so get(0) exists, and the value is read back under the column's own name
                // through the as alias.
                return ((IRdmRow) select.select().get(0)).getValue(column);
            }

            private IRdmSqlBuilder createIncrementSelect(final IRdmSqlBuilder maxSelect, final IRdmTableNaturalColumn column, final IRdmSqlBuilder b) {
                IRdmSqlBuilder b1 = b.createBuilder();

                // start goes in through the builder's long appender, while increment is joined as
                // text. With start 1 and increment 5, the middle reads case when a. and the column
                // is null then 1, else that column + 5 end.
                return b1.append("select ").append(createFromNumberExpression(b1.createBuilder().append(" case when a.").append(column).append(" is null then ")
                        .append(start, IRdmSqlBuilder.LONG_APPENDER).append(" else a.").append(column).append(" + ").append(increment + " end ").getText()))
                        .append(" as ").append(column)
                        .append("  from (").append(maxSelect).append(") a");
            }

            private String createWhereExpression() {
                if (whereExpression == null) {
                    return "";
                }
                // The leading space lets the clause follow the table name directly; null gives an
                // empty string and no filter.
                return " where " + whereExpression;
            }

            private String createFromNumberExpression(String expression) {
                if (fromLongNumberExpressionTemplate == null) {
                    return expression;
                }
                // The template is parsed again on every call and rendered with the given text as
                // its expression attribute.
                ST t = RdmUtil.createST(fromLongNumberExpressionTemplate);
                t.add("expression", expression);
                return t.render();
            }

            private String createToNumberExpression(String expression) {
                if (longNumberExtractorSqlExpressionTemplate == null) {
                    return expression;
                }
                ST t = RdmUtil.createST(longNumberExtractorSqlExpressionTemplate);
                t.add("expression", expression);
                return t.render();
            }
        };
    }

    public Long getIncrement() {
        return increment;
    }

    public void setIncrement(final Long increment) {
        this.increment = increment;
    }
}
