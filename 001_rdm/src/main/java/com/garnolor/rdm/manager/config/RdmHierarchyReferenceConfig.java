/*
 * Describes a node in a hierarchy tree that is reached from a parent level. It extends the shared
 * level base with a name, a label, icon links, and its own child views and references. Because
 * references hold further instances of this same type, the tree can nest to any depth.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.hierarchies.RdmHierarchyLevelBaseConfig;

public class RdmHierarchyReferenceConfig extends RdmHierarchyLevelBaseConfig {
  private String name;
  private String label;
  private String iconHref;
  private String childIconHref;
  /**
   * Child references and views have no default, so each stays null until set, and code walking the
   * tree must allow for that.
   */
  private RdmHierarchyReferenceConfig[] references;
  private RdmHierarchyViewConfig[] views;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RdmHierarchyReferenceConfig[] getReferences() {
    return references;
  }

  public void setReferences(RdmHierarchyReferenceConfig[] references) {
    this.references = references;
  }

  public RdmHierarchyViewConfig[] getViews() {
    return views;
  }

  public void setViews(RdmHierarchyViewConfig[] views) {
    this.views = views;
  }

  public String getIconHref() {
    return iconHref;
  }

  public void setIconHref(String iconHref) {
    this.iconHref = iconHref;
  }

  public String getChildIconHref() {
    return childIconHref;
  }

  public void setChildIconHref(String childIconHref) {
    this.childIconHref = childIconHref;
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

}
