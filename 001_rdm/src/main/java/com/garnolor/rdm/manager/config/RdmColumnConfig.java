/*
 * Holds one column's configuration: name, label, display mode, required and generated flags, a
 * domain name and the resolved domain object, a default value template, and an optional generator,
 * encrypter and value presenter. The domain object is filled in by setupDomain, or as a side
 * effect of validate, by matching the domain name. getSize, getType and getDbTypeSize read through
 * it, so they throw NullPointerException if called before either method found a match. validate
 * reports problems to the reporter, while setupDomain throws IllegalStateException when the domain
 * is missing.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.util.RdmSTUtil;
import com.garnolor.rdm.manager.config.generators.IRdmColumnValueEncrypterConfig;
import com.garnolor.rdm.manager.config.generators.IRdmColumnValueGeneratorConfig;
import com.garnolor.rdm.manager.data.RdmDefaultValues;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;

/**
 * Column configuration.
 * 
 */
public class RdmColumnConfig {

	private String name;
	private String label;
	private RdmDisplayMode displayMode = RdmDisplayMode.NORMAL;
	private String system;
	private boolean required = false;
	private boolean generated = false;
	
	/**
	 * domainName is what setDomain stores; domain is the object resolved from it by name.
	 */
	private String domainName;
	private RdmDomainConfig domain;
	
	/**
	 * A template whose embedded expressions are extracted and each checked against the column type
	 * during validate.
	 */
	private String defaultValue = null;
	
	private String description;

	private IRdmColumnValueGeneratorConfig generator;
	private IRdmColumnValueEncrypterConfig encrypter;

	private String valuePresenter;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the displayMode
	 */
	public RdmDisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * @param displayMode
	 *            the displayMode to set
	 */
	public void setDisplayMode(RdmDisplayMode displayMode) {
		this.displayMode = displayMode;
	}
	
	/**
	 * @return the size
	 */
	public Integer getSize() {
		return domain.getSize();
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @param required
	 *            the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	/**
	 * @param displayName the label to set
	 */
	public void setLabel(String displayName) {
		this.label = displayName;
	}

	public String getLabel() {
		// Falls back to the column name when no label was set, so a column named CODE without a
		// label shows CODE.
		return label == null ? name : label;
	}
	
	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}
	
	public void setSystem(String system) {
		this.system = system;
	}

	public String getSystem() {
		return system;
	}

	/**
	 * @return the domain name
	 */
	public String getDomain() {
		// Returns the domain name as configured; the resolved object comes from getDomainObject.
		return domainName;
	}

	/**
	 * @param domainName
	 *            the domain name to set
	 */
	public void setDomain(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Takes the first domain whose name equals domainName; each domain checked must have a
	 * non-null name, and a null domainName never matches, so it ends in the exception.
	 */
	public void setupDomain(RdmDomainConfig[] domains, String entityName) {
		for (RdmDomainConfig d : domains) {
			if (d.getName().equals(this.domainName)) {
				this.domain = d;
				return;
			}
		}
		throw new IllegalStateException("Domain '" + domainName + "' not found for column '" + name + "' in entity '" + entityName + "'.");
	}
	
	public RdmColumnType getType() {
		return domain.getType();
	}

	public void validate(String entityName, RdmDomainConfig[] domains,	ISimpleServerMessageReporter reporter, RdmSqlNamesValidator sqlNamesValidator) {
		
		if (name == null) {
			reporter.error("Column name in entity '" + entityName + "' is null.");
			// Stops early because every later message embeds the column name.
			return;
		} 
		        
		if (!sqlNamesValidator.isValidColumnName(name))	{
            reporter.error("Column '" + name + "' in entity '" + entityName + "' is invalid.");
        }
		
		// Does not return: the loop below cannot match a null name, so the not-found error at the
		// end is reported as well.
		if (domainName == null) {
			reporter.error("Domain in column '" + name + "' in entity '" + entityName + " is null.");
		}
		
		for (RdmDomainConfig d : domains) {
			if (d.getName().equals(domainName)) {
				this.domain = d;
				
				// Many-to-many reference columns must keep NORMAL display mode and may not have a
				// default value.
				if (RdmColumnType.MNREFERENCES.equals(d.getType()) && !displayMode.equals(RdmDisplayMode.NORMAL)) {
					reporter.error("Mn column can't be in label (domain '" + domainName + "')");
				}
				
				if (RdmColumnType.MNREFERENCES.equals(d.getType()) && defaultValue != null) {
					reporter.error("Mn column can't have default value  (domain '" + domainName + "')");
				}
				
				checkDefaultValueDefinition(defaultValue, d.getType(), reporter);

				if (encrypter != null) {
					encrypter.validate(reporter, this);
				}

				// Returning here skips the not-found error below.
				return;
			}
		}
		
		// The encrypter is validated even when no domain matched, so its errors appear next to the
		// missing-domain error.
		if (encrypter != null) {
		    encrypter.validate(reporter, this);
		}
		
		reporter.error("Domain '" + domainName + "' not found for column '" + name + "' in entity '" + entityName + "'.");
	}
	
	private void checkDefaultValueDefinition(String defaultValue, RdmColumnType type, ISimpleServerMessageReporter reporter) {
		if (defaultValue == null) {
			return;
		} else {
			// Each expression found in the template gets its own error if the column type does not
			// support that replacement.
			RdmSTUtil.extractExpressionsFromST(defaultValue).forEach(v -> validateDefaultDefinition(v, type, reporter));
		}
	}
	
	private void validateDefaultDefinition(String word, RdmColumnType columnType, ISimpleServerMessageReporter reporter) {
		if (!RdmDefaultValues.supportsReplacement(columnType, word)) {
			reporter.error(String.format("Column '%s' of type '%s' does not support default value replacement '%s'", this.getName(), columnType.toString(), word));
		}
	}
	
	
	/**
	 * Null until setupDomain or validate resolves it.
	 */
	public RdmDomainConfig getDomainObject() {
		return domain;
	}

	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the generator
	 */
	public IRdmColumnValueGeneratorConfig getGenerator() {
		return generator;
	}

	/**
	 * @param generator
	 *            the generator to set
	 */
	public void setGenerator(IRdmColumnValueGeneratorConfig generator) {
		this.generator = generator;
	}

	/**
	 * @return the valuePresenter name
	 */
	public String getValuePresenter() {
		return valuePresenter;
	}
	
	/**
	 * @param presenterName the valuePresenter name to set
	 */
	public void setValuePresenter(String presenterName) {
		this.valuePresenter = presenterName;
	}

	/**
	 * @return The size of col for db in bytes
	 */
	public Integer getDbTypeSize() {
		return domain.getDbTypeSize();
	}

	/**
	 * The encrypter, can be {@code null}.
	 *
	 * @return the encrypter
	 */
	public IRdmColumnValueEncrypterConfig getEncrypter() {
		return encrypter;
	}

	/**
	 * The encrypter, can be {@code null}.
	 *
	 * @param encrypter the encrypter to set
	 */
	public void setEncrypter(IRdmColumnValueEncrypterConfig encrypter) {
		this.encrypter = encrypter;
	}

}
