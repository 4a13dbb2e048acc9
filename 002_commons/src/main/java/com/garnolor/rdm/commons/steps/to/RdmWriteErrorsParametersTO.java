package com.garnolor.rdm.commons.steps.to;

/**
 * Parameters of writeerrors: the errors that follow are written for the given system table of the
 * task instance with the given id.
 */
public class RdmWriteErrorsParametersTO {

  private String username;
  private String system;
  private String systemTable;
  private Long id;

  public RdmWriteErrorsParametersTO() {
  }

  public RdmWriteErrorsParametersTO(String username, String system, String systemTable, Long id) {
    this.username = username;
    this.system = system;
    this.systemTable = systemTable;
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getSystem() {
    return system;
  }

  public void setSystem(String system) {
    this.system = system;
  }

  public String getSystemTable() {
    return systemTable;
  }

  public void setSystemTable(String systemTable) {
    this.systemTable = systemTable;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

}
