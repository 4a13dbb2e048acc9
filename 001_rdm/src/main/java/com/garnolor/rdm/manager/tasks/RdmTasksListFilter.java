/*
 * Declares an empty class with no fields or methods.
 */
package com.garnolor.rdm.manager.tasks;

public class RdmTasksListFilter {
}
