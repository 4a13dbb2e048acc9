package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.hierarchies.RdmHierarchyLevelBaseConfig;

/**
 * A view shown on a hierarchy level, looked up by name. Icon and label override the defaults of
 * the link; both stay null until set.
 */
public class RdmHierarchyViewConfig extends RdmHierarchyLevelBaseConfig {
  private String name;
  private String label;
  private String iconHref;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getIconHref() {
    return iconHref;
  }

  public void setIconHref(String iconHref) {
    this.iconHref = iconHref;
  }
}
