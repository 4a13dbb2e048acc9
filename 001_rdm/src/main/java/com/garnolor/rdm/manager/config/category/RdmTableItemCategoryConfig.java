package com.garnolor.rdm.manager.config.category;

import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * Category item that refers to a table of the model by its name.
 */
public class RdmTableItemCategoryConfig extends RdmAbstractCategoryItem {

  private String name;

  public RdmTableItemCategoryConfig() {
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
    AssertUtil.assertNotNull(name, "Table name is null.");
  }

  /**
   * Items are equal by name alone, like categories, so the same table listed twice is a
   * duplicate.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RdmTableItemCategoryConfig)) {
      return false;
    }

    String otherName = ((RdmTableItemCategoryConfig)obj).name;
    return name == null ? otherName == null : name.equals(otherName);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
