/*
 * Contract for a per-user, per-entity cart. It covers adding and removing the rows a bulk selector
 * picks, clearing and counting the cart, checking given ids against it, and exposing its ids as an
 * auxiliary table.
 */
package com.garnolor.rdm.manager.cart;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.persistence.IRdmCartSpi;

import java.util.Collection;
import java.util.Set;

public interface IRdmCart {

    void addToCart(RdmBulkOperationSelector selector, RdmSession session, String entityName);

    void removeFromCart(RdmBulkOperationSelector selector, RdmSession session, String entityName);

    void clearCart(RdmSession session, String entityName);

    Long getCartElementsCount(RdmSession session, String entityName);

    /**
     * The parameter order differs from the other methods: ids come first and the session comes
     * last.
     */
    Set<Long> checkInCart(Collection<Long> ids, String entityName, RdmSession session);

    IRdmCartIdsProvider createIdsProvider(RdmSession session, String entityName);

    IRdmCartSpi getCartSpi();

    /**
     * Defers building the cart-ids table until a caller supplies the transaction it should be
     * created in.
     */
    interface IRdmCartIdsProvider {
        IRdmAuxiliaryGpksTableHandle createIdsAux(IRdmTransaction tran);
    }

}
