/*
 * Validates rows of one table and either returns the findings or stores them as serialized
 * validation records. The constructor builds one composed row validator: column checks first, then
 * business-date checks, then each column's own validators, then any configured validators.
 * Table-wide checks come on top of that: unique keys, overlapping business-date ranges, 1:N and
 * M:N relationship checks, and related-table validators. The "...AndStore" methods first clear the
 * earlier records of one validation type and then write new ones through tableSpi. The other
 * methods fill result containers that the caller passes in or gets back.
 */
package com.garnolor.rdm.manager.data;

import static com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig.ALL;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmGenericResultSet;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.IRdmResultSetRowAdapter;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.RdmUniqueKey.RdmNonUniqueRow;
import com.garnolor.rdm.manager.data.RdmUniqueKey.RdmUniqueKeyValidationMessenger;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator.IRdmRowValidatorResult;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator.IRdmValidatorBatchSession;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator.RdmRowData;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext.IRdmValidationContextRunner;
import com.garnolor.rdm.manager.data.validations.RdmBusinessDatesValidator;
import com.garnolor.rdm.manager.data.validations.RdmBusinessDatesValidator.RdmIntersectingRow;
import com.garnolor.rdm.manager.data.validations.RdmRelatedTableValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessagesBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.validations.RdmComposedValidator;
import com.garnolor.rdm.manager.validations.RdmValidateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdmTableValidator {

	/**
	 * Validation type tags passed to tableSpi when records are cleared or written. Unique-key
	 * records use the key name as their name, and row records use "row" as both type and name.
	 */
	public static final String UK_VALIDATION_TYPE = "uk";
	public static final String FK_VALIDATION_TYPE = "fk";
	public static final String MN_VALIDATION_TYPE = "mn";
	public static final String ROW_VALIDATION_TYPE = "row";
	/**
	 * Business-date records are stored with this tag as both type and name, and related-table
	 * validators receive the "table" tag.
	 */
	private static final String BUSINESS_DATES_VALIDATION_TYPE = "bd";
	private static final String TABLE_VALIDATION_TYPE = "table";

	/**
	 * Every key is read when whole-table results are collected; the store path checks the subset
	 * that getKeys returns.
	 */
	private final List<RdmUniqueKey> uniqueKeys;

	private final RdmPhysicalDescriptionsForEntity physicalTable;

	/**
	 * Composed in the constructor and shared by validateRow, validateRowValidationsStore and every
	 * batch session.
	 */
	private final IRdmRowValidator rowValidator;
	
	private final RdmColumn[] columns;
	
	/**
	 * True whenever the validatorConfigs array is non-null, even if it is empty. Column,
	 * business-date and per-column validators do not affect this flag.
	 */
	private final boolean hasRowValidation;
	
	private final IRdmTableSpi tableSpi;
	
	private final Rdm1NRelationships childRelationships;
	private final Rdm1NRelationships parentRelationships;
	private final Collection<RdmMNRelationship> parentMNRelationships;
	private final Collection<RdmMNRelationship> childMNRelationships;
	private final IRdmServerMessages<RdmMessageTO> serverMessages;
	
	/**
	 * Supplies the auxiliary gpk table that collects the ids to recheck when a unique-key check
	 * does not cover every row.
	 */
	private final RdmTableIdsAuxiliaryTablesPool idsAuxiliaryTablesPool;

	private final RdmRelatedTableValidator[] relatedValidators;

	/**
	 * Assigned only in the constructor, so it is never null for the methods below.
	 */
	private RdmBusinessDatesValidator businessDatesValidator;

	private final String tableName;

	boolean hasRowValidation() {
		return hasRowValidation;
	}

	/**
	 * Builds the composed row validator, adding validators in the order they run. columns must be
	 * non-null because it is iterated. physicalTable is read when configs are given (its gpk
	 * column is passed to each config) and is always passed to the business-dates validator.
	 */
	public RdmTableValidator(
			String tableName,
			List<RdmUniqueKey> uniqueKeys,
			Rdm1NRelationships childRelationships,
			Rdm1NRelationships parentRelationships,
			RdmPhysicalDescriptionsForEntity physicalTable,
			IRdmValidatorConfig[] validatorConfigs,
			RdmColumn[] columns,
			IRdmTableSpi tableSpi,
			RdmTableIdsAuxiliaryTablesPool idsAuxiliaryTablesPool,
			RdmRelatedTableValidator[] relatedValidators,
			RdmBusinessDates businessDates,
			Collection<RdmMNRelationship> parentMNRelationships,
			Collection<RdmMNRelationship> childMNRelationships,
			RdmConfigurationModel resourceProvider,
			RdmTokenAuthConfig tokenAuthConfig,
			IRdmServerMessages<RdmMessageTO> serverMessages
	) throws RdmException {
		this.tableName = tableName;
		this.childRelationships = childRelationships;
		this.parentRelationships = parentRelationships;
		this.tableSpi = tableSpi;
		this.idsAuxiliaryTablesPool = idsAuxiliaryTablesPool;
		this.relatedValidators = relatedValidators;
		this.parentMNRelationships = parentMNRelationships;
		this.childMNRelationships = childMNRelationships;
		this.serverMessages = serverMessages;
		
		List<IRdmRowValidator> validators = new ArrayList<IRdmRowValidator>();
		
		// Added first, so per-column checks run before every other row validator inside the
		// composed validator.
		validators.add(new RowColumnsValidatorAdapter(columns));
		
		if (businessDates != null) {
			businessDates.createRowValidator(validators);
		}

		for (RdmColumn c : columns) {
			c.addRowValidators(validators);
		}

		// Each configured validator receives the columns, the gpk column, the resource model, the
		// token auth config and the server messages to build itself.
		if (validatorConfigs != null) {
			for (IRdmValidatorConfig vc : validatorConfigs) {
				validators.add(vc.createValidator(columns, physicalTable.getGpkColumn(), resourceProvider,
						tokenAuthConfig, serverMessages));
			}
			hasRowValidation = true;
		}
		else {
			hasRowValidation = false;
		}

		// The list is copied into an array, so validators added to the list later would not affect
		// rowValidator.
		rowValidator = new RdmComposedValidator(validators.toArray(new IRdmRowValidator[0]));

		this.uniqueKeys = uniqueKeys;
		this.physicalTable = physicalTable;
		this.columns = columns;

		// Built even when businessDates is null, so later calls never dereference a null field.
		this.businessDatesValidator = new RdmBusinessDatesValidator(tableSpi, businessDates, physicalTable);
	}

	/**
	 * Collects results into a new container and reads the non-unique rows without an auxiliary ids
	 * table.
	 */
	private RdmValidationResultRowsContainer validateUniqueKeys(IRdmTransaction tran, Long rowId, boolean confirmedOnly) {
		return validateUniqueKeys(tran, rowId, confirmedOnly, new RdmValidationResultRowsContainer(), null);
	}

	/**
	 * Reads the non-unique rows of every key into a multimap keyed by gpk, so one row that breaks
	 * several keys gets a single container with all of them. For example, if row 7 breaks keys A
	 * and B, id2keys maps 7 to two entries, and the container gets two global messages plus column
	 * messages for the columns of A and of B. A null validatedId keeps every row.
	 */
	private RdmValidationResultRowsContainer validateUniqueKeys(IRdmTransaction tran, Long validatedId, boolean confirmedOnly,
			RdmValidationResultRowsContainer rowId2ResultBean, RdmConfirmChanges ch) {
		MultiHashMap<Long, RdmNonUniqueRow> id2keys = new MultiHashMap<Long, RdmNonUniqueRow>();

		for (RdmUniqueKey key : uniqueKeys) {
			IRdmGenericResultSet<RdmNonUniqueRow> nonUniqueRowsResult = null;
			// The finally block closes each key's result set even when reading it throws, before
			// the next key is queried.
			try {
				nonUniqueRowsResult = key.getNonUniqueRows(tran, confirmedOnly, null);
				RdmNonUniqueRow r;
				while ((r = nonUniqueRowsResult.next()) != null) {
					id2keys.put(r.getGpk(), r);
				}

			}
			finally {
				if (nonUniqueRowsResult != null) nonUniqueRowsResult.close();
			}
		}

		for (Long id : id2keys.keySet()) {
			// The query itself is not limited to validatedId; rows other than the requested one
			// are skipped here, after all keys were read.
			if (validatedId != null && !validatedId.equals(id)) continue;

			List<RdmNonUniqueRow> keys = id2keys.get(id);

			RdmValidationResultContainer b = new RdmValidationResultContainer(id);

			for (RdmNonUniqueRow rowKey : keys) {
				// One message object serves as the global message and as the SERVER message on
				// each column of the broken key.
				RdmMessageTO keyMessage = serverMessages.validationUniqueKeyViolated(rowKey.getName());

				b.addGlobalMessage(keyMessage);

				for (RdmColumn c : rowKey.getKey().getKeyColumns()) {
					b.addColumnMessage(c.getName(), keyMessage, RdmValidationColumnMessageType.SERVER);

				}

			}

			rowId2ResultBean.put(id, b);
		}

		return rowId2ResultBean;
	}

	/**
	 * Removes stored unique-key records for the named keys only. With no ids table, a null id is
	 * passed, which is the form the whole-table path uses. Otherwise the removal is limited to the
	 * ids held in the auxiliary table.
	 */
	private void clearValidationsUniqueKeyRows(IRdmTransaction tran, List<RdmUniqueKey> checkedKeys,
			IRdmAuxiliaryGpksTableHandle checkedIdsTable) {
		List<String> ukNames = new ArrayList<String>();
		for (RdmUniqueKey uk : checkedKeys) ukNames.add(uk.getName());
		
		IRdmExecute clearValidations;
		if (checkedIdsTable == null) {
			clearValidations = tableSpi.clearValidationsById(tran, UK_VALIDATION_TYPE, ukNames, null);
		} else {
			clearValidations = tableSpi.clearValidationsByIds(tran, UK_VALIDATION_TYPE, ukNames, checkedIdsTable);
		}
		
		// Nothing is removed until the returned statement is executed.
		clearValidations.execute();
	}

	/**
	 * Runs the composed validator in EDIT mode and stores the outcome as the row's "row" record.
	 * deleteValidations is passed on unchanged.
	 */
	public void validateRowValidationsStore(IRdmNaturalColumnsValuesProvider col2Values,
			IRdmTransaction tran, Long id, boolean deleteValidations) {
		// validate row
		IRdmRowValidatorResult mr = rowValidator.validate(col2Values, tran, RdmViewMode.EDIT);

		storeRowValidations(tran, id, mr, deleteValidations);
	}

	public void storeRowValidations(IRdmTransaction tran, Long id,
			IRdmRowValidatorResult mr, boolean deleteValidations) {
		// The bean is built from the validator result and the column list. The last argument to
		// setValidations is true exactly when the result reports the row invalid.
		RdmValidationResultBean result = new RdmValidationResultBean(mr, columns);
		tableSpi.setValidations(tran, id, ROW_VALIDATION_TYPE, ROW_VALIDATION_TYPE, result.serialize(), deleteValidations, !mr.isValid());
	}
	
	/**
	 * Opens one batch session of the composed validator for the given transaction and mode. The
	 * wrapper turns its per-row results into containers.
	 */
	public RdmRowBatchSession createValidatorBatchSession(IRdmTransaction tran, RdmViewMode mode) {
		return new RdmRowBatchSession(rowValidator.createBatchSession(tran, mode));
	}
	
	/**
	 * Inner, not static, so validateRowBatch can read the enclosing validator's columns.
	 */
	public class RdmRowBatchSession {
		private final IRdmValidatorBatchSession session;
			
		public RdmRowBatchSession(IRdmValidatorBatchSession session) {
			this.session = session;
		}

		/**
		 * Hands back the session's iterator of raw validator results unchanged.
		 */
		public Iterator<RdmRowData<IRdmRowValidatorResult>> validateRowBatch1(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
			return session.validate(values);
		}
		
		/**
		 * Drains the iterator into a list with one container per row id. Its messages are tagged
		 * LOCAL, whereas validateRow tags row-validator messages SERVER.
		 */
		public List<RdmRowData<RdmValidationResultContainer>> validateRowBatch(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
			Iterator<RdmRowData<IRdmRowValidatorResult>> validateResult = session.validate(values);
			List<RdmRowData<RdmValidationResultContainer>> validateContainersResult = new ArrayList<RdmRowData<RdmValidationResultContainer>>();
			while(validateResult.hasNext()) {
				RdmRowData<IRdmRowValidatorResult> result = validateResult.next();
				RdmValidationResultContainer resultContainer = new RdmValidationResultContainer(result.getId());
				resultContainer.add(result.getData(), columns, RdmValidationColumnMessageType.LOCAL);
				validateContainersResult.add(new RdmRowData<RdmValidationResultContainer>(result.getId(), resultContainer));
			}
			return validateContainersResult;
		}
			
	}		

	/**
	 * Gathers every finding for one row without storing anything. The steps are the row validator,
	 * the unique keys, the row's parent (1:N) relationship checks with this row as the child, and
	 * each related-table validator. Each part is added to one container keyed by id.
	 */
	public RdmValidationResultContainer validateRow(IRdmTransaction tran, Long id, IRdmNaturalColumnsValuesProvider values,
			RdmWorkflowEditActionTypeConfig editType) {
		RdmValidationResultContainer result = new RdmValidationResultContainer(id);

		// validate row
		result.add(rowValidator.validate(values, tran, RdmViewMode.EDIT), columns, RdmValidationColumnMessageType.SERVER);

		// confirmedOnly is false, so unconfirmed data takes part in the uniqueness check.
		RdmValidationResultRowsContainer validateUniqueKeysResult = validateUniqueKeys(tran, id, false);

		// A null result means row id breaks no unique key.
		RdmValidationResultContainer validateUniqueKeysResultId = validateUniqueKeysResult.getResultForRow(id);
		if (validateUniqueKeysResultId != null) {
			result.add(validateUniqueKeysResultId);
		}

		// A new results container and a new context are made per call. Results come back grouped
		// by table name, and only this table's entry for id is merged.
		RdmValidationResultTablesRowsContainer validateResults = new RdmValidationResultTablesRowsContainer();
		final IRdmValidationContext validationContext = new RdmValidationContext();
		validateRowAsChildRow(tran, validateResults, id, false, validationContext);

		RdmValidationResultRowsContainer validateChildResult = validateResults.getRowsValidations(tableName);
		if (validateChildResult != null) {
			RdmValidationResultContainer idValidateChildResult = validateChildResult.getResultForRow(id);
			if (idValidateChildResult != null) {
				result.add(idValidateChildResult);
			}
		}

		// Each related validator validates row id in EDIT mode under the "table" tag, with the
		// caller's edit type.
		for (RdmRelatedTableValidator v : relatedValidators) {
			result.add(v.validate(tran, id, RdmViewMode.EDIT, editType, TABLE_VALIDATION_TYPE), columns, RdmValidationColumnMessageType.SERVER);
		}

		return result;
	}

	/**
	 * Passes no id, values, edited columns or ids table to the messenger. Its flags decide through
	 * isAll whether every row is rechecked.
	 */
	public void validateUniqueKeysAndStore(IRdmTransaction tran) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(true, true, false, true, null, null, null, null, null));
	}

	/**
	 * Gives the messenger the new row id and the new and old values, so the key selection and the
	 * ids to recheck can be derived from the edit.
	 */
	public void validateUniqueKeysAfterEditAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues,
			IRdmNaturalColumnsValuesProvider oldValues) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(false, true, false, false, newId, newValues, oldValues, null, null));
	}

	/**
	 * Delegates with null id and values. Each parent M:N relationship is revalidated and stored in
	 * full.
	 */
	public void validateChildrenAfterDeleteOfParentRowsMNRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		this.validateChildrenForParentRowsMNRowsAndStore(tran, null, null, null);
	}

	/**
	 * The values are forwarded, but the delegate revalidates each parent M:N relationship without
	 * reading them.
	 */
	public void validateChildrenAfterEditOfParentRowMNRowsAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues,
			IRdmNaturalColumnsValuesProvider oldValues) {
		this.validateChildrenForParentRowsMNRowsAndStore(tran, newId, newValues, oldValues);
	}

	/**
	 * Same delegate as after an edit, with no old values.
	 */
	public void validateChildrenAfterNewOfParentRowMNRowsAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues) {
		this.validateChildrenForParentRowsMNRowsAndStore(tran, newId, newValues, null);
	}

	/**
	 * Revalidates and stores each child M:N relationship. The id and values do not narrow the
	 * work.
	 */
	public void validateChildrenAfterNewMNRowsAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues) {
		this.validateChildrenMNRowsAndStore(tran, newId, newValues, null);
	}

	/**
	 * Delegates with null id and values, so every child M:N relationship is revalidated as a
	 * whole.
	 */
	public void validateChildrenAfterDeleteMNRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		this.validateChildrenMNRowsAndStore(tran, null, null, null);
	}

	/**
	 * Calls the delegate with nulls in place of the given id and values. The delegate reads none
	 * of them either way.
	 */
	public void validateChildrenAfterEditMNRowsAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues,
			IRdmNaturalColumnsValuesProvider oldValues) {
		this.validateChildrenMNRowsAndStore(tran, null, null, null);
	}

	/**
	 * Revalidates and stores each M:N relationship in which this table is the child side.
	 */
	public void validateChildrenMNRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		for (RdmMNRelationship r : childMNRelationships) {
			r.validateAndStore(tran);
		}
	}

	/**
	 * Revalidates and stores each M:N relationship in which this table is the parent side.
	 */
	public void validateChildrenForParentRowsMNRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		for (RdmMNRelationship r : parentMNRelationships) {
			r.validateAndStore(tran);
		}
	}

	/**
	 * Calls validateAndStore once per relationship, whatever values are passed.
	 */
	public void validateChildrenMNRowsAndStore(IRdmTransaction tran, Long newId, IRdmNaturalColumnsValuesProvider newValues,
			Map<IRdmTableNaturalColumn, Object> oldValues) {
		for (RdmMNRelationship r : childMNRelationships) {
			// TODO check values - which were modified ?
			r.validateAndStore(tran);
		}
	}

	/**
	 * Calls validateAndStore once per parent M:N relationship, whatever values are passed.
	 */
	public void validateChildrenForParentRowsMNRowsAndStore(IRdmTransaction tran, Long newId,
			IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues) {
		for (RdmMNRelationship r : parentMNRelationships) {
			// TODO check values - which were modified ?
			r.validateAndStore(tran);
		}
	}

	/**
	 * Checks after an insert: the messenger carries the new id and no values.
	 */
	public void validateUniqueKeysAfterInsertAndStore(IRdmTransaction tran, Long newId) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(true, false, false, false, newId, null, null, null, null));
	}

	/**
	 * Uses the messenger flag combination for rechecking the keys of all edited rows.
	 */
	void validateAllEditedUniqueKeysAndStore(IRdmTransaction tran) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(false, false, true, false, null, null, null, null, null));
	}

	/**
	 * With no gid and no ids table, the clear and the intersection query take their widest form.
	 * confirmedOnly controls which rows are compared.
	 */
	public void validateAllRowsBusinessDatesAndStore(IRdmTransaction tran, boolean confirmedOnly) {
		validateBusinessDatesAndStore(tran, null, null, null, null, confirmedOnly);
	}

	/**
	 * Limits the work to one gid and does nothing when the business-date values are unchanged
	 * between old and new.
	 */
	public void validateBusinessDatesAndStoreByGid(IRdmTransaction tran, Long gid, IRdmNaturalColumnsValuesProvider oldValues,
			IRdmNaturalColumnsValuesProvider newValues) {
		validateBusinessDatesAndStore(tran, gid, null, oldValues, newValues, false);
	}

	/**
	 * The clear and the intersection query are scoped only by gidsTable.
	 */
	public void validateBusinessDatesAndStoreByGids(IRdmTransaction tran, Long gid, IRdmAuxiliaryGpksTableHandle gidsTable) {
		validateBusinessDatesAndStore(tran, null, gidsTable, null, null, false);
	}

	/**
	 * Collects overlapping business-date ranges among confirmed rows into validateResults instead
	 * of storing them. Each overlapping row gets the same message as a global message and on its
	 * from and to columns.
	 */
	public void validateAllRowsBusinessDatesConfirmed(IRdmTransaction tran, RdmValidationResultRowsContainer validateResults) {
		IRdmGenericResultSet<RdmIntersectingRow> intersectingRows = null;

		try {
			intersectingRows = businessDatesValidator.getIntersectingRows(tran, null, null, true);

			RdmIntersectingRow r;
			while ((r = intersectingRows.next()) != null) {
				RdmValidationResultContainer vcr = new RdmValidationResultContainer(r.getId());

				RdmMessageTO message = serverMessages.businessDatesDatesIntersect();

				vcr.addGlobalMessage(message);

				vcr.addColumnMessage(businessDatesValidator.getFromColumn().getName(), message, RdmValidationColumnMessageType.SERVER);
				vcr.addColumnMessage(businessDatesValidator.getToColumn().getName(), message, RdmValidationColumnMessageType.SERVER);
				
				validateResults.merge(vcr);
			}
		} finally {
			if (intersectingRows != null) intersectingRows.close();
		}
	}

	/**
	 * Clears first, then queries and rewrites, so rows that no longer overlap lose their old "bd"
	 * records. The clearing scope is picked in order: a single gid, then the gids table, then the
	 * widest form with null ids.
	 */
	private void validateBusinessDatesAndStore(IRdmTransaction tran, Long gid, IRdmAuxiliaryGpksTableHandle gidsTable,
											   IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues, boolean confirmedOnly) {
		String name = BUSINESS_DATES_VALIDATION_TYPE;
		Set<String> validationNames = Collections.singleton(name);

		if (gid != null) {
			// Returning here skips both the clear and the query, so the existing records for that
			// gid remain.
			if (!businessDatesValidator.changedValues(oldValues, newValues)) return;

			tableSpi.clearValidationsByGgid(tran, BUSINESS_DATES_VALIDATION_TYPE, validationNames, gid).execute();
		}
		else if (gidsTable != null) {
			tableSpi.clearValidationsByGgids(tran, BUSINESS_DATES_VALIDATION_TYPE, validationNames, gidsTable).execute();
		}
		else {
			tableSpi.clearValidationsByIds(tran, BUSINESS_DATES_VALIDATION_TYPE, validationNames, null).execute();
		}

		IRdmGenericResultSet<RdmIntersectingRow> intersectingRows = null;

		try {
			intersectingRows = businessDatesValidator.getIntersectingRows(tran, gid, gidsTable, confirmedOnly);

			RdmIntersectingRow r;
			// Each overlapping row gets one bean with the message on the from and to columns and
			// as its only global message. It is written with deleteValidations false and the
			// invalid flag true.
			while ((r = intersectingRows.next()) != null) {
				RdmValidationResultBean b = new RdmValidationResultBean();

				RdmMessageTO message = serverMessages.businessDatesDatesIntersect();

				RdmValidationColumnMessagesBean fromColumnMessage = new RdmValidationColumnMessagesBean();
				fromColumnMessage.setName(businessDatesValidator.getFromColumn().getName());
				fromColumnMessage.setMessages(Collections.singletonList(new RdmValidationColumnMessageBean(message, RdmValidationColumnMessageType.SERVER)));

				RdmValidationColumnMessagesBean toColumnMessage = new RdmValidationColumnMessagesBean();
				toColumnMessage.setName(businessDatesValidator.getToColumn().getName());
				toColumnMessage.setMessages(Collections.singletonList(new RdmValidationColumnMessageBean(message, RdmValidationColumnMessageType.SERVER)));

				RdmValidationColumnMessagesBean[] columnMessages = { fromColumnMessage, toColumnMessage };

				b.setColumnMessages(columnMessages);
				b.setGlobalMessages(new RdmMessageTO[] { message });

				tableSpi.setValidations(tran, r.getId(), BUSINESS_DATES_VALIDATION_TYPE, name, b.serialize(), false, true);
			}
		}
		finally {
			if (intersectingRows != null) intersectingRows.close();
		}
	}

	/**
	 * Order matters here. It selects the keys, clears their old records, then writes new records
	 * for the rows still duplicated. In the partial case, each key first adds its ids to a pooled
	 * auxiliary table, and both the clear and the query are limited to those ids. In the all-rows
	 * case the table stays null and nothing is limited.
	 */
	private void validateUniqueKeysAndStore(IRdmTransaction tran, RdmUniqueKeyValidationMessenger validationType) {
		IRdmAuxiliaryGpksTableHandle checkedIdsAuxTable;
		List<RdmUniqueKey> checkedKeys = getKeys(validationType);
		if (validationType.isAll()) {
			checkedIdsAuxTable = null;
			clearValidationsUniqueKeyRows(tran, checkedKeys, checkedIdsAuxTable);
		} else {
			checkedIdsAuxTable = idsAuxiliaryTablesPool.getTable(tran);
			for (RdmUniqueKey key : checkedKeys) {
				key.appendCheckedIds(tran, checkedIdsAuxTable, validationType);
			}
			clearValidationsUniqueKeyRows(tran, checkedKeys, checkedIdsAuxTable);
		}

		// check unique keys
		for (RdmUniqueKey key : checkedKeys) {
			IRdmGenericResultSet<RdmNonUniqueRow> nonUniqueRowsResult = null;
			try {
				// confirmedOnly is false, so unconfirmed rows count as duplicates too.
				nonUniqueRowsResult = key.getNonUniqueRows(tran, false, checkedIdsAuxTable);

				RdmNonUniqueRow r;
				while ((r = nonUniqueRowsResult.next()) != null) {
					RdmValidationResultBean b = new RdmValidationResultBean();
					// One entry per key column, each holding the same single SERVER message. For
					// example, a key on two columns gives an array of length 2, plus one global
					// message.
					RdmValidationColumnMessagesBean[] columnMessages = new RdmValidationColumnMessagesBean[r.getKey().getKeyColumns().size()];

					RdmMessageTO ukViolatedMessage = serverMessages.validationUniqueKeyViolated(r.getName());
					for (int i = 0; i < columnMessages.length; i++) {
						List<RdmValidationColumnMessageBean> messages = new ArrayList<RdmValidationColumnMessageBean>();
						messages.add(new RdmValidationColumnMessageBean(ukViolatedMessage, RdmValidationColumnMessageType.SERVER));
						columnMessages[i] = new RdmValidationColumnMessagesBean(r.getKey().getKeyColumns().get(i).getName(), messages);
					}
					b.setColumnMessages(columnMessages);
					b.setGlobalMessages(new RdmMessageTO[] { ukViolatedMessage });

					// Stored under the key's name, so records for different keys on one row stay
					// separate and can be cleared by key name.
					tableSpi.setValidations(tran, r.getGpk(), UK_VALIDATION_TYPE, r.getName(), b.serialize(), false, true);
				}
			}
			finally {
				if (nonUniqueRowsResult != null) nonUniqueRowsResult.close();
			}

		}
	}

	/**
	 * With no edited columns, returns the uniqueKeys field itself. Otherwise it keeps a key that
	 * shares a column with the edit, or every key when any edited column is a business-date
	 * column. For example, editing only a column that no key uses, and that is not a business
	 * date, yields an empty list.
	 */
	private List<RdmUniqueKey> getKeys(RdmUniqueKeyValidationMessenger validationType) {
		if (validationType.getEditedColumns() == null)
			return uniqueKeys;
		
		List<RdmUniqueKey> keys = new ArrayList<RdmUniqueKey>();
		
		for (RdmUniqueKey key : uniqueKeys) {
			if (key.hasAnyOfColumns(validationType.getEditedColumns()) || businessDatesValidator.hasBusinessDatesColumns(validationType.getEditedColumns())) {
				keys.add(key);
			}
		}
		
		return keys;
	}

	/**
	 * Gives the messenger the ids table of deleted rows, with no values or columns.
	 */
	void validateUniqueKeysAfterDeleteAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(false, false, false, true, null, null, null, null, idsTable));
	}

	/**
	 * Gives the messenger the edited columns and the ids table, so getKeys narrows the keys to
	 * those the edit touches.
	 */
	void validateUniqueKeysAfterChangeAndStore(IRdmTransaction tran, RdmColumn[] editedColumns, IRdmAuxiliaryGpksTableHandle idsTable) {
		validateUniqueKeysAndStore(tran, new RdmUniqueKeyValidationMessenger(false, true, false, false, null, null, null, editedColumns, idsTable));
	}


	/**
	 * Revalidates the child rows that point at one parent row of this table. The new and old
	 * values are handed on.
	 */
	public void validateChildrenOfParentRowAndStore(IRdmTransaction tran, Long parentGid, IRdmNaturalColumnsValuesProvider newValues,
			IRdmNaturalColumnsValuesProvider oldValues) {
		childRelationships.validateChildrenOfParentRowAndStore(tran, parentGid, newValues, oldValues);
	}

	public void validateAllChildrenOfAllParentRowsAndStore(IRdmTransaction tran) {
		validateChildrenOfParentRowsAndStore(tran, null);
	}

	/**
	 * A null parentIdsTable is passed through unchanged by the all-parents variant above.
	 */
	public void validateChildrenOfParentRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
		childRelationships.validateChildrenOfParentRowsAndStore(tran, null, null, parentIdsTable);
	}

	/**
	 * A null id makes the parent-relationship check cover every row of this table as a child.
	 */
	private void validateAllRowsAs1NChildRows(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults,
			boolean confirmedOnly, IRdmValidationContext validationContext) {
		validateRowAsChildRow(tran, validateResults, null, confirmedOnly, validationContext);
	}

	/**
	 * Runs the 1:N checks in which this table is the child, adding results to validateResults
	 * under the given context.
	 */
	private void validateRowAsChildRow(IRdmTransaction tran, RdmValidationResultTablesRowsContainer validateResults,
			Long id, boolean confirmedOnly, IRdmValidationContext validationContext) {
		parentRelationships.validateByChildId(tran, id, validateResults, confirmedOnly, validationContext);
	}

	/**
	 * Uses no single id, only the ids table.
	 */
	public void validateThisAsChildAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		this.validateThisAsChildAndStore(tran, null, idsTable);
	}

	/**
	 * Null id and null table: every child relationship of this table is revalidated and stored.
	 */
	public void validateAllRowsAsChildRowsAndStore(IRdmTransaction tran) {
		this.validateThisAsChildAndStore(tran, null);
	}

	public void validateRowAsChildRowAndStore(IRdmTransaction tran, Long childId, IRdmNaturalColumnsValuesProvider newValues,
			IRdmNaturalColumnsValuesProvider oldValues) {
		parentRelationships.validateChildRowAndStore(tran, childId, newValues, oldValues);
	}

	/**
	 * Revalidates and stores the chosen child rows of this table, by id, by ids table, or all rows
	 * when both are null.
	 */
	private void validateThisAsChildAndStore(IRdmTransaction tran, Long id, IRdmAuxiliaryGpksTableHandle idsTable) {
		parentRelationships.validateChosenChildrenAndStore(tran, id, idsTable);
	}

	/**
	 * Runs validate on each parent-side M:N relationship directly, with no context runner.
	 */
	private RdmValidationResultTablesRowsContainer validateMNChildrenOfParents(IRdmTransaction tran, Long id,
			RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly, IRdmValidationContext validationContext) {
		for (RdmMNRelationship rel : parentMNRelationships) {
			rel.validate(tran, validateResults, confirmedOnly);
		}

		return validateResults;
	}

	/**
	 * Each child M:N check is wrapped in a Runner and handed to the context. The context can
	 * compare runners by relationship, id and confirmedOnly through equals. hashCode uses only the
	 * parent table name, so runners for different relationships on one parent table share a hash
	 * and equals tells them apart.
	 */
	private RdmValidationResultTablesRowsContainer validateMNChildren(IRdmTransaction tran, Long id,
			RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly, IRdmValidationContext validationContext) {
		for (RdmMNRelationship rel : childMNRelationships) {
			class Runner implements IRdmValidationContextRunner {
				private final RdmMNRelationship rel;
				private final Long id;
				private final boolean confirmedOnly; 

				Runner(RdmMNRelationship rel, Long id, boolean confirmedOnly) {
					this.rel = rel;
					this.id = id;
					this.confirmedOnly = confirmedOnly; 
				}
				
				@Override
				public void validate() {
					// tran and validateResults are captured from the enclosing method, so the
					// runner writes into the caller's container.
					this.rel.validate(tran, validateResults, confirmedOnly);
				}

				@Override
				public boolean equals(Object object) {
					if (!(object instanceof Runner)) return false;
					Runner runnerRunner = (Runner)object;
					return runnerRunner.rel.equals(this.rel) && runnerRunner.confirmedOnly == confirmedOnly &&
							ObjectUtils.objectsEqual(runnerRunner.id, this.id);
				}

				@Override
				public int hashCode() {
					return this.rel.getParentTableName().hashCode();
				}
			}
			
			validationContext.validate(new Runner(rel, id, confirmedOnly));
		}

		return validateResults;
	}

	private RdmValidationResultTablesRowsContainer validate1NChildren(IRdmTransaction tran, Long id,
			RdmValidationResultTablesRowsContainer validateResults, boolean confirmedOnly, IRdmValidationContext validationContext) {
		this.childRelationships.validateByChildId(tran, id, validateResults, confirmedOnly, validationContext);

		return validateResults;
	}

	/**
	 * Runs every table-wide check on confirmed data only and writes it all into validateResults.
	 * This table's rows sit under tableName, made sure to exist first. The order is: unique keys,
	 * business dates, 1:N as parent, 1:N as child, M:N as child, M:N as parent, then related
	 * validators with the ALL edit type.
	 */
	public void validateConfirmedReferentialIntegrity(IRdmTransaction tran, RdmConfirmChanges ch,
			RdmValidationResultTablesRowsContainer validateResults, IRdmValidationContext validationContext) {
		RdmValidationResultRowsContainer thisTableValidateResults = validateResults.ensureResults(tableName);

		// unique keys constraint
		validateUniqueKeys(tran, null, true, thisTableValidateResults, ch);

		// business dates integrity
		validateAllRowsBusinessDatesConfirmed(tran, thisTableValidateResults);

		// foreign keys constraint
		this.validate1NChildren(tran, null, validateResults, true, validationContext);

		// foreign keys table integrity
		this.validateAllRowsAs1NChildRows(tran, validateResults, true, validationContext);

		// foreign keys constraint mn
		this.validateMNChildren(tran, null, validateResults, true, validationContext);

		// foreign keys table integrity mn
		this.validateMNChildrenOfParents(tran, null, validateResults, true, validationContext);
		
		// related validators
		this.runRelateValidations(tran, ALL, validateResults, validationContext);
	}

	/**
	 * Each related validator validates and stores its own results under the "table" tag for the
	 * given mode and edit type.
	 */
	public void runRelateValidationsAndStore(IRdmNaturalColumnsValuesProvider newValues, IRdmNaturalColumnsValuesProvider oldValues,
			IRdmTransaction tran, RdmViewMode mode, RdmWorkflowEditActionTypeConfig editType) {
		// related validators
		for (RdmRelatedTableValidator v : relatedValidators) {
			v.validateAndStore(tran, mode, editType, TABLE_VALIDATION_TYPE);
		}
	}
	
	/**
	 * Each related validator adds its results to the shared container under the "table" tag.
	 */
	public void runRelateValidations(IRdmTransaction tran, RdmWorkflowEditActionTypeConfig editType, RdmValidationResultTablesRowsContainer validateResults, IRdmValidationContext validationContext) {
		// related validators
		for (RdmRelatedTableValidator v : relatedValidators) {
			v.validate(tran, editType, TABLE_VALIDATION_TYPE, validateResults);
		}
	}

	/**
	 * Wraps the columns' own validate calls as a row validator. Messages are grouped by column
	 * name and returned as LOCAL column messages, with no global messages.
	 */
	private static class RowColumnsValidatorAdapter implements IRdmRowValidator {
		private final RdmColumn[] columns;
		
		RowColumnsValidatorAdapter(RdmColumn[] columns) {
			this.columns = columns;
		}
		
		@Override
		public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmViewMode mode) {
			final MultiHashMap<String, RdmMessageTO> column2Messages = new MultiHashMap<String, RdmMessageTO>();

			for (RdmColumn c : columns) {
				List<RdmMessageTO> messages = c.validate(values);
				for (RdmMessageTO m : messages) {
					column2Messages.put(c.getName(), m);
				}
			}

			return new IRdmRowValidatorResult() {

				@Override
				public boolean isValid() {
					// Valid exactly when no column produced any message, because put is called
					// only once per message.
					return column2Messages.size() == 0;
				}

				@Override
				public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
					List<RdmMessageTO> messages = column2Messages.get(colName);
					if (messages != null) {
						for (RdmMessageTO m : messages) {
							msgs.add(new RdmValidationColumnMessageBean(m, RdmValidationColumnMessageType.LOCAL));
						}
					}
				}

				@Override
				public void getGlobalMsg(List<RdmMessageTO> msgs) {
				}

			};
		}

		@Override
		public IRdmValidatorBatchSession createBatchSession(final IRdmTransaction tran, final RdmViewMode mode) {
			return new IRdmValidatorBatchSession() {
				
				@Override
				public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(
						Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
					return RdmValidateHelper.validate(values, tran, RowColumnsValidatorAdapter.this, mode);
				}
			};
		}
	}

	/**
	 * Merges stored result beans into one summary: the global messages, and the messages of each
	 * column. Sets collapse repeats according to the message classes' equals. getColumnMessages
	 * returns null for a column with no messages, and both getters return the live sets.
	 */
	public static class RdmSummaryValidationsResultContainer {
		private Map <String, Set<RdmValidationColumnMessageBean>> columnMessages = new HashMap<String, Set<RdmValidationColumnMessageBean>> ();
		private Set<RdmMessageTO> globalMessages = new HashSet<RdmMessageTO>();
		
		public void add(RdmValidationResultBean rb) {
			globalMessages.addAll(Arrays.asList(rb.getGlobalMessages()));

			for (RdmValidationColumnMessagesBean cm : rb.getColumnMessages()) {
				Set<RdmValidationColumnMessageBean> storedMessages = columnMessages.get(cm.getName());
				if (storedMessages == null) {
					storedMessages = new HashSet<RdmValidationColumnMessageBean>();
					columnMessages.put(cm.getName(), storedMessages);
				}
				
				storedMessages.addAll(cm.getMessages());
			}
		}
		
		public Collection<RdmMessageTO> getGlobalMessages() {
			return globalMessages;
		}
		
		public Collection<RdmValidationColumnMessageBean> getColumnMessages(String name) {
			return columnMessages.get(name);
		}
	}

	/**
	 * Selects the stored validation records for the ids in idsTable, one per row. It deserializes
	 * each with its gpk and merges them into the summary. The finally block closes the result set
	 * even though the return happens inside the try.
	 */
	public RdmSummaryValidationsResultContainer getValidationsSummary(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		RdmSummaryValidationsResultContainer summary = new RdmSummaryValidationsResultContainer();
		
		IRdmSelect select = tableSpi.createSelectValidationMessages(idsTable, tran);
		IRdmGenericResultSet<RdmValidationResultBean> rs = null;
		
		try {
			rs = select.selectBig(new IRdmResultSetRowAdapter<RdmValidationResultBean>() {
				@Override
				public RdmValidationResultBean adapt(IRdmRow r) {
					// Pairs the row's gpk with its serialized validation result read from the same
					// physical row.
					return RdmValidationResultBean.deserialize(physicalTable.getGpk(r),  physicalTable.getValidationResult(r));
				}
			});
			
			RdmValidationResultBean rb;
			while ((rb = rs.next()) != null) {
				summary.add(rb);
			}
			
			return summary;
		}
		finally {
			if (rs != null) rs.close();
		}
	}
}
