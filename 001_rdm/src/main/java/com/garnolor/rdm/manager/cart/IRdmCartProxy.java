/*
 * Cart operations that take no arguments, bound to a caller's context.
 */
package com.garnolor.rdm.manager.cart;

public interface IRdmCartProxy {
    void clearCart();

    Long getCartElementsCount();
}
