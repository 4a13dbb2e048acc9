package com.garnolor.rdm.commons.steps.to;

import java.math.BigInteger;

/**
 * Parameters of finishProcess: the task instance id, the error that ended it (null when it
 * succeeded) and the user.
 */
public class RdmFinishProcessParametersTO {

  /**
   * As the step's LongBinding gives it; null when the id column of the parameters row is empty.
   */
  private BigInteger id;
  private String error;
  private String username;

  public RdmFinishProcessParametersTO() {
  }

  public BigInteger getId() {
    return id;
  }

  public void setId(BigInteger id) {
    this.id = id;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

}
