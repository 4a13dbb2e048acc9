/*
 * Declares one factory method per server message, each returning the type parameter T, so every
 * implementation decides whether a message becomes plain text, a transfer object or something
 * else. Methods are grouped by name prefix (application, business dates, columns, data sets,
 * entities, import, permissions, relationships, systems, tables, validation, views). Their
 * arguments carry only the names, ids, counts or dates that fill the message in. None has a
 * default body, so an implementation must provide all of them.
 */
package com.garnolor.rdm.commons.client.messages;

import java.util.Date;

public interface IRdmServerMessages<T> {

	public T applicationInternalError();

	public T applicationResumeCalledWhenNotStopped();

	public T applicationNotStarted();

	public T applicationCannotParseSettings();

	/**
	 * Takes only the column name; the next two methods add the bound as a java.util.Date, passed
	 * unformatted so the implementation chooses how to render it.
	 */
	public T businessDatesColumnCannotBeNull(final String column);

	public T businessDatesColumnIsGreaterThan(final String column, final Date max);

	public T businessDatesColumnIsLessThan(final String column, final Date min);

	public T businessDatesDatesIntersect();

	/**
	 * Each method in this group takes the from column first and the to column second; swapping the
	 * arguments would name the columns the wrong way round.
	 */
	public T businessDatesFromColumnHasLessGranularity(final String fromColumn, final String toColumn);

	public T businessDatesFromColumnIsEqualToToColumn(final String fromColumn, final String toColumn);

	public T businessDatesFromColumnIsGreaterThanToColumn(final String fromColumn, final String toColumn);

	public T businessDatesToColumnHasLessGranularity(final String fromColumn, final String toColumn);

	public T columnsCannotEdit();

	public T columnCannotSee(final String column);

	public T columnUnknown(final String column);

	public T columnFromIsEqualToTo(final String fromColumn, final String toColumn);

	public T paramCannotBeEmpty(final String param);

	public T paramIsNotSet(final String param);

	public T confirmFinalValidationError(final String detail);

	/**
	 * Detail text comes first, then row count and error count as boxed Integers, which callers may
	 * pass as null.
	 */
	public T confirmFinalValidationErrorValidationsErrors(final String detail, final Integer rowCount, final Integer errorCount);

	/**
	 * Carries the same two counts as the previous method, without the detail text.
	 */
	public T confirmValidationsErrors(final Integer rowCount, final Integer errorCount);

	public T dataSetDoesNotSupportIncrementalMode(final String dataSet);

	public T dataSetCannotView(final String dataSet);

	public T dataSetUnknown(final String dataSet);

	public T dataSetCannotEditStatesWorkflowStatesValidity(final String dataSet);

	public T entityCannotReturnToEditIn(final String entity);

	public T entityCannotDeleteRowsFrom(final String entity);

	public T entityCannotSplitRowsIn(final String entity);

	public T entityCannotTurnEditedToVersioned(final String entity);

	/**
	 * Unlike the other entity methods, this one also takes a user name, placed after the entity.
	 */
	public T entityCannotView(final String entity, final String user);

	public T entityUnknown(final String entity);

	/**
	 * Takes a free-form message string after the entity name.
	 */
	public T entityErrorWhenResolvingWithMessage(final String entity, final String message);

	public T entityGetAllEntityColumnNamesUnknown(final String entity);

	public T entityUnsupportedType();

	/**
	 * The row limit arrives as a boxed Integer, as in importCountIsGreaterThan.
	 */
	public T exportCannotExportMoreThan(final Integer maxRows);

	public T expressionRowDoesNotSatisfy(final String expression);

	/**
	 * Argument order is table, then type.
	 */
	public T expressionMustReturnBoolean(final String table, final String type);

	public T hierarchyUnknown(final String hierarchy);

	public T importCannotImport();

	/**
	 * Four strings in fixed order: column, table, system, type.
	 */
	public T importColumnTypeMismatch(final String column, final String table, final String system, final String type);

	public T importColumnUnknown(final String column);

	public T importCountIsGreaterThan(final Integer maxRows);

	public T timeoutOnLockedObjects();

	public T onlineValidationErrorWhenCallingParsingServiceResponse();

	public T onlineValidationErrorWhenValidationService(final String message);

	public T permissionsCannotConfirmAtAll();

	public T permissionsCannotRejectAtAll();

	public T permissionsCannotEdit();

	public T permissionsCannotCreateRole();

	public T permissionsCannotDeleteRoles();

	public T permissionsCannotEditAssignment();

	public T permissionsCannotEditRowRestrictions();

	public T permissionsCannotEditRolesAssignment();

	public T permissionsCannotUnassignColumnsFromRoles();

	public T permissionsCannotUnassignEntitiesFromRoles();

	public T permissionsInstanceReadOnly();

	public T permissionsNoPermissionToImportForTable(final String table);

	public T permissionsUserCannotAddStatementsToRow(final String user);

	public T permissionsCannotCreateRow();

	public T permissionsCannotImportHistoryData();

	public T processUnknown(final String process);

	/**
	 * Identifies the process by a Long id, whereas processUnknown takes a name string.
	 */
	public T processUnknownId(final Long processId);

	public T relationshipUnknownTableForMnDomain(final String relation);

	public T relationshipUnknownTableForRelation(final String relation);

	public T relationshipNoParentRowIsJoined();

	public T relationshipCannotViewMnReferenceInDomain(final String relation);

	public T relationshipCannotViewReference(final String reference);

	public T relationshipChildRowWithExistingParentIntersectsNotCoveringInterval(final String row);

	public T relationshipInconsistentChildParentValues();

	public T relationshipInconsistentMnValue();

	public T relationshipNoPrimaryKeyInParent(final String table);

	public T relationshipRowWithNonExistingParent();

	public T systemUnknown(final String system);

	/**
	 * Takes two table names in a fixed order; both are plain strings.
	 */
	public T systemTableDoesNotDependOnTable(final String table, final String otherTable);

	/**
	 * Table name first, then system name.
	 */
	public T systemTableNotFoundInSystem(final String table, final String system);

	public T tableCannotCreateRepresentantsFor(final String table);

	public T tableCannotDeleteRepresentantsFor(final String table);

	public T tableCannotGroupInputsFor(final String table);

	public T tableCannotMergeRepresentantsFor(final String table);

	public T tableCannotConfirm(final String table);

	public T tableCannotEdit(final String table);

	public T tableCannotInsert(final String table);

	public T tableCannotView(final String table);

	public T tableCannotViewInputsRows();

	public T tableNameIsNull();

	public T tableNoRowChanged();

	public T tableUnknown(final String table);

	public T tableNoUsableUKToPerformGrouping();

	/**
	 * The row is identified by a Long id rather than by a name.
	 */
	public T tableRowWithIdCouldNotBeMoved(final Long rowId);

	/**
	 * Takes the table id as a Long first and a table name as a string second.
	 */
	public T tableDuplicatesGroupedWithInputTable(final Long tableId, final String table);

	public T taskUnknown(final String task);

	public T validationRequired();

	public T validationStringDoesNotSatisfyDomain();

	public T validationInputDataMustBeUniqueInRelationshipTo(final String table);

	public T validationUniqueKeyViolated(final String key);

	public T validationGreaterThanMax();

	public T validationLessThanMin();

	public T validationPrecisionGreaterThanAllowed();

	public T validationSizeGreaterThanAllowed();

	public T viewAllHistoryError(final String view);

	public T viewAllHistoryNotInitialized(final String view);

	public T viewCannotView(final String view);

	public T viewCannotCreate(final String view);

	public T viewCannotEdit(final String view);

	public T viewCannotMerge();

	public T viewErrorInitializing(final String view);

	public T viewEntityIsNotView(final String entity);

	public T viewLevelIdUnknown(final String levelId);

	public T viewProcessingStopped();

	public T viewDataNotFound();

	public T viewUnknown(final String view);

	/**
	 * View name first, then the name of the missing parameter.
	 */
	public T viewMissingParameter(final String view, final String param);

	/**
	 * Takes ready message text instead of arguments for a specific message.
	 */
	public T raw(final String message);

	/**
	 * Receives the key string itself as its only argument.
	 */
	public T unknownMessage(final String key);
}
