/*
 * Wraps one category item and resolves its target (a table, data set, view, nested category or
 * hierarchy) through the operation context. init must run before the getters are used; it sets the
 * field for the first target kind found and reports whether the item should be kept.
 * RdmCategoryProxy discards items whose init returns false. isEmpty counts any resolved table,
 * view, data set or hierarchy as content and, for a nested category, asks that category.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.config.category.RdmCategoryItem;
import com.garnolor.rdm.manager.data.RdmHierarchy;

public class RdmCategoryItemProxy {

    private RdmTableProxy tableProxy;
    private RdmViewProxy viewProxy;
    private RdmCategoryProxy categoryProxy;
    private RdmHierarchy hierarchy;
    private RdmCategoryItem item;
    private RdmDataSetProxy dataSetProxy;

    public RdmDataSetProxy getDataSetProxy() {
        return dataSetProxy;
    }

    public RdmTableProxy getTableProxy() {
        return tableProxy;
    }

    public RdmViewProxy getViewProxy() {
        return viewProxy;
    }

    public RdmCategoryProxy getCategoryProxy() {
        return categoryProxy;
    }

    public RdmHierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * The target kinds are checked in a fixed order and the first non-null one wins. Table, data
     * set and view items return false when the context lookup (called with false) yields null. A
     * nested category always returns true, even when it has no items, because emptiness is checked
     * later by isEmpty. A hierarchy is kept only if its root table resolves, and that table proxy
     * is not stored.
     */
    public boolean init(RdmCategoryItem item, RdmOperationContext context) throws RdmException {
        this.item = item;
        if (item.getTable() != null) {
            return (tableProxy = context.getTable(item.getTable().getName(), false)) != null;
        }
        else if (item.getDataSet() != null) {
            return (dataSetProxy = context.getDataSet(item.getDataSet().getName(), false)) != null;
        }
        else if (item.getView() != null) {
            return (viewProxy = context.getView(item.getView().getName(), false)) != null;
        }
        else if (item.getCategory() != null) {
            categoryProxy = new RdmCategoryProxy(item.getCategory(), context);
        }
        else if (item.getHierarchy() != null) {
            RdmHierarchy hrch = item.getHierarchy();
            RdmTableProxy tp = context.getTable(hrch.getRootTable().getName(), false);
            if (tp == null) {
                return false;
            }
            hierarchy = item.getHierarchy();
        }
        else {
            // An item with none of the five targets is rejected outright instead of being skipped.
            throw new IllegalStateException("Internal error.");
        }

        return true;
    }

    public String getName() {
        return item.getName();
    }

    public String getLabel() {
        return item.getLabel();
    }

    public String getIconHref() {
        return item.getIconHref();
    }

    /**
     * Meaningful only after init returned true. At that point, if no table, view, hierarchy or
     * data set is set, the item is a nested category and categoryProxy is non-null.
     */
    public boolean isEmpty() {
        if (viewProxy != null || tableProxy != null || hierarchy != null || dataSetProxy != null) {
            return false;
        }
        else {
            return categoryProxy.isEmpty();
        }
    }

    public boolean isExpandable() {
        return item.isExpandable();
    }

    public boolean isShowOpened() {
        return item.isShowOpened();
    }

}
