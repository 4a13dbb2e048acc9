package com.garnolor.rdm.commons.steps.to;

/**
 * Reply of startProcess: the id of the task instance that was started.
 */
public class RdmStartProcessOutputTO {

  private Long id;

  public RdmStartProcessOutputTO() {
  }

  public RdmStartProcessOutputTO(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

}
