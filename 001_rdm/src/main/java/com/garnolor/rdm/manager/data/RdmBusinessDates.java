/*
 * Builds and runs checks for a table's business date interval, a pair of from/to date columns
 * bounded by optional infinity dates. The constructor caches the two columns, the table's from-
 * and to-infinity dates and the table's business dates SPI, and most SQL and change-detection work
 * is delegated to that SPI. createRowValidator appends row validators to a caller-supplied list: a
 * range check per column, an optional granularity check, and an ordering check between from and
 * to. Open ends are modelled with RdmInfiniteDate, and to values are passed through increment by
 * one difference unit before comparing, both in the ordering validator and in includes.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.validations.RdmValidateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RdmBusinessDates {
    private final RdmColumn fromColumn;
    private final RdmColumn toColumn;
    /**
     * Read from the table at construction. A null here means that end has no infinity date, and
     * addValidator then adds no range check for that column.
     */
    private final Date fromInfinityDate;
    private final Date toInfinityDate;
    /**
     * Supplies the difference unit, the interval SQL, change detection and unit flooring. The
     * infinity getters further down read from it rather than from the cached dates.
     */
    private final IRdmBusinessDatesSpi datesSpi;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    
    public RdmBusinessDates(RdmColumn fromColumn, RdmColumn toColumn, IRdmTableSpi tableSpi, IRdmServerMessages<RdmMessageTO> serverMessages) {
        super();
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
        this.toInfinityDate = tableSpi.getTable().getToInfinity();
        this.fromInfinityDate = tableSpi.getTable().getFromInfinity();
        this.datesSpi = tableSpi.getBusinessDatesSpi();
        this.serverMessages = serverMessages;
    }

    /**
     * Delegates unchanged to the SPI with the same builder and aliases.
     */
    public void appendIntersectsIntervals(IRdmSqlBuilder b, String alias1, String alias2) {
        this.datesSpi.appendIntersectsIntervals(b, alias1, alias2);
    }
    
    public RdmColumn getFromColumn() {
        return fromColumn;
    }
    public RdmColumn getToColumn() {
        return toColumn;
    }

    /**
     * Decided entirely by the SPI; this class adds no logic of its own.
     */
    public boolean changedValues(IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues) {
        return datesSpi.changedValues(oldValues, newValues);
    }
    
    /**
     * Appends to the given list in this order: a range validator for the from column, then one for
     * the to column, each only if its infinity date is non-null. Next comes the granularity
     * validator when the SPI has a difference unit, and the ordering validator is always added
     * last. The list is changed in place and nothing is returned.
     */
    public void createRowValidator(List<IRdmRowValidator> validators) {
        addValidator(fromColumn, fromInfinityDate, false, validators);
        addValidator(toColumn, toInfinityDate, true, validators);
        
        // The granularity check exists only when a difference unit is configured. Without one, any
        // time-of-day or day value is accepted here.
        if (datesSpi.getFromToDifferenceUnit() != null) {
            validators.add(new IRdmRowValidator() {
                @Override
                public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmViewMode mode) {
                    Date fromDate = (Date) fromColumn.getValue(values);
                    Date toDate = (Date) toColumn.getValue(values);
                    // A one-element array keeps the flag mutable while the anonymous result class
                    // below reads it. It starts true, and a failure in either column clears it.
                    final boolean valid[] = {true};
                    final List<RdmMessageTO> messages = new ArrayList<>();
                    if (!checkDate(fromDate)) {
                        valid[0] = false;
                        // Both columns are checked independently, so one row can carry two
                        // granularity messages at once.
                        messages.add(serverMessages.businessDatesFromColumnHasLessGranularity(fromColumn.getName(), datesSpi.getFromToDifferenceUnit().toString()));
                    }
                    if (!checkDate(toDate)) {
                        valid[0] = false;
                        messages.add(serverMessages.businessDatesToColumnHasLessGranularity(toColumn.getName(), datesSpi.getFromToDifferenceUnit().toString()));
                    }
                    return new IRdmRowValidatorResult()  {

                        @Override
                        public boolean isValid() {
                            return valid[0];
                        }

                        @Override
                        public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                            for (RdmMessageTO message : messages) {
                                msgs.add(new RdmValidationColumnMessageBean(message, RdmValidationColumnMessageType.SERVER));    
                            }
                        }

                        @Override
                        public void getGlobalMsg(List<RdmMessageTO> msgs) {
                        }
                        
                    };
                }

                private boolean checkDate(Date d) {
                    if (d == null) {
                        return true; // will be validated elsewhere
                    }
                    // Calendar.getInstance uses the default time zone and locale, so whether a
                    // value sits on a unit boundary is judged in that zone.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // Each unit requires every smaller field to be at its minimum. For example,
                    // 10:30:00.000 passes MINUTE but fails HOUR because MINUTE is 30. DAY also
                    // needs HOUR_OF_DAY 0, MONTH adds DAY_OF_MONTH 1, and YEAR adds MONTH 0, which
                    // is January.
                    switch (datesSpi.getFromToDifferenceUnit()) {
                    case SECOND:
                        return cal.get(Calendar.MILLISECOND) == 0;
                    case MINUTE:
                        return (cal.get(Calendar.MILLISECOND) == 0) && (cal.get(Calendar.SECOND) == 0);
                    case HOUR:
                        return (cal.get(Calendar.MILLISECOND) == 0) && (cal.get(Calendar.SECOND) == 0) && (cal.get(Calendar.MINUTE) == 0);
                    case DAY:
                        return (cal.get(Calendar.MILLISECOND) == 0) && (cal.get(Calendar.SECOND) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.HOUR_OF_DAY) == 0);
                    case MONTH:
                        return (cal.get(Calendar.MILLISECOND) == 0) && (cal.get(Calendar.SECOND) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.DAY_OF_MONTH) == 1);
                    case YEAR:  
                        return (cal.get(Calendar.MILLISECOND) == 0) && (cal.get(Calendar.SECOND) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.DAY_OF_MONTH) == 1) && (cal.get(Calendar.MONTH) == 0);
                        }
                    // Reached for any unit not listed above, and such a value fails.
                    return false;
                }
                

                @Override
                public IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmViewMode mode) {
                    // Wraps this validator in the shared batch-session helper, as the other
                    // validators here do.
                    return RdmValidateHelper.createBatchSession(tran, this, mode);
                }
            });
        }        

        validators.add(new IRdmRowValidator() {
            @Override
            public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmViewMode mode) {
                Date fromDate = (Date) fromColumn.getValue(values);
                Date toDate = (Date) toColumn.getValue(values);
                
                // A null end that has an infinity date configured is already reported by the range
                // validator from addValidator. This check therefore returns valid, so the same
                // null does not get a second message.
                if (((fromDate == null) && (fromInfinityDate != null)) || ((toDate == null) && (toInfinityDate != null))) {
                    return new IRdmRowValidatorResult() {
                        
                        @Override
                        public boolean isValid() {
                            return true; // will be checked by the individual validation
                        }
                        
                        @Override
                        public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                        }
                        
                        @Override
                        public void getGlobalMsg(List<RdmMessageTO> msgs) {
                        }
                    };
                }
                
                // A value equal to the column's infinity date becomes an infinite bound, with flag
                // false for the from side and true for the to side. When the infinity date is
                // null, a null value also matches through objectsEqual and becomes infinite, so an
                // open end with no configured infinity date is allowed.
                RdmInfiniteDate fromInfDate = ObjectUtils.objectsEqual(fromDate, fromInfinityDate) ? new RdmInfiniteDate(false) : new RdmInfiniteDate(fromDate);
                RdmInfiniteDate toInfDate = ObjectUtils.objectsEqual(toDate, toInfinityDate) ? new RdmInfiniteDate(true) : new RdmInfiniteDate(toDate);
                // The to bound is incremented by one difference unit before the comparison.
                // compareTo is then 0 when from equals the incremented to, and negative when from
                // is below it.
                toInfDate = toInfDate.increment(datesSpi.getFromToDifferenceUnit(), 1, fromInfinityDate, toInfinityDate);
                final int compareTo = fromInfDate.compareTo(toInfDate);
                
                // Only a strictly negative comparison passes; the equal and greater cases each get
                // their own message below.
                final boolean valid = compareTo < 0;
                return new IRdmRowValidatorResult() {
                    
                    @Override
                    public boolean isValid() {
                        return valid;
                    }
                    
                    @Override
                    public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                        // Messages are attached only when colName is the from or the to column.
                        // Both of those columns show the same message, and any other column gets
                        // none.
                        if (compareTo == 0) {
                            if (fromColumn.getName().equals(colName) || toColumn.getName().equals(colName)) {
                                msgs.add(new RdmValidationColumnMessageBean(serverMessages.businessDatesFromColumnIsEqualToToColumn(fromColumn.getName(), toColumn.getName()), 
                                        RdmValidationColumnMessageType.SERVER));
                            }
                        } else if (compareTo > 0) {
                            if (fromColumn.getName().equals(colName) || toColumn.getName().equals(colName)) {
                                msgs.add(new RdmValidationColumnMessageBean(serverMessages.businessDatesFromColumnIsGreaterThanToColumn(fromColumn.getName(), toColumn.getName()), 
                                        RdmValidationColumnMessageType.SERVER));
                            }
                        }
                    }
                    
                    @Override
                    public void getGlobalMsg(List<RdmMessageTO> msgs) {
                    }
                };
            }
            
            @Override
            public IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmViewMode mode) {
                return RdmValidateHelper.createBatchSession(tran, this, mode);
            }
        });
    }

    /**
     * Adds nothing when infinityDate is null. Otherwise the validator fails a null value, and it
     * fails a value beyond the infinity date: after it when to is true, before it when to is
     * false. A value equal to the infinity date passes.
     */
    private void addValidator(RdmColumn column, Date infinityDate, boolean to, List<IRdmRowValidator> validators) {
        if (infinityDate == null) {
            return;
        }
        
        validators.add(new IRdmRowValidator() {
            @Override
            public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider values, IRdmTransaction tran, RdmViewMode mode) {
                final Date dateValue = (Date) column.getValue(values);
                final boolean[] validOut = {true};
                final List<RdmMessageTO> messages = new ArrayList<>();
                if (dateValue == null) {
                    validOut[0] = false;
                    messages.add(serverMessages.businessDatesColumnCannotBeNull(column.getName()));
                } else if (dateValue.compareTo(infinityDate) == (to ? 1 : -1)) {
                    validOut[0] = false;
                    if (to) {
                        messages.add(serverMessages.businessDatesColumnIsGreaterThan(column.getName(), infinityDate));
                    } else {
                        messages.add(serverMessages.businessDatesColumnIsLessThan(column.getName(), infinityDate));
                    }
                }
                
                return new IRdmRowValidatorResult() {

                    @Override
                    public boolean isValid() {
                        return validOut[0];
                    }

                    @Override
                    public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                        // Messages go only to the checked column itself, unlike the ordering
                        // validator, which reports on both columns.
                        if (colName.equals(column.getName())) {
                            for (RdmMessageTO m : messages) {
                                msgs.add(new RdmValidationColumnMessageBean(m, RdmValidationColumnMessageType.SERVER));
                            }
                        }
                    }

                    @Override
                    public void getGlobalMsg(List<RdmMessageTO> msgs) {
                    }
                
                };
            }
            
            @Override
            public IRdmValidatorBatchSession createBatchSession(IRdmTransaction tran, RdmViewMode mode) {
                return RdmValidateHelper.createBatchSession(tran, this, mode);
            }
        });        
    }

    /**
     * Returns the SPI's value, not the infinity date cached from the table in the constructor.
     */
    public Date getFromInfinity() {
        return datesSpi.getFromInfinity();
    }

    public Date getToInfinity() {
        return datesSpi.getToInfinity();
    }

    /**
     * getDate turns a null from into the from-side infinite bound and a null to into the to-side
     * one. Both to bounds, including the one from includingBusinessDates, are incremented using
     * this object's difference unit and infinity dates. The method returns true only when
     * includingFrom is not before from (or both are infinite) and the incremented includingTo is
     * strictly before the incremented to (or both are infinite). Every other case gives false.
     */
    public boolean includes(RdmBusinessDates includingBusinessDates, Date includingFrom, Date includingTo, Date from, Date to) {
        RdmInfiniteDate includingInfFromDate = includingBusinessDates.getDate(includingFrom, true);
        RdmInfiniteDate includingInfToDate = includingBusinessDates.getDate(includingTo, false);
        includingInfToDate = includingInfToDate.increment(datesSpi.getFromToDifferenceUnit(), 1, fromInfinityDate, toInfinityDate);
        
        RdmInfiniteDate infFromDate = getDate(from, true); 
        RdmInfiniteDate infToDate = getDate(to, false);
        infToDate = infToDate.increment(datesSpi.getFromToDifferenceUnit(), 1, fromInfinityDate, toInfinityDate);
        
        // The both-infinite case is accepted directly, without relying on compareTo.
        if ((includingInfFromDate.isInfinite() && infFromDate.isInfinite()) || (includingInfFromDate.compareTo(infFromDate) >= 0)) {
            return (includingInfToDate.isInfinite() && infToDate.isInfinite()) || (includingInfToDate.compareTo(infToDate) < 0);
        }
        
        return false;
    }

    /**
     * Maps null to the infinite bound of the given side, with flag false for from and true for to.
     * Any other date is wrapped as a finite value.
     */
    private RdmInfiniteDate getDate(Date d, boolean from) {
        if (from && (d == null)) {
            return new RdmInfiniteDate(false);
        } else if (!from && (d == null)) {
            return new RdmInfiniteDate(true);
        } else {
            return new RdmInfiniteDate(d);
        }
    }

    /**
     * Delegates unchanged to the SPI.
     */
    public RdmInfiniteDate floorToUnit(RdmInfiniteDate splitDate) {
        return datesSpi.floorToUnit(splitDate);
    }

    public IRdmBusinessDatesSpi getSpi() {
        return datesSpi;
    }
}
