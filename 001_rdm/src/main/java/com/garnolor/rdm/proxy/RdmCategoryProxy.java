/*
 * Builds proxies for a category's items when it is constructed, keeping only those whose init
 * succeeds. Because a nested category item builds its own RdmCategoryProxy inside init, the whole
 * category tree is resolved at construction time.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.config.category.RdmCategory;
import com.garnolor.rdm.config.category.RdmCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class RdmCategoryProxy {

    private final List<RdmCategoryItemProxy> itemsProxies = new ArrayList<RdmCategoryItemProxy>();

    private final RdmCategory category;

    public RdmCategoryProxy(RdmCategory category, RdmOperationContext context) throws RdmException {
        this.category = category;
        for (RdmCategoryItem item : category.getItems()) {
            RdmCategoryItemProxy itemProxy = new RdmCategoryItemProxy();
            if (itemProxy.init(item, context)) {
                getItemsProxies().add(itemProxy);
            }
        }
    }

    /**
     * Returns the internal mutable list, not a copy.
     */
    public List<RdmCategoryItemProxy> getItemsProxies() {
        return itemsProxies;
    }

    public String getName() {
        return category.getName();
    }

    /**
     * A category with no kept items, or only nested categories that are themselves empty, counts
     * as empty.
     */
    public boolean isEmpty() {
        for (RdmCategoryItemProxy item : getItemsProxies()) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

}
