package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilderNamedItemAdapter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.util.List;

/**
 * What the builders, selects and filters of this package need from the persistence layer.
 */
public interface IRdmSqlContext {
    /**
     * SQL names of columns and tables.
     */
    IRdmSqlBuilderNamedItemAdapter getNamedItemAdapter();

    /**
     * Binds and reads values per column type.
     */
    IRdmDataSource.IRdmAccessStrategyOverrider getAccessStrategyOverrider();

    /**
     * A column belonging to no table (aliases, generated columns); its SQL name is its name.
     */
    IRdmTableNaturalColumn createColumn(String name, RdmColumnType type, Integer size);

    /**
     * The database expressions are compiled for.
     */
    RdmExprDatabaseType getDatabaseType();

    /**
     * Whether the column is a primary key column of its table: IRdmRow reads its value 0 as null.
     */
    boolean isPrimaryKey(IRdmTableNaturalColumn column);

    ILogger getLogger();

    /**
     * Writes the paged query in the database's form: query (without order) ordered by orderBy
     * (null for none) from the row offset on, count rows (negative: all); the values of the '?'s
     * it writes are added to parameters.
     */
    void appendPaged(IRdmSqlBuilder out, IRdmSqlBuilder query, IRdmSqlBuilder orderBy, int offset, int count,
            List<IRdmSelect.RdmSelectParameter> parameters);

    /**
     * Writes left = right where two nulls are equal too, in the database's form.
     */
    void appendNullSafeEquals(IRdmSqlBuilder b, IRdmSqlBuilder left, IRdmSqlBuilder right);
}
