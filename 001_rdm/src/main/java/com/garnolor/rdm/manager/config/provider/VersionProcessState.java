package com.garnolor.rdm.manager.config.provider;

/**
 * State of model version regarding process utilizing given version.
 */
public enum VersionProcessState {
  /**
   * Calling getVersionsByState with no arguments matches all of these values.
   */
  SCHEDULED,
  APPROVED,
  PROCESSED;
}
