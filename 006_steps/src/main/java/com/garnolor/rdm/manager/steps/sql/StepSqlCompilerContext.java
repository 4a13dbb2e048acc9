package com.garnolor.rdm.manager.steps.sql;

import com.garnolor.mdm.be.shared.DateUtil;
import com.garnolor.rdm.sql.parser.ISqlCompilerContext;

import java.util.Date;

/**
 * Specific compiler context for RDM steps
 * that offers additional date conversion methods.
 */
public class StepSqlCompilerContext implements ISqlCompilerContext
{

    /**
     * Parsing, and the result for a null or non-matching input, are decided by
     * DateUtil.toDateTime.
     */
    public Date toDateTime(final String inDate, final String inFormat)
    {
        return DateUtil.toDateTime(inDate, inFormat);
    }

    /**
     * The date comes back as a String, not a Date.
     */
    public String toDate(final String inDate, final String inFormat)
    {
        return DateUtil.toDate(inDate, inFormat);
    }
}
