package com.garnolor.rdm.manager.config.category;

import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * Category item that refers to a view of the model by its name.
 */
public class RdmViewItemCategoryConfig extends RdmAbstractCategoryItem {

  private String name;

  public RdmViewItemCategoryConfig() {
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
    AssertUtil.assertNotNull(name, "View name is null.");
  }

  /**
   * Items are equal by name alone, like categories, so the same view listed twice is a
   * duplicate.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RdmViewItemCategoryConfig)) {
      return false;
    }

    String otherName = ((RdmViewItemCategoryConfig)obj).name;
    return name == null ? otherName == null : name.equals(otherName);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
