/*
 * Describes one hierarchy: its name, the name of its root entity, and a structure object holding
 * the top level's views and references. It has plain accessors and no checks.
 */
package com.garnolor.rdm.manager.config;

public class RdmHierarchyConfig {

  private String rootEntityName;
  private String name;
  private RdmHierarchyStructureConfig structure;

  public String getRootEntityName() {
    return rootEntityName;
  }

  public void setRootEntityName(String rootEntityName) {
    this.rootEntityName = rootEntityName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RdmHierarchyStructureConfig getStructure() {
    return structure;
  }

  public void setStructure(RdmHierarchyStructureConfig structure) {
    this.structure = structure;
  }
}
