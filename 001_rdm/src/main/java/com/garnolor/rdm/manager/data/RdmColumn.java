/*
 * Models one column of a table. It wraps a physical natural column, an optional hidden twin
 * column, and either a 1:n foreign-key relationship or an m:n reference, and passes each read or
 * write on to those physical columns. createField builds a field from a row, adding the parent ids
 * when a relationship exists. setValues, fillValues, setAttrs, createColumnValues and createValues
 * each store the column's own value first and then the relationship's ggid column. The
 * relationships and the lov column are attached after construction through setters, so methods
 * that read them depend on that wiring having run first.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.mn.RdmMNClientValue;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.config.generators.IRdmColumnValueEncrypter;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as a value generator: generate passes on to the configured generator, so the column
 * can be handed over wherever a generator is expected.
 */
public class RdmColumn implements IRdmColumn, IRdmColumnValueGenerator {
    private final IRdmTableNaturalColumn naturalColumn;
    /**
     * Read only by createField when the caller asks for hidden values.
     */
    private final IRdmTableNaturalColumn hiddenNaturalColumn;
    private Rdm1NRelationship relationship;
    private RdmMNRelationship mnRelationship;
    private final RdmTable t;
    private final boolean required;
    private final RdmDisplayMode displayMode;
    /**
     * Only its nullness matters here: isSystem is true for any non-null value, including an empty
     * string.
     */
    private final String system;
    private final boolean generated;
    private final String label;
    private final IRdmColumnValidator validator;
    /**
     * Not final because it is set through setLovColumn after construction; this class only stores
     * and returns it.
     */
    private RdmColumn lovColumn;
    private final String domainName;
    private final String format;
    private final IRdmColumnValueGenerator generator;
    private final IRdmValuePresenterConfig valuePresenter;
    private final String description;
    private final IRdmPersistenceLayer persistenceLayer;
    /**
     * Built once from the natural column with the TXT type and no format; getDefaultValue uses it
     * to parse defaultValueStr.
     */
    private final IStringSerializer serializer;
    /**
     * A null value means the column has no default, which hasDefaultValue and
     * hasDefaultOrGeneratedValue test.
     */
    private final String defaultValueStr;
    private final IRdmColumnValueEncrypter encrypter;


    public RdmColumn(RdmTable t, IRdmTableNaturalColumn name, IRdmTableNaturalColumn hiddenName, String label,
                     IRdmColumnValidator validator, boolean required, RdmDisplayMode displayMode, String system, boolean generated,
                     String domainName, String defaultValueStr, String format, IRdmValuePresenterConfig valuePresenter, IRdmColumnValueGenerator generator, String description, IRdmPersistenceLayer persistenceLayer, IRdmColumnValueEncrypter encrypter) {
        this.t = t;
        this.validator = validator;
        this.domainName = domainName;
        this.defaultValueStr = defaultValueStr;
        this.generator = generator;
        this.description = description;
        this.naturalColumn = name;
        this.hiddenNaturalColumn = hiddenName;
        this.label = label;
        this.required = required;
        this.displayMode = displayMode;
        this.system = system;
        this.generated = generated;
        this.format = format;
        this.valuePresenter = valuePresenter;
        this.persistenceLayer = persistenceLayer;
        this.encrypter = encrypter;
        // Must stay after the naturalColumn assignment, because createSerializer passes the call
        // on to naturalColumn.
        this.serializer = createSerializer(RdmSerializerType.TXT, null);
    }

    @Override
    public String getName() {
        return naturalColumn.getName();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public RdmColumnType getType() {
        return naturalColumn.getType();
    }

    @Override
    public int getDomainColumnSize() {
        // Returns -1 for "no size" in three cases: no validator, a null size, or a size of 0. For
        // example, a size of 0 gives -1 and a size of 40 gives 40.
        if (validator == null) {
            return -1;
        }
        final Integer size = validator.validatorParameters().getSize();
        if (size == null || size == 0) {
            return -1;
        }
        return size;
    }

    @Override
    public RdmField createField(IRdmRow r, boolean getHiddenValue, List<RdmValidationColumnMessageBean> validationMessages) {
        Object value = r.getValue(naturalColumn);
        Object hiddenValue;
        // The hidden column is read only on request, so callers that don't need it avoid the extra
        // lookup and get a null hidden value.
        if (getHiddenValue) {
            hiddenValue = r.getValue(hiddenNaturalColumn);
        } else {
            hiddenValue = null;
        }
        // The 1:n relationship is checked before the m:n one, and a column with neither gets a
        // field with no parent ids.
        if (relationship != null) {
            final Rdm1NRelationship.RdmGidValue fkValue = relationship.createGidValue(r, getHiddenValue);
            return new RdmField(this, value, hiddenValue, fkValue.getGgid(), fkValue.getHiddenGgid(), validationMessages);
        }
        if (mnRelationship != null) {
            final RdmMNRelationship.RdmGgidsValue fkValue = mnRelationship.createGgidsValue(r, getHiddenValue);
            return new RdmField(this, value, hiddenValue, fkValue.getGgids(), fkValue.getHiddenGgids(), validationMessages);
        }
        return new RdmField(this, value, hiddenValue, validationMessages);
    }

    public void setMnRelationship(RdmMNRelationship mnRelationship) {
        // Rejects m:n wiring when a 1:n relationship is already set. An earlier m:n value is
        // simply overwritten.
        AssertUtil.assertNull(relationship, "Column '" + toString() + "' can not be in mn reference and in 1:n relationship.'");
        this.mnRelationship = mnRelationship;
    }

    public void setRelationship(Rdm1NRelationship relationship) {
        AssertUtil.assertNull(mnRelationship, "Column '" + toString() + "' can not be in mn reference and in 1:n relationship '" +
                relationship.getName() + "'.");
        // A column may take part in only one 1:n relationship; a second call with any relationship
        // trips this assertion.
        AssertUtil.assertNull(this.relationship, "Column '" + toString() + "' can not be in more relationships.");
        this.relationship = relationship;
    }

    @Override
    public Rdm1NRelationship getRelationship() {
        return relationship;
    }

    private boolean isFk() {
        return relationship != null;
    }

    private boolean isMn() {
        return mnRelationship != null;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public RdmDisplayMode getDisplayMode() {
        return displayMode;
    }


    /**
     * Appends the physical columns of every given column in array order, including each column's
     * relationship ggid columns.
     */
    public static void toNaturalColumns(List<IRdmTableNaturalColumn> naturalCols, RdmColumn[] cols) {
        for (RdmColumn c : cols) {
            c.appendNaturalColumns(naturalCols);
        }
    }

    void appendNaturalColumns(List<IRdmTableNaturalColumn> natCols) {
        natCols.add(naturalColumn);
        // The fk ggid column is skipped if it is already in the list, so columns that share the
        // same relationship column add it only once. The m:n ggids column is added without this
        // check.
        if (relationship != null && !natCols.contains(relationship.getFkGgidColumn())) {
            natCols.add(relationship.getFkGgidColumn());
        }
        if (mnRelationship != null) {
            natCols.add(mnRelationship.getGgidsColumn());
        }
    }

    @Override
    public IRdmTableNaturalColumn asNaturalColumn() {
        return naturalColumn;
    }

    @Override
    public RdmLookupType getLookupType() {
        if (relationship != null) {
            return relationship.getLookupType();
        }
        return null;
    }

    @Override
    public boolean isGenerated() {
        return generated;
    }

    @Override
    public String get1NParentTableName() {
        // The m:n parent is checked before the 1:n parent, although a column holds at most one of
        // them when wired through the setters.
        if (mnRelationship != null) {
            return mnRelationship.getParentTableName();
        }
        if (relationship != null) {
            return relationship.getParentTableName();
        }
        return null;
    }

    public String getTableName() {
        return t.getName();
    }

    public IRdmTableNaturalColumn asHiddenNaturalColumn() {
        return hiddenNaturalColumn;
    }

    @Override
    public boolean isSystem() {
        return system != null;
    }

    @Override
    public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters() {
        return validator.validatorParameters();
    }

    @Override
    public RdmTable getTable() {
        return t;
    }

    @Override
    public String toString() {
        // Yields "name:type", which also identifies the column in the relationship assertion
        // messages.
        return getName() + ":" + getType().toString();
    }

    public List<RdmMessageTO> validate(IRdmNaturalColumnsValuesProvider values) {
        return validator.validate(values.getValue(naturalColumn));
    }


    @Override
    public RdmColumn getLovColumn() {
        return lovColumn;
    }

    public void setLovColumn(RdmColumn lovColumn) {
        this.lovColumn = lovColumn;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    /**
     * Orders columns by name only, so two columns with equal names compare as 0 even if they come
     * from different tables.
     */
    @Override
    public int compareTo(IRdmColumn o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Long getDefaultFkValue(RdmSession session, IRdmDefaultValueContext ctx) {
        // Only a 1:n relationship can supply a default parent. The transaction is finished in
        // finally so that it is closed even if the lookup throws.
        if (relationship != null) {
            final IRdmTransaction tran = persistenceLayer.createTransaction();
            try {
                return relationship.findDefaultParentRow(tran, null, session, ctx);
            } finally {
                tran.finish();
            }
        }
        return null;
    }

    @Override
    public Object getDefaultValue(IRdmDefaultValueContext ctx) {
        // Parses the configured default string with the column type and the TXT serializer. The
        // context is passed along for values that depend on it.
        return RdmDefaultValues.computeValue(defaultValueStr, getType(), serializer, ctx);
    }

    @Override
    public IStringSerializer createSerializer(RdmSerializerType serializerType, SerializerFormat format) {
        return naturalColumn.createSerializer(serializerType, format);
    }

    @Override
    public String getEntityName() {
        return getTableName();
    }

    public boolean isBasicColumn(IRdmTableNaturalColumn c) {
        // Returns false for null rather than throwing, and compares against the main column only.
        // containsColumn also covers relationship columns.
        return c != null && c.equals(naturalColumn);
    }

    public Object encrypt(Object value) {
        // Without an encrypter the value passes through unchanged. setAttrs encrypts only values
        // that come from new data.
        if (encrypter == null) {
            return value;
        }
        return encrypter.encrypt(value);
    }

    @Override
    public Object generate(IRdmTransaction tran) {
        if (generator == null) {
            return null;
        }
        return generator.generate(tran);
    }

    @Override
    public IRdmValuePresenterConfig getValuePresenter() {
        return valuePresenter;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Collection<String> getAffectingColumnNames() {
        if (relationship == null) {
            // Returns an empty set, not null, when there is no 1:n relationship.
            // getRelationParentChildColumns returns null in the same case.
            return Collections.emptySet();
        }
        return relationship.getAffectingColumnNames();
    }

    public void setValues(Map<IRdmTableNaturalColumn, Object> values, RdmSaveField attr) {
        // Unlike fillValues, this normalizes the value through the column type before storing it.
        // The relationship then fills its own columns from the same field.
        values.put(naturalColumn, getType().normalizeValue(attr.getValue()));
        if (relationship != null) {
            relationship.setValues(values, attr);
        }
        if (mnRelationship != null) {
            mnRelationship.setValues(values, attr);
        }
    }

    @Override
    public RdmMNRelationship getMnRelationship() {
        return mnRelationship;
    }

    /**
     * Same steps as the Map overload below, but it writes into a values container. Values are
     * stored raw, without normalization.
     */
    @Override
    public void fillValues(RdmSaveField fieldValue, RdmNaturalColumnsValuesContainer values) {
        values.put(naturalColumn, fieldValue.getValue());
        if (relationship != null) {
            relationship.fillValues(fieldValue.getFkGgid(), values);
        }
        if (mnRelationship != null) {
            mnRelationship.fillValues(fieldValue.getMnGgids(), values);
        }
    }


    @Override
    public void fillValues(RdmSaveField fieldValue, Map<IRdmTableNaturalColumn, Object> values) {
        values.put(naturalColumn, fieldValue.getValue());
        if (relationship != null) {
            relationship.fillValues(fieldValue.getFkGgid(), values);
        }
        if (mnRelationship != null) {
            mnRelationship.fillValues(fieldValue.getMnGgids(), values);
        }
    }

    public boolean containsColumn(IRdmTableNaturalColumn nc) {
        // nc must not be null, since equals is called on it. The relationship columns are matched
        // only when the matching relationship is set.
        return nc.equals(naturalColumn) ||
                (isFk() && nc.equals(relationship.getFkGgidColumn())) ||
                (isMn() && nc.equals(getMnRelationship().getGgidsColumn()));
    }

    public boolean hasDefaultValue() {
        return defaultValueStr != null;
    }

    @Override
    public boolean hasDefaultOrGeneratedValue() {
        return generator != null || defaultValueStr != null;
    }

    public boolean hasGeneratedValue() {
        return generator != null;
    }

    /**
     * Fills the new and previous value maps for an update of one row. The value stays unchanged
     * when there is no new field, when the security filter lacks the column, or when the column is
     * generated.
     */
    public void setAttrs(RdmRowConvertedToSaveData newData, RdmRow currentData, RdmSecurityFilter securityFilter,
                         Map<IRdmTableNaturalColumn, Object> newNaturalColumnsData, Map<IRdmTableNaturalColumn, Object> prevNaturalColumnsData) {
        RdmSaveField attr = newData.get(naturalColumn);

        final RdmField currentField = currentData.getField(getName());
        Object normalizedValue;
        // For example, a new field exists but the filter does not contain the column's name: the
        // current field's value, fk and m:n ids are copied, so the stored value is left as it was.
        final boolean notChanged = attr == null || !securityFilter.contains(getName()) || isGenerated();
        if (notChanged) {
            attr = new RdmSaveField(currentField.getValue(), currentField.getFkValue(), currentField.getMnGids());
            // The kept value is neither normalized nor encrypted again, as it already comes from
            // the current row.
            normalizedValue = attr.getValue();
        } else {
            // A changed value is normalized first and then encrypted, so any encrypter receives
            // the normalized form.
            normalizedValue = encrypt(getType().normalizeValue(attr.getValue()));
        }

        if (isFk()) {
            newNaturalColumnsData.put(relationship.getFkGgidColumn(), attr.getFkGgid());
            prevNaturalColumnsData.put(relationship.getFkGgidColumn(), currentField.getFkValue());
        }
        if (isMn()) {
            newNaturalColumnsData.put(getMnRelationship().getGgidsColumn(), attr.getMnGgids());
            prevNaturalColumnsData.put(getMnRelationship().getGgidsColumn(), currentField.getMnGids());
        }
        newNaturalColumnsData.put(naturalColumn, normalizedValue);

        // The previous value is normalized but not encrypted, unlike the new changed value.
        Object prevNormalizedValue = getType().normalizeValue(currentField.getValue());
        prevNaturalColumnsData.put(naturalColumn, prevNormalizedValue);
    }

    public void createColumnValues(Map<IRdmColumn, RdmSaveField> parameters, Set<RdmColumnValue> columnValues) {
        // Columns that are missing from the parameters add nothing to the set.
        RdmSaveField f = parameters.get(this);
        if (f == null) {
            return;
        }
        Object value = f.getValue();
        // Only the main column carries the generator. The fk and m:n entries below get null, so no
        // value is generated for them.
        columnValues.add(new RdmColumnValue(naturalColumn, value, generator));
        if (isFk()) {
            columnValues.add(new RdmColumnValue(relationship.getFkGgidColumn(),
                    f.getFkGgid(), null));
        }
        if (isMn()) {
            columnValues.add(new RdmColumnValue(getMnRelationship().getGgidsColumn(),
                    f.getMnGgids(), null));
        }
    }

    public void createValues(List<IRdmTableNaturalColumn> naturalColumns, Map<IRdmTableNaturalColumn, Object> newNaturalColumnValues, RdmSaveField value) {
        newNaturalColumnValues.put(naturalColumn, getType().normalizeValue(value.getValue()));
        if (isFk()) {
            newNaturalColumnValues.put(relationship.getFkGgidColumn(), value.getFkGgid());
        }
        if (isMn()) {
            newNaturalColumnValues.put(getMnRelationship().getGgidsColumn(), value.getMnGgids());
        }
        // The column list is appended last so that it names the same physical columns whose values
        // were just put into the map.
        appendNaturalColumns(naturalColumns);
    }

    @Override
    public void setValueToRootTable(RdmSaveField value, Map<IRdmTableNaturalColumn, RdmSaveField> naturalColumnsAttrs) {
        naturalColumnsAttrs.put(asNaturalColumn(), value);
    }

    public RdmSaveField appendGeneratedValues(Map<String, Object> values, Object value, IRdmTransaction tran, final RdmSession session) {
        Long fkGgid = null;
        if (relationship != null) {
            // fkGgid stays null when there is no 1:n relationship.
            fkGgid = relationship.findParentRow(tran, values, session);
        }
        if (mnRelationship != null) {
            RdmMNClientValue mnValue = null;
            mnValue = mnRelationship.findParentRows(tran, values, session);
            // A found m:n value replaces the passed value and fkGgid with its serialized form and
            // ids. If no parent rows are found, the plain value is used instead.
            if (mnValue != null) {
                return new RdmSaveField(mnValue.getSerializedValue(), null, mnValue.getIds());
            }
        }
        return new RdmSaveField(value, fkGgid, null);
    }

    @Override
    public Object getValue(IRdmNaturalColumnsValuesProvider col2Values) {
        return col2Values.getValue(naturalColumn);
    }

    public void addRowValidators(List<IRdmRowValidator> validators) {
        // Only an m:n reference adds a row validator. Plain and 1:n columns leave the list
        // unchanged.
        if (getMnRelationship() != null) {
            validators.add(getMnRelationship().createValidator());
        }
    }

    @Override
    public IRdmTableNaturalColumn getAliasNaturalColumn() {
        return asNaturalColumn();
    }

    @Override
    public Collection<RdmParentChildColumnPair> getRelationParentChildColumns() {
        // Returns null rather than an empty collection, so callers must check for null.
        if (relationship == null) {
            return null;
        }
        return relationship.getParentChildColumns();
    }
}
