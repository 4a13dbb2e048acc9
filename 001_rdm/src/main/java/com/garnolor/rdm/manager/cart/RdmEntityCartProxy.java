/*
 * Binds a shared cart to one entity and to the session of the context's security user. The session
 * is read from the context on every call. addToCart and removeFromCart turn ids, filter and mode
 * into a bulk selector through the entity, then let the cart run the change in a transaction.
 * findRows and countRows give the entity a cart ids provider, so its own query can obtain the
 * cart's ids as an auxiliary table inside its transaction.
 */
package com.garnolor.rdm.manager.cart;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.proxy.RdmEntityProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmResultSetProxy;

import java.util.Collection;
import java.util.Set;

public class RdmEntityCartProxy implements IRdmEntityCartProxy {

    private final RdmOperationContext context;
    private final IRdmCart cart;
    private final RdmEntityProxy entity;

    public RdmEntityCartProxy(RdmOperationContext context, IRdmCart cart, RdmEntityProxy entity) {
        this.entity = entity;
        this.context = context;
        this.cart = cart;
    }

    @Override
    public Set<Long> checkInCartPresence(Collection<Long> ids) {
        // Only the entity name and session are added here; the presence check runs in its own cart
        // transaction.
        return cart.checkInCart(ids, entity.getEntityName(), context.getSecurityUser().getSession());
    }

    @Override
    public void addToCart(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo mode) {
        // The selector is built by the entity from ids, filter and mode, with null as the third
        // argument; the cart fills the aux table from it later.
        RdmBulkOperationSelector selector = entity.createSelector(ids, filter, null, mode);
        cart.addToCart(selector, context.getSecurityUser().getSession(), entity.getEntityName());
    }

    @Override
    public void removeFromCart(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo mode) {
        RdmBulkOperationSelector selector = entity.createSelector(ids, filter, null, mode);
        // This builds the same selector as addToCart, so add and remove pick rows by identical
        // rules.
        cart.removeFromCart(selector, context.getSecurityUser().getSession(), entity.getEntityName());
    }

    @Override
    public void clearCart() {
        cart.clearCart(context.getSecurityUser().getSession(), entity.getEntityName());
    }

    @Override
    public Long getCartElementsCount() {
        return cart.getCartElementsCount(context.getSecurityUser().getSession(), entity.getEntityName());
    }

    @Override
    public RdmResultSetProxy findRows(int start, int count, RdmTableFilter tableFilter, RdmRowSelectionInfo mode, long[] outCount) throws RdmException {
        // Creating the provider touches no database; the ids table is built only when the entity
        // calls createIdsAux with its transaction.
        IRdmCart.IRdmCartIdsProvider cartIdsProvider = cart.createIdsProvider(context.getSecurityUser().getSession(), entity.getEntityName());
        return entity.findRows(start, count, tableFilter, mode, outCount, cartIdsProvider);
    }

    @Override
    public Long countRows(RdmRowSelectionInfo mode, RdmTableFilter tableFilter) throws RdmException {
        IRdmCart.IRdmCartIdsProvider cartIdsProvider = cart.createIdsProvider(context.getSecurityUser().getSession(), entity.getEntityName());
        // The count uses the same cart-ids provider as findRows, so both see the cart's contents
        // the same way.
        return entity.countRows(mode, tableFilter, cartIdsProvider);
    }

}
