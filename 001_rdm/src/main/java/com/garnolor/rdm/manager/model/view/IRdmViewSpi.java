package com.garnolor.rdm.manager.model.view;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;

import java.util.Collection;
import java.util.Date;

public interface IRdmViewSpi {
    IRdmSelect createFindRowsSelect(RdmViewModel.RdmViewLevel viewLevel, RdmCreateViewSelectionInfo selectionInfo, boolean showDeleted,
                                    IRdmTransaction transaction, int offset, int count, String nativeSqlFilterExpression);


    /**
     * Append history detail select from where piece to existing select.  This select utilizes (d) table since it
     * contains view columns and no other non natural columns. So it does not need to walk up other tables.
     *
     * @param hcnValue                   hcn value
     * @param sqlStatement               select statement to be filled
     * @param parameters                 parameters for select
     * @param nativeSqlFilterExpression  native SQL filter expression, or null for none
     */
    void appendHistorySelect(final RdmViewModel.RdmViewLevel viewLevel, final long hcnValue,
                             final IRdmStatements.IRdmSqlSelectBuilder sqlStatement, Collection<IRdmSelect.RdmSelectParameter> parameters,
                             final String nativeSqlFilterExpression);

    /**
     * Create select for select dqc rows for manager
     *
     * @param transaction  to select in
     */
    IRdmSelect createDetailHistorySelect(IRdmTransaction transaction, RdmViewModel.RdmViewLevel viewLevel);

    /**
     * Create select rows for current state part of the history browser, form the same select as original view but adds current time constraint
     */
    IRdmSelect createHistoryCurrentStateSelect(RdmViewModel.RdmViewLevel viewLevel, IRdmTransaction transaction, int offset, int count, Date currentDate, String nativeSqlFilterExpression, boolean ignoreBusinessDate);

    /**
     * Create select for history browser for edited rows
     */
    IRdmSelect createEditedRowsSelect(RdmViewModel.RdmViewLevel viewLevel, IRdmTransaction transaction, int offset, int count, String nativeSqlFilterExpression);


    /**
     * Information about basic view state as transactional mode and selection dates
     */
    public static class RdmCreateViewSelectionInfo {
        /**
         * Which of the hcn and date selections apply is given by useHcn and useDate, which are
         * fixed by the constructor used and not by whether hcn or atDate is null.
         */
        private final RdmRowSelectionInfo.RdmViewMode state;

        private final Long hcn;
        private final boolean useHcn;

        public RdmRowSelectionInfo.RdmViewMode getState() {
            return state;
        }


        public Long getHcn() {
            return hcn;
        }


        public boolean isUseHcn() {
            return useHcn;
        }


        public Date getAtDate() {
            return atDate;
        }


        public boolean isUseDate() {
            return useDate;
        }

        private final Date atDate;
        private final boolean useDate;

        private final RdmRowSelectionInfo businessDate;

        /**
         * Selection by hcn: useHcn is true even when hcn is null, and no date is used.
         */
        public RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode state, Long hcn, RdmRowSelectionInfo businessDate) {
            this(state, hcn, true, null, false, businessDate);
        }

        /**
         * Selection at a point in time: with ignoreBusinessDates the business date is null, so
         * getBusinessDate and getBusinessDate1 return null.
         */
        public RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode state, Date atDate, boolean ignoreBusinessDates) {
            this(state, null, false, atDate, true, createRSI(ignoreBusinessDates, atDate));

        }

        /**
         * The business date is set to the same instant as the selection date. Returns null when
         * business dates are ignored.
         */
        private static RdmRowSelectionInfo createRSI(boolean ignoreBusinessDates, Date atDate) {
            if(!ignoreBusinessDates) {
                RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
                rsi.setBusinessDate(atDate);
                return rsi;
            } else {
                return null;
            }
        }

        public RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode state, Date atDate, RdmRowSelectionInfo businessDate) {
            this(state, null, false, atDate, true, businessDate);
        }

        /**
         * Every public constructor passes through here. None sets useHcn and useDate both true.
         */
        private RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode state, Long hcn, boolean useHcn, Date atDate, boolean useDate, RdmRowSelectionInfo businessDate) {
            this.state = state;
            this.hcn = hcn;
            this.useHcn = useHcn;
            this.atDate = atDate;
            this.useDate = useDate;
            this.businessDate = businessDate;
        }

        /**
         * Neither hcn nor date selection. Only the business date, if given, restricts rows.
         */
        public RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode state, RdmRowSelectionInfo businessDate) {
            this(state, null, false, null, false, businessDate);
        }


        /**
         * Business date of row selection
         */
        public RdmInfiniteDate getBusinessDate() {
            // A null business date means no business date restriction.
            return businessDate == null ? null : businessDate.getBusinessDate();
        }

        public Date getBusinessDate1() {
            return businessDate == null ? null : businessDate.getBusinessDate1();
        }

        /**
         * The copy drops hcn and date selection and keeps only a confirmed copy of the business
         * date. A null business date stays null.
         */
        public RdmCreateViewSelectionInfo createConfirmedCopy() {
           return new RdmCreateViewSelectionInfo(RdmRowSelectionInfo.RdmViewMode.CONFIRMED, businessDate == null ? null : businessDate.createConfirmedCopy());
        }
    }


}
