/*
 * Contract for returning a page chosen by start and count, after ordering and filtering, with
 * totalCount used for the count.
 */
package com.garnolor.rdm.manager.model.filter;

import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter.Order;

import java.util.Collection;

public interface IRdmModelFilterProcessor<T> {
    Collection<T> process(int start, int count, Collection<Order> orders, RdmTableFilter filter, long[] totalCount);

}
