package com.garnolor.rdm.manager.config.category;

import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * Category item that refers to a data set of the model by its name.
 */
public class RdmDataSetItemCategoryConfig extends RdmAbstractCategoryItem {

  private String name;

  public RdmDataSetItemCategoryConfig() {
  }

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
   * Only the name is checked here; its existence in the model is checked by RdmCategoryItemConfig.
   */
  public void validate() {
    AssertUtil.assertNotNull(name, "Data set name is null.");
  }

  /**
   * Items are equal by name alone, like categories, so the same data set listed twice is a
   * duplicate.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RdmDataSetItemCategoryConfig)) {
      return false;
    }

    String otherName = ((RdmDataSetItemCategoryConfig)obj).name;
    return name == null ? otherName == null : name.equals(otherName);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
