package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Configuration of domain. Contains all properties needed for definition of domain. 
 * 
 *
 */
public class RdmDomainConfig {

	private String format;
	private String regex;
	private Double max;
	private Double min;
	private Integer size;
	private RdmColumnType type;
	private String name;
	private String errorMsg;
	private RdmDomainFkTableConfig fkTable;
	private RdmLovConfig lov;
	/**
	 * Size of the column in the database, in bytes. validate does not check it.
	 */
	private Integer dbTypeSize;
	private Integer precision;

	/**
	 * @return the regex
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * @param regex
	 *            the regex to set
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}
	
    /**
     * @return the max
     */
    public Double getMax() {
        return max;
    }

    /**
     * @param max
     *            the max to set
     */
    public void setMax(Double max) {
        this.max = max;
    }

    /**
     * @return the min
     */
    public Double getMin() {
        return min;
    }

    /**
     * @param min
     *            the min to set
     */
    public void setMin(Double min) {
        this.min = min;
    }
    
	/**
	 * @return the size
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * @return the type
	 */
	public RdmColumnType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(RdmColumnType type) {
		this.type = type;
	}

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
	 * Validates domain.
	 * 
	 * @param modelConfig model configuration
	 * @param reporter message reporter
	 */
	public void validate(RdmModelConfig modelConfig, ISimpleServerMessageReporter reporter) {
		
		// A missing name or missing type stops validation at once. Every later check runs, so
		// several errors may be reported.
		if (StringUtil.trimToNull(name) == null) {
			reporter.error("Domain must have name.");
			return;
		}
		
		if (type == null) {
			reporter.error("Domain must have type.");
			return;
		}
		
		if (regex != null) {
			try {
				// Compiled only to check the syntax. The pattern is not kept.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				reporter.error("Regular expression in domain '" + name + "' can't be compiled. The error is '" + e.getMessage() + "'.");
			}
		}
		
		if (lov != null) {
			// lov.validate receives only the model's entities, not this reporter.
			lov.validate(modelConfig.getEntities());
		}
		
		if (size != null) {
			// Zero is allowed. Only negative sizes are reported.
			if (size < 0) {
				reporter.error("Error in domain '" + name + "'. Size must be greater or equal to zero.");
			}
		}
		
		// MNREFERENCES domains must name an fk table, which is then validated against the model.
		if (RdmColumnType.MNREFERENCES.equals(type)) {
			if (getFkTable() == null) {
				reporter.error("MNREFERENCES type requires fkTable definition.");
			} else {
				getFkTable().validate(modelConfig, reporter, name);
			}
		}
	}

	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	public RdmLovConfig getLov() {
		return lov;
	}

	public void setLov(RdmLovConfig lov) {
		this.lov = lov;
	}

	public RdmDomainFkTableConfig getFkTable() {
		return fkTable;
	}

	public void setFkTable(RdmDomainFkTableConfig fkTable) {
		this.fkTable = fkTable;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return The size of col for db in bytes
	 */
	public Integer getDbTypeSize() { return dbTypeSize; }

	/**
	 * Set The size of col for db in bytes.
	 * @param dbTypeSize
	 */
	public void setDbTypeSize(Integer dbTypeSize) { this.dbTypeSize = dbTypeSize; }

	/**
	 * @return The precision of numeric col
	 */
	public Integer getPrecision() { return precision; }

	/**
	 * Set The precision of numeric column.
	 * @param precision
	 */
	public void setPrecision(Integer precision) { this.precision = precision; }

}
