package com.garnolor.rdm.commons.types;

/**
 * Role of a step column, written into its header name as a suffix of the form name[TYPE].
 */
public enum RdmStepColumnType {
	/** Ordinary column, copied without any processing */
	NORMAL,
	/** These columns contains input record id or its uuid, depending on column name */
	INPUT,
	/** Change type. */
	CHANGE_TYPE,
	/** These columns contains from id or its uuid, depending on column name, valid for merge actions */
	FROM,
	/** These columns contains, depending on column name: to action will include original id, linked id or
	 * independent id, depending on column name, valid for most actions. */
	TO,
	/** Primary key of the record if required by a layout */
	PRIMARY_KEY,
	/** Primary key of the record group if required by a layout */
	GROUP_PRIMARY_KEY,
	HCN,
	/** Username which performed the change */
	USERNAME;
	
	
	/** Extracts the name of the column from a header name of the form name[TYPE]. */
	public static String extractColumnName(String headerColumnName)
	{
		if(headerColumnName == null) return null;
		
		int lbi = headerColumnName.indexOf('[');
		int rbi = headerColumnName.indexOf(']');
		// Only a bracket pair at the very end counts as a type suffix, e.g. "code[INPUT]" gives
		// "code", but "a[b]c" is returned whole.
		if(lbi >= 0 && rbi == headerColumnName.length()-1)
		{
			return headerColumnName.substring(0,lbi);
		}
		else
		{
			// Headers without a trailing suffix are plain names, so the whole string is returned.
			return headerColumnName;
		}
	}

	/** Extracts the type of the column from a header name of the form name[TYPE]; NORMAL if no type is given. */
	public static RdmStepColumnType extractColumnType(String headerColumnName)
	{
		if(headerColumnName == null) return null;
		
		int lbi = headerColumnName.indexOf('[');
		int rbi = headerColumnName.indexOf(']');
		if(lbi >= 0 && rbi == headerColumnName.length()-1)
		{
			// The bracket text must match a constant name exactly, case included, or valueOf
			// throws IllegalArgumentException.
			return valueOf(headerColumnName.substring(lbi+1, rbi));
		}
		else
		{
			return RdmStepColumnType.NORMAL;
		}
	}

	/** writes the type of the column to the name and return this header */
	public static String writeColumnToHeader(String columnName, RdmStepColumnType type)
	{
		// Inverse of the two extract methods, e.g. ("code", FROM) gives "code[FROM]", which parses
		// back to "code" and FROM.
		return columnName+"["+type.toString()+"]";
	}

}
