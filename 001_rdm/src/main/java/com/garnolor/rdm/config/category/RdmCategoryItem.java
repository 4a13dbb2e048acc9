/*
 * Resolves one category entry to a nested category, table, view, hierarchy or data set taken from
 * the configuration container. It then copies the entry's icon, label and opened flag from its
 * config. A label from the config wins over the object's own label, and getLabel falls back to
 * getName when no label remains.
 */
package com.garnolor.rdm.config.category;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.config.category.RdmAbstractCategoryItem;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemCategoryConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemConfig;
import com.garnolor.rdm.manager.config.replacements.ConfigReplacementProcessor;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.model.view.RdmView;

public class RdmCategoryItem {

	private String label;

	private String iconHref;

	private RdmTable table;
	private RdmView view;
	private RdmSqlDataSet dataSet;
	private RdmHierarchy hierarchy;
	private RdmCategory category;
	private boolean expandable = false;
	private boolean showOpened = false;
	
	private final ConfigReplacementProcessor processor;

	/**
	 * Builds the nested category and then passes a null object label, so the label can only come
	 * from the config; expandable stays false here.
	 */
	public RdmCategoryItem(RdmCategoryItemCategoryConfig category, IRdmConfigurationContainer manager)
			throws RdmExecException {
		super();
		this.category = new RdmCategory(category, manager);
		this.processor = manager.getConfigReplacementProcessor();
		setupItemValues(category, null);
	}


	public RdmCategoryItem(RdmCategoryItemConfig itemConfig, IRdmConfigurationContainer manager)
      throws RdmExecException {
    RdmAbstractCategoryItem aItem = null;
    String objectLabel = null;
    // Must be set before setupItemValues, which evaluates the icon href through this processor.
    this.processor = manager.getConfigReplacementProcessor();
    // Checked in a fixed order, and the first non-null target wins: a config naming both a table
    // and a view yields only the table.
    if (itemConfig.getCategory() != null) {
      // The nested category is built before setupItemValues reads showOpened, so opened children
      // have already marked this config opened.
      category = new RdmCategory(itemConfig.getCategory(), manager);
      this.expandable = true;
      objectLabel = category.getName();
      aItem = itemConfig.getCategory();
    } else if (itemConfig.getTable() != null) {
      table = manager.getTable(itemConfig.getTable().getName(), true);
      // A table with label "Customers" shows that label; with no label it shows its name.
      objectLabel = table.getLabel() != null ? table.getLabel() : table.getName();
      aItem = itemConfig.getTable();
    } else if (itemConfig.getView() != null) {
      view = manager.getView(itemConfig.getView().getName(), true);
      objectLabel = view.getLabel() != null ? view.getLabel() : view.getName();
      aItem = itemConfig.getView();
    } else if (itemConfig.getHierarchy() != null) {
      hierarchy = manager.getHierarchy(itemConfig.getHierarchy().getName(), true);
      // A hierarchy is expandable only when its config asks to expand in the node.
      expandable = itemConfig.getHierarchy().isExpandInNode();
      objectLabel = hierarchy.getName();
      aItem = itemConfig.getHierarchy();
    }
    else if (itemConfig.getDataSet() != null) {
        dataSet = manager.getDataSet(itemConfig.getDataSet().getName(), true);
        objectLabel = getDataSet().getLabel() != null ? getDataSet().getLabel() : getDataSet().getName();
        aItem = itemConfig.getDataSet();
    }
    else {
      // A config that names no target at all cannot become an item.
      throw new IllegalStateException("Internal error.");
    }
    if (aItem != null) {
      setupItemValues(aItem, objectLabel);
    }
  }

	/**
	 * A non-null config label is chosen before trimming, so a blank config label never falls back
	 * to the object label. If trimToNull yields null, getLabel uses getName instead.
	 */
	private void setupItemValues(RdmAbstractCategoryItem item, String objectLabel) {
		this.iconHref = processor.evaluate(item.getIconHref());
		final String categoryDefinitionLabel = item.getLabel();
		this.label = StringUtil
				.trimToNull(categoryDefinitionLabel != null ? categoryDefinitionLabel : objectLabel);
		this.showOpened = item.isShowOpened();
	}
	
	public RdmTable getTable() {
		return table;
	}

	public RdmView getView() {
		return view;
	}

	public RdmHierarchy getHierarchy() {
		return hierarchy;
	}

	public RdmCategory getCategory() {
		return category;
	}

	/**
	 * Tests fields in a different order from the constructor: table, view, hierarchy, category,
	 * then data set. The constructors set only one target, so the order does not change the
	 * result.
	 */
	public String getName() {
		if (table != null) {
			return table.getName();
		} else if (view != null) {
			return view.getName();

		} else if (hierarchy != null) {
			return hierarchy.getName();
		} else if (category != null) {
			return category.getName();
		} else if (getDataSet() != null) {
			return getDataSet().getName();
		} else {
			throw new IllegalStateException("Internal error.");
		}
	}

	public String getLabel() {
		return label != null ? label : getName();
	}

	public String getIconHref() {
		return iconHref;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public boolean isShowOpened() {
		return showOpened;
	}


  public RdmSqlDataSet getDataSet() {
    return dataSet;
  }
}
