/*
 * Wraps the list of hierarchy configurations, which starts as an empty array rather than null.
 */
package com.garnolor.rdm.manager.config;

public class RdmHierarchiesConfig {

  private RdmHierarchyConfig[] hierarchies = new RdmHierarchyConfig[0];

  public RdmHierarchyConfig[] getHierarchies() {
    return hierarchies;
  }

  public void setHierarchies(RdmHierarchyConfig[] hierarchies) {
    this.hierarchies = hierarchies;
  }
}
