/*
 * Mutable parameters for starting a named process: process name, user, run type and a date.
 */
package com.garnolor.rdm.commons.steps.to;

import com.garnolor.rdm.commons.types.RdmTaskRunType;

import java.util.Date;

public class RdmStartProcessParametersTO {

  private String name;
  private RdmTaskRunType type;
  private Date atDate;
  private String username;

  public RdmStartProcessParametersTO() {
  }

  /**
   * Argument order is name, username, type, atDate; the date goes through setAtDate and is stored
   * as the same Date object, so mutating it later changes this instance.
   */
  public RdmStartProcessParametersTO(String name, String username, RdmTaskRunType type, Date atDate) {
    this.name = name;
    this.username = username;
    this.type = type;
    setAtDate(atDate);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public RdmTaskRunType getType() {
    return type;
  }

  public void setType(RdmTaskRunType type) {
    this.type = type;
  }


  public Date getAtDate() {
    return atDate;
  }

  public void setAtDate(Date atDate) {
    this.atDate = atDate;
  }



}
