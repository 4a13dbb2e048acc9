package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.function.IRdmFunctionNames;
import com.garnolor.rdm.sql.parser.function.RdmFEFunctionNode;
import com.garnolor.rdm.sql.parser.function.RdmToDateFunction;
import com.garnolor.rdm.sql.parser.function.RdmToDateTimeFunction;

import java.util.Date;

import org.antlr.runtime.tree.Tree;

/**
 * Nodes of the front end (the steps): functions keep their generic names, and toDate, to_date and
 * toDateTime are evaluated at compile time by the context and become values.
 */
public class RdmFENodeFactory extends RdmAbstractNodeFactory {

    private final RdmToDateFunction toDate;

    private final RdmToDateFunction toDateDeprecated;

    private final RdmToDateTimeFunction toDateTime;

    /**
     * The date functions join the front end's shared function registry once; the first context
     * registered stays in use.
     */
    public RdmFENodeFactory(final ISqlCompilerContext context) {
        this.toDate = new RdmToDateFunction(IRdmFunctionNames.TO_DATE, context);
        this.toDateDeprecated = new RdmToDateFunction(IRdmFunctionNames.TO_DATE_DEPRECATED, context);
        this.toDateTime = new RdmToDateTimeFunction(IRdmFunctionNames.TO_DATETIME) {

            @Override
            protected Date toDateTime(String inputDate, String inputFormat) {
                return context.toDateTime(inputDate, inputFormat);
            }
        };
    }

    @Override
    protected IRdmSqlNode createFunctionNode(String name, Tree tree) {
        return new RdmFEFunctionNode(name, tree)
                .register(IRdmFunctionNames.TO_DATE, toDate)
                .register(IRdmFunctionNames.TO_DATE_DEPRECATED, toDateDeprecated)
                .register(IRdmFunctionNames.TO_DATETIME, toDateTime);
    }
}
