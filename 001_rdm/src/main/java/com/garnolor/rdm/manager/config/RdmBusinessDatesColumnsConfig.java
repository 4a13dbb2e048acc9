/*
 * Holds the names of a from and a to business-date column, with optional infinity dates, and
 * checks them against either entity column configs with domains or data-set column configs. Both
 * validate overloads follow the same order: report a missing from column or check that it exists
 * and has DATETIME type, do the same for the to column, then require fromInfinity to be earlier
 * than toInfinity when both are set. Errors go to the reporter instead of being thrown, so one
 * call can report several problems.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetColumnConfig;

import java.util.Date;

public class RdmBusinessDatesColumnsConfig {
	
	private String fromColumn; 
	private String toColumn; 
	/**
	 * Optional sentinel dates; when both are set, validate requires fromInfinity to be strictly
	 * earlier than toInfinity.
	 */
	private Date   fromInfinity; 
	private Date   toInfinity;
	
	/**
	 * @return the fromColumn
	 */
	public String getFromColumn() {
		return fromColumn;
	}

	/**
	 * @return the toInfinity
	 */
	public Date getToInfinity() {
		return toInfinity;
	}
	
	/**
	 * Entity variant: a column's type is read from the domain named by that column, which
	 * findDomain looks up in domains.
	 */
	public void validate(RdmColumnConfig[] columns, RdmDomainConfig[] domains, ISimpleServerMessageReporter reporter) {
		
		if (fromColumn == null) {
			reporter.error("fromColumn must not be null in businessDatesColumns property.");
		} else {
			checkColumn(fromColumn, columns, domains, reporter);
		}
		
		if (toColumn == null) {
			reporter.error("toColumn must not be null in businessDatesColumns property.");
		} else {
			checkColumn(toColumn, columns, domains, reporter);
		}
		
		// Equal dates also fail, because compareTo returns 0 for the same instant; only a from
		// infinity strictly before the to infinity passes.
		if (fromInfinity != null && toInfinity != null && fromInfinity.compareTo(toInfinity) >= 0) {
		    reporter.error("From infinity constant " + DateUtil.formatUsDate(fromInfinity) + 
		            " is greater or equal to " + DateUtil.formatUsDate(toInfinity));
		}
	}

	/**
	 * Data-set variant: each column carries its own type, so no domain lookup is needed.
	 */
	public void validate(RdmDataSetColumnConfig[] columns, ISimpleServerMessageReporter reporter) {
	
		if (fromColumn == null) {
			reporter.error("fromColumn must not be null in businessDatesColumns property.");
		} else {
			checkColumn(fromColumn, columns, reporter);
		}
		
		if (toColumn == null) {
			reporter.error("toColumn must not be null in businessDatesColumns property.");
		} else {
			checkColumn(toColumn, columns, reporter);
		}

		if (fromInfinity != null && toInfinity != null && fromInfinity.compareTo(toInfinity) >= 0) {
            reporter.error("From infinity constant " + DateUtil.formatUsDate(fromInfinity) + 
                    " is greater or equal to " + DateUtil.formatUsDate(toInfinity));
        }
	}
	
	/**
	 * Matches by exact, case-sensitive name; the first matching column decides the result and any
	 * later duplicate is never examined.
	 */
	private void checkColumn(String columnName, RdmColumnConfig[] columns, RdmDomainConfig[] domains, 
			ISimpleServerMessageReporter reporter) {
		for (RdmColumnConfig c : columns) {
			if (columnName.equals(c.getName())) {
				RdmDomainConfig domainConfig = findDomain(domains, c.getDomain());
				RdmColumnType columnType;
				// When the column's domain name is null or not among domains, the type check is
				// skipped and no error is reported here.
				if (domainConfig == null) {
				    return;
				} else {
					columnType = domainConfig.getType();
				}
				
				if (!RdmColumnType.DATETIME.equals(columnType)) {
					reporter.error("Business date column " + columnName + " must have " + RdmColumnType.DATETIME.toString() + " type.");
				}
				return;
			}
		}
		
		// Reached only when no column has the name, including when columns is empty.
		reporter.error("Business date column " + columnName + " does not exist.");
	}
	
	private void checkColumn(String columnName, RdmDataSetColumnConfig[] columns, 
			ISimpleServerMessageReporter reporter) {
		for (RdmDataSetColumnConfig c : columns) {
			if (columnName.equals(c.getName())) {
				RdmColumnType columnType = c.getType();
				if (!RdmColumnType.DATETIME.equals(columnType)) {
					reporter.error("Business date column " + columnName + " must have " + RdmColumnType.DATETIME.toString() + " type.");
				}
				return;
			}
		}
		
		reporter.error("Business date column " + columnName + " does not exist.");
	}

	/**
	 * Linear search by domain name; returns null for a null domains array, a null name, or no
	 * match.
	 */
	private RdmDomainConfig findDomain(RdmDomainConfig[] domains, String domain) {

	    if (domains == null || domain == null) {
	        return null;
	    }
	    for (RdmDomainConfig dc : domains) {
	        if (domain.equals(dc.getName())) {
	            return dc;
	        }
	    }
	    return null;
	}

	/**
	 * @param fromColumn the fromColumn to set
	 */
	public void setFromColumn(String fromColumn) {
		this.fromColumn = fromColumn;
	}

	/**
	 * @return the toColumn
	 */
	public String getToColumn() {
		return toColumn;
	}

	/**
	 * @param toColumn the toColumn to set
	 */
	public void setToColumn(String toColumn) {
		this.toColumn = toColumn;
	}

	/**
	 * @return the fromInfinity
	 */
	public Date getFromInfinity() {
		return fromInfinity;
	}

	/**
	 * @param fromInfinity the fromInfinity to set
	 */
	public void setFromInfinity(Date fromInfinity) {
		this.fromInfinity = fromInfinity;
	}

	/**
	 * @param toInfinity the toInfinity to set
	 */
	public void setToInfinity(Date toInfinity) {
		this.toInfinity = toInfinity;
	}
	
	/**
	 * The method checks if this object has equal infinity dates like obd.
	 *  
	 * @param obd business dates model to check
	 * @return true if this object has equal infinity date
	 */
	public boolean hasInfinityEqual(RdmBusinessDatesColumnsConfig obd) {
	    // Compares only the two infinity dates pairwise, ignoring the column names and
	    // fromToDifference; obd must not be null because its fields are read directly.
	    return ObjectUtils.objectsEqual(fromInfinity, obd.fromInfinity) && 
	            ObjectUtils.objectsEqual(toInfinity, obd.toInfinity);
	}

	public RdmDateTimeUnit getFromToDifference() {
		return fromToDifference;
	}

	public void setFromToDifference(RdmDateTimeUnit fromToDifference) {
		this.fromToDifference = fromToDifference;
	}
	
	/**
	 * Starts as null and is not checked by either validate method.
	 */
	private RdmDateTimeUnit fromToDifference = null;
	
	
}
