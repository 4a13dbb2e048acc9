package com.garnolor.rdm.manager.config.category;

/**
 * Category item that refers to a hierarchy of the model by its name.
 */
public class RdmHierarchyItemCategoryConfig extends RdmAbstractCategoryItem {

  private String name;

  /**
   * Whether the hierarchy opens as an expandable node in the category tree.
   */
  private boolean expandInNode = false;

  public RdmHierarchyItemCategoryConfig() {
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
   * @return the expandInNode
   */
  public boolean isExpandInNode() {
    return expandInNode;
  }

  /**
   * @param expandInNode the expandInNode to set
   */
  public void setExpandInNode(boolean expandInNode) {
    this.expandInNode = expandInNode;
  }

  /**
   * Items are equal by name alone, like categories, so the same hierarchy listed twice is a
   * duplicate.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RdmHierarchyItemCategoryConfig)) {
      return false;
    }

    String otherName = ((RdmHierarchyItemCategoryConfig)obj).name;
    return name == null ? otherName == null : name.equals(otherName);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
