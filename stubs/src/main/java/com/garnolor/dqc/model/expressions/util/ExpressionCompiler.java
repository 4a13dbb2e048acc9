// Stand-in of the plan engine's ExpressionCompiler: compiles expressions over record sources. The
// language and evaluator are those of the expression library's replacement
// (com.garnolor.dqc.expressions.compile.ExpressionParser); only the column access is for records.
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.compile.ExpressionParser;
import com.garnolor.dqc.expressions.model.elements.AbstractGeneralExpression;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IDotSource;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;

/**
 * Compiler over a dot source provider: "column" names a column of the default source, and
 * "source.column" one of a named source. Columns match by exact name first, then ignoring case, and
 * are read by their position in the source format's column list.
 */
public class ExpressionCompiler implements IExpressionCompiler {

    private final IDotSourceProvider sourceProvider;

    public ExpressionCompiler(IDotSourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    /**
     * @param resultType type the expression must evaluate to, or null for any
     * @throws ExpressionConfigException on a syntax error, an unknown name, mismatched types or a
     *                                   result of another type
     */
    @Override
    public IExpression compile(String expression, DataTypeEnum resultType) throws ExpressionConfigException {
        AbstractGeneralExpression root = ExpressionParser.parse(expression, this::resolve);
        if (resultType != null && root.getDataType() != null && root.getDataType() != resultType) {
            throw new ExpressionConfigException("expression '" + expression + "' evaluates to " + root.getDataType()
                    + ", not " + resultType);
        }
        return context -> records -> root.evaluate(records);
    }

    private ColumnValue resolve(String sourceName, String columnName) throws ExpressionConfigException {
        IDotSource source = sourceName == null ? sourceProvider.getDefaultSource() : sourceProvider.getSource(sourceName);
        if (source == null) {
            throw new ExpressionConfigException("unknown source '" + sourceName + "'");
        }
        ColumnInfo[] columns = source.getRecordFormat().getColumns();
        int pos = -1;
        for (int i = 0; i < columns.length && pos < 0; i++) {
            if (columns[i].getName().equals(columnName)) {
                pos = i;
            }
        }
        for (int i = 0; i < columns.length && pos < 0; i++) {
            if (columns[i].getName().equalsIgnoreCase(columnName)) {
                pos = i;
            }
        }
        if (pos < 0) {
            throw new ExpressionConfigException("unknown column '" + (sourceName == null ? "" : sourceName + ".") + columnName + "'");
        }
        final int position = pos;
        int order = sourceProvider.getSourceOrder(source.getSourceIdentificationName());
        return new ColumnValue(sourceName, columns[pos].getName(), columns[pos].getType().toEnum(), order,
                input -> ((IRecord) input).internalGet(position));
    }
}
