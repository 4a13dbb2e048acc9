/*
 * Cart operations scoped to one entity. Rows are chosen by ids, a table filter and a selection
 * mode. Rows can also be searched or counted with the cart taken into account.
 */
package com.garnolor.rdm.manager.cart;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.proxy.RdmResultSetProxy;

import java.util.Collection;
import java.util.Set;

public interface IRdmEntityCartProxy extends IRdmCartProxy {
    void addToCart(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo mode);

    void removeFromCart(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo mode);

    Set<Long> checkInCartPresence(Collection<Long> ids);

    /**
     * outCount is an array that the implementation hands on unchanged to the entity's row search.
     */
    RdmResultSetProxy findRows(int start, int count, RdmTableFilter tableFilter, RdmRowSelectionInfo mode, long[] outCount) throws RdmException;

    Long countRows(RdmRowSelectionInfo mode, RdmTableFilter tableFilter) throws RdmException;
}
