/*
 * Enumerates four alteration states: SAME, NEW, MODIFIED and DELETED.
 */
package com.garnolor.rdm.commons.shared;

public enum AlterationType {
  SAME,
  NEW,
  MODIFIED,
  DELETED
}
