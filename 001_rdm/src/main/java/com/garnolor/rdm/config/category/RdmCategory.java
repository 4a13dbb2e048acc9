/*
 * Builds a named category and wraps each configured entry in a category item, keeping the config
 * order. Entries can themselves be categories, so construction recurses down the nested configs.
 */
package com.garnolor.rdm.config.category;

import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemCategoryConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemConfig;

import java.util.ArrayList;
import java.util.List;

public class RdmCategory {

  private final List<RdmCategoryItem> items = new ArrayList<>();
  private final String name;

  public RdmCategory(RdmCategoryItemCategoryConfig cConfig, IRdmConfigurationContainer container) throws RdmExecException {
    this.name = cConfig.getName();
    // A null item list leaves the category empty.
    if (cConfig.getItems() != null) {
      boolean hasOpenedChild = false;
      for (RdmCategoryItemConfig i : cConfig.getItems()) {
        RdmCategoryItem ci = new RdmCategoryItem(i, container);
        getItems().add(ci);
        if (ci.isShowOpened()) {
          hasOpenedChild = true;
        }
      }
      // The flag is written back onto the passed config. The enclosing item reads showOpened from
      // that config only after building this category, so an opened child marks every ancestor
      // opened.
      if (hasOpenedChild) {
        cConfig.setShowOpened(true);
      }
    }
  }

  public String getName() {
    return name;
  }

  public List<RdmCategoryItem> getItems() {
    return items;
  }
}
