/*
 * Static helpers for category configuration. One folds a flat array of categories under a new root
 * category; the other builds a ReplacementProcessor with ${ and } as its delimiters.
 */
package com.garnolor.rdm.manager.config.category;

import com.garnolor.mdm.shared.ReplacementProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for creating root category.
 */
public class RdmCategoryConfigUtils {

  /**
   * Convert categories to root category.
   * @param categories categories
   */
  public static RdmCategoryItemCategoryConfig convertOldCategories(RdmCategoryItemCategoryConfig[] categories) {
    // Null or empty input gives null, not an empty root.
    if (categories == null || categories.length == 0) {
      return null;
    }

    // The root gets no name or label. Each input category becomes the only member set on a new
    // item, keeping input order, so two categories give a root with two items.
    RdmCategoryItemCategoryConfig root = new RdmCategoryItemCategoryConfig();
    List<RdmCategoryItemConfig> elems = new ArrayList<RdmCategoryItemConfig>();
    for (RdmCategoryItemCategoryConfig cfg : categories) {
      RdmCategoryItemConfig ic = new RdmCategoryItemConfig();
      ic.setCategory(cfg);
      elems.add(ic);
    }
    root.setItems(elems.toArray(new RdmCategoryItemConfig[0]));

    return root;
  }

  public static ReplacementProcessor createReplacementProcessor() {
    return new ReplacementProcessor("${", "}");
  }
}
