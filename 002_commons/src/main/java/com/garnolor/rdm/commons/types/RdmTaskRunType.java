/*
 * Defines the two run types a task can have: FULL and INCREMENT.
 */
package com.garnolor.rdm.commons.types;

public enum RdmTaskRunType {
  FULL,
  INCREMENT;
}
