package com.garnolor.rdm.manager.config.category;

/**
 * Superclass of category item.
 */
public class RdmAbstractCategoryItem {
	
  /**
   * Display attributes shared by category items. The label may be null, which
   * RdmCategoryItemConfig descriptions render as <null>.
   */
  private String label;
  private String iconHref;
  private boolean showOpened = false;
  
  public RdmAbstractCategoryItem() {
  }

  /**
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label the label to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * @return the iconHref
   */
  public String getIconHref() {
    return iconHref;
  }

  /**
   * @param iconHref the iconHref to set
   */
  public void setIconHref(String iconHref) {
    this.iconHref = iconHref;
  }

  /**
   * @return the showOpened
   */
  public boolean isShowOpened() {
    return showOpened;
  }

  /**
   * @param showOpened the showOpened to set
   */
  public void setShowOpened(boolean showOpened) {
    this.showOpened = showOpened;
  }
}
