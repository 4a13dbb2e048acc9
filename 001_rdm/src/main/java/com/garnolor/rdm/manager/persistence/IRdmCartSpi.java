/*
 * A per-user cart of row ids kept in one physical table, exposed through getTable with its row-id,
 * table-name and username columns. ensureTables takes the startup context. Adding, removing,
 * clearing, checking and counting take a username and a physical table name and work inside a
 * transaction the caller supplies.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.Collection;
import java.util.Set;

public interface IRdmCartSpi {

    void ensureTables(IRdmApplicationStartupContext ctx);

    /**
     * The ids to add or remove come as an auxiliary gpks table handle, while checkInCart takes
     * them as a plain collection and answers with a set.
     */
    void addToCart(CaseCapableString username, String physicalTableName, IRdmAuxiliaryGpksTableHandle gpks, IRdmTransaction transaction);

    void removeFromCart(CaseCapableString username, String physicalTableName, IRdmAuxiliaryGpksTableHandle gpks, IRdmTransaction transaction);

    //clear user cart for this physical table
    void clearCart(CaseCapableString username, String physicalTableName, IRdmTransaction transaction);

    Set<Long> checkInCart(CaseCapableString username, String physicalTableName, Collection<Long> gpks, IRdmTransaction transaction);

    Long getCartElementsCount(CaseCapableString username, String tableName, IRdmTransaction transaction);

    /**
     * Unlike createIdsAux, this needs no transaction: it returns an SQL builder, with the cart
     * table alias chosen by the caller.
     */
    IRdmSqlBuilder createIdsSelect(String cartTableAlias, CaseCapableString username);

    /**
     * create auxiliary table containing all ids of specified table in user cart
     *
     * @param tran
     * @param username
     * @param physicalTableName
     */
    IRdmAuxiliaryGpksTableHandle createIdsAux(IRdmTransaction tran, CaseCapableString username, String physicalTableName);

    /**
     * physical table of the cart
     */
    IRdmPersistenceLayer.IRdmPhysicalTable getTable();

    IRdmTableNaturalColumn getRowIdColumn();

    IRdmTableNaturalColumn getTableColumn();

    IRdmTableNaturalColumn getUsernameColumn();

}
