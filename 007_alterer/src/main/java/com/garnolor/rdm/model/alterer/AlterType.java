/*
 * Classifies each task and column change; getTasks and execute order work by it.
 */
package com.garnolor.rdm.model.alterer;

public enum AlterType {
	NO_CHANGE, ADD, DELETE, ALTER;
}
