/*
 * Describes which rows of an entity to select and how inputs are compared: a view mode plus
 * optional filters on edit state, owner, workflow state, validity, dates, tags, inputs and
 * systems. Callers fill an instance through its setters or clone one with the copy constructor.
 * findRowsFilter then turns the criteria it reads into one AND expression, using the given filter
 * definition and column provider. A filter left null adds no condition. The nested read-only
 * subclass holds shared per-mode instances whose mutators throw, and the readOnly...SI factory
 * methods return them.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.UsernameValuesProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State info of selected rows in entity.
 * 
 */
public class RdmRowSelectionInfo {

    /**
     * View modes a selection can be in; getFromDate and getToDate return their stored values only
     * while the state is ALL_HISTORY.
     */
    public static enum RdmViewMode {
        CONFIRMED,
        EDIT,
        HISTORY,
        ALL_HISTORY,
        INPUTS,
        CART;

        /**
         * True when this constant is among the given modes, for example EDIT.is(CONFIRMED, EDIT)
         * is true and EDIT.is(HISTORY) is false; a null array gives false.
         */
        public boolean is(RdmViewMode... modes) {
            if (modes == null) {
                return false;
            }
            for (RdmViewMode mode : modes) {
                if (mode.equals(this)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Confirmed states only. */
    public static final RdmViewMode CONFIRMED = RdmViewMode.CONFIRMED;
    /** Rows in edit mode are included. */
    public static final RdmViewMode EDIT = RdmViewMode.EDIT;
    /** Older version of selected row is included. */
    public static final RdmViewMode HISTORY = RdmViewMode.HISTORY;
    /** Shows all rows and their aspects. */
    public static final RdmViewMode ALL_HISTORY = RdmViewMode.ALL_HISTORY;
    /** Entity shows values from input. */
    public static final RdmViewMode INPUTS = RdmViewMode.INPUTS;
    /** Working cart. */
    public static final RdmViewMode CART = RdmViewMode.CART;

    /**
     * String forms spelled exactly like the enum constants, so each equals the matching constant's
     * name().
     */
    public static final String CONFIRMED_STR = "CONFIRMED";
    public static final String EDIT_STR = "EDIT";
    public static final String HISTORY_STR = "HISTORY";
    public static final String ALL_HISTORY_STR = "ALL_HISTORY";
    public static final String INPUTS_STR = "INPUTS";
    public static final String CART_STR = "CART";

    /** State of selection. */
    protected RdmViewMode state;
    /** Date for HISTORY. */
    private Date date;
    /** Edit state. */
    private Set<RdmRowEditState> editStates;
    /** Valid in workflow. */
    private Boolean valid;
    /** Workflow state */
    private Set<String> workflowStates;
    /** Username of owner of the row. */
    private Set<String> usernames;
    /** Inputs allowed in inputs view mode. */
    private Set<String> inputs;
    /** Tags filter for entity data, not for confirmed modes */
    private Set<String> tags;
    /** Shows rows from import. */
    private boolean inputImport;
    /** Shows import inputs in inputs tabs. No affect on displayed data. */
    private boolean showInputImport;
    /** Systems filter - filter input flag and display data in edit mode. */
    private Set<String> systems;
    /** Version for HISTORY. */
    private Long atHcn;
    /** Compare for In tag. */
    private boolean inputsIncrementalCompare;
    /** Does compare so shows only tables with edit row. */
    private boolean inputsEdited;
    /** Filter without tags. */
    private boolean withoutTags;
    /** Filter by date from */
    private Date fromDate;
    /** Filter by date to */
    private Date toDate;
    /** Columns that dont` need to compare (table name => list of columns). */
    private Map<String, Collection<String>> table2NotComparedColumnNames = new HashMap<String, Collection<String>>();
    /** Whether inputs compared with will show also representant values.
     * Otherwise will only show recored in particular In. */
    private boolean inputShowRepresentants;
    /** Business date of the entity. */
    private Date businessDate;
    /** Global business hcn of the entity used to select business view. */
    private Long publishedAtHcn;

    /**
     * Leaves every filter unset (object fields null, booleans false), so findRowsFilter adds no
     * condition for any of them.
     */
    public RdmRowSelectionInfo() {
        // no-op
    }

    /**
     * Copies another selection. The six filter sets go into new HashSets, so adding to or removing
     * from them on either object does not affect the other. Dates and the per-table collections in
     * the not-compared map stay shared references, because putAll copies only the map entries.
     */
    public RdmRowSelectionInfo(RdmRowSelectionInfo o) {
        this.state = o.state;
        this.date = o.date;
        this.businessDate = o.businessDate;
        this.atHcn = o.atHcn;
        this.publishedAtHcn = o.publishedAtHcn;
        this.systems = o.systems == null ? null : new HashSet<String>();
        if (this.systems != null) {
            this.systems.addAll(o.systems);
        }
        this.inputImport = o.inputImport;
        this.showInputImport = o.showInputImport;
        this.inputs = o.inputs == null ? null : new HashSet<String>();
        if (this.inputs != null) {
            this.inputs.addAll(o.inputs);
        }
        this.tags = o.tags == null ? null : new HashSet<String>();
        if (this.tags != null) {
            this.tags.addAll(o.tags);
        }
        this.usernames = o.usernames == null ? null : new HashSet<String>();
        if (this.usernames != null) {
            this.usernames.addAll(o.usernames);
        }
        this.workflowStates = o.workflowStates == null ? null : new HashSet<String>();
        if (this.workflowStates != null) {
            this.workflowStates.addAll(o.workflowStates);
        }
        // Keeping null apart from empty matters: findRowsFilter adds an IN condition for any
        // non-null edit-state, username or workflow-state set, even an empty one, but none for
        // null.
        this.editStates = o.editStates == null ? null : new HashSet<RdmRowEditState>();
        if (this.editStates != null) {
            this.editStates.addAll(o.editStates);
        }
        this.toDate = o.toDate;
        this.fromDate = o.fromDate;
        this.withoutTags = o.withoutTags;
        this.valid = o.valid;
        this.inputsIncrementalCompare = o.inputsIncrementalCompare;
        this.inputsEdited = o.inputsEdited;
        this.inputShowRepresentants = o.inputShowRepresentants;
        // The target map starts empty from its field initializer, so afterwards it holds exactly
        // the source's table entries.
        this.table2NotComparedColumnNames.putAll(o.table2NotComparedColumnNames);
    }

    /**
     * Returns a shared EDIT-mode instance whose setters throw; wrap it in the copy constructor to
     * get a changeable selection.
     */
    public static RdmReadOnlyRowSelectionInfo readOnlyEditSI() {
        return RdmReadOnlyRowSelectionInfo.RO_EDIT_SI;
    }

    public static RdmReadOnlyRowSelectionInfo readOnlyConfirmedSI() {
        return RdmReadOnlyRowSelectionInfo.RO_CONFIRMED_SI;
    }

    public static RdmReadOnlyRowSelectionInfo readOnlyHistorySI() {
        return RdmReadOnlyRowSelectionInfo.RO_HISTORY_SI;
    }

    public static RdmReadOnlyRowSelectionInfo readOnlyAllHistorySI() {
        return RdmReadOnlyRowSelectionInfo.RO_ALL_HISTORY_SI;
    }

    public RdmViewMode getState() {
        return state;
    }

    public void setState(RdmViewMode state) {
        this.state = state;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setSystems(Set<String> systems) {
        this.systems = systems;
    }

    public void setEditStates(Set<RdmRowEditState> states) {
        this.editStates = states;
    }

    public Set<RdmRowEditState> getEditStates() {
        return editStates;
    }

    /**
     * Find expression for filter selected rows.
     * 
     * @param persFilter Persistence filter.
     * @param columnProvider Column provider
     * @param usernameValuesProvider Values provider
     * @return Expression for selection of current state.
     */
    public RdmFilterDefinition.IRdmFilterExpression findRowsFilter(RdmFilterDefinition persFilter, RdmTableFilter.IRdmColumnProvider columnProvider,
            UsernameValuesProvider usernameValuesProvider) {
        // Every criterion below is ANDed into this operator; when none is set it is returned with
        // no sub-expressions.
        RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");

        if (this.editStates != null) {
            // Edit states are matched by their toString form, collected into a set of strings for
            // the IN operator.
            Set<String> editStatesToStr = new HashSet<String>();
            for (RdmRowEditState es : this.editStates) {
                editStatesToStr.add(es.toString());
            }
            IRdmTableNaturalColumn editStateColumn = columnProvider.getEditStateColumn();
            andOp.addExpression(persFilter.createInOperator(persFilter.createColumnExpression(editStateColumn), editStatesToStr, editStateColumn
                    .getType()));
        }
        if (this.usernames != null) {
            IRdmTableNaturalColumn usernameColumn = columnProvider.getUsernameColumn();
            if (usernameColumn != null) { // HCN have only editState column
                // Each username goes through usernameValuesProvider.createUsername, and the
                // resulting values become the IN list.
                Set<CaseCapableString> usernamesToCCS = new HashSet<CaseCapableString>();
                for (String username : usernames) {
                    usernamesToCCS.add(usernameValuesProvider.createUsername(username));
                }
                andOp.addExpression(persFilter.createInOperator(persFilter.createColumnExpression(usernameColumn), usernamesToCCS, usernameColumn
                        .getType()));
            }
        }
        if (this.workflowStates != null) {
            IRdmTableNaturalColumn wfColumn = columnProvider.getWorkflowStateColumn();
            andOp.addExpression(persFilter.createInOperator(persFilter.createColumnExpression(wfColumn), this.workflowStates, wfColumn.getType()));
        }
        // valid is written as an integer literal: true gives validColumn = 1, false gives
        // validColumn = 0, and null adds nothing.
        if (this.valid != null) {
            IRdmTableNaturalColumn validationColumn = columnProvider.getValidationValidColumn();
            andOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(validationColumn), persFilter
                    .createLiteralExpression(Integer.valueOf(this.valid ? 1 : 0), validationColumn.getType())));
        }
        // getFromDate and getToDate return null outside ALL_HISTORY, so the date bounds apply only
        // in that mode, even when dates were set.
        if (this.getFromDate() != null) {
            IRdmTableNaturalColumn fromColumn = columnProvider.getFromHistoryColumn();
            andOp.addExpression(persFilter.createBinaryOperator(">=", persFilter.createColumnExpression(fromColumn), persFilter.createLiteralExpression(
                    this.getFromDate(), fromColumn.getType())));
        }
        if (this.getToDate() != null) {
            // The upper bound uses the same from-history column as the lower one. With fromDate d1
            // and toDate d2, the result holds fromCol >= d1 AND fromCol <= d2, both inclusive.
            IRdmTableNaturalColumn toColumn = columnProvider.getFromHistoryColumn();
            andOp.addExpression(persFilter.createBinaryOperator("<=", persFilter.createColumnExpression(toColumn), persFilter.createLiteralExpression(
                    this.getToDate(), toColumn.getType())));
        }
        // Only edit states, usernames, workflow states, validity and the two dates are read here;
        // tags, systems, inputs and the remaining flags add no condition in this method.
        return andOp;
    }

    /**
     * The set is stored as given, not copied, so later changes the caller makes to it show up in
     * findRowsFilter.
     */
    public void setUsernames(Set<String> usernames) {
        this.usernames = usernames;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * Getter (can be null).
     * 
     * @return Value of valid.
     */
    public Boolean getValid() {
        return valid;
    }

    public void setWorkflowStates(Set<String> workflowStates) {
        this.workflowStates = workflowStates;

    }

    public Set<String> getWorkflowStates() {
        return workflowStates;
    }

    /**
     * Matches by input name; false whenever no input set has been given.
     */
    public boolean containsInput(RdmTableInput input) {
        return inputs != null && inputs.contains(input.getName());
    }

    public void setInputs(Set<String> inputs) {
        this.inputs = inputs;
    }

    public boolean isInputImport() {
        return inputImport;
    }

    public void setInputImport(boolean inputImport) {
        this.inputImport = inputImport;
    }

    /**
     * False when no system set has been given, so a null set contains no system rather than every
     * system.
     */
    public boolean containsSystem(String systemName) {
        return this.systems != null && this.systems.contains(systemName);
    }

    public Long getAtHcn() {
        return atHcn;
    }

    public void setAtHcn(Long hcn) {
        this.atHcn = hcn;
    }

    /**
     * Changing the mode keeps the stored date. This getter only hides it while the state is not
     * ALL_HISTORY.
     */
    public Date getToDate() {
        if (ALL_HISTORY.equals(state)) {
            return this.toDate;
        } else {
            return null;
        }
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public boolean getWithoutTags() {
        return withoutTags;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setWithoutTags(Boolean withoutTags) {
        this.withoutTags = withoutTags;
    }

    public Date getFromDate() {
        if (ALL_HISTORY.equals(state)) {
            return fromDate;
        } else {
            return null;
        }
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public boolean isInputsIncrementalCompare() {
        return inputsIncrementalCompare;
    }

    public void setInputsIncrementalCompare(boolean inputsIncrementalCompare) {
        this.inputsIncrementalCompare = inputsIncrementalCompare;
    }

    public boolean isInputsEdited() {
        return inputsEdited;
    }

    public void setInputsEdited(boolean inputsEdited) {
        this.inputsEdited = inputsEdited;
    }

    public boolean getInputShowRepresentants() {
        return inputShowRepresentants;
    }

    public void setInputShowRepresentants(boolean inputShowRepresentants) {
        this.inputShowRepresentants = inputShowRepresentants;
    }

    /**
     * Returns the stored collection itself when it has entries; otherwise an immutable empty set,
     * both for unknown tables and for empty entries.
     */
    public Collection<String> getNotComparedColumnNames(String tableName) {
        Collection<String> uncomparedColumnNames = this.table2NotComparedColumnNames.get(tableName);
        if (uncomparedColumnNames != null && uncomparedColumnNames.size() != 0) {
            return uncomparedColumnNames;
        }

        return Collections.emptySet();
    }

    /**
     * With not-compared {B} for the table and columnNames [A, B, C], returns a new HashSet {A, C},
     * losing order and duplicates. With no entry or an empty one it returns the same columnNames
     * instance unchanged.
     */
    public Collection<String> getComparedColumnNames(String tableName, Collection<String> columnNames) {
        Collection<String> uncomparedColumnNames = this.table2NotComparedColumnNames.get(tableName);
        if (uncomparedColumnNames != null && uncomparedColumnNames.size() != 0) {
            Set<String> comparedColumnNames = new HashSet<String>();
            for (String cn : columnNames) {
                if (!uncomparedColumnNames.contains(cn)) {
                    comparedColumnNames.add(cn);
                }
            }
            return comparedColumnNames;
        }
        return columnNames;
    }

    /**
     * Replaces any earlier entry for the table instead of merging with it; the collection is kept
     * by reference.
     */
    public void addNotComparedColumnNames(String tableName, Collection<String> uncomparedColumnNames) {
        this.table2NotComparedColumnNames.put(tableName, uncomparedColumnNames);
    }

    /**
     * Raw stored date. By contrast, getBusinessDate builds a new RdmInfiniteDate on each call and
     * returns null when no date is set.
     */
    public Date getBusinessDate1() {
        return businessDate;
    }

    public RdmInfiniteDate getBusinessDate() {
        return businessDate == null ? null : new RdmInfiniteDate(businessDate);
    }

    public void setBusinessDate(Date businessDate) {
        this.businessDate = businessDate;
    }

    public boolean isShowInputImport() {
        return showInputImport;
    }

    public void setShowInputImport(boolean showInputImport) {
        this.showInputImport = showInputImport;
    }

    /**
     * Keeps only the business date and sets CONFIRMED. Every other filter starts unset, including
     * the dates, both hcn values and the not-compared columns.
     */
    public RdmRowSelectionInfo createConfirmedCopy() {
        RdmRowSelectionInfo copy = new RdmRowSelectionInfo();
        copy.setState(CONFIRMED);
        copy.setBusinessDate(businessDate);
        return copy;
    }

    public Long getPublishedAtHcn() {
        return publishedAtHcn;
    }

    public void setPublishedAtHcn(Long publishedAtHcn) {
        this.publishedAtHcn = publishedAtHcn;
    }

    /**
     * Shared static instances for four modes that any caller may receive, so all 21 mutators are
     * overridden to throw IllegalStateException. Getters still return the stored references; for
     * these instances the filter sets are null.
     */
    public static class RdmReadOnlyRowSelectionInfo extends RdmRowSelectionInfo {
        public static final RdmReadOnlyRowSelectionInfo RO_EDIT_SI = new RdmReadOnlyRowSelectionInfo(EDIT);
        public static final RdmReadOnlyRowSelectionInfo RO_CONFIRMED_SI = new RdmReadOnlyRowSelectionInfo(CONFIRMED);
        public static final RdmReadOnlyRowSelectionInfo RO_HISTORY_SI = new RdmReadOnlyRowSelectionInfo(HISTORY);
        public static final RdmReadOnlyRowSelectionInfo RO_ALL_HISTORY_SI = new RdmReadOnlyRowSelectionInfo(ALL_HISTORY);
        private static final String EXCEPTION_MSG = "This sub-class is Read Only/Immutable!";

        /**
         * Assigns the protected field directly because setState is overridden to throw. Calling it
         * here would fail while the static instances are created.
         */
        protected RdmReadOnlyRowSelectionInfo(RdmViewMode mode) {
            state = mode;
        }

        /**
         * Works because the base copy constructor assigns fields directly rather than calling the
         * overridden setters.
         */
        protected RdmReadOnlyRowSelectionInfo(RdmRowSelectionInfo o) {
            super(o);
        }

        @Override
        public void setState(RdmViewMode state) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setDate(Date date) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setTags(Set<String> tags) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setSystems(Set<String> systems) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setEditStates(Set<RdmRowEditState> states) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setUsernames(Set<String> usernames) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setValid(Boolean valid) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setWorkflowStates(Set<String> workflowStates) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setInputs(Set<String> inputs) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setInputImport(boolean inputImport) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setAtHcn(Long hcn) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setToDate(Date toDate) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setWithoutTags(Boolean withoutTags) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setFromDate(Date fromDate) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setInputsIncrementalCompare(boolean inputsIncrementalCompare) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setInputsEdited(boolean inputsEdited) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setInputShowRepresentants(boolean inputShowRepresentants) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void addNotComparedColumnNames(String tableName, Collection<String> uncomparedColumnNames) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setBusinessDate(Date businessDate) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setShowInputImport(boolean showInputImport) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }

        @Override
        public void setPublishedAtHcn(Long publishedAtHcn) {
            throw new IllegalStateException(EXCEPTION_MSG);
        }
    }
}
