/*
 * Exposes clear and count for the cart of the context's current security user. It passes a null
 * entity name to the shared cart.
 */
package com.garnolor.rdm.manager.cart;

import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.proxy.RdmOperationContext;

public class RdmCartProxy implements IRdmCartProxy {

    private final RdmOperationContext context;
    private final IRdmCart cart;

    /**
     * Only the context and cart are stored; the session is looked up from the context on each
     * call.
     */
    public RdmCartProxy(RdmOperationContext context, IRdmCart cart, RdmSecurityUserInstance user) {
        this.context = context;
        this.cart = cart;
    }

    public void clearCart() {
        // Passes null as the entity name, where RdmEntityCartProxy passes its entity's name.
        cart.clearCart(context.getSecurityUser().getSession(), null);
    }

    public Long getCartElementsCount() {
        return cart.getCartElementsCount(context.getSecurityUser().getSession(), null);
    }
}
