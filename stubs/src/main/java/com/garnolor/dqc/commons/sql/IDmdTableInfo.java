// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.IDmdTableInfo.
package com.garnolor.dqc.commons.sql;

import java.util.Collection;

/**
 * A table as the database metadata describes it.
 */
public interface IDmdTableInfo {

    String getTableName();

    /**
     * @return the columns in their position order
     */
    Collection<IDmdColumn> getColumns();

    /**
     * @return the column, its name compared without regard to case, or null
     */
    IDmdColumn getColumnByName(String name);

    /**
     * @return the primary key columns in key order, or null when the table has no primary key
     */
    Collection<IDmdPrimaryKey> getPrimaryKey();
}
