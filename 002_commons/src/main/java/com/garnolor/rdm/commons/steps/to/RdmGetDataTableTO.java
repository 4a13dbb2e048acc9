package com.garnolor.rdm.commons.steps.to;

/**
 * Header of one table in a getData reply; the table's rows follow it.
 */
public class RdmGetDataTableTO {

  private String name;

  public RdmGetDataTableTO() {
  }

  public RdmGetDataTableTO(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
