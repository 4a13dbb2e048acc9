// Replacement for the expression library's GeneralExpressionCompiler: compiles expressions over the
// sources of an IObjectSourceProvider (grammar in ExpressionParser).
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Compiler over an object source provider. "column" names a column of the default source (or,
 * when that has none of the name, of the first other source that has it); "source.column" names a
 * column of a named source. Columns match by exact name first, then ignoring case. A column is
 * read from the evaluation input at its source's order through the source format's binding.
 */
public class GeneralExpressionCompiler implements IGeneralExpressionCompiler {

    private final IObjectSourceProvider sourceProvider;

    private GeneralExpressionCompiler(IObjectSourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    public static IGeneralExpressionCompiler createCompiler(IObjectSourceProvider sourceProvider) {
        return new GeneralExpressionCompiler(sourceProvider);
    }

    @Override
    public IGeneralExpression compileWithException(String expression) throws ExpressionConfigException {
        return ExpressionParser.parse(expression, this::resolve);
    }

    @Override
    public GeneralCompileResult compile(String expression, boolean throwOnError) {
        try {
            return new GeneralCompileResult(compileWithException(expression), null);
        } catch (ExpressionConfigException e) {
            if (throwOnError) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            return new GeneralCompileResult(null, e);
        }
    }

    private ColumnValue resolve(String sourceName, String columnName) throws ExpressionConfigException {
        if (sourceName != null) {
            IObjectSource source = sourceProvider.getSource(sourceName);
            if (source == null) {
                throw new ExpressionConfigException("unknown source '" + sourceName + "'");
            }
            ColumnValue column = findColumn(source, sourceName, columnName);
            if (column == null) {
                throw new ExpressionConfigException("unknown column '" + sourceName + "." + columnName + "'");
            }
            return column;
        }
        IObjectSource defaultSource = sourceProvider.getDefaultSource();
        ColumnValue column = defaultSource == null ? null : findColumn(defaultSource, null, columnName);
        IObjectSource[] sources = sourceProvider.getSources();
        for (int i = 0; column == null && sources != null && i < sources.length; i++) {
            if (sources[i] != defaultSource) {
                column = findColumn(sources[i], null, columnName);
            }
        }
        if (column == null) {
            throw new ExpressionConfigException("unknown column '" + columnName + "'");
        }
        return column;
    }

    private ColumnValue findColumn(IObjectSource source, String sourceName, String columnName) {
        IObjectFormat format = source.getRecordFormat();
        ObjectAttributeInfo info = format.getColumnByName(columnName);
        if (info == null && format.getColumns() != null) {
            for (ObjectAttributeInfo candidate : format.getColumns()) {
                if (candidate.getName().equalsIgnoreCase(columnName)) {
                    info = candidate;
                    break;
                }
            }
        }
        if (info == null) {
            return null;
        }
        IObjectAttributeAccessor accessor = format.createBinding(info.getName());
        int order = sourceProvider.getSourceOrder(source.getSourceIdentificationName());
        return new ColumnValue(sourceName, info.getName(), info.getType().toEnum(), order,
                input -> accessor.get((IObject) input));
    }
}
