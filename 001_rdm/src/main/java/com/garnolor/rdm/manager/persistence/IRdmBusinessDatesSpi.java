/*
 * Describes how a table's business validity interval, a from column and a to column, is written
 * into SQL. Most methods append a fragment to an IRdmSqlBuilder, many taking a table alias and the
 * select-parameter collection that goes with the builder. Others bind from and to values into a
 * prepared update, convert RdmInfiniteDate to Date, and expose the two columns, the two infinity
 * dates and the time unit between from and to.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IRdmBusinessDatesSpi {


    void appendValidInterval(IRdmSqlBuilder sqlBuilder, String tableAlias);

    /**
     * The overloads differ in how the two sides are named, as IRdmAlias callbacks or plain alias
     * strings; the first two also take a second IRdmBusinessDatesSpi as startBusinessDatesSpi, and
     * the third takes none.
     */
    void appendIntersectsIntervals(IRdmBusinessDatesSpi startBusinessDatesSpi, IRdmSqlBuilder sqlBuilder, IRdmAlias aAlias, IRdmAlias bAlias);

    void appendIntersectsIntervals(IRdmBusinessDatesSpi startBusinessDatesSpi, IRdmSqlBuilder sqlBuilder, String aAlias, String bAlias);

    void appendIntersectsIntervals(IRdmSqlBuilder sqlBuilder, String aAlias, String bAlias);

    IRdmTableNaturalColumn getFromColumn();

    IRdmTableNaturalColumn getToColumn();


    boolean changedValues(IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues);

    void appendFromIsInfinite(IRdmSqlBuilder sqlBuilder, String alias, List<IRdmSelect.RdmSelectParameter> wherePars);

    void appendToIsInfinite(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> wherePars);

    /**
     * @return number of parameter
     */
    int setFromValue(int preparedNum, IRdmExecute update, RdmInfiniteDate from);

    /**
     * Counterpart of setFromValue for the to value, with the same preparedNum position argument
     * and the same kind of int result.
     */
    int setToValue(int preparedNum, IRdmExecute update, RdmInfiniteDate to);

    void appendFromColumnMinusShifted(IRdmSqlBuilder sqlBuilder, String previousAlias);

    /**
     * Unlike appendFromColumnMinusShifted, this variant takes a flag saying whether the shift is
     * applied.
     */
    void appendToColumnPlusShifted(IRdmSqlBuilder sqlBuilder, String sourceAlias, boolean shift);

    void appendFromColumnLessThan(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendFromColumnNotGreaterThan(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendFromColumnGreaterThan(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendToColumnLessThan(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendToColumnGreaterThan(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendToDateParameter(IRdmSqlBuilder sqlBuilder, List<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date, boolean plusShifted);

    void appendFromDateParameter(IRdmSqlBuilder sqlBuilder, List<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    Date getDate(RdmInfiniteDate myDate);

    void appendColumnMinusShiftConvertNullToInfinite(IRdmSqlBuilder sqlBuilder, String columnAlias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters);

    void appendFromColumnConvertNullToNotNull(IRdmSqlBuilder sqlBuilder, List<IRdmSelect.RdmSelectParameter> sqlParameters, String alias);

    void appendFromColumnConvertBackToNull(IRdmSqlBuilder sqlBuilder, List<IRdmSelect.RdmSelectParameter> sqlParameters, String alias);

    void appendFromColumnGreaterThanMinusInfinity(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters);

    void appendFromInfinityValue(IRdmSqlBuilder sqlBuilder, Collection<IRdmSelect.RdmSelectParameter> sqlParameters);

    Date getFromInfinity();

    Date getToInfinity();

    RdmDateTimeUnit getFromToDifferenceUnit();

    RdmInfiniteDate floorToUnit(RdmInfiniteDate date);

    void appendDateInInterval(IRdmSqlBuilder sqlBuilder, String alias, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date);

    void appendMaxFromColumnAnd(IRdmSqlBuilder sqlBuilder, IRdmTableNaturalColumn column, String maxFromAlias, boolean cFromColumn, Date cInfinity);

    void appendMinToColumnAnd(IRdmSqlBuilder sqlBuilder, IRdmTableNaturalColumn column, String minToAlias, boolean cFromColumn, Date cInfinity);

    /**
     * Comes in a string-alias form and an IRdmAlias form, like the intersection methods; both take
     * a Date for the column's from infinity.
     */
    void appendColumnBetween(IRdmSqlBuilder sqlBuilder, IRdmTableNaturalColumn column, String columnAlias, String alias, Date columnFromInfinity);

    void appendColumnBetween(IRdmSqlBuilder sqlBuilder, IRdmTableNaturalColumn column, IRdmAlias columnAlias, IRdmAlias alias, Date columnFromInfinity);

    /**
     * One overload writes through a select builder and takes no parameter collection; the other
     * uses a plain builder with an explicit parameter collection and puts the alias last.
     */
    void appendInInterval(IRdmStatements.IRdmSqlSelectBuilder sqlBuilder, RdmInfiniteDate value, String alias);

    void appendInInterval(IRdmSqlBuilder sqlBuilder, Collection<IRdmSelect.RdmSelectParameter> sqlParameters, RdmInfiniteDate date, String alias);

    /**
     * A callback that appends a given column to a builder; the IRdmAlias overloads take it in
     * place of an alias string.
     */
    interface IRdmAlias {
        void append(IRdmTableNaturalColumn column, IRdmSqlBuilder sqlBuilder);
    }
}
