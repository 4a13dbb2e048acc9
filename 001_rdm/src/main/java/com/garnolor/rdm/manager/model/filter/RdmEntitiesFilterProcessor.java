/*
 * Lists entity descriptions from the operation context, sorts them, applies an optional filter
 * expression, and returns one page while counting all matches. process fetches the entities of the
 * configured type and turns each into a description, then orderElements sorts them, and
 * filterElements compiles the table filter against a five-string-column record format and
 * evaluates it on each description. Evaluation goes through InternalRecord, whose positions map to
 * the static getters. The same getters drive sorting and filtering, so the column name constants,
 * the format's column order and the internalGet positions must stay in step.
 */
package com.garnolor.rdm.manager.model.filter;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.expressions.util.IExpression.IExpressionInstance;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter.Order;
import com.garnolor.rdm.proxy.RdmDataSetDescription;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmTableDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RdmEntitiesFilterProcessor implements IRdmModelFilterProcessor<RdmDataSetDescription> {
    /**
     * The systems column shows all system names of a table as one string, for example "A,B", so
     * filter expressions match against that joined text.
     */
    private static final String MULTI_VALUE_SEPARATOR = ",";

    /**
     * These names are matched against requested orders through isColumn, and are also the column
     * names that filter expressions use in the record format.
     */
    public static String COLUMN_NAME = "name";
    public static String COLUMN_DESCRIPTION = "description";
    public static String COLUMN_SYSTEMS = "systems";
    public static String COLUMN_OWNERS = "owners";
    public static String COLUMN_OTHER_OWNERS = "other_owners";

    private RdmOperationContext context;
    private RdmEntityType entityType;
    private boolean useShowInAllEntitiesFlag;

    /**
     * The name column reads the description's label.
     */
    private static final IGetFieldValue<RdmDataSetDescription, String> GETTER_NAME = new IGetFieldValue<RdmDataSetDescription, String>() {

        @Override
        public String getValue(RdmDataSetDescription input) {
            return input.getLabel();
        }
    };

    private static final IGetFieldValue<RdmDataSetDescription, String> GETTER_DESCRIPTION = new IGetFieldValue<RdmDataSetDescription, String>() {

        @Override
        public String getValue(RdmDataSetDescription input) {
            return input.getDescription();
        }
    };
    /**
     * Descriptions that are not RdmTableDescription join an empty list.
     */
    private static final IGetFieldValue<RdmDataSetDescription, String> GETTER_SYSTEMS = new IGetFieldValue<RdmDataSetDescription, String>() {

        @Override
        public String getValue(RdmDataSetDescription input) {
            List<String> systems = new ArrayList<String>();
            if (input instanceof RdmTableDescription) {
                systems.addAll(((RdmTableDescription) input).getSystems());
            }
            return StringUtil.join(systems, MULTI_VALUE_SEPARATOR);
        }
    };

    /**
     * Returns an empty string both for descriptions that are not tables and when the owner lookup
     * throws RdmSqlException, so a failed lookup is filtered the same as having no owners.
     */
    private static final IGetFieldValue<RdmDataSetDescription, String> GETTER_OWNERS = new IGetFieldValue<RdmDataSetDescription, String>() {

        @Override
        public String getValue(RdmDataSetDescription input) {
            try {
                return input instanceof RdmTableDescription ? ((RdmTableDescription) input).getFormattedBusinessOwners() : "";
            } catch (RdmSqlException e) {
                return "";
            }
        }
    };

    private static final IGetFieldValue<RdmDataSetDescription, String> GETTER_OTHER_OWNERS = new IGetFieldValue<RdmDataSetDescription, String>() {

        @Override
        public String getValue(RdmDataSetDescription input) {
            try {
                return input instanceof RdmTableDescription ? ((RdmTableDescription) input).getFormattedAdditionalOwners() : "";
            } catch (RdmSqlException e) {
                return "";
            }
        }
    };

    /**
     * Used when no order is given: ascending by label.
     */
    private static final EntityComparator DEFAULT_COMPARATOR = new EntityComparator(GETTER_NAME, false);

    public RdmEntitiesFilterProcessor(RdmOperationContext context, RdmEntityType entityType, boolean useShowInAllEntitiesFlag) {
        super();
        this.context = context;
        this.entityType = entityType;
        this.useShowInAllEntitiesFlag = useShowInAllEntitiesFlag;
    }

    /**
     * Orders are scanned in sequence, and the first one that names the name or description column
     * sets the only sort key; every other order is ignored. If orders are given but none of them
     * names those columns, the comparator stays null and the list keeps the order in which it was
     * retrieved. The list is sorted in place and returned.
     */
    private Collection<RdmDataSetDescription> orderElements(List<RdmDataSetDescription> input, Collection<Order> orders) {
        // do sorting if it was specified
        Comparator<RdmDataSetDescription> comparator = null;
        if (orders == null || orders.isEmpty()) {
            comparator = DEFAULT_COMPARATOR;
        } else {
            for (Order o : orders) {
                if (o.isColumn(COLUMN_NAME)) {
                    comparator = new EntityComparator(GETTER_NAME, o.isDesc());
                    break;
                } else if (o.isColumn(COLUMN_DESCRIPTION)) {
                    comparator = new EntityComparator(GETTER_DESCRIPTION, o.isDesc());
                    break;
                }
            }
        }
        if (comparator != null) {
            Collections.sort(input, comparator);
        }
        return input;
    }

    /**
     * The record format is built for each call and only when a filter exists. With a null filter
     * every description counts as a match.
     */
    private Collection<RdmDataSetDescription> filterElements(Collection<RdmDataSetDescription> input, int start, int count, RdmTableFilter filter, long[] totalCount) {
        IExpressionInstance instance = null;
        RdmSimpleRecordFormat format = null;

        if (filter != null) {
            format = new RdmSimpleRecordFormat(
                    new String[] {
                            COLUMN_NAME,
                            COLUMN_DESCRIPTION,
                            COLUMN_SYSTEMS,
                            COLUMN_OWNERS,
                            COLUMN_OTHER_OWNERS},
                    new DataTypeEnum[] {
                            DataTypeEnum.STRING,
                            DataTypeEnum.STRING,
                            DataTypeEnum.STRING,
                            DataTypeEnum.STRING,
                            DataTypeEnum.STRING});
            try {
                // Compiles the filter against the five columns, and rethrows a configuration error
                // unchecked so that process keeps its signature.
                IExpression expression = filter.dqcFilter(format);
                instance = expression.createInstance(new RdmSimpleDqcProcessContext());
            } catch (ExpressionConfigException e) {
                throw new WrappingRuntimeException("problem parsing filter expression", e);
            }
        }

        Collection<RdmDataSetDescription> out = new ArrayList<>();

        // countIdx counts matches relative to start; only matches whose index falls within [1,
        // count] are returned.
        int countIdx = -start;
        for (RdmDataSetDescription desc : input) {
            // do evaluation if it was specified
            Object res = null;
            if (instance != null) {
                // Each description is wrapped in a read-only record whose values are computed from
                // the getters on demand.
                res = instance.evaluate(new IRecord[] {new InternalRecord(desc, format)});
            } else {
                res = Boolean.TRUE;
            }
            // trim result to required range
            if (Boolean.TRUE.equals(res)) {
                // paging
                countIdx++;
                // Example: start=2, count=3. countIdx begins at -2. Matches 1 and 2 reach -1 and 0
                // and are skipped. Matches 3, 4 and 5 reach 1, 2 and 3 and are kept. Match 6
                // reaches 4 and is skipped.
                if (countIdx > 0 && countIdx <= count) {
                    out.add(desc);
                }
                // Counts every match, not only the ones on the page. The counter is incremented
                // and never reset, so the caller must pass an array with at least one element that
                // starts at zero.
                totalCount[0]++;
            }
        }
        return out;
    }

    @Override
    public Collection<RdmDataSetDescription> process(int start, int count, Collection<Order> orders, RdmTableFilter filter, long[] totalCount) {
        // collect all entities
        RdmEntityBaseProxy<?>[] raw = context.getAllEntities(entityType, useShowInAllEntitiesFlag);
        Collection<RdmDataSetDescription> out = new ArrayList<>();
        // With no entities the page is empty and totalCount is left unchanged.
        if (raw == null) {
            return out;
        }
        List<RdmDataSetDescription> list = new ArrayList<>();
        for (RdmEntityBaseProxy<?> p : raw) {
            try {
                // Entities whose description cannot be built are dropped without notice, so they
                // are neither returned nor counted.
                list.add(context.getEntityDescription(p));
            } catch (RdmException | RdmSqlException e) {
                // do nothing
            }
        }
        // Sorting comes before paging so that page boundaries follow the requested order.
        Collection<RdmDataSetDescription> ordered = orderElements(list, orders);
        return filterElements(ordered, start, count, filter, totalCount);
    }

    /**
     * Compares by the text a getter returns and negates the result for descending order.
     */
    private static class EntityComparator implements Comparator<RdmDataSetDescription> {
        private boolean desc;
        private final IGetFieldValue<RdmDataSetDescription, String> getter;

        private EntityComparator(IGetFieldValue<RdmDataSetDescription, String> getter, boolean desc) {
            super();
            this.getter = getter;
            this.desc = desc;
        }

        @Override
        public int compare(RdmDataSetDescription o1, RdmDataSetDescription o2) {
            // A null value compares as an empty string, so entries without a value sort together
            // with empty ones.
            String s1 =  StringUtil.nvl(getter.getValue(o1),"");
            String s2 =  StringUtil.nvl(getter.getValue(o2),"");

            // String.compareTo compares by character code, so it is case-sensitive: "Zeta" sorts
            // before "alpha".
            int result = s1.compareTo(s2);
            return desc ? -result : result;
        }
    }

    /**
     * Record view of one description for expression evaluation; writes and copies throw.
     */
    private static class InternalRecord implements IRecord {
        private final RdmDataSetDescription desc;
        private IRecordFormat format;
        /**
         * Stays -1 until the evaluator sets an id.
         */
        private long recordId = -1;

        InternalRecord(RdmDataSetDescription desc, IRecordFormat format) {
            super();
            this.desc = desc;
            this.format = format;
        }

        @Override
        public IRecord createCopy() {
            throw new IllegalStateException("operation is not supported");
        }

        @Override
        public IRecordFormat getRecordFormat() {
            return format;
        }

        @Override
        public long getRecordMemorySize() {
            return 0;
        }

        /**
         * Positions 0 to 4 follow the column order of the format built in filterElements; any
         * other position gives null.
         */
        @Override
        public Object internalGet(int pos) {
            switch (pos) {
                case 0:
                    return GETTER_NAME.getValue(desc);

                case 1:
                    return GETTER_DESCRIPTION.getValue(desc);

                case 2:
                    return GETTER_SYSTEMS.getValue(desc);

                case 3:
                    return GETTER_OWNERS.getValue(desc);

                case 4:
                    return GETTER_OTHER_OWNERS.getValue(desc);
            }
            return null;
        }

        @Override
        public void internalSet(int pos, Object value) {
            throw new IllegalStateException("operation is not supported");
        }

        @Override
        public long getRecordId() {
            return recordId;
        }

        @Override
        public void setRecordId(long id) {
            recordId = id;
        }

    }
}
