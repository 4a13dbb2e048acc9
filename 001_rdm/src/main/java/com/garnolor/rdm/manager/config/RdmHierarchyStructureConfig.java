/*
 * Top level of a hierarchy, held by a hierarchy config. It extends the shared level base with a
 * child icon link, the views shown at this level and the references leading to deeper levels.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.hierarchies.RdmHierarchyLevelBaseConfig;

public class RdmHierarchyStructureConfig extends RdmHierarchyLevelBaseConfig  {
  private String childIconHref;
  /**
   * Both arrays start as null rather than empty.
   */
  private RdmHierarchyViewConfig[] views;
  private RdmHierarchyReferenceConfig[] references;

  public RdmHierarchyViewConfig[] getViews() {
    return views;
  }

  public void setViews(RdmHierarchyViewConfig[] views) {
    this.views = views;
  }

  public RdmHierarchyReferenceConfig[] getReferences() {
    return references;
  }

  public void setReferences(RdmHierarchyReferenceConfig[] references) {
    this.references = references;
  }

  public String getChildIconHref() {
    return childIconHref;
  }

  public void setChildIconHref(String childIconHref) {
    this.childIconHref = childIconHref;
  }
}
