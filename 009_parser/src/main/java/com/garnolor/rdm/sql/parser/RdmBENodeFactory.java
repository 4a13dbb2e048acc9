package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.function.RdmBEFunctionNodeFactory;

import org.antlr.runtime.tree.Tree;

/**
 * Nodes of the back end (the server): functions written in the SQL of the database.
 */
public class RdmBENodeFactory extends RdmAbstractNodeFactory {

    private final RdmExprDatabaseType databaseType;

    public RdmBENodeFactory(RdmExprDatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    @Override
    protected IRdmSqlNode createFunctionNode(String name, Tree tree) {
        return RdmBEFunctionNodeFactory.getFunctionNode(databaseType, name, tree);
    }
}
