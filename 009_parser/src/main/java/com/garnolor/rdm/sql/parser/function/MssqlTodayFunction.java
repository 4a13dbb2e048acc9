package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.List;

public class MssqlTodayFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

    public MssqlTodayFunction() {
        // Declared as returning DATE and taking no arguments. The SQL output ignores the
        // children.
        super(RdmExprType.DATE, IRdmFunctionNames.TODAY);
    }

    @Override
    public void toString(StringBuilder b, List<IRdmSqlNode> children) {
        // Casting GETDATE() to Date drops the time part.
        b.append("CAST( GETDATE() AS Date)");
    }
}
