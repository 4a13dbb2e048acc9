/*
 * Implements the cart by delegating to an SPI keyed by the session's user name and the entity
 * name. Every method except getCartSpi and createIdsProvider opens its own transaction from the
 * persistence layer and runs a single SPI call inside it. add and remove first write the
 * selector's ids into an auxiliary table within that same transaction, then pass the table handle
 * to the SPI.
 */
package com.garnolor.rdm.manager.cart;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.persistence.IRdmCartSpi;

import java.util.Collection;
import java.util.Set;

public class RdmCart implements IRdmCart {

    private final IRdmCartSpi spi;
    private final IRdmPersistenceLayer persistence;

    public RdmCart(IRdmCartSpi cartSpi, IRdmPersistenceLayer persistence) {
        this.spi = cartSpi;
        this.persistence = persistence;
    }

    @Override
    public void addToCart(final RdmBulkOperationSelector selector, final RdmSession session, final String entityName) {
        persistence.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {

            @Override
            public Void run(IRdmTransaction tran) {
                // The handle is created and consumed inside one transaction, so the filled ids and
                // the cart update commit or fail together.
                IRdmAuxiliaryGpksTableHandle handle = selector.fillIdsIntoAuxTable(tran, session);
                spi.addToCart(session.getUsername(), entityName, handle, tran);
                return null;
            }
        });
    }

    @Override
    public void removeFromCart(final RdmBulkOperationSelector selector, final RdmSession session, final String entityName) {
        persistence.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {

            @Override
            public Void run(IRdmTransaction tran) {
                // This mirrors addToCart: the same selector fill happens first, then the SPI
                // removes the rows the handle covers.
                IRdmAuxiliaryGpksTableHandle handle = selector.fillIdsIntoAuxTable(tran, session);
                spi.removeFromCart(session.getUsername(), entityName, handle, tran);
                return null;
            }
        });
    }

    @Override
    public void clearCart(final RdmSession session, final String entityName) {
        persistence.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {

            @Override
            public Void run(IRdmTransaction tran) {
                // entityName is passed on as given; RdmCartProxy calls this method with null.
                spi.clearCart(session.getUsername(), entityName, tran);
                return null;
            }
        });
    }

    @Override
    public Set<Long> checkInCart(final Collection<Long> ids, final String entityName, final RdmSession session) {
        // The runner's return value, the subset the SPI reports as present, is returned to the
        // caller.
        return persistence.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Set<Long>>() {

            @Override
            public Set<Long> run(IRdmTransaction tran) {
                return spi.checkInCart(session.getUsername(), entityName, ids, tran);
            }
        });
    }

    @Override
    public Long getCartElementsCount(final RdmSession session, final String entityName) {
        // The count comes back as a boxed Long from the SPI through the transaction runner.
        return persistence.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Long>() {

            @Override
            public Long run(IRdmTransaction tran) {
                return spi.getCartElementsCount(session.getUsername(), entityName, tran);
            }
        });
    }

    @Override
    public IRdmCartSpi getCartSpi() {
        return spi;
    }

    @Override
    public IRdmCartIdsProvider createIdsProvider(final RdmSession session, final String entityName) {
        // No transaction is opened here; the provider captures the session and entity, and the
        // caller's transaction is used when createIdsAux runs.
        return new IRdmCartIdsProvider() {
            @Override
            public IRdmAuxiliaryGpksTableHandle createIdsAux(IRdmTransaction tran) {
                return spi.createIdsAux(tran, session.getUsername(), entityName);
            }
        };
    }
}
