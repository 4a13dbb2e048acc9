/*
 * A named category in the category tree whose items can be tables, views, data sets, hierarchies
 * or subcategories. Equality and hashing use only the name, which lets items that wrap categories
 * be compared as duplicates. Validation checks the name, then the uniqueness of the items, then
 * each item, recursing through subcategories with the same model arrays.
 */
package com.garnolor.rdm.manager.config.category;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;
import com.garnolor.rdm.utils.RdmUtil;

/**
 * Each entity/view of each category must be present in the model.
 */
public class RdmCategoryItemCategoryConfig extends RdmAbstractCategoryItem {
	
  private String name;
   
  private RdmCategoryItemConfig[] items;

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the items
   */
  public RdmCategoryItemConfig[] getItems() {
    return items;
  }

  /**
   * @param items the items to set
   */
  public void setItems(RdmCategoryItemConfig[] items) {
    this.items = items;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the name is compared, so two categories named 'a' with different items or labels are
    // equal, and two unnamed ones are equal too.
    if (!(obj instanceof RdmCategoryItemCategoryConfig)) {
      return false;
    }
    
    String otherName = ((RdmCategoryItemCategoryConfig)obj).name;
    return name == null ? otherName == null : name.equals(otherName);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  public void validate(RdmEntityConfig[] entities, RdmViewConfig[] views, ISimpleServerMessageReporter reporter, RdmDataSetConfig[] dataSets) {
    // A blank or whitespace-only name counts as missing and stops validation, so no items are
    // checked.
    if (StringUtil.trimToNull(name) == null) {
      reporter.error("Category must have name.");
      return;
    }

    // A null items array is treated as an empty category and nothing further is checked.
    if (items != null) {
      // Each item is its own key, so duplicates follow RdmCategoryItemConfig.equals; for example,
      // two items both wrapping a category named 'x' collide.
      RdmUtil.validateUniqueness(items, new RdmUtil.IRdmUniqueItem<RdmCategoryItemConfig>() {
        @Override
        public Object getKey(RdmCategoryItemConfig item) {
          return item;
        }

        @Override
        public String getDescription(RdmCategoryItemConfig item) {
          return "Category item '" + item.toString() + "'";
        }
      }, reporter);

      for (RdmCategoryItemConfig i : items) {
        i.validate(entities, views, reporter, dataSets);
      }
    }
  }
}
