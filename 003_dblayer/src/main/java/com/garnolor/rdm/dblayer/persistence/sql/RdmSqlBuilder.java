/*
 * Assembles SQL text piece by piece, writing columns and tables under the SQL names the context's
 * named-item adapter gives them and recording every column written. Plain text goes straight into
 * one buffer, while a $...$ template is only stored with the buffer offset it was added at.
 * getText renders each stored template with StringTemplate and splices it in at its offset, so
 * rendering happens again on every read. Rendering also converts template values and adds their
 * columns to the recorded set, which is why getExistingColumns reads the text first. Nested
 * builders made by createBuilder share the context and the template variables, either merged or as
 * the same provider.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.util.RdmSTUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.misc.STMessage;

/**
 * SQL text builder. Columns and tables are written as their SQL names, also when they are
 * variables of a $...$ template (at).
 */
public class RdmSqlBuilder implements IRdmSqlBuilder {
    /**
     * Names a template variable may have: a letter or underscore, then letters, digits or
     * underscores. Provider names that fail this test are never added to a template.
     */
    private static final Pattern TEMPLATE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    protected final IRdmSqlContext context;
    protected final IRdmSqlTemplateVariablesProvider vars;
    private final StringBuilder text = new StringBuilder();
    /**
     * Templates with their offset in text and their variables. They are rendered when the text is
     * read, so variables the caller adds to a provider after at() still count.
     */
    private final List<Object[]> templates = new ArrayList<>();
    /**
     * Holds columns written directly, through template values or through appended builders.
     * Insertion order is kept, and a column written twice is held once. Columns from templates
     * only arrive once those templates have been rendered.
     */
    private final Set<IRdmTableNaturalColumn> existingColumns = new LinkedHashSet<>();

    /**
     * @param vars variables of the templates given to at; may be null
     */
    public RdmSqlBuilder(IRdmSqlContext context, IRdmSqlTemplateVariablesProvider vars) {
        this.context = context;
        this.vars = vars;
    }

    public IRdmSqlContext getContext() {
        return context;
    }

    @Override
    public IRdmSqlBuilder append(String s) {
        text.append(s);
        return this;
    }

    /**
     * Writes the canonical value as text.
     */
    @Override
    public IRdmSqlBuilder append(CaseCapableString s) {
        // A null string writes the four letters null, as StringBuilder does with a null String.
        text.append(s == null ? null : s.getCanonicalValue());
        return this;
    }

    /**
     * Compiles the expression over the columns (IRdmStatements.compile) and writes it here, or
     * into a new builder when appendThis is false.
     */
    @Override
    public IRdmSqlBuilder appendExpression(String expression, IRdmTableNaturalColumn[] columnDefinitions, boolean adjustToLeft, boolean appendThis) {
        // Compiles without function-name checks and without alias columns, so each column is
        // written under its own SQL name and every literal becomes a marker.
        String sql = RdmSqlExpressions.compile(context, expression, columnDefinitions, adjustToLeft, false, null);
        // With appendThis false this builder stays unchanged. The caller gets a fresh builder that
        // shares context and variables and holds only the compiled expression.
        IRdmSqlBuilder target = appendThis ? this : createBuilder();
        target.append(sql);
        return target;
    }

    @Override
    public IRdmSqlBuilder appendCommaSeparated(Collection<IRdmSqlBuilder> exprs) {
        // Items are joined by a bare comma with no space. Each item goes through
        // append(IRdmSqlBuilder), so its text is rendered now and its columns join this builder's
        // set.
        GwtIterableUtils.appendJoinCollection(this, exprs, ",", new GwtIterableUtils.IRdmItemAppender<IRdmSqlBuilder, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmSqlBuilder item) {
                b.append(item);
            }
        });
        return this;
    }

    @Override
    public IRdmSqlBuilder at(String at) {
        // Uses this builder's own provider. With a null provider the template is still stored and
        // rendered, only with no variables added.
        return append(at, vars);
    }

    /**
     * Renders the $...$ template with the provider's variables.
     */
    @Override
    public IRdmSqlBuilder append(String sql, IRdmSqlTemplateVariablesProvider variablesProvider) {
        // Text without any '$' cannot hold a template variable and is written at once. Example:
        // after append("select ") the text is 7 characters long, so at("$c$") is stored with
        // offset 7, and later text such as " from t" follows the rendered value.
        if (sql.indexOf('$') < 0) {
            text.append(sql);
        } else {
            // Templates added with no text between them share an offset and are rendered in the
            // order they were added.
            templates.add(new Object[] {text.length(), sql, variablesProvider});
        }
        return this;
    }

    /**
     * Called by getText for each stored template on every read, so a second read sees the
     * provider's current values.
     */
    protected String render(String template, IRdmSqlTemplateVariablesProvider provider) {
        if (template.indexOf('$') < 0) {
            return template;
        }
        ST st = RdmSTUtil.createST(template);
        if (provider != null) {
            for (String name : provider.variableNames()) {
                // The contains test is a plain substring check: a variable named col is added to a
                // template that only mentions column. Values of names the text does not contain
                // are never converted, so their columns are not recorded.
                if (name != null && TEMPLATE_NAME.matcher(name).matches() && template.contains(name)) {
                    st.add(name, toTemplateValue(provider.getValue(name)));
                }
            }
        }
        // Errors of all four kinds are collected instead of printed, so a bad template ends in one
        // RdmSqlException naming the template and every message.
        final List<String> errors = new ArrayList<>();
        STErrorListener listener = new STErrorListener() {
            @Override
            public void compileTimeError(STMessage msg) {
                errors.add(msg.toString());
            }

            @Override
            public void runTimeError(STMessage msg) {
                errors.add(msg.toString());
            }

            @Override
            public void IOError(STMessage msg) {
                errors.add(msg.toString());
            }

            @Override
            public void internalError(STMessage msg) {
                errors.add(msg.toString());
            }
        };
        StringWriter out = new StringWriter();
        // AutoIndentWriter keeps the leading white space of the text, e.g. " where ..." after a table name.
        st.write(new AutoIndentWriter(out), listener);
        if (!errors.isEmpty()) {
            throw new RdmSqlException("SQL template '" + template + "' failed: " + errors);
        }
        return out.toString();
    }

    /**
     * Columns, tables and builders become their SQL text; arrays and collections are converted
     * item by item.
     */
    protected Object toTemplateValue(Object value) {
        // Apart from direct appends, this branch is the only place a column is recorded. Tables
        // are converted to their SQL name but recorded nowhere.
        if (value instanceof IRdmTableNaturalColumn) {
            existingColumns.add((IRdmTableNaturalColumn) value);
            return sqlName((IRdmTableNaturalColumn) value);
        } else if (value instanceof IRdmPersistenceLayer.IRdmPhysicalTable) {
            return sqlName((IRdmPersistenceLayer.IRdmPhysicalTable) value);
        } else if (value instanceof RdmPhysicalTable) {
            return sqlName(((RdmPhysicalTable) value).getPhysicalTable());
        } else if (value instanceof RdmIdsAuxiliaryTablesPool.IRdmTableHandle) {
            return sqlName(((RdmIdsAuxiliaryTablesPool.IRdmTableHandle) value).getPhysicalTable());
        } else if (value instanceof IRdmSqlBuilder) {
            // getExistingColumns renders the nested builder's templates before returning its
            // columns, so the columns handed over are complete.
            existingColumns.addAll(((IRdmSqlBuilder) value).getExistingColumns());
            return ((IRdmSqlBuilder) value).getText();
        } else if (value instanceof Object[]) {
            // An array is wrapped as a list and goes through the collection branch, so an array of
            // columns becomes a new list of SQL names, nested items included.
            return toTemplateValue(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(toTemplateValue(item));
            }
            return items;
        }
        // Anything else, such as a string or number, is handed to StringTemplate unchanged.
        return value;
    }

    protected String sqlName(IRdmTableNaturalColumn column) {
        return context.getNamedItemAdapter().adaptColumn(column).getSqlName();
    }

    protected String sqlName(IRdmPersistenceLayer.IRdmPhysicalTable table) {
        return context.getNamedItemAdapter().adaptTable(table).getSqlName();
    }

    /**
     * With adjustToLeft, leading white space of the text is left out.
     */
    @Override
    public String getText(boolean adjustToLeft) {
        // Example: with adjustToLeft, "  where x = 1" becomes "where x = 1". Trimming happens
        // after rendering, so white space coming from a template at offset 0 is cut too.
        String s = getText();
        if (adjustToLeft) {
            int i = 0;
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            s = s.substring(i);
        }
        return s;
    }

    @Override
    public String getText() {
        // Offsets come from the growing text length, so the stored templates are in rising offset
        // order. Text between two offsets is copied once, then followed by the rendered template.
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (Object[] template : templates) {
            int at = (Integer) template[0];
            b.append(text, from, at).append(render((String) template[1], (IRdmSqlTemplateVariablesProvider) template[2]));
            from = at;
        }
        // Copies the text after the last template, or all of the text when no template was stored.
        return b.append(text, from, text.length()).toString();
    }

    @Override
    public IRdmSqlBuilder append(char c) {
        text.append(c);
        return this;
    }

    @Override
    public IRdmSqlBuilder append(IRdmTableNaturalColumn what) {
        existingColumns.add(what);
        text.append(sqlName(what));
        return this;
    }

    @Override
    public IRdmSqlBuilder append(int i) {
        text.append(i);
        return this;
    }

    @Override
    public <T> IRdmSqlBuilder append(T x, GwtIterableUtils.IRdmItemAppender<T, IRdmSqlBuilder> appender) {
        appender.append(this, x);
        return this;
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public IRdmSqlBuilder append(IRdmSqlBuilder other) {
        // The other builder's text is rendered now and copied as plain text, so later changes to
        // it or to its variables do not reach this builder.
        text.append(other.getText());
        existingColumns.addAll(other.getExistingColumns());
        return this;
    }

    @Override
    public IRdmSqlBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable what) {
        // Tables are written by SQL name but, unlike columns, are not recorded.
        text.append(sqlName(what));
        return this;
    }

    @Override
    public IRdmSqlBuilder append(RdmPhysicalTable what) {
        return append(what.getPhysicalTable());
    }

    @Override
    public IRdmSqlBuilder append(RdmIdsAuxiliaryTablesPool.IRdmTableHandle what) {
        return append(what.getPhysicalTable());
    }

    /**
     * Without its own variables this builder passes the given provider on alone, which may itself
     * be null. Otherwise both providers are merged, each with an empty prefix.
     */
    @Override
    public IRdmSqlBuilder createBuilder(RdmSqlCombinedTemplateVariablesProvider vars) {
        // The nested builder also sees this builder's variables; its own ones win.
        return new RdmSqlBuilder(context, this.vars == null ? vars : new RdmSqlCombinedTemplateVariablesProvider("", this.vars, "", vars));
    }

    /**
     * The new builder has the template variables of this one.
     */
    @Override
    public IRdmSqlBuilder createBuilder() {
        // The provider object is shared, not merged, so variables added to it later reach both
        // builders.
        return new RdmSqlBuilder(context, vars);
    }

    /**
     * The columns written into this builder so far.
     */
    @Override
    public Collection<IRdmTableNaturalColumn> getExistingColumns() {
        // Rendering fills the set with columns from template values. The set itself is returned,
        // so later appends change what the caller holds.
        getText();
        return existingColumns;
    }
}
