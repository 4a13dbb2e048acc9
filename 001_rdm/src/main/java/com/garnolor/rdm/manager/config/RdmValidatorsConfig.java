/*
 * Holds the validated entity configs, the confirm-final validations and a name pattern, checks
 * each validated entity against the known tables, and answers which table validators declare
 * changes on a given entity. validate() only delegates to each RdmValidatedEntityConfig with the
 * shared reporter, so problems are reported rather than thrown here. getRelatedValidators() walks
 * every entity, its table validators and their change declarations, wrapping each match in an
 * RdmRelatedValidatorMessengerConfig.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.validations.RdmAbstractConfirmFinalValidationConfig;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Main validators config object.
 */
public class RdmValidatorsConfig {

	/**
	 * Validated entities.
	 */
	private RdmValidatedEntityConfig[] entities = new RdmValidatedEntityConfig[0];

	/**
	 * Defaults to an empty array and is not visited by validate().
	 */
	private RdmAbstractConfirmFinalValidationConfig[] confirmFinalValidations = new RdmAbstractConfirmFinalValidationConfig[0];

	/**
	 * @param entities Sets the entities.
	 */
	public void setEntities(RdmValidatedEntityConfig[] entities) {
		this.entities = entities;
	}

	/** @return the entities. */
	public RdmValidatedEntityConfig[] getEntities() {
		return entities;
	}

	/**
	 * Validates this validators part of configuration.
	 *
	 * @param tables the tables
	 * @param reporter the reporter
	 */
	public void validate(RdmTable[] tables, ISimpleServerMessageReporter reporter) {
		for (RdmValidatedEntityConfig v : entities) {
			v.validate(reporter, tables);
		}
	}

	/**
	 * Example: entity A owns validator V declaring changes on B with type T;
	 * getRelatedValidators("B") returns one messenger (V, T, "A"), carrying the owning entity's
	 * name, not the queried one. A validator declaring B twice yields two messengers, and no match
	 * gives an empty list.
	 */
	public Collection<RdmRelatedValidatorMessengerConfig> getRelatedValidators(String entityName) {
		Collection<RdmRelatedValidatorMessengerConfig> messengers = new ArrayList<>();

		for (RdmValidatedEntityConfig entity : entities) {
			for (RdmTableValidatorConfig tv : entity.getTableValidators()) {
				for (RdmTableValidatorConfig.RdmTablesValidatorTableChangeDeclaration c : tv.getChanges()) {
					if (c.getName().equals(entityName)) {
						messengers.add(new RdmRelatedValidatorMessengerConfig(tv, c.getType(), entity.getName()));
					}
				}
			}
		}
		return messengers;
	}

	public RdmAbstractConfirmFinalValidationConfig[] getConfirmFinalValidations() {
		return confirmFinalValidations;
	}

	public void setConfirmFinalValidations(RdmAbstractConfirmFinalValidationConfig[] confirmFinalValidations) {
		this.confirmFinalValidations = confirmFinalValidations;
	}

	/**
	 * Null by default; this class only stores it.
	 */
	private String notSupportedValidatedEntitiesNamesRegexp = null;
	public String getNotSupportedValidatedEntitiesNamesRegexp() {
		return notSupportedValidatedEntitiesNamesRegexp;
	}

	public void setNotSupportedValidatedEntitiesNamesRegexp(String notSupportedValidatedEntitiesNamesRegexp) {
		this.notSupportedValidatedEntitiesNamesRegexp = notSupportedValidatedEntitiesNamesRegexp;
	}

	/**
	 * Pairs a table validator with the edit type of one of its change declarations and the name of
	 * the validated entity that owns it.
	 */
	public static class RdmRelatedValidatorMessengerConfig {
		private RdmWorkflowEditActionTypeConfig editType;
		private RdmTableValidatorConfig validator;
		private String entityName;
		/**
		 * @return the editType
		 */
		public RdmWorkflowEditActionTypeConfig getEditType() {
			return editType;
		}
		/**
		 * @param editType the editType to set
		 */
		public void setEditType(RdmWorkflowEditActionTypeConfig editType) {
			this.editType = editType;
		}
		/**
		 * @return the validator
		 */
		public RdmTableValidatorConfig getValidator() {
			return validator;
		}
		/**
		 * @param validator the validator to set
		 */
		public void setValidator(RdmTableValidatorConfig validator) {
			this.validator = validator;
		}

		public RdmRelatedValidatorMessengerConfig() {
		}

		public RdmRelatedValidatorMessengerConfig(RdmTableValidatorConfig validator, RdmWorkflowEditActionTypeConfig editType, String entityName) {
			this.validator = validator;
			this.editType = editType;
			setEntityName(entityName);
		}
		public String getEntityName() {
			return entityName;
		}
		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

	}
}
