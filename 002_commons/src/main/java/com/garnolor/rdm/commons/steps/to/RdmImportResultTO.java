package com.garnolor.rdm.commons.steps.to;

/**
 * Summary of an import sent back to the step: the number of imported rows (null when the server
 * sent none), and the error and warning messages.
 */
public class RdmImportResultTO {

  private Integer countImported;

  /**
   * Start as empty arrays, so a reply without errors or warnings still gives arrays to count.
   */
  private String[] errors = new String[0];
  private String[] warnings = new String[0];

  public RdmImportResultTO() {
  }

  public Integer getCountImported() {
    return countImported;
  }

  public void setCountImported(Integer countImported) {
    this.countImported = countImported;
  }

  public String[] getErrors() {
    return errors;
  }

  public void setErrors(String[] errors) {
    this.errors = errors;
  }

  public String[] getWarnings() {
    return warnings;
  }

  public void setWarnings(String[] warnings) {
    this.warnings = warnings;
  }

  public boolean hasErrors() {
    return errors != null && errors.length > 0;
  }

  public boolean hasWarnings() {
    return warnings != null && warnings.length > 0;
  }

}
