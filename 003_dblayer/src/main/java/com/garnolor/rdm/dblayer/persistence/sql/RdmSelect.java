/*
 * Runs one SQL select and turns its rows into RdmRow objects. Every execution path first gets its
 * text and parameter list from buildQuery, which combines the stored text, the fixed parameters
 * and the current filter. It then opens a connection from the connection source, prepares and
 * binds a statement, and hands the connection back on success and on failure. Rows are read lazily
 * through RdmResultSet, which maps the expected columns to result positions once; select and the
 * processor form of selectBig read it to the end, while count and insertIntoTable wrap the unpaged
 * text. The filter is mutable state, set by the create methods and by getFilter.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlSelectBuilderInternals;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A select over SQL text with its result columns. Without a filter the text runs as it is; a
 * filter (createFilter) wraps it: select * from (text) rdmf where ... order by ..., paged in the
 * dialect's form (IRdmSqlContext.appendPaged); a direct SQL filter adds its condition to the text
 * itself.
 */
public class RdmSelect implements IRdmSelect {
    /**
     * Alias given to the query text when a filter wraps it as a subquery.
     */
    private static final String ALIAS = "rdmf";

    private final IRdmSqlContext context;
    private final IRdmSqlConnectionSource connections;
    private final IRdmSqlBuilder sql;
    private final IRdmTableNaturalColumn[] columns;
    private final IRdmTableNaturalColumn[] orderColumns;
    private final List<RdmSelectParameter> parameters;
    private final Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns;
    /**
     * Null until a create method or getFilter sets it; each create call replaces the previous
     * filter.
     */
    private RdmFilterDefinition filter;

    public RdmSelect(IRdmSqlContext context, IRdmSqlConnectionSource connections, IRdmStatements.IRdmSqlSelectBuilder b) {
        // Columns and order columns come from the builder only when it implements
        // IRdmSqlSelectBuilderInternals; otherwise both are empty.
        this(context, connections, b, columnsOf(b), orderColumnsOf(b), b.getParameters());
        if (b instanceof IRdmSqlSelectBuilderInternals) {
            // Added after the constructor's own search by name, so the builder's entries replace
            // any found there.
            generatedColumns.putAll(((IRdmSqlSelectBuilderInternals) b).getGeneratedColumns());
        }
    }

    /**
     * @param parameters values of the text's '?'s in order; may be null
     */
    public RdmSelect(IRdmSqlContext context, IRdmSqlConnectionSource connections, IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns,
            IRdmTableNaturalColumn[] orderColumns, Collection<RdmSelectParameter> parameters) {
        this.context = context;
        this.connections = connections;
        this.sql = sql;
        this.columns = columns == null ? IRdmTableNaturalColumn.EMPTY_ARRAY : columns;
        this.orderColumns = orderColumns == null ? IRdmTableNaturalColumn.EMPTY_ARRAY : orderColumns;
        // Copied, so later changes to the caller's collection do not reach this select.
        this.parameters = parameters == null ? new ArrayList<RdmSelectParameter>() : new ArrayList<>(parameters);
        this.generatedColumns = new EnumMap<>(RdmGeneratedColumnNames.class);
        // A column whose name equals the toString of a RdmGeneratedColumnNames constant is
        // recorded as that generated column.
        for (IRdmTableNaturalColumn c : this.columns) {
            for (RdmGeneratedColumnNames g : RdmGeneratedColumnNames.values()) {
                if (g.toString().equals(c.getName())) {
                    generatedColumns.put(g, c);
                }
            }
        }
    }

    /**
     * The same select (text, columns, filter) running on other connections, e.g. those of a
     * transaction.
     */
    public static IRdmSelect rebind(IRdmSelect other, IRdmSqlConnectionSource connections) {
        // Only RdmSelect instances can be rebound; any other IRdmSelect throws ClassCastException.
        RdmSelect o = (RdmSelect) other;
        RdmSelect s = new RdmSelect(o.context, connections, o.sql, o.columns, o.orderColumns, o.parameters);
        s.generatedColumns.putAll(o.generatedColumns);
        // The same filter object is shared, not copied, so conditions added to it later apply to
        // both selects.
        s.filter = o.filter;
        return s;
    }

    private static IRdmTableNaturalColumn[] columnsOf(IRdmStatements.IRdmSqlSelectBuilder b) {
        return b instanceof IRdmSqlSelectBuilderInternals ? ((IRdmSqlSelectBuilderInternals) b).getColumns() : IRdmTableNaturalColumn.EMPTY_ARRAY;
    }

    private static IRdmTableNaturalColumn[] orderColumnsOf(IRdmStatements.IRdmSqlSelectBuilder b) {
        return b instanceof IRdmSqlSelectBuilderInternals ? ((IRdmSqlSelectBuilderInternals) b).getOrderColumns() : IRdmTableNaturalColumn.EMPTY_ARRAY;
    }

    @Override
    public List<IRdmRow> select() {
        return select(null, null);
    }

    /**
     * The page of the filter; outCount[0] receives the number of all rows the filter matches.
     */
    @Override
    public List<IRdmRow> select(long[] outCount, IRdmProgressMonitor monitor) {
        final List<IRdmRow> rows = new ArrayList<>();
        selectBig(new IRdmSelectRowProcessor() {
            @Override
            public boolean process(IRdmRow row) {
                rows.add(row);
                return true;
            }
        });
        if (outCount != null && outCount.length > 0) {
            // With a paged filter the rows returned are one page, so the total comes from a
            // separate count query; otherwise every matching row was read and the list size is the
            // total.
            outCount[0] = filter != null && filter.isPaged() ? count() : rows.size();
        }
        return rows;
    }

    @Override
    public long count() {
        Query q = buildQuery(true);
        // Counts over the unpaged text; e.g. "select a from t" becomes "select count(*) from
        // (select a from t) rdmc" with the same parameters.
        Query c = new Query("select count(*) from (" + q.text + ") rdmc", q.parameters);
        Connection con = null;
        try {
            con = connections.openConnection();
            try (PreparedStatement ps = prepare(con, c); ResultSet rs = ps.executeQuery()) {
                // A count(*) without grouping returns exactly one row, so the result of next() is
                // not checked.
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new RdmSqlException("Count failed: " + e.getMessage() + " SQL: " + c.text, e);
        } finally {
            // Runs after try-with-resources has closed the statement and result set, and on
            // failure as well.
            close(con);
        }
    }

    @Override
    public IRdmResultSet selectBig() {
        // The identity adapter lets the generic open method also serve the row-typed result set.
        final RdmResultSet<IRdmRow> rs = open(new IRdmResultSetRowAdapter<IRdmRow>() {
            @Override
            public IRdmRow adapt(IRdmRow row) {
                return row;
            }
        });
        return new IRdmResultSet() {
            @Override
            public void close() {
                rs.close();
            }

            @Override
            public IRdmRow next() {
                return rs.next();
            }
        };
    }

    @Override
    public <T> IRdmGenericResultSet<T> selectBig(IRdmResultSetRowAdapter<T> adapter) {
        return open(adapter);
    }

    @Override
    public void selectBig(IRdmSelectRowProcessor rowProcessor) {
        // Stops as soon as the processor returns false; the finally block closes the result set,
        // and with it returns the connection, on an early stop or an exception too.
        IRdmResultSet rs = selectBig();
        try {
            IRdmRow row;
            while ((row = rs.next()) != null) {
                if (!rowProcessor.process(row)) {
                    break;
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * insert into destination (selectFields) select insertedColumns from (this select), paired by
     * position: the callers name the columns of this select first and the destination's second.
     * With keys (destination columns), rows whose keys the destination already holds are left out
     * (the callers that give keys add ids to a table that may hold them already).
     */
    @Override
    public int insertIntoTable(IRdmPhysicalTable destinationTable, IRdmTableNaturalColumn[] insertedColumns,
            IRdmTableNaturalColumn[] selectFields, boolean generateKeyFix, Optional<IRdmTableNaturalColumn[]> keys) {
        // The unpaged text is used, so the whole filtered result is inserted, with no order and no
        // page.
        Query q = buildQuery(true);
        RdmSqlBuilder b = new RdmSqlBuilder(context, null);
        b.append("insert into ").append(destinationTable).append(" (");
        for (int i = 0; i < selectFields.length; i++) {
            b.append(i > 0 ? ", " : "").append(selectFields[i]);
        }
        b.append(") select ");
        for (int i = 0; i < insertedColumns.length; i++) {
            // Each source column is qualified by the alias rdmi of the wrapped select.
            b.append(i > 0 ? ", " : "").append("rdmi.").append(insertedColumns[i]);
        }
        b.append(" from (").append(q.text).append(") rdmi");
        // With keys null, an empty Optional or an empty array, every selected row is inserted.
        if (keys != null && keys.isPresent() && keys.get().length > 0) {
            b.append(" where not exists (select 1 from ").append(destinationTable).append(" rdmd where ");
            IRdmTableNaturalColumn[] k = keys.get();
            for (int i = 0; i < k.length; i++) {
                // Finds the source column at the same position as the key. e.g. with selectFields
                // (id, name), insertedColumns (x, y) and key id, the condition is rdmd.id =
                // rdmi.x. A key not found in selectFields is compared by its own name on both
                // sides.
                int pos = indexOf(selectFields, k[i]);
                b.append(i > 0 ? " and " : "").append("rdmd.").append(k[i]).append(" = rdmi.")
                        .append(pos >= 0 ? insertedColumns[pos] : k[i]);
            }
            b.append(")");
        }
        // Only the select's own parameters are bound, because the text added around it contains no
        // '?'.
        Query insert = new Query(b.getText(), q.parameters);
        Connection con = null;
        try {
            con = connections.openConnection();
            try (PreparedStatement ps = prepare(con, insert)) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RdmSqlException("Insert from select failed: " + e.getMessage() + " SQL: " + insert.text, e);
        } finally {
            close(con);
        }
    }

    private static int indexOf(IRdmTableNaturalColumn[] cols, IRdmTableNaturalColumn c) {
        for (int i = 0; i < cols.length; i++) {
            // Matching uses equals, so a column equal by value counts as the same column.
            if (cols[i].equals(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every caller passes the offset first, then the count (negative: all rows).
     */
    @Override
    public RdmFilterDefinition createFilter(int offset, int count) {
        // Replaces any earlier filter along with its conditions.
        filter = new RdmFilterDefinition(context, columns, false, true, offset, count);
        return filter;
    }

    @Override
    public RdmFilterDefinition createFilter() {
        // Starts at row 0 with count -1, which means all rows.
        filter = new RdmFilterDefinition(context, columns, false, false, 0, -1);
        return filter;
    }

    /**
     * The current filter; a new (wrapping) one when there is none yet.
     */
    @Override
    public RdmFilterDefinition getFilter() {
        if (filter == null) {
            // Because the filter is created here on first use, the first getFilter call switches
            // the select from running its text as it is to the wrapped form.
            createFilter();
        }
        return filter;
    }

    @Override
    public RdmFilterDefinition createDirectSqlFilter() {
        // A direct filter adds its condition to the text itself unless the top level has group by,
        // order by, union, having, limit or offset; in that case buildQuery wraps the text as for
        // any other filter.
        filter = new RdmFilterDefinition(context, columns, true, false, 0, -1);
        return filter;
    }

    @Override
    public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name) {
        return generatedColumns.get(name);
    }

    /**
     * The text and parameters to run; withoutPaging leaves order and page out (count, insert).
     */
    private Query buildQuery(boolean withoutPaging) {
        // Filter values are keyed by their 1-based '?' position and overwrite the select's own
        // parameters there; gaps are filled with empty parameters. e.g. parameters [a] plus a
        // filter value v at 3 give [a, empty, v].
        List<RdmSelectParameter> inner = new ArrayList<>(parameters);
        if (filter != null) {
            for (Map.Entry<Integer, RdmSelectParameter> e : filter.getValues().entrySet()) {
                int index = e.getKey() - 1;
                while (inner.size() <= index) {
                    inner.add(new RdmSelectParameter(null, null));
                }
                inner.set(index, e.getValue());
            }
        }
        String text = sql.getText();
        RdmSqlBuilder b = new RdmSqlBuilder(context, null);
        List<RdmSelectParameter> filterParameters = new ArrayList<>();
        if (filter == null) {
            b.append(text);
        } else {
            RdmSqlBuilder where = new RdmSqlBuilder(context, null);
            // The condition goes into its own builder first, so the code knows whether one was
            // written before choosing the form; the filter's parameter values go to
            // filterParameters.
            boolean hasWhere = filter.appendWhere(where, filterParameters);
            // Keywords are searched only in the top-level text, so a where or group by inside a
            // subquery or a string literal does not count.
            String topLevel = topLevelText(text);
            if (filter.isDirect() && !topLevel.matches("(?s).*\\b(group\\s+by|order\\s+by|union|having|limit|offset)\\b.*")) {
                Matcher ownWhere = Pattern.compile("\\bwhere\\b").matcher(topLevel);
                // topLevelText keeps the text's length, so the position matched in it is also a
                // position in the original text. e.g. "select * from t where a=1 or b=2" becomes
                // "select * from t where ( a=1 or b=2) and " followed by the filter.
                if (hasWhere && ownWhere.find()) {
                    // the query's own condition goes in brackets, so the filter holds for each branch of an 'or' in it
                    b.append(text.substring(0, ownWhere.end())).append(" (").append(text.substring(ownWhere.end()))
                            .append(") and ").append(where);
                } else {
                    b.append(text);
                    if (hasWhere) {
                        b.append(" where ").append(where);
                    }
                }
            } else {
                // The text becomes a subquery, e.g. "select * from (select a from t) rdmf where "
                // followed by the filter.
                b.append("select * from (").append(text).append(") ").append(ALIAS);
                if (hasWhere) {
                    b.append(" where ").append(where);
                }
            }
        }
        if (!withoutPaging) {
            RdmSqlBuilder order = new RdmSqlBuilder(context, null);
            // The filter's ordering takes precedence; the builder's order columns are used only
            // when the filter writes none.
            boolean ordered = filter != null && filter.appendOrderBy(order);
            if (!ordered && orderColumns.length > 0) {
                for (int i = 0; i < orderColumns.length; i++) {
                    order.append(i > 0 ? ", " : "").append(orderColumns[i]);
                }
                ordered = true;
            }
            if (filter != null && filter.isPaged()) {
                // the dialect writes order and page (some wrap the query to page it)
                RdmSqlBuilder paged = new RdmSqlBuilder(context, null);
                // appendPaged may add values for its own '?'s to filterParameters, which is why
                // that list is appended only after this step.
                context.appendPaged(paged, b, ordered ? order : null, filter.getOffset(), filter.getCount(), filterParameters);
                b = paged;
            } else if (ordered) {
                b.append(" order by ").append(order);
            }
        }
        // The query's own values come first, then those of the filter condition and paging, which
        // the text places after the query.
        inner.addAll(filterParameters);
        return new Query(b.getText(), inner);
    }

    /**
     * The text with quoted parts and parenthesised parts left out, lower case.
     */
    private static String topLevelText(String text) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        char quote = 0;
        // Each input character becomes exactly one output character: itself at depth 0 outside
        // quotes, otherwise a space. A doubled quote inside a literal, as in 'it''s', closes and
        // reopens the literal, so the result is the same.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                // Inside a literal only the same quote character ends it, and brackets are
                // ignored.
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0) {
                out.append(c);
                continue;
            }
            out.append(' ');
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private PreparedStatement prepare(Connection con, Query q) throws SQLException {
        RdmSqlText text = RdmSqlText.parse(q.text);
        PreparedStatement ps = con.prepareStatement(text.getSql());
        // If binding fails the statement is closed here, because the caller never receives it.
        try {
            RdmSqlText.bind(ps, 1, text.merge(q.parameters), context.getAccessStrategyOverrider());
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private void close(Connection con) {
        if (con != null) {
            connections.closeConnection(con);
        }
    }

    private <T> RdmResultSet<T> open(IRdmResultSetRowAdapter<T> adapter) {
        Query q = buildQuery(false);
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = connections.openConnection();
            ps = prepare(con, q);
            // Rows are fetched from the driver in batches of 1000, a hint the driver may ignore.
            ps.setFetchSize(1000);
            // On success the connection and statement pass to the result set, which releases them
            // when it closes.
            return new RdmResultSet<>(con, ps, ps.executeQuery(), adapter, q.text);
        } catch (SQLException | RuntimeException e) {
            // On failure the statement and connection are released here, because no result set
            // exists to own them.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e1) {
                    // the first error is reported
                }
            }
            close(con);
            throw new RdmSqlException("Select failed: " + e.getMessage() + " SQL: " + q.text, e);
        }
    }

    @Override
    public String toString() {
        // Shows the full text, with order and page, as select would run it.
        return buildQuery(false).text;
    }

    /**
     * Text and parameters are built together, so the values stay in the order of the text's '?'s.
     */
    private static class Query {
        private final String text;
        private final List<RdmSelectParameter> parameters;

        Query(String text, List<RdmSelectParameter> parameters) {
            this.text = text;
            this.parameters = parameters;
        }
    }

    /**
     * An open result set; it keeps its connection until closed or read to the end.
     */
    private class RdmResultSet<T> implements IRdmGenericResultSet<T> {
        private final Connection con;
        private final PreparedStatement ps;
        private final ResultSet rs;
        private final IRdmResultSetRowAdapter<T> adapter;
        private final String text;
        /**
         * Maps each expected column to its 1-based result position; a column missing from the
         * result gets no entry and is absent from the rows' values.
         */
        private final Map<IRdmTableNaturalColumn, Integer> indices = new LinkedHashMap<>();
        private boolean closed;

        RdmResultSet(Connection con, PreparedStatement ps, ResultSet rs, IRdmResultSetRowAdapter<T> adapter, String text) throws SQLException {
            this.con = con;
            this.ps = ps;
            this.rs = rs;
            this.adapter = adapter;
            this.text = text;
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> labels = new HashMap<>();
            // Going from the last position down means a label that occurs twice ends up mapped to
            // its first position.
            for (int i = md.getColumnCount(); i >= 1; i--) {
                labels.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
            }
            List<IRdmTableNaturalColumn> read = new ArrayList<>();
            for (IRdmTableNaturalColumn c : columns) {
                read.add(c);
            }
            // Generated columns that are not among the result columns are read as well, each only
            // once.
            for (IRdmTableNaturalColumn c : generatedColumns.values()) {
                if (!read.contains(c)) {
                    read.add(c);
                }
            }
            for (int i = 0; i < read.size(); i++) {
                IRdmTableNaturalColumn c = read.get(i);
                String sqlName = context.getNamedItemAdapter().adaptColumn(c).getSqlName();
                // Matched by SQL name without regard to case, e.g. the SQL name "Cust_Id" finds
                // the label "CUST_ID".
                Integer index = sqlName == null ? null : labels.get(sqlName.toLowerCase(Locale.ROOT));
                // A result column not found by name falls back to its position, e.g. the third
                // column reads result column 3. The extra generated columns come after the result
                // columns, so they get no fallback.
                if (index == null && i < columns.length && i < md.getColumnCount()) {
                    index = i + 1;
                }
                if (index != null) {
                    indices.put(c, index);
                }
            }
        }

        @Override
        public T next() {
            if (closed) {
                return null;
            }
            try {
                // Reading past the last row closes the set and returns its connection, so a fully
                // read set needs no explicit close; later calls return null.
                if (!rs.next()) {
                    close();
                    return null;
                }
                Map<IRdmTableNaturalColumn, Object> values = new LinkedHashMap<>();
                for (Map.Entry<IRdmTableNaturalColumn, Integer> e : indices.entrySet()) {
                    RdmColumnType type = e.getKey().getType();
                    // Each value is read by the access strategy of its column's type, at the
                    // mapped position.
                    values.put(e.getKey(), context.getAccessStrategyOverrider().getAccessStrategy(type).fromResultSet(e.getValue(), rs));
                }
                return adapter.adapt(new RdmRow(context, values, generatedColumns));
            } catch (SQLException e) {
                // A read error closes the set before the exception is thrown.
                close();
                throw new RdmSqlException("Reading a row failed: " + e.getMessage() + " SQL: " + text, e);
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Marked closed first, so a repeated close, or next() after an error, does nothing.
            closed = true;
            try {
                rs.close();
                ps.close();
            } catch (SQLException e) {
                context.getLogger().fatal("Closing a result set failed.", e);
            } finally {
                // The connection is returned even when closing the result set or statement fails;
                // that failure is only logged.
                RdmSelect.this.close(con);
            }
        }
    }
}
