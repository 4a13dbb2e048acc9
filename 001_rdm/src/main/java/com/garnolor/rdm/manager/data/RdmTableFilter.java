/*
 * Collects row-selection criteria for a table (column comparisons, id lists, native SQL fragments
 * with bound placeholders, a locked-user rule and orderings) and later turns them into an
 * expression tree on an RdmFilterDefinition or into DQC boolean expression text. The builder
 * methods only record criteria in fields. No column is resolved until addConditions,
 * findRowsFilter or waitingForConfirmFilter runs with a column provider, and then each ColumnId
 * maps a condition type, a column object or a column name to a physical column. findRowsFilter
 * puts the recorded criteria under an AND root, adds editability, current-user and security
 * restrictions, and applies the orderings. dqcFilter uses only the plain column conditions that
 * are addressed by name, compiling them against a record format.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition.IRdmExpression;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition.IRdmFilterExpression;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition.IRdmMultiOperator;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition.IRdmNativeExpression;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition.RdmFilterNativeSqlPlaceHolderObject;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.model.filter.SimpleDqcDotSourceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rdm Table Filter definition
 */
public class RdmTableFilter {
    /**
     * Native SQL conditions whose placeholders are bound by name: each placeholder takes its value
     * from the matching RdmSaveField and its type from the provider column of the same name. All
     * of them are ANDed onto the root.
     */
    private Collection<NativeSqlCondition> nativeSqlAndConditions = new HashSet<>();
    /**
     * Native SQL conditions with positional placeholders bound to columns or typed values. They
     * are always ANDed, regardless of sqlConditionsJoinedByOr.
     */
    private Collection<RdmNativeCondition> nativeSqlAndPlaceholdersConditions= new HashSet<>();
    /**
     * Plain column conditions. They are joined with each other by OR or AND according to
     * sqlConditionsJoinedByOr, and they are the only conditions that dqcFilter and
     * generateDescriptionInfo turn into text.
     */
    private final List<ColumnCondition> columnConditions = new ArrayList<>();
    /**
     * Column conditions that are always ANDed onto the root operator, whatever
     * sqlConditionsJoinedByOr says, such as the primary key and history confirm number conditions.
     */
    private final List<ColumnCondition> andColumnConditions = new ArrayList<>();
    /**
     * Keeps orderings in insertion order, which becomes ORDER BY priority. addOrderInternal
     * rejects an equal Order, so a column can appear at most once per direction.
     */
    private final Set<Order> orders = new LinkedHashSet<>();
    /**
     * When set, rows pass only if their username column equals this value or is null.
     */
    private CaseCapableString lockedUsername = null;
    /**
     * Chooses OR instead of AND only for the group built from columnConditions, in both the SQL
     * and the DQC output.
     */
    private boolean sqlConditionsJoinedByOr = false; 

    /**
     * Primary key list, matched against the provider's getGpkColumn.
     */
    private final Ids idsIn = new Ids();
    /**
     * Second id list, matched against the provider's getGgidColumn.
     */
    private final Ids gidsIn = new Ids();

    /**
     * Holds an id list and a negation flag. A null list adds no condition, a non-null list becomes
     * "column in (...)", and with the flag set that expression is wrapped in "not".
     */
    private static class Ids {
        private Collection<Long> idsIn;
        private boolean idsInNegative = false;

        Ids() {
        }

        /**
         * Copies the list into a new ArrayList, so a filter and its copy can later replace or
         * change their ids without affecting each other. A null source list stays null.
         */
        public void init(Ids oIds) {
            if (oIds.idsIn != null) {
                this.idsIn = new ArrayList<>();
                this.idsIn.addAll(oIds.idsIn);
            }
            this.idsInNegative = oIds.idsInNegative;
        }

        public void addConditions(IRdmMultiOperator andOp, RdmFilterDefinition persFilter, IRdmTableNaturalColumn idColumn) {
            // Only null is tested here, so an empty but non-null list still produces an IN
            // expression with no values, although isEmpty reports such a list as empty.
            if (idsIn != null) {
                IRdmFilterExpression inOp = persFilter.createInOperator(
                        persFilter.createColumnExpression(idColumn),
                        idsIn, idColumn.getType());
                if (idsInNegative) {
                    andOp.addExpression(persFilter.createUnaryOperator("not", inOp));
                } else {
                    andOp.addExpression(inOp);
                }
            }
        }

        /**
         * Replaces any earlier list and flag instead of merging with them, so the last call wins.
         */
        public void init(Collection<Long> ids, boolean idsInNegative)
        {
            this.idsIn = new ArrayList<>();
            this.idsIn.addAll(ids);
            this.idsInNegative = idsInNegative;
        }

        public boolean isEmpty() {
            return idsIn == null || idsIn.size() == 0;
        }

        /**
         * Produces text such as "not(" followed by the ids joined with "," and ")". It is used for
         * the IDS_IN entry in generateDescriptionInfo, and it is an empty string when the list is
         * null.
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            if (idsIn != null) {
                if (idsInNegative) {
                    b.append("not");
                }
                b.append("(");
                GwtIterableUtils.appendJoinCollection(b, idsIn, ",", new GwtIterableUtils.IRdmItemToString<Long>() {
                    @Override
                    public void append(StringBuilder b, Long i) {
                        b.append(i);
                    }
                });
                b.append(")");
            }
            return b.toString();
        }

    }


    /**
     * Column-to-values pairs, each added to the root as an ANDed IN expression that uses the
     * column's natural type.
     */
    private Map<IRdmBaseColumn,Collection<?>> inConditions = new HashMap<>();

    /**
     * Compiler passed to every native SQL expression. It is null when the filter was built with
     * the no-argument constructor or with a null compiler.
     */
    private final IRdmExpressionCompiler expressionCompiler;

    public RdmTableFilter(IRdmExpressionCompiler expressionCompiler) {
        this(null, expressionCompiler);
    }

    /**
     * Create copy of filter definition
     * @param filter filter to copy
     */
    public RdmTableFilter(RdmTableFilter filter) {
        // The copy keeps the source's compiler. Use the two-argument constructor to attach a
        // different one.
        this(filter, filter.expressionCompiler);
    }

    /**
     * Copies every collection and flag of the source into new collections of this instance, but
     * the condition and Order objects inside them are shared. An RdmNativeCondition that gets more
     * placeholders after the copy therefore changes both filters. A null source gives an empty
     * filter.
     */
    public RdmTableFilter(RdmTableFilter filter, IRdmExpressionCompiler expressionCompiler) {
        this.expressionCompiler = expressionCompiler;

        if (filter != null) {
            this.columnConditions.addAll(filter.columnConditions);
            this.andColumnConditions.addAll(filter.andColumnConditions);
            this.orders.addAll(filter.orders);
            this.lockedUsername = filter.lockedUsername;
            idsIn.init(filter.idsIn);
            gidsIn.init(filter.gidsIn);
            // The value collections in inConditions are shared with the source, not copied.
            this.inConditions.putAll(filter.inConditions);
            this.nativeSqlAndConditions.addAll(filter.nativeSqlAndConditions);
            this.nativeSqlAndPlaceholdersConditions.addAll(filter.nativeSqlAndPlaceholdersConditions);
            this.sqlConditionsJoinedByOr = filter.sqlConditionsJoinedByOr;
        }
    }

    /**
     * Create empty definition
     */
    public RdmTableFilter() {
        // The cast is needed because a bare null would match both single-argument constructors,
        // RdmTableFilter and IRdmExpressionCompiler, and the call would not compile.
        this((IRdmExpressionCompiler) null);
    }

    /**
     * Add native SQL condition about values in the row
     * @param sql native sql
     * @param fields map : placeholder name -> RdmSaveField
     * @param fieldsColumnProvider provider resolving the column type of each placeholder name
     */
    public void addNativeSqlAndCondition(String sql, Map<String, RdmSaveField> fields,
                                         IRdmDataColumnProvider fieldsColumnProvider) {
        // The map and provider are kept by reference and read only when addConditions binds the
        // placeholders. A placeholder with no field or no resolvable column type is bound to a
        // NULL expression.
        this.nativeSqlAndConditions.add(new NativeSqlCondition(sql, fields, fieldsColumnProvider));
    }

    /**
     * Set value of locked user
     * @param username locked user name
     */
    public void setLockedUsername(CaseCapableString username) {
        this.lockedUsername = username;
    }

    /**
     * Add column to order by
     * @param column column to order
     * @param desc descending direction for ordering
     */
    public void addOrder(IRdmTableNaturalColumn column, boolean desc) {
        addOrderInternal(new Order(column, desc));
    }

    /**
     * Add order based on column type
     * @param columnType type of column
     * @param desc order direction
     */
    public void addOrder(ConditionColumnType columnType, boolean desc) {
        addOrderInternal(new Order(columnType, desc));
    }

    /**
     * Add order based on column name
     * @param columnName column name to order by
     * @param desc order direction
     */
    public void addOrder(String columnName, boolean desc) {
        addOrderInternal(new Order(columnName, desc));
    }

    /**
     * Order equality covers both the column identity and the direction. Adding name "A" ascending
     * twice throws, while "A" ascending followed by "A" descending is accepted and gives two ORDER
     * BY entries.
     */
    private void addOrderInternal(Order order) {
        if (orders.contains(order)) {
            throw new IllegalStateException("Duplicated ordering definition: "+order.toString());
        }
        orders.add(order);
    }

    /**
     * A null Value adds a condition with a null literal, which is then skipped for comparison
     * operators. Otherwise the raw string is passed through createUsername, and the condition is
     * recorded through the overload that takes the literal before the case flag.
     */
    public void addUsername(final RdmStorageExpressionOperator operator, Value<String> username, boolean caseSensitive,
                            final UsernameValuesProvider usernameValuesProvider) {
        final Value<String> wrappedLiteralVal = username;
        final String val = wrappedLiteralVal != null ? wrappedLiteralVal.getValue() : null;
        addStringCondition(ConditionColumnType.USERNAME, operator,
                wrappedLiteralVal == null ? null : Value.of(usernameValuesProvider.createUsername(val)),
                caseSensitive
        );
    }

    /**
     * Turns true into 1 and false into 0 for the VALID column. A null inner value stays null, and
     * a null Value adds a null literal, so both are later skipped for comparison operators.
     */
    public void addValid(RdmStorageExpressionOperator operator, Value<Boolean> validationState) {
        addCondition(ConditionColumnType.VALID, operator, validationState == null ? null :
                Value.of(validationState.getValue() == null ? null : validationState.getValue() ? 1 : 0));
    }

    public void addWorkflowState(RdmStorageExpressionOperator operator, Value<String> stateName, boolean caseSensitive) {
        addStringCondition(ConditionColumnType.WORKFLOW_STATE, operator, caseSensitive, stateName);
    }

    /**
     * A null edit state gives Value.of(null), which makes the condition a no-op for comparison
     * operators but still applies for IS_EMPTY and IS_NOT_EMPTY.
     */
    public void addEditState(RdmStorageExpressionOperator operator, RdmRowEditState editState, boolean caseSensitive) {
        addEditState(operator, Value.<String>of(editState == null ? null : editState.toString()), caseSensitive);
    }

    public void addEditState(RdmStorageExpressionOperator operator, Value<String> editState, boolean caseSensitive) {
        addStringCondition(ConditionColumnType.EDIT_STATE, operator, caseSensitive, editState);
    }

    /**
     * Used by the primary key and HCN helpers. The condition goes into andColumnConditions and is
     * always ANDed.
     */
    private void addAndCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, Value<Object> literal) {
        this.andColumnConditions.add(new ColumnCondition(columnType, operator, literal));
    }

    public void addAndCondition(IRdmTableNaturalColumn column, RdmStorageExpressionOperator operator, Value<Object> literal) {
        this.andColumnConditions.add(new ColumnCondition(column, operator, literal));
    }

    public void addAndCondition(String columnName, RdmStorageExpressionOperator operator, Value<Object> literal) {
        this.andColumnConditions.add(new ColumnCondition(columnName, operator, literal));
    }

    public void addCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, Value<Object> literal) {
        this.columnConditions.add(new ColumnCondition(columnType, operator, literal));
    }

    public void addCondition(String columnName, RdmStorageExpressionOperator operator, Value<Object> literal) {
        this.columnConditions.add(new ColumnCondition(columnName, operator, literal));
    }

    /**
     * Maps a literal whose value equals "" to null, so an empty input adds nothing for comparison
     * operators.
     */
    private void addStringCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, Value<CaseCapableString> literal, boolean caseSensitive) {
        this.columnConditions.add(new StringAndCondition(columnType, operator, literal, caseSensitive));
    }

    public void addStringCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, boolean caseSensitive, Value<String> literal) {
        this.columnConditions.add(new StringAndCondition(columnType, operator, caseSensitive, literal));
    }

    public void addStringCondition(String columnName, RdmStorageExpressionOperator operator, Value<String> literal, boolean caseSensitive) {
        this.columnConditions.add(new StringAndCondition(columnName, operator, literal, caseSensitive));
    }

    /**
     * Like addStringCondition by name, but the result is ANDed onto the root and ignores the OR
     * flag.
     */
    public void addStringAndCondition(String columnName, RdmStorageExpressionOperator operator, Value<String> literal, boolean caseSensitive) {
        this.andColumnConditions.add(new StringAndCondition(columnName, operator, literal, caseSensitive));
    }

    /**
     * Resolves each order's column the same way conditions are resolved and passes on whatever
     * computeColumn returns, including null for a name that persFilter does not know.
     */
    public void addOrders(RdmFilterDefinition persFilter, IRdmColumnProvider columnProvider) {
        for (Order o : orders) {
            persFilter.addColumnOrderBy(o.computeColumn(columnProvider, persFilter), o.desc);
        }
    }

    /**
     * Adds to andOp in a fixed sequence: id lists, the locked-user group, the OR/AND group of
     * plain conditions, the AND column conditions, placeholder native SQL, named-placeholder
     * native SQL, and then the IN conditions. Column resolution needs the same provider for every
     * step.
     */
    private void addConditions(IRdmMultiOperator andOp, RdmFilterDefinition persFilter, IRdmColumnProvider columnProvider) {
        idsIn.addConditions(andOp, persFilter, columnProvider.getGpkColumn());
        gidsIn.addConditions(andOp, persFilter, columnProvider.getGgidColumn());

        // This step is skipped quietly when the provider has no username column, even though a
        // locked user was set.
        if (lockedUsername != null) {
            IRdmTableNaturalColumn nc = columnProvider.getUsernameColumn();
            if (nc != null) {
                IRdmMultiOperator orOp = persFilter.createMultiOperator("or");
                IRdmExpression usernameColExpr = persFilter.createColumnExpression(nc);
                orOp.addExpression(persFilter.createBinaryOperator("=",
                        usernameColExpr,
                        persFilter.createLiteralExpression(lockedUsername, nc.getType())));
                orOp.addExpression(persFilter.createBinaryOperator(" is ",
                        usernameColExpr,
                        persFilter.createNullExpression()));
                andOp.addExpression(orOp);
            }
        }

        
        // This group is always added, even when empty. Plain column conditions go into it,
        // joined by OR or AND according to sqlConditionsJoinedByOr. The "and" column conditions,
        // plain and placeholder native SQL, id lists and IN conditions are added directly to
        // andOp, so the OR flag never loosens them.
        IRdmMultiOperator orOrAndConditions = persFilter.createMultiOperator(this.sqlConditionsJoinedByOr ? "or" : "and");
            andOp.addExpression(orOrAndConditions);

        
        // Conditions whose column cannot be resolved are dropped inside
        // addColumnConditionToPersFilter. If every one is dropped, the group stays empty but is
        // still attached.
        for (ColumnCondition c : columnConditions) {
            addColumnConditionToPersFilter(persFilter, orOrAndConditions, c, columnProvider);
        }

        for (ColumnCondition c : andColumnConditions) {
            addColumnConditionToPersFilter(persFilter, andOp, c, columnProvider);
        }

        
        for (RdmNativeCondition cond : nativeSqlAndPlaceholdersConditions) {
            IRdmFilterExpression nsql = cond.createNativeFilterExpression(persFilter, columnProvider);
            andOp.addExpression(nsql);
        }

        
        for (NativeSqlCondition cond : nativeSqlAndConditions) {
            // persFilter parses the SQL and reports the placeholder names it found, and each one
            // is then bound to a literal or to NULL.
            IRdmNativeExpression nsql = persFilter.createNativeExpression(cond.condition, expressionCompiler, false);
            for (String ph : nsql.getPlaceHolders()) {
                RdmSaveField field = cond.getField(ph);
                RdmColumnType type = cond.getType(ph);
                // Both a field and a column type are needed to build a typed literal. For example,
                // a placeholder "CODE" with a field but no provider column named "CODE" is bound
                // to NULL.
                if (field != null && type != null) {
                    nsql.addExpression(ph, persFilter.createLiteralExpression(field.getValue(), type));
                } else {
                    nsql.addExpression(ph, persFilter.createNullExpression());
                }
            }
            andOp.addExpression(nsql);
        }

        
        for (Map.Entry<IRdmBaseColumn,Collection<?>> e : inConditions.entrySet()) {
            IRdmBaseColumn column = e.getKey();
            Collection<?> parameters = e.getValue();
            // The key has to convert to a natural column, because the IN operator is built from
            // that column's expression and type.
            IRdmTableNaturalColumn nc = column.asNaturalColumn();
            andOp.addExpression(persFilter.createInOperator(
                    persFilter.createColumnExpression(nc),
                    parameters,
                    nc.getType()));
        }
    }

    /**
     * Turns one recorded condition into an expression in the given operator (the OR/AND group or
     * the root AND). Returns without adding anything when the column cannot be resolved.
     */
    private void addColumnConditionToPersFilter(RdmFilterDefinition persFilter,
                                                IRdmMultiOperator multiOperator,
                                                ColumnCondition c,
                                                IRdmColumnProvider columnProvider) {
        IRdmTableNaturalColumn col = c.computeColumn(columnProvider, persFilter);
        if (col == null) {
            return;
        }

        Value<Object> wrappedLiteralVal = c.literal;
        RdmStorageExpressionOperator operator = c.operator;
        // Comparison and text-matching operators need a non-null literal and are skipped when the
        // Value or its inner value is null. IS_EMPTY and IS_NOT_EMPTY ignore the literal. Any
        // other operator adds nothing.
        switch (c.operator) {
            case EQ:
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EXCEPT:
            case NEQ:
            case CONTAINS:
            case BEGINS_WITH:
            case ENDS_WITH:
                if (wrappedLiteralVal == null)
                    break;
                final Object literalVal = wrappedLiteralVal.getValue();
                if (literalVal != null) {
                    // Conditions that are not string conditions compare case-sensitively here,
                    // whereas asDqcQuery starts them at case-insensitive.
                    boolean caseSensitive = true;
                    if (c instanceof StringAndCondition) {
                        caseSensitive = ((StringAndCondition) c).isCaseSensitive();
                    }
                    // The case flag goes to both the column and the literal expression, so
                    // persFilter can apply the same case handling to both sides.
                    multiOperator.addExpression(persFilter.createBinaryOperator(operator.getStringOperator(), 
                            persFilter.createColumnExpression(col, caseSensitive),
                            persFilter.createLiteralExpression(literalVal, col.getType(), caseSensitive)));
                }
                break;
            case IS_EMPTY:
                multiOperator.addExpression(persFilter.createIsEmptyOperator(
                        persFilter.createColumnExpression(col)
                ));
                break;
            case IS_NOT_EMPTY:
                multiOperator.addExpression(persFilter.createIsNotEmptyOperator(
                        persFilter.createColumnExpression(col)
                ));
                break;
        }
    }

    /**
     * Symbolic column roles that ColumnId.computeColumn maps to provider columns. DATA and VALID
     * both map to the validation-valid column.
     */
    private enum ConditionColumnType {
        VALID,
        DATA,
        USERNAME,
        FROM,
        TO,
        PK,
        WORKFLOW_STATE,
        EDIT_STATE,
        GPK,
        HCN
    }

    /**
     * Names a column in one of three ways: by a role, by a column object, or by a name looked up
     * later. Exactly one of the three fields is non-null, as the constructors set it.
     */
    private static class ColumnId {
        private final ConditionColumnType type;
        private final IRdmTableNaturalColumn column;
        private final String columnName;

        ColumnId(ConditionColumnType type) {
            this.type = type;
            this.column = null;
            this.columnName = null;
        }

        ColumnId(IRdmTableNaturalColumn column) {
            this.type = null;
            this.column = column;
            this.columnName = null;
        }

        ColumnId(String columnName) {
            this.type = null;
            this.column = null;
            this.columnName = columnName;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            if (column != null) {
                b.append(column.getName());
            } else if (columnName != null) {
                b.append(columnName);
            } else {
                b.append(type);
            }
            return b.toString();
        }

        /**
         * Equality compares all three fields. A name-based id never equals a role-based or
         * object-based id, even when they would resolve to the same physical column.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ColumnId columnId = (ColumnId) o;
            if (type != columnId.type) return false;
            if (column != null ? !column.equals(columnId.column) : columnId.column != null) return false;
            return columnName != null ? columnName.equals(columnId.columnName) : columnId.columnName == null;
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (column != null ? column.hashCode() : 0);
            result = 31 * result + (columnName != null ? columnName.hashCode() : 0);
            return result;
        }

        /**
         * A column object is returned as given, a role is resolved through the provider, and a
         * name is looked up through persFilter, not through the provider. Returns null when the
         * role's getter returns null or the name is unknown.
         */
        public IRdmTableNaturalColumn computeColumn(IRdmColumnProvider columnProvider, RdmFilterDefinition persFilter) {
            if (column != null) {
                return column;
            } else if (type != null) {
                switch (type) {
                    case DATA:
                    case VALID:
                        return columnProvider.getValidationValidColumn();
                    case USERNAME:
                        return columnProvider.getUsernameColumn();
                    case EDIT_STATE:
                        return columnProvider.getEditStateColumn();
                    case FROM:
                        return columnProvider.getFromHistoryColumn();
                    case TO:
                        return columnProvider.getToHistoryColumn();
                    case WORKFLOW_STATE:
                        return columnProvider.getWorkflowStateColumn();
                    // GPK maps to getGgidColumn and PK maps to getGpkColumn. The id-list fields
                    // use the same pairing.
                    case GPK:
                        return columnProvider.getGgidColumn();
                    case PK:
                        return columnProvider.getGpkColumn();
                    case HCN:
                        return columnProvider.getHistoryConfirmNumberColumn();
                }
            } else if (columnName != null) {
                IRdmTableNaturalColumn bc = persFilter.getColumn(columnName);
                if (bc != null) {
                    return bc;
                }
            }
            return null;
        }
    }

    /**
     * One comparison: a column id, an operator and a wrapped literal. A null Value and a Value
     * holding null both mean the condition has no value to compare against.
     */
    private static class ColumnCondition {
        private final ColumnId column;
        private final RdmStorageExpressionOperator operator;
        private final Value<Object> literal;

        ColumnCondition(String columnName, RdmStorageExpressionOperator operator, Value<Object> literal) {
            this(columnName, null, ConditionColumnType.DATA, operator, literal);
        }

        ColumnCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, Value<Object> literal) {
            this(null, null, columnType, operator, literal);
        }

        ColumnCondition(IRdmTableNaturalColumn column, RdmStorageExpressionOperator operator, Value<Object> literal) {
            this(null, column, ConditionColumnType.DATA, operator, literal);
        }

        /**
         * A column object takes precedence over a name, and a name over a type. The DATA type
         * passed by the name and column constructors is therefore never stored, and the exception
         * is thrown only when all three are null.
         */
        private ColumnCondition(String columnName, IRdmTableNaturalColumn column, ConditionColumnType type,
                                RdmStorageExpressionOperator operator, Value<Object> literal) {
            if (column != null) {
                this.column = new ColumnId(column);
            } else if (columnName != null) {
                this.column = new ColumnId(columnName);
            } else if (type != null) {
                this.column = new ColumnId(type);
            } else {
                throw new IllegalStateException("Internal error.");
            }

            this.operator = operator;
            this.literal = literal;
        }

        @Override
        public String toString() {
            // Concatenates the column id text, the operator and the literal without separators.
            // This text is what generateDescriptionInfo lists under CONDITIONS.
            String b = ""+column + operator + literal;
            return b;
        }

        public IRdmTableNaturalColumn computeColumn(IRdmColumnProvider columnProvider, RdmFilterDefinition persFilter) {
            return column.computeColumn(columnProvider, persFilter);
        }
    }

    /**
     * Returns null for a null Value, returns a Value holding null for "", and otherwise wraps the
     * string. For example, Value.of("") becomes a Value holding null, which
     * addColumnConditionToPersFilter skips and buildDqcExpression renders as "true".
     */
    private static Value<Object> convertStringLiteral(Value<String> literal) {
        if (literal == null) {
            return null;
        }

        String literalString = literal.getValue();
        return new Value<Object>((("".equals(literalString)) ? null : literalString));
    }

    /**
     * Column condition that also carries a case-sensitivity flag, which is read by both the SQL
     * path and the DQC path.
     */
    private class StringAndCondition extends ColumnCondition {
        private final boolean caseSensitive;

        /**
         * Unlike the String overloads, this one keeps the CaseCapableString object as the literal,
         * and maps a value equal to "" to null.
         */
        StringAndCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, Value<CaseCapableString> literal, boolean caseSensitive) {
            super(columnType, operator, null == literal ? null :
                    new Value<Object>(
                            literal.getValue() == null ? literal.getValue() :
                                    (literal.getValue().equals("") ? null : literal.getValue())
                    ));
            this.caseSensitive = caseSensitive;
        }

        StringAndCondition(ConditionColumnType columnType, RdmStorageExpressionOperator operator, boolean caseSensitive, Value<String> literal) {
            super(columnType, operator, convertStringLiteral(literal));
            this.caseSensitive = caseSensitive;
        }

        StringAndCondition(String columnName, RdmStorageExpressionOperator operator, Value<String> literal,
                           boolean caseSensitive) {
            super(columnName, operator, convertStringLiteral(literal));
            this.caseSensitive = caseSensitive;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }
    }

    /**
     * Each of these four methods replaces the earlier list and flag of its Ids. Calling
     * addGpksIn([1,2]) and then addIdsNotIn([3]) leaves only "not in (3)" on the primary key
     * column.
     */
    public void addGidsIn(Collection<Long> ids) {
        gidsIn.init(ids, false);
    }

    public void addGidsNotIn(Collection<Long> ids) {
        gidsIn.init(ids, true);
    }

    public void addGpksIn(Collection<Long> ids) {
        idsIn.init(ids, false);
    }

    public void addIdsNotIn(Collection<Long> ids) {
        idsIn.init(ids, true);
    }

    /**
     * Add AND condition on the primary key column
     * @param operator operator to use
     * @param value literal value
     */
    public void addAndIdCondition(RdmStorageExpressionOperator operator, Long value) {
        // A null value gives Value.of(null), and the condition is skipped for comparison
        // operators.
        addAndCondition(ConditionColumnType.PK, operator, Value.<Object>of(value));
    }

    /**
     * Appends only the other filter's named-placeholder native SQL conditions and its plain column
     * conditions. Ids, orders, the locked user, AND conditions, placeholder conditions, IN
     * conditions and the OR flag of oFilter are not taken over.
     */
    public void addFilter(RdmTableFilter oFilter) {
        nativeSqlAndConditions.addAll(oFilter.nativeSqlAndConditions);
        columnConditions.addAll(oFilter.columnConditions);
    }

    /**
     * Keeps this filter's own orders when it has any, and returns this unchanged. Otherwise it
     * returns a new copy that takes ordersFilter's orders, even when that list is empty, and
     * leaves this instance unmodified.
     */
    public RdmTableFilter mergeOrders(RdmTableFilter ordersFilter) {
        if (this.orders.size() > 0 || ordersFilter == null) {
            return this;
        }

        final RdmTableFilter mergedFilter = new RdmTableFilter(this, expressionCompiler);
        mergedFilter.orders.addAll(ordersFilter.orders);
        return mergedFilter;
    }

    /**
     * Read-only view over the live set, in insertion order. Later addOrder calls are visible
     * through it.
     */
    public Collection<Order> getOrders() {
        return Collections.unmodifiableSet(this.orders);
    }

    /**
     * Editable-row variant: it adds the locked condition to the security group, allows only rows
     * that are unlocked or locked by the session user, and requires a workflow state that is null
     * or "Edited".
     */
    public void findEditableRowsFilter(RdmFilterDefinition persFilter, RdmSecurityFilter securityFilter,
                                       RdmSession session, RdmRowSelectionInfo si, IRdmColumnProvider columnProvider,
                                       UsernameValuesProvider usernameValuesProvider) {
        findRowsFilter(persFilter, securityFilter, session, true, si, true, true, columnProvider,
                usernameValuesProvider);
    }

    public void findRowsFilter(RdmFilterDefinition persFilter, RdmSecurityFilter securityFilter,
                               RdmSession session, boolean addLockedCondition, RdmRowSelectionInfo si, boolean editedOnlyByCurrentUser,
                               IRdmColumnProvider columnProvider, UsernameValuesProvider usernameValuesProvider) {
        findRowsFilter(persFilter, securityFilter, session, addLockedCondition, si, editedOnlyByCurrentUser,
                false, columnProvider, usernameValuesProvider);
    }

    /**
     * Builds the root AND from the recorded criteria and the optional row-selection info, sets it
     * as the root, and applies orderings. It then adds the editability, current-user and security
     * restrictions to the same AND operator object.
     */
    private void findRowsFilter(RdmFilterDefinition persFilter, RdmSecurityFilter securityFilter,
                                RdmSession session, boolean addLockedCondition, RdmRowSelectionInfo si, boolean editedOnlyByCurrentUser,
                                boolean editableRowsOnly, IRdmColumnProvider columnProvider,
                                UsernameValuesProvider usernameValuesProvider) {
        IRdmMultiOperator andOp = createAndFilter(persFilter, true, columnProvider);
        if (si != null) {
            // The selection info builds its own expression, which is ANDed with everything else.
            andOp.addExpression(si.findRowsFilter(persFilter, columnProvider, usernameValuesProvider));
        }
        persFilter.setRootExpression(andOp);

        for (Order ord : getOrders()) {
            persFilter.addColumnOrderBy(ord.computeColumn(columnProvider, persFilter), ord.isDesc());
        }

        // mark only EDITED or NULL workflow state as editable
        if (editableRowsOnly) {
            IRdmMultiOperator editableCond = persFilter.createMultiOperator("or");
            IRdmTableNaturalColumn nc = columnProvider.getWorkflowStateColumn();
            editableCond.addExpression(persFilter.createBinaryOperator("is",
                    persFilter.createColumnExpression(nc),
                    persFilter.createNullExpression()));
            editableCond.addExpression(persFilter.createBinaryOperator("=",
                    persFilter.createColumnExpression(nc),
                    persFilter.createLiteralExpression("Edited", nc.getType())));
            andOp.addExpression(editableCond);
        }

        // Only applied when the provider has a username column. It allows rows with no username or
        // with the session's username.
        if (editedOnlyByCurrentUser) {
            IRdmTableNaturalColumn nc = columnProvider.getUsernameColumn();
            if (nc != null) {
                IRdmMultiOperator userCond = persFilter.createMultiOperator("or");
                userCond.addExpression(persFilter.createBinaryOperator("is ",
                        persFilter.createColumnExpression(nc),
                        persFilter.createNullExpression()));
                userCond.addExpression(persFilter.createBinaryOperator("=",
                        persFilter.createColumnExpression(nc),
                        persFilter.createLiteralExpression(session.getUsername(), nc.getType())));
                andOp.addExpression(userCond);
            }
        }

        // Runs last, so any restrictive security conditions are ANDed onto the same root.
        securityFilter(persFilter, securityFilter, session, addLockedCondition, andOp, columnProvider);
    }

    /**
     * Compiles the DQC text from asDqcQuery as a BOOLEAN expression. Columns are resolved through
     * a dot-source provider built on the record format. Compilation errors surface as
     * ExpressionConfigException.
     */
    public IExpression dqcFilter(IRecordFormat recordFormat) throws ExpressionConfigException {
        IDotSourceProvider dsp = new SimpleDqcDotSourceProvider(recordFormat);
        ExpressionCompiler compiler = new ExpressionCompiler(dsp);
        String qry = asDqcQuery(recordFormat);
        return compiler.compile(qry, DataTypeEnum.BOOLEAN);
    }

    /**
     * Only columnConditions are used here. AND conditions, native SQL, id lists and the locked
     * user do not appear in the DQC text.
     */
    private String asDqcQuery(IRecordFormat format) {
        if (columnConditions.isEmpty()) {
            return "true";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ColumnCondition ac : columnConditions) {
            // Conditions addressed by type or by column object have no name to put in an
            // expression and are skipped. If every condition is skipped, the result is "true".
            if (ac.column.columnName == null) {
                continue;
            }
            // The case flag defaults to false here, so conditions that are not string conditions
            // have their column wrapped in upper() when the comparison is built.
            boolean caseSensitive = false;
            if (ac instanceof StringAndCondition) {
                caseSensitive = ((StringAndCondition) ac).isCaseSensitive();
            }
            if (!first) {
                // The join word is added before every condition except the first one that is
                // emitted, so skipped conditions never leave a dangling OR or AND.
                sb.append(" ").append(sqlConditionsJoinedByOr ? "OR" : "AND").append(" ");
            } else {
                first = false;
            }
            sb.append(buildDqcExpression(ac.operator, ac.column.columnName, ac.literal, caseSensitive, format));
        }
        if (first) {
            return "true";
        }
        return sb.toString();
    }
    private String wrapExprUpper(String src) {
        return "upper("+src+")";
    }

    private String wrapExprColumnName(String columnName, boolean caseSensitive) {
        if (caseSensitive) {
            return columnName;
        } else {
            return wrapExprUpper(columnName);
        }
    }

    /**
     * Single quotes are doubled before the value is put in quotes, and a null value gives ''. For
     * example, o'k becomes 'o''k', or upper('o''k') when case-insensitive.
     */
    private String wrapExprColumnValue(Object columnValue, boolean caseSensitive) {
        final String safeValue = "'" + (columnValue != null ? columnValue.toString().replace("'", "''") : "") + "'";
        if (caseSensitive) {
            return safeValue;
        } else {
            return wrapExprUpper(safeValue);
        }
    }

    /**
     * Returns "true" for a missing literal and for operators it does not handle, which leaves an
     * AND chain unchanged. CONTAINS and EXCEPT use indexOf, BEGINS_WITH and ENDS_WITH use left and
     * right, and the plain comparisons use the operator text directly.
     */
    private String buildDqcExpression(RdmStorageExpressionOperator operator, String columnName,
                                      final Value<Object> wrappedLiteral, boolean caseSensitive, IRecordFormat format) {
        switch (operator) {
            case EQ:
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EXCEPT:
            case NEQ:
            case CONTAINS:
            case BEGINS_WITH:
            case ENDS_WITH:
                if (wrappedLiteral == null || wrappedLiteral.getValue() == null)
                    return "true";
                Object literal = wrappedLiteral.getValue();
                switch (operator) {
                    case CONTAINS:
                        return buildDqcIndexOfExpression(columnName, literal, caseSensitive, false);
                    case EXCEPT:
                        return buildDqcIndexOfExpression(columnName, literal, caseSensitive, true);
                    case BEGINS_WITH:
                        return buildDqcBeginsOrEndsExpression("left", columnName, literal, caseSensitive);
                    case ENDS_WITH:
                        return buildDqcBeginsOrEndsExpression("right", columnName, literal, caseSensitive);
                    case EQ:
                    case GT:
                    case GTE:
                    case LT:
                    case LTE:
                    case NEQ:
                        StringBuilder out = new StringBuilder();
                        GwtIterableUtils.merge(out, new Object[] {
                          wrapExprColumnName(columnName, caseSensitive),
                          operator.getStringOperator()
                        });

                        // The record format decides the quoting. Looking the column up by name
                        // returns null for an unknown column, and then the literal is written as
                        // plain text.
                        final ColumnInfo ci = format.getColumnByName(columnName);
                        String lit = asString(literal);
                        // String-typed columns get a quoted literal. Other types, or a column not
                        // found in the record format, get the literal as plain text.
                        if (ci != null && ci.getType().isString()) {
                            lit = wrapExprColumnValue(asString(literal), caseSensitive);
                        }
                        GwtIterableUtils.merge(out, new Object[] {
                                lit
                        });

                        return out.toString();
                }
            case IS_EMPTY:
                return buildDqcEmptyExpression(columnName, true);
            case IS_NOT_EMPTY:
                return buildDqcEmptyExpression(columnName, false);
            default:
                return "true";
        }
    }

    /**
     * Gives the column followed by "is" and "null", with "not" between them for the not-empty
     * case. The spacing is padded but keeps the words separate.
     */
    private String buildDqcEmptyExpression(String columnName, boolean empty) {
        StringBuilder out = new StringBuilder();
        out.append(columnName).append(" is ");
        if (!empty) {
            out.append(" not ");
        }
        out.append(" null");
        return out.toString();
    }

    /**
     * searchingNull true gives "is  null" (the substring is absent) for EXCEPT, and false gives
     * "is not null" (the substring is present) for CONTAINS.
     */
    private String buildDqcIndexOfExpression(String columnName, final Object literal, boolean caseSensitive,
                                             boolean searchingNull) {
        return "indexOf("+wrapExprColumnName(columnName, caseSensitive)+", "+wrapExprColumnValue(literal, caseSensitive)+")" +
                " is " + (searchingNull ? "" : "not") + " null";
    }

    /**
     * The length comes from the unescaped literal text. For example, "o'k" gives
     * left(upper(col),3) == upper('o''k'), where 3 counts the characters before the quote is
     * doubled.
     */
    private String buildDqcBeginsOrEndsExpression(String function, String columnName, final Object literal,
                                                  boolean caseSensitive) {
        final String sLit = (literal != null ? literal.toString() : "");
        return function+"("+wrapExprColumnName(columnName, caseSensitive)+","+sLit.length()+") == " + wrapExprColumnValue(sLit, caseSensitive);
    }

    /**
     * Maps null to "" so the string-column branch always has a value to quote, which results in
     * ''.
     */
    private String asString(Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    /**
     * Inner class, so Order instances are created and compared in the context of the owning
     * filter. Equality and hashing cover both the column id and the direction.
     */
    public class Order {
        private final ColumnId column;
        private final boolean desc;

        public Order(ConditionColumnType type, boolean desc) {
            this.column = new ColumnId(type);
            this.desc = desc;
        }

        public IRdmTableNaturalColumn computeColumn(IRdmColumnProvider columnProvider, RdmFilterDefinition persFilter) {
            return column.computeColumn(columnProvider, persFilter);
        }

        public Order(IRdmTableNaturalColumn column, boolean desc) {
            this.column = new ColumnId(column);
            this.desc = desc;
        }

        public Order(String colName, boolean desc) {
            this.column = new ColumnId(colName);
            this.desc = desc;
        }

        public boolean isDesc() {
            return desc;
        }

        /**
         * True only for orders created by column name. Orders by role or by column object never
         * match, even when they resolve to that same name.
         */
        public boolean isColumn(String columnName) {
            return columnName != null && this.column != null && columnName.equals(this.column.columnName);
        }

        @Override
        public String toString() {
            return "Order{" +
                    "column=" + column +
                    ", desc=" + desc +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Order order = (Order) o;

            return desc == order.desc && column.equals(order.column);
        }

        @Override
        public int hashCode() {
            int result = column.hashCode();
            result = 31 * result + (desc ? 1 : 0);
            return result;
        }
    }

    /**
     * Builds a fresh AND operator holding all recorded criteria, and does not set it as the root.
     * Callers decide how it is wrapped.
     */
    public IRdmMultiOperator createAndFilter(RdmFilterDefinition persFilter, boolean includeStateColumn, IRdmColumnProvider columnProvider) {
        IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
        addConditions(andOp, persFilter, columnProvider);
        return andOp;
    }

    private void securityFilter(RdmFilterDefinition persFilter, RdmSecurityFilter securityFilter, RdmSession session,
            boolean addLockedCondition, IRdmMultiOperator andOp, IRdmDataColumnProvider columnProvider) {
        securityFilter(columnProvider, persFilter, securityFilter, session, addLockedCondition, andOp, expressionCompiler);
    }

    /**
     * Static, so it can be used without a filter instance. It adds nothing when the security
     * filter is null or has no restrictive conditions, and addLockedCondition then has no effect.
     */
    public static void securityFilter(IRdmDataColumnProvider columnProvider,
                                      RdmFilterDefinition persFilter, RdmSecurityFilter securityFilter,
                                      RdmSession session, boolean addLockedCondition, IRdmMultiOperator andOp,
                                      IRdmExpressionCompiler expressionCompiler) {
        if (securityFilter != null) {
            Collection<String> restrictiveSqlConditions = securityFilter.getRestrictiveSqlConditions();
            if (restrictiveSqlConditions.size() > 0) {
                // Rows pass if any restrictive SQL condition matches. This OR group is ANDed onto
                // the root before it is filled.
                IRdmMultiOperator orOp = persFilter.createMultiOperator("or");
                andOp.addExpression(orOp);
                for (String sql : restrictiveSqlConditions) {
                    orOp.addExpression(persFilter.createNativeExpression(sql, expressionCompiler, false));
                }

                // add locked, owned filter
                if (addLockedCondition) {
                    IRdmTableNaturalColumn nc = columnProvider.getUsernameColumn();
                    if (nc != null) {
                        IRdmMultiOperator userCond = persFilter.createMultiOperator("and");
                        userCond.addExpression(persFilter.createBinaryOperator("is not",
                                persFilter.createColumnExpression(nc),
                                persFilter.createNullExpression()));
                        userCond.addExpression(persFilter.createBinaryOperator("=",
                                persFilter.createColumnExpression(nc),
                                persFilter.createLiteralExpression(session.getUsername(), nc.getType())));
                        orOp.addExpression(userCond);
                    }
                }
            }
        }
    }

    /**
     * Puts the recorded criteria and the strategy's waiting-for-confirm conditions under one AND
     * root. No security, editability or current-user restriction is added here.
     */
    public void waitingForConfirmFilter(RdmFilterDefinition persFilter, IRdmColumnProvider columnProvider,
                                        IRdmTableConfirmStrategy confirmStrategy) {
        IRdmMultiOperator andOp = createAndFilter(persFilter, true, columnProvider);

        IRdmMultiOperator andConfirm = persFilter.createMultiOperator("and");
        andConfirm.addExpression(andOp);
        confirmStrategy.addWaitingForConfirmCondition(persFilter, columnProvider, andConfirm);

        for (Order ord : getOrders()) {
            persFilter.addColumnOrderBy(ord.computeColumn(columnProvider, persFilter), ord.isDesc());
        }

        persFilter.setRootExpression(andConfirm);
    }

    /**
     * Supplies the physical columns that roles and names resolve to. Any getter may return null,
     * and callers such as the locked-user and current-user steps then leave out their conditions.
     */
    public interface IRdmDataColumnProvider {

        IRdmBaseColumn getColumn(String columnName);

        IRdmTableNaturalColumn getGpkColumn();

        IRdmTableNaturalColumn getGgidColumn();

        IRdmTableNaturalColumn getUsernameColumn();

        IRdmTableNaturalColumn getWorkflowStateColumn();

        IRdmTableNaturalColumn getDeleteColumn();

        IRdmTableNaturalColumn getToHistoryColumn();

        IRdmTableNaturalColumn getFromHistoryColumn();

        IRdmTableNaturalColumn getHistoryConfirmNumberColumn();

        IRdmTableNaturalColumn getExpiryDateColumn();

        IRdmTableNaturalColumn getFromBusinessDateColumn();

        IRdmTableNaturalColumn getToBusinessDateColumn();

    }

    /**
     * Adds the validation-valid and edit-state columns that ColumnId needs for the VALID, DATA and
     * EDIT_STATE roles.
     */
    public interface IRdmColumnProvider extends IRdmDataColumnProvider {
        IRdmTableNaturalColumn getValidationValidColumn();

        IRdmTableNaturalColumn getEditStateColumn();
    }

    /**
     * PK resolves through getGpkColumn, and GPK, used by addGidOrder, resolves through
     * getGgidColumn.
     */
    public void addIdOrder(boolean desc) {
        addOrder(ConditionColumnType.PK, desc);
    }

    public void addGidOrder(boolean desc) {
        addOrder(ConditionColumnType.GPK, desc);
    }

    public void addWorkflowStateOrder(boolean desc) {
        addOrder(ConditionColumnType.WORKFLOW_STATE, desc);
    }

    public void addValidOrder(boolean desc) {
        addOrder(ConditionColumnType.VALID, desc);
    }

    public void addUsernameOrder(boolean desc) {
        addOrder(ConditionColumnType.USERNAME, desc);
    }

    public void addDateFromOrder(boolean desc) {
        addOrder(ConditionColumnType.FROM, desc);
    }

    public void addDateToOrder(boolean desc) {
        addOrder(ConditionColumnType.TO, desc);
    }

    /**
     * ANDed on the history confirm number column. A null maxHcn makes the condition a no-op for
     * comparison operators.
     */
    public void addHcnCondition(RdmStorageExpressionOperator operator, Long maxHcn) {
        addAndCondition(ConditionColumnType.HCN, operator, Value.<Object>of(maxHcn));
    }

    /**
     * Native SQL whose placeholders are bound by name. The values map and the provider are held by
     * reference and read only when the filter is built.
     */
    private static class NativeSqlCondition {
        private final String condition;
        private final Map<String,RdmSaveField> values;
        private final IRdmDataColumnProvider parentColumnProvider;

        NativeSqlCondition(String condition, Map<String, RdmSaveField> values, IRdmDataColumnProvider parentColumnProvider) {
            this.condition = condition;
            this.values = values;
            this.parentColumnProvider = parentColumnProvider;
        }

        public RdmSaveField getField(String ph) {
            return values != null ? values.get(ph) : null;
        }

        /**
         * Returns null when there is no provider or no column of that name. Otherwise the column
         * must convert to a natural column to supply its type.
         */
        public RdmColumnType getType(String ph) {
            if (parentColumnProvider == null) {
                return null;
            }
            IRdmBaseColumn column = parentColumnProvider.getColumn(ph);
            if (column == null) {
                return null;
            }
            return column.asNaturalColumn().getType();
        }
    }

    /**
     * One positional placeholder: either a column id that is resolved at build time or a typed
     * value. Exactly one of the two is set by its constructors.
     */
    private static class NativeSqlPlaceHolderObject {
        private final ColumnId column;
        private final Object value;
        private final RdmColumnType valueType;

        NativeSqlPlaceHolderObject(Object value, RdmColumnType valueType) {
            this.value = value;
            this.valueType = valueType;
            this.column = null;
        }

        NativeSqlPlaceHolderObject(ColumnId column) {
            this.column = column;
            this.value = null;
            this.valueType = null;
        }

        /**
         * Returns null only when a column placeholder cannot be resolved. A value placeholder
         * always gives a result, even when its value is null.
         */
        public RdmFilterNativeSqlPlaceHolderObject computeFilterPlaceHolder(IRdmColumnProvider columnProvider,
                                                                            RdmFilterDefinition persFilter) {
            if (this.column != null) {
                IRdmTableNaturalColumn computedColumn = this.column.computeColumn(columnProvider, persFilter);
                if (computedColumn != null) {
                    return new RdmFilterNativeSqlPlaceHolderObject(computedColumn);
                }
            } else {
                return new RdmFilterNativeSqlPlaceHolderObject(this.valueType, this.value);
            }
            return null;
        }
    }

    /**
     * Native SQL whose positional placeholders are filled in the order of the addColumn and
     * addValue calls. The first call binds the first "?". It uses the owning filter's expression
     * compiler.
     */
    public class RdmNativeCondition {
        private final List<NativeSqlPlaceHolderObject> placeHolderObjects = new ArrayList<>();
        private final String sqlCondition;

        public RdmNativeCondition(String sqlCondition) {
            this.sqlCondition = sqlCondition;
        }

        public IRdmFilterExpression createNativeFilterExpression(RdmFilterDefinition persFilter,
                                                                 IRdmColumnProvider columnProvider) {
            List<RdmFilterNativeSqlPlaceHolderObject> placeHolders = computePlaceHolders(columnProvider, persFilter);
            if (placeHolders != null) {
                return persFilter.createNativeExpression(sqlCondition, placeHolders, expressionCompiler);
            } else {
                // If any placeholder column cannot be resolved, the whole condition becomes the
                // always-true "1=1" with no placeholders, so it filters nothing.
                return persFilter.createNativeExpression("1=1", new ArrayList<RdmFilterNativeSqlPlaceHolderObject>(), expressionCompiler);
            }
        }

        /**
         * Fails as a whole: a single unresolved column makes the method return null instead of a
         * shorter list, which would shift later positions.
         */
        private List<RdmFilterNativeSqlPlaceHolderObject> computePlaceHolders(IRdmColumnProvider columnProvider,
                                                                              RdmFilterDefinition persFilter) {
            List<RdmFilterNativeSqlPlaceHolderObject> filterPlaceHolders = new ArrayList<>();
            for (NativeSqlPlaceHolderObject ph: this.placeHolderObjects) {
                RdmFilterNativeSqlPlaceHolderObject placeHolder = ph.computeFilterPlaceHolder(columnProvider, persFilter);
                if (placeHolder == null) {
                    return null;
                }
                filterPlaceHolders.add(placeHolder);
            }
            return filterPlaceHolders;
        }

        /**
         * Adds a placeholder for a column looked up by name through persFilter when the filter is
         * built.
         */
        public void addColumn(String name) {
            this.placeHolderObjects.add(new NativeSqlPlaceHolderObject(new ColumnId(name)));
        }

        public void addValue(RdmColumnType type, Object value) {
            this.placeHolderObjects.add(new NativeSqlPlaceHolderObject(value, type));
        }

        public void addUsernameColumn() {
            addColumn(ConditionColumnType.USERNAME);
        }

        public void addWorkflowStateColumn() {
            addColumn(ConditionColumnType.WORKFLOW_STATE);
        }

        public void addValidColumn() {
            addColumn(ConditionColumnType.VALID);
        }

        public void addPkColumn() {
            addColumn(ConditionColumnType.PK);
        }

        private void addColumn(ConditionColumnType columnType) {
            this.placeHolderObjects.add(new NativeSqlPlaceHolderObject(new ColumnId(columnType)));
        }
    }

    /**
     * Returns the new condition so that the caller can add its placeholders, in SQL order, before
     * the filter is built.
     */
    public RdmNativeCondition addNativeSqlAndCondition(String sqlCondition) {
        RdmNativeCondition cond = new RdmNativeCondition(sqlCondition);
        this.nativeSqlAndPlaceholdersConditions.add(cond);
        return cond;
    }

    /**
     * Describes only the plain column conditions (with the OR flag), the named-placeholder native
     * SQL texts and the primary key list. Keys are present only when their content is non-empty.
     */
    public Map<String, Object> generateDescriptionInfo() {
        Map<String, Object> out = new HashMap<>();
        List<String> ands = new ArrayList<>();
        for (ColumnCondition ac: columnConditions) {
            ands.add(ac.toString());
        }
        if (ands.size() > 0) {
            out.put("CONDITIONS_JOINED_BY_OR", this.sqlConditionsJoinedByOr);
            out.put("CONDITIONS", ands);
        }

        List<String> natives = new ArrayList<>();
        for (NativeSqlCondition cond: nativeSqlAndConditions) {
            natives.add(cond.condition);
        }
        if (natives.size() > 0) {
            out.put("NATIVE_CONDS", natives);
        }

        if (!idsIn.isEmpty()) {
            // The Ids object itself is stored, so its toString text is what shows up when the map
            // is printed.
            out.put("IDS_IN", idsIn);
        }

        return out;
    }

    /**
     * Null-tolerant wrapper: a null filter gives null, not an empty map.
     */
    public static Map<String, Object> asFilterInfo(RdmTableFilter filter) {
        if (filter != null) {
            return filter.generateDescriptionInfo();
        }
        return null;
    }

    public boolean isSqlConditionsJoinedByOr() {
        return sqlConditionsJoinedByOr;
    }

    public void setSqlConditionsJoinedByOr(boolean sqlConditionsJoinedByOr) {
        this.sqlConditionsJoinedByOr = sqlConditionsJoinedByOr;
    }

    /**
     * True when no condition of any kind that restricts rows is recorded. gidsIn, the locked user
     * and orders are not counted here.
     */
    public boolean isEmpty() {
        return andColumnConditions.size() == 0 && columnConditions.size() == 0 && nativeSqlAndConditions.size() == 0 && idsIn.isEmpty() && inConditions.size() == 0 && nativeSqlAndPlaceholdersConditions.size() == 0;
    }

    /**
     * Without an execution plan, no filter is ever considered insufficient. Otherwise the plan
     * decides from this filter and the provider.
     */
    public boolean isInsufficientFilter(IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan, IRdmColumnProvider columnProvider) {
        if (executionPlan == null) {
            return false;
        }
        return executionPlan.needsFilter(this, columnProvider);
    }

    public void addAndPkInSetFilter(IRdmSqlBuilder idsSelect) {
        // The new builder comes from idsSelect, and the subquery text is embedded after " ? in (",
        // so the single "?" is the only placeholder this condition binds.
        IRdmSqlBuilder sb = idsSelect.createBuilder();
        sb.append(" ? in (").append(idsSelect).append(")");

        // The placeholder condition is ANDed onto the root, so it always restricts the match.
        RdmNativeCondition nc = addNativeSqlAndCondition(sb.getText());
        // Binds that placeholder to the primary key column, which is resolved through
        // getGpkColumn.
        nc.addPkColumn();
    }


    /**
     * A null array is a no-op. A column name repeated with the same direction throws
     * IllegalStateException from addOrder, and orders already added earlier in the loop remain.
     */
    public void addConfigOrders(RdmEntityConfig.RdmColumnOrderConfig[] defaultOrderColumns) {
        if (defaultOrderColumns != null) {
            for (RdmEntityConfig.RdmColumnOrderConfig co : defaultOrderColumns) {
                addOrder(co.getName(), co.isDesc());
            }
        }
    }
}
