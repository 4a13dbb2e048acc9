package com.garnolor.rdm.commons.steps.to;

import java.math.BigInteger;

/**
 * Parameters of getData: the task instance whose data is read, and the user.
 */
public class RdmGetDataParametersTO {

  /**
   * As the step's LongBinding gives it; null when the id column of the parameters row is empty.
   */
  private BigInteger id;
  private String username;

  public RdmGetDataParametersTO() {
  }

  public BigInteger getId() {
    return id;
  }

  public void setId(BigInteger id) {
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

}
