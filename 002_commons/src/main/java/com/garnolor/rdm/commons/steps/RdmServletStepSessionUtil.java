package com.garnolor.rdm.commons.steps;

/**
 * Utility class to determine, whether the session was created by step or has to be invalidated after request ends.
 */
public class RdmServletStepSessionUtil {

  /**
   * Header attribute name, which determines, whether session was created by step or has to be invalidated.
   */
  private static final String HEADER_IS_STEP = "rdm_step";

  /**
   * Abstraction for header request representation
   */
  public static interface IRdmRequestHeader {

    /**
     * Determines, whether request header contains required attribute.
     * 
     * @return attribute name or <code>null</code>
     */
    public String containsAttribute(String attributeName);

  }

  /**
   * Abstraction for header response representation
   */
  public static interface IRdmResponseHeader {

    /**
     * Sets given attribute to response header
     */
    public void setAttribute(String attributeName);

  }

  /**
   * Utility method, determines, if request is connected with step call.
   */
  public static boolean isStep(IRdmRequestHeader header) {
    // Only the presence of the attribute counts. Any non-null result marks a step request,
    // whatever its value.
    return header.containsAttribute(HEADER_IS_STEP) != null;
  }

  /**
   * Sets that session was called by step to response header
   */
  public static void setStep(IRdmResponseHeader header) {
    // Uses the same name that isStep looks for, so renaming HEADER_IS_STEP changes both sides
    // together.
    header.setAttribute(HEADER_IS_STEP);
  }
}
