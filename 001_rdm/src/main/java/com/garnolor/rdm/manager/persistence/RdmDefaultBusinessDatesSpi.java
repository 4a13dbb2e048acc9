/*
 * Builds SQL fragments that treat a pair of from/to date columns as a validity interval: validity
 * checks, interval intersection, comparisons against a point in time, min/max and null conversion.
 * Each fragment is appended to an IRdmSqlBuilder, and any bind values are added to the caller's
 * parameter collection in the same order as their "?" placeholders. A column either has a reserved
 * infinity date or, when that date is null, stores infinity as SQL null, and most methods branch
 * on this. Date comparisons, shifts by toFromDifferenceUnit and literals are delegated to the
 * persistence layer. Column references are rendered through IAlias, which covers both plain string
 * aliases and IRdmAlias joins.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 
 * Default {@link IRdmBusinessDatesSpi} implementation
 * based on from and to columns.
 * 
 */
public class RdmDefaultBusinessDatesSpi implements IRdmBusinessDatesSpi {
    /** From column name (used to include into created interval). */
    private final IRdmTableNaturalColumn fromColumn;
    /** To column name (used to not include into created interval). */
    private final IRdmTableNaturalColumn toColumn;
    /** Date reserved value for from column indicating infinite, null for none. */
    private final Date fromInfinityDate;
    /** Date reserved value for to column indicating infinite, null for none. */
    private final Date toInfinityDate;
    /**
     * Renders the date comparisons, date increments and date literals that this class wraps in its
     * own SQL text.
     */
    private final IRdmPersistenceLayer persistenceLayer;
    /**
     * Interval resolution. Used with difference between to and from column.
     */
    private final RdmDateTimeUnit toFromDifferenceUnit;

    /** Substitute value for null from column values. */
    private final static Date VERY_LOW_DATE;
    static {
        // A static final field must be definitely assigned, so a parse failure is rethrown; class
        // initialisation then fails instead of leaving VERY_LOW_DATE unset.
        try {
            VERY_LOW_DATE = new ThreadSafeSimpleDateFormat("yyyy-MM-dd").parse("1900-01-01");
        } catch (ParseException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates instance.
     * @param fromColumn {@link #fromColumn}
     * @param toColumn {@link #toColumn}
     * @param persistenceLayer {@link #persistenceLayer}
     * @param fromInfinityDate {@link #fromInfinityDate}
     * @param toInfinityDate {@link #toInfinityDate}
     * @param toFromDifferenceSecs {@link #toFromDifferenceUnit}
     */
    public RdmDefaultBusinessDatesSpi(IRdmTableNaturalColumn fromColumn, IRdmTableNaturalColumn toColumn,
                                      IRdmPersistenceLayer persistenceLayer, Date fromInfinityDate, Date toInfinityDate,
                                      RdmDateTimeUnit toFromDifferenceSecs) {
        // Values are stored without checks. A null difference unit is handled explicitly by
        // floorToUnit and appendToDateParameter.
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
        this.persistenceLayer = persistenceLayer;
        this.toInfinityDate = toInfinityDate;
        this.fromInfinityDate = fromInfinityDate;
        this.toFromDifferenceUnit = toFromDifferenceSecs;
    }
    
    @Override
    public void appendValidInterval(IRdmSqlBuilder b, String alias) {
        // Wraps the plain alias so it renders columns as "alias.column".
        appendValidInterval(b, new StringAlias(alias));
    }
    
    /**
     * Appends SQL correct interval, i.e. the from column is lesser then to column.
     * @param b sql builder
     * @param alias alias to from and to columns
     */
    private void appendValidInterval(IRdmSqlBuilder b, IAlias alias) {
        // Column texts are rendered into child builders as strings, so they can be passed into the
        // persistence layer's comparison.
        String f1 = createFromColumnText(b, alias);
        String t1 = createToColumnText (b, alias);
        // The from column is compared against the to column, each with its own infinity date,
        // using the same flag and offset pattern as the intersection test below.
        persistenceLayer.appendLessDate(b, f1, t1, 
                true, fromInfinityDate, false, toInfinityDate, false, 0, 1, toFromDifferenceUnit);
    }
    
    
    @Override
    public void appendIntersectsIntervals(IRdmBusinessDatesSpi othBd, IRdmSqlBuilder b, 
            IRdmAlias alias1, IRdmAlias alias2) {
        // Adapts join aliases to the shared private implementation.
        appendIntersectsIntervals(othBd, b, new JoinSqlAlias(alias1), new JoinSqlAlias(alias2));
    }
    
    @Override
    public void appendIntersectsIntervals(IRdmBusinessDatesSpi othBd, IRdmSqlBuilder b, 
            String alias1, String alias2) {
        // Adapts string aliases to the shared private implementation.
        appendIntersectsIntervals(othBd, b, new StringAlias(alias1), new StringAlias(alias2));
    }
    
    /**
     * Two intervals intersect when the other's from is before this to and this from is before the
     * other's to, and both intervals are valid. Each side's columns use that side's own infinity
     * dates, but both comparisons use this instance's unit.
     */
    private void appendIntersectsIntervals(IRdmBusinessDatesSpi othBd, IRdmSqlBuilder b, IAlias alias1, IAlias alias2) {
        String f1 = createFromColumnText(b, alias1);
        String t1 = createToColumnText (b, alias1);
        // The other SPI must be this class, otherwise the cast throws ClassCastException. Its
        // private column rendering and validity check are reused.
        RdmDefaultBusinessDatesSpi othBdCast = (RdmDefaultBusinessDatesSpi)othBd;
        String f2 = othBdCast.createFromColumnText(b, alias2);
        String t2 = othBdCast.createToColumnText (b, alias2);
        // The whole conjunction is wrapped so that it can be combined safely with surrounding
        // and/or conditions.
        b.append("((");
        persistenceLayer.appendLessDate(b, f2, t1, true, 
                othBd.getFromInfinity(), false, toInfinityDate, false, 0, 1, toFromDifferenceUnit);
        b.append(" and ");
        persistenceLayer.appendLessDate(b, f1, t2, true, 
                fromInfinityDate, false, othBd.getToInfinity(), false, 0, 1, toFromDifferenceUnit);
        b.append(" and "); appendValidInterval(b, alias1);
        b.append(" and "); othBdCast.appendValidInterval(b, alias2);
        b.append("))");
    }
    
    /**
     * String-alias convenience used by appendMaxFromColumnAnd.
     */
    private String createFromColumnText(IRdmSqlBuilder b, String alias1) {
        return createFromColumnText(b, new StringAlias(alias1));
    }
    
    private String createFromColumnText(IRdmSqlBuilder b, IAlias alias1) {
        return createColumnText(b, alias1, fromColumn);
    }
    
    private String createToColumnText(IRdmSqlBuilder b, IAlias alias1) {
        return createColumnText(b, alias1, toColumn);
    }
    
    /**
     * String-alias convenience used where callers pass plain aliases, such as appendColumn and the
     * min/max helpers.
     */
    private String createColumnText(IRdmSqlBuilder b, String alias1, IRdmTableNaturalColumn column) {
        return createColumnText(b, new StringAlias(alias1), column);
    }
    
    /**
     * A fresh child builder keeps the column text out of b. The returned string can then be
     * embedded several times, as f1 and t1 are in the intersection test.
     */
    private String createColumnText(IRdmSqlBuilder b, IAlias alias1, IRdmTableNaturalColumn column) {
        IRdmSqlBuilder rb = b.createBuilder();
        alias1.appendColumn(rb, column);
        return rb.getText();
    }
    
    /**
     * Alias for this SPI.
     * Can be used as alias prefix for column name.
     * 
     */
    private static interface IAlias {
        /**
         * Appends column name to builder.
         * @param b target builder
         * @param c column to append
         */
        void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn c);
    }
    
    /**
     * Renders columns through an IRdmAlias, which decides how a join alias prefixes the column.
     */
    private static class JoinSqlAlias implements IAlias {
        private final IRdmAlias alias;
        
        JoinSqlAlias(IRdmAlias alias) {
            this.alias = alias;
        }

        @Override
        public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
            alias.append(c, b);
        }
    }
    
    /**
     * Renders columns as alias, a dot, then the column. The alias is used exactly as given.
     */
    private static class StringAlias implements IAlias {
        private final String alias;
        
        StringAlias(String alias) {
            this.alias = alias;
        }

        @Override
        public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
            b.append(alias).append('.').append(c);
        }
    }
    
    @Override
    public void appendIntersectsIntervals(IRdmSqlBuilder b, String alias1, String alias2) {
        // Checks the intersection of two rows of the same table under two aliases, so this
        // instance supplies both sides.
        appendIntersectsIntervals(this, b, alias1, alias2);
    }

    @Override
    public IRdmTableNaturalColumn getFromColumn() {
        return fromColumn;
    }

    @Override
    public IRdmTableNaturalColumn getToColumn() {
        return toColumn;
    }

    /**
     * Only the from and to dates decide whether the business interval changed. Other columns are
     * ignored.
     */
    @Override
    public boolean changedValues(IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues) {
        // If exactly one side is missing, the interval counts as changed. If both are missing, it
        // does not.
        if (newValues == null || oldValues == null) {
            return newValues != oldValues;
        }
        // Values that are not Dates read as null. Two non-date values, or a null and a non-date,
        // therefore compare as equal.
        Date newFromDate = getDate(newValues, fromColumn),
             oldFromDate = getDate(oldValues, fromColumn),
             newToDate   = getDate(newValues, toColumn),
             oldToDate   = getDate(oldValues, toColumn);
        return !ObjectUtils.objectsEqual(newFromDate, oldFromDate)
                || !ObjectUtils.objectsEqual(newToDate, oldToDate);
    }
    
    /**
     * Returns date from column name.
     * Returns null when the value is not date.
     * @param values to get date from
     * @param columnName natural column to lookup in values 
     * @return date of column
     */
    private static Date getDate(IRdmNaturalColumnsValuesProvider values, IRdmTableNaturalColumn columnName) {
        // Any non-Date value, including null, yields null rather than an exception.
        Object value = values.getValue(columnName);
        if (value instanceof Date) {
            return (Date)value;
        }
        return null;
    }

    @Override
    public void appendFromIsInfinite(IRdmSqlBuilder b, String tableAlias, List<IRdmSelect.RdmSelectParameter> parameters) {
        // Uses the from column's infinity date, so the output is either "= ?" or "is null".
        appendIsInfinite(b, tableAlias, fromColumn, fromInfinityDate, parameters);
    }

    @Override
    public void appendToIsInfinite(IRdmSqlBuilder b, String tableAlias, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // Same as the from variant, but for the to column and its infinity date.
        appendIsInfinite(b, tableAlias, toColumn, toInfinityDate, parameters);
    }
 
    /**
     * Adds sql to builder for is infinite.
     * Example: ' T.NORMALIZED_FROM = ? ' or ' T.NORMALIZED_FROM is null '.
     * @param b target builder
     * @param tableAlias can be null
     * @param column declaration of from/to column 
     * @param infiniteDate see {@link #fromInfinityDate}, {@link #toInfinityDate}, can be null
     * @param parameters collects query parameter to this list
     */
    private static void appendIsInfinite(IRdmSqlBuilder b, String tableAlias, IRdmTableNaturalColumn column,
            Date infiniteDate, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // A null alias leaves the column unqualified.
        if (tableAlias != null) {
            b.append(tableAlias).append('.');
        }
        b.append(column);
        // Without a reserved date, infinity is stored as SQL null. Otherwise the reserved date is
        // bound with the column's type, as in " T.COL = ? " plus one parameter.
        if (infiniteDate == null) {
            b.append(" is null ");
        } else {
            b.append(" = ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(column.getType(), infiniteDate));
        }
    }
    
    @Override
    public int setFromValue(int index, IRdmExecute execute, RdmInfiniteDate splitDate) {
        // Binds one from-column parameter and returns the index after it.
        return setValue(index, execute, splitDate, fromColumn.getType(), fromInfinityDate);
    }
    
    @Override
    public int setToValue(int index, IRdmExecute execute, RdmInfiniteDate splitDate) {
        // Binds one to-column parameter and returns the index after it.
        return setValue(index, execute, splitDate, toColumn.getType(), toInfinityDate);
    }
    
    /**
     * Set value
     * @param index parameter start
     * @param execute target execute for set value
     * @param splitDate input date, an infinite date is set as the infinity value, or null when there is none
     * @param type expected date column type
     * @param infinityValue infinity value of the column
     * @return next index to set
     */
    private static int setValue(int index, IRdmExecute execute, RdmInfiniteDate splitDate,
            RdmColumnType type, Date infinityValue) {
        Date value;
        // An infinite split date is written as the column's infinity value, which is null when the
        // column has none. A finite date is written as its own date.
        if (splitDate.isInfinite()) {
            if (infinityValue != null) {
                value = infinityValue;
            } else {
                value = null;
            }
        } else {
            value = splitDate.getDate();
        }
        // The post-increment binds at the given index and returns the next one. Starting at 3,
        // parameter 3 is set and 4 is returned.
        execute.setValue(index++, value, type);
        return index;
    }

    @Override
    public void appendFromColumnMinusShifted(IRdmSqlBuilder b, String alias) {
        // Passing false means a shift of minus one unit in appendColumn.
        appendColumn(b, alias, fromColumn, false);
    }

    @Override
    public void appendToColumnPlusShifted(IRdmSqlBuilder b, String alias, boolean shift) {
        // Here false means no shift at all, unlike appendColumn, where false means minus one unit.
        appendToColumn(b, alias, shift);
    }
    
    private void appendToColumn(IRdmSqlBuilder b, String alias, boolean shifted) {
        // true maps to a plus-one shift. false maps to null, which means no shift.
        appendColumn(b, alias, toColumn, shifted ? true : null);
    }

    /**
     * Appends column to builder with date modification.
     * @param b target builder
     * @param alias column alias can be null
     * @param columnName to_column or from_column
     * @param plusShifted null for no shift, true for plus shift, false for minus shift of date
     */
    private void appendColumn(IRdmSqlBuilder b, String alias, IRdmTableNaturalColumn columnName,
            Boolean plusShifted) {
        // Without an alias, the bare column name is rendered. The offset is 0 for null, +1 for
        // true and -1 for false, counted in toFromDifferenceUnit.
        persistenceLayer.appendDateIncrement(b,
                alias != null ? createColumnText(b, alias, columnName) : b.createBuilder().append(columnName).getText(),
                plusShifted == null ? 0 : (plusShifted ? 1 : -1), toFromDifferenceUnit);
    }
    
    @Override
    public void appendFromColumnLessThan(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        // Strict comparison: from < date.
        appendFromColumnLessThan(b, alias, parameters, date, false);
    }
    
    @Override
    public void appendFromColumnNotGreaterThan(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        // Inclusive comparison: from <= date.
        appendFromColumnLessThan(b, alias, parameters, date, true);
    }
    
    private void appendFromColumnLessThan(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date, boolean equal) {
        // Cases, in order. A plus-infinite date matches every row. A column with a reserved from
        // date compares directly. A finite date with no reserved date also accepts null, because
        // null is the earliest possible from. A date that is neither finite nor plus-infinite
        // matches only null from values in the inclusive form, and no rows in the strict form.
        String operator = equal ? "<=" : "<";
        b.append("(");
        if (date.isPlusInfinite()) {
            b.append(" 1 = 1 ");
        } else if (fromInfinityDate != null) {
            b.append("(");
            appendColumn(b, alias, fromColumn, null);
            b.append(" ").append(operator).append(" ? ");
            b.append(")");
            // The parameter is added right after its "?" is appended, which keeps placeholder
            // order and list order aligned.
            parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else if (date.isFinite()) {
            b.append(" (");
            appendColumn(b, alias, fromColumn, null);
            b.append(" is null ");
            b.append(") or (");
            appendColumn(b, alias, fromColumn, null);
            b.append(" ").append(operator).append(" ? ) ");
            parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else if (equal) {
            appendColumn(b, alias, fromColumn, null);
            b.append(" is null ");
        } else {
            b.append(" 1 = 0 ");
        }
        b.append(")");
    }

    @Override
    public void appendFromColumnGreaterThan(IRdmSqlBuilder b, String alias,
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        // Cases, in order. A plus-infinite date matches no row. A column with a reserved date
        // compares directly. A finite date requires a non-null from. Any other date matches every
        // non-null from, since only a null from ranks as low.
        b.append("(");
        if (date.isPlusInfinite()) {
            b.append(" 0 = 1 ");
        } else if (fromInfinityDate != null) {
            b.append("(");
            appendColumn(b, alias, fromColumn, null);
            b.append(" > ? ");
            b.append(")");
            parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else if (date.isFinite()) {
            b.append(" (");
            appendColumn(b, alias, fromColumn, null);
            b.append(" is not null ");
            b.append(") and (");
            appendColumn(b, alias, fromColumn, null);
            b.append(" > ?)");
            parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else {
            appendColumn(b, alias, fromColumn, null);
            b.append(" is not null ");
        }
        b.append(")");
    }
    
    @Override
    public void appendToColumnLessThan(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        // Cases, in order. A minus-infinite date matches nothing. Otherwise the to column is
        // shifted up by one unit before the "<" test, and without a reserved date a null to is
        // excluded. For a non-finite date, every non-null to matches.
        b.append("(");
        if (date.isMinusInfinite()) {
            b.append(" 0 = 1 ");
        } else if (toInfinityDate != null) {
            b.append("(");
            // The plus-one shift turns the stored to value into the bound actually compared
            // against the date.
            appendColumn(b, alias, toColumn, true);
            b.append(" < ? ");
            b.append(")");
            parameters.add(new IRdmSelect.RdmSelectParameter(toColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else if (date.isFinite()) {
            b.append(" (");
            appendColumn(b, alias, toColumn, null);
            b.append(" is not null ");
            b.append(") and (");
            appendColumn(b, alias, toColumn, true);
            b.append(" < ?)");
            parameters.add(new IRdmSelect.RdmSelectParameter(toColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else {
            appendColumn(b, alias, toColumn, null);
            b.append(" is not null ");
        }
        b.append(")");
    }
    
    @Override
    public void appendToColumnGreaterThan(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        b.append("(");
        // Cases, in order. A plus-infinite date matches everything. With a reserved date, the
        // shifted to column is compared directly. With a finite date and no reserved date, a null
        // to counts as open-ended and matches. Otherwise everything matches.
        if (date.isPlusInfinite()) {
            b.append(" 1 = 1 ");
        } else if (toInfinityDate != null) {
            appendColumn(b, alias, toColumn, true);
            b.append(" > ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(toColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else if (date.isFinite()) {
            b.append(" (");
            appendColumn(b, alias, toColumn, null);
            b.append(" is null ");
            b.append(") or (");
            appendColumn(b, alias, toColumn, true);
            b.append(" > ?)");
            parameters.add(new IRdmSelect.RdmSelectParameter(toColumn.getType(), 
                    date.getDate(fromInfinityDate, toInfinityDate)));
        } else {
            b.append("1 = 1");
        }
        b.append(")");
    }

    @Override
    public void appendToDateParameter(IRdmSqlBuilder b, List<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate splitDate,
            boolean plusShifted) {
        // Infinite dates become the column's reserved date. Only finite dates are shifted by one
        // unit, up or down per plusShifted, and only when a unit is configured.
        Date toDate = splitDate.getDate(fromInfinityDate, toInfinityDate);
        if (getFromToDifferenceUnit() != null && splitDate.isFinite()) {
            toDate = getFromToDifferenceUnit().inc(toDate, plusShifted ? 1 : -1);
        }
        persistenceLayer.appendDateLiteral(b, toDate, toColumn, parameters);
    }

    @Override
    public void appendFromDateParameter(IRdmSqlBuilder b, List<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate splitDate) {
        // The from date is bound unshifted, with the from column's type.
        b.append("?");
        parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), 
                splitDate.getDate(fromInfinityDate, toInfinityDate)));
    }

    @Override
    public Date getDate(RdmInfiniteDate splitDate) {
        // A null split date yields null instead of failing.
        return splitDate == null ? null : splitDate.getDate(fromInfinityDate, toInfinityDate);
    }

    @Override
    public void appendColumnMinusShiftConvertNullToInfinite(IRdmSqlBuilder b, String colName, Collection<IRdmSelect.RdmSelectParameter> parameters) {
    	// Without a reserved to date, the column is decremented by one unit. With one, null values
    	// are replaced by the reserved date literal, and non-null values are decremented.
    	if (toInfinityDate == null) {
	    	persistenceLayer.appendDateIncrement(b, colName, -1, toFromDifferenceUnit);	    		
    	} else {
    		b.append(" case when ").append(colName).append(" is not null then ");
    		persistenceLayer.appendDateIncrement(b, colName, -1, toFromDifferenceUnit);
    		b.append(" else ");
    		persistenceLayer.appendDateLiteral(b, toInfinityDate, toColumn, parameters);
    		b.append(" end ");
    	}
    }

    @Override
    public void appendFromColumnGreaterThanMinusInfinity(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // Delegates to appendFromColumnGreaterThan with an RdmInfiniteDate built from false.
        appendFromColumnGreaterThan(b, alias, parameters, new RdmInfiniteDate(false));
    }

    @Override
    public void appendFromInfinityValue(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // Emits the from infinity date as a literal aliased with the from column's name, so it can
        // stand in for that column in a select list.
        persistenceLayer.appendDateLiteral(b, fromInfinityDate, fromColumn, parameters);
        b.append(" as ").append(getFromColumn());
    }

    @Override
    public Date getFromInfinity() {
        return fromInfinityDate;
    }

    @Override
    public Date getToInfinity() {
        return toInfinityDate;
    }

    @Override
    public RdmDateTimeUnit getFromToDifferenceUnit() {
        return toFromDifferenceUnit;
    }
    
    @Override
    public RdmInfiniteDate floorToUnit(RdmInfiniteDate splitDate) {
        // Without a unit there is nothing to floor to, so the date passes through unchanged.
        if (toFromDifferenceUnit == null) {
            return splitDate;
        }
        return toFromDifferenceUnit.floor(splitDate);
    }

    @Override
    public void appendFromColumnConvertNullToNotNull(IRdmSqlBuilder b, List<IRdmSelect.RdmSelectParameter> parameters, String alias) {
        // Without a reserved from date, null from values are replaced by the bound VERY_LOW_DATE
        // (1900-01-01), so the expression is never null. The alias is required here, since it is
        // always prefixed.
        if (fromInfinityDate == null) {
            b.append(" case when ");
            b.append(alias).append('.').append(fromColumn).append(" is null then ? else ");
            b.append(alias).append('.').append(fromColumn);
            b.append(" end ");
            parameters.add(new IRdmSelect.RdmSelectParameter(fromColumn.getType(), VERY_LOW_DATE));
        } else {
            b.append(alias).append('.').append(fromColumn);
        }
    }

    @Override
    public void appendFromColumnConvertBackToNull(IRdmSqlBuilder b, List<IRdmSelect.RdmSelectParameter> parameters, String alias) {
        // This reverses appendFromColumnConvertNullToNotNull: a from value equal to VERY_LOW_DATE
        // becomes null again. This includes a stored 1900-01-01.
        if (fromInfinityDate == null) {
            b.append(" case when ");
            b.append(alias).append('.').append(fromColumn).append(" = ");
            persistenceLayer.appendDateLiteral(b, VERY_LOW_DATE, fromColumn, parameters);
            b.append(" then null else ");
            b.append(alias).append('.').append(fromColumn);
            b.append(" end ");
        } else {
            // no nulls are converted from db to ntt
            b.append(alias).append('.').append(fromColumn);
        }
    }

    @Override
    public void appendDateInInterval(IRdmSqlBuilder b, String alias, 
            Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate date) {
        // A date lies in the interval when from <= date and the plus-shifted to column is > date.
        // Each half adds its own parameter, from half first.
        b.append(" ( ");
        appendFromColumnLessThan(b, alias, parameters, date, true);
        b.append(" and ");
        appendToColumnGreaterThan(b, alias, parameters, date);
        b.append(" ) ");
    }

    @Override
    public void appendMaxFromColumnAnd(IRdmSqlBuilder b, IRdmTableNaturalColumn c, 
            String alias, boolean cFromColumn, Date cInfinity) {
        // Selects the later of column c and the from column: c if it is greater, otherwise from.
        // No offsets or unit are applied.
        String ca = createColumnText(b, alias, c);
        String fa = createFromColumnText(b, alias);
        b.append(" case when ");
        persistenceLayer.appendGreaterDate(b, ca, fa, cFromColumn, cInfinity, 
                true, fromInfinityDate, false, 0, 0, null);
        b.append(" then ").append(ca);
        b.append(" else ");
        b.append(fa).append(" end ");
    }

    @Override
    public void appendMinToColumnAnd(IRdmSqlBuilder b, IRdmTableNaturalColumn c, 
            String alias, boolean cFromColumn, Date cInfinity) {
        String ca = createColumnText(b, alias, c);
        // Renders alias.to inline, the same text createColumnText would give for a string alias.
        String ta = b.createBuilder().append(alias).append('.').append(toColumn).getText();
        b.append(" case when ");
        // Selects the earlier bound: c if the to side is greater than it, otherwise the to column
        // shifted by plus one unit.
        persistenceLayer.appendGreaterDate(b, ta, ca, 
                false, toInfinityDate, cFromColumn, cInfinity, 
                false, 1, 0, toFromDifferenceUnit);
        b.append(" then ").append(ca);
        b.append(" else ");
        appendToColumn(b, alias, true);
        b.append(" end ");
    }

    @Override
    public void appendColumnBetween(IRdmSqlBuilder b, IRdmTableNaturalColumn column, String columnAlias, String alias, Date columnFromInfinity) {
        // Wraps string aliases for the shared implementation.
        appendColumnBetween(b, column, new StringAlias(columnAlias), new StringAlias(alias), columnFromInfinity);
    }

    @Override
    public void appendColumnBetween(IRdmSqlBuilder b, IRdmTableNaturalColumn column, 
            IRdmAlias columnAlias, IRdmAlias alias, Date columnFromInfinity) {
        // Wraps join aliases for the shared implementation.
        appendColumnBetween(b, column, new JoinSqlAlias(columnAlias), new JoinSqlAlias(alias), columnFromInfinity);
    }
    
    private void appendColumnBetween(IRdmSqlBuilder b, IRdmTableNaturalColumn column, 
            IAlias columnAlias, IAlias alias, Date columnFromInfinity) {
        // The column may come from another alias. It is tested against this row's from and then
        // its to, and the column's own infinity date is passed on both sides of the "and".
        String columnStr = createColumnText(b, columnAlias, column);
        String fromColumnStr = createFromColumnText(b, alias);
        String toColumnStr = createToColumnText(b, alias);
        persistenceLayer.appendLessDate(b, fromColumnStr, columnStr, 
                true, fromInfinityDate, true, columnFromInfinity, true, 0, 0, toFromDifferenceUnit);
        b.append(" and ");
        persistenceLayer.appendLessDate(b, columnStr, toColumnStr, 
                true, columnFromInfinity, true, toInfinityDate, false, 1, 0, toFromDifferenceUnit);
    }
    
    @Override
    public void appendInInterval(IRdmStatements.IRdmSqlSelectBuilder b, RdmInfiniteDate atDate, String alias) {
        // Uses the select builder's own parameter list, so parameters land where the builder
        // expects them.
        appendInInterval(b, b.getParameters(), atDate, alias);
    }
    
    @Override
    public void appendInInterval(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters, 
            RdmInfiniteDate atDate, String alias) {
        // Builds the same inclusive-from, exclusive-to test as appendDateInInterval, with
        // parameters in from-then-to order.
        b.append("(");
        appendFromColumnNotGreaterThan(b, alias, parameters, atDate);
        b.append(" and ");
        appendToColumnGreaterThan(b, alias, parameters, atDate);
        b.append(")");
    }
    
}
