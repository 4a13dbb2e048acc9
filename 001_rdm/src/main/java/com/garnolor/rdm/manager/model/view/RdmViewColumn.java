/*
 * RdmViewColumn wraps an underlying RdmColumn so it can be shown inside one view level under an
 * alias name and label. The constructor registers up to six alias columns on the view's physical
 * columns table: a value and hidden-value pair always, plus an M:N gids pair and an FK ggid pair
 * when the wrapped column has those relationships. createField later reads those alias columns
 * from a fetched row to build an RdmViewField. Most members delegate to the wrapped column, while
 * the required flag, relationship, lookup type, parent column and FK value depend on whether the
 * level is a root child.
 */
package com.garnolor.rdm.manager.model.view;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmDefaultValueContext;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmViewField;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * View column wrapper.
 */
public class RdmViewColumn implements IRdmColumn {

	/**
	 * Suffix appended to the alias to form the hidden name, so alias "code" gives hidden name
	 * "codee".
	 */
	private static final String HIDDEN_NAME_APPENDER = "e";

	/**
	 * Appended to the name or the hidden name to name the M:N gids alias columns, e.g. "code"
	 * gives "codeu" and "codee" gives "codeeu".
	 */
	private static final String MN_NAME_APPENDER = "u";

	/**
	 * Appended the same way to name the FK ggid alias columns.
	 */
	private static final String FK_NAME_APPENDER = "u";


	/**
	 * Wrapped column of the underlying entity; most getters delegate to it.
	 */
	private final RdmColumn column;
	private final String label;
	private final boolean readOnly;
	private final String alias;
	private final RdmViewModel.RdmViewLevel level;
	private final IRdmValuePresenterConfig valuePresenter;
	/**
	 * Alias columns registered in the view columns table by the constructor; createField and
	 * getValue read row values through them.
	 */
	private final IRdmTableNaturalColumn aliasNaturalColumn;
	private final IRdmTableNaturalColumn aliasHiddenNaturalColumn;

	/**
	 * Both M:N alias columns are null when the wrapped column has no M:N relationship.
	 */
	private final IRdmTableNaturalColumn aliasMnGidsNaturalColumn;
	private final IRdmTableNaturalColumn aliasHiddenMnGidsNaturalColumn;

	/**
	 * Both FK alias columns are null when the wrapped column has no 1:N relationship.
	 */
	private final IRdmTableNaturalColumn aliasFkGgidNaturalColumn;
	private final IRdmTableNaturalColumn aliasHiddenFkGgidNaturalColumn;

	private final String viewName;

	public RdmViewColumn(RdmColumn column, String label, boolean readOnly, String alias, RdmViewModel.RdmViewLevel level, String viewName,
						 IRdmValuePresenterConfig valuePresenter,
						 IRdmPersistenceLayer.IRdmPhysicalTable viewColumnsTable) {
		this.column = column;
		this.alias = alias;
		// Falls back to the alias when StringUtil.trimToNull gives null for the supplied label.
		this.label = StringUtil.trimToNull(label) != null ? label : alias;
		this.readOnly = readOnly;
		this.level = level;
		this.viewName = viewName;
		this.valuePresenter = valuePresenter;

		// getName() returns the alias, so these registrations must stay after the alias field is
		// assigned.
		this.aliasNaturalColumn = viewColumnsTable.registerColumn(this.getName(), column.getType(), column.asNaturalColumn().getDbSizeType());
		this.aliasHiddenNaturalColumn = viewColumnsTable.registerColumn(this.getHiddenName(), column.getType(), column.asNaturalColumn().getDbSizeType());

		// Type and size come from the relationship's ggids column, not from the wrapped column.
		this.aliasMnGidsNaturalColumn = column.getMnRelationship() == null ? null : viewColumnsTable.registerColumn(this.getName() + MN_NAME_APPENDER, column.getMnRelationship().getGgidsColumn().getType(), column.getMnRelationship().getGgidsColumn().getDbSizeType());
		this.aliasHiddenMnGidsNaturalColumn = column.getMnRelationship() == null ? null : viewColumnsTable.registerColumn(this.getHiddenName() + MN_NAME_APPENDER, column.getMnRelationship().getGgidsColumn().getType(), column.getMnRelationship().getGgidsColumn().getDbSizeType());

		// Type comes from the relationship's FK generated type, while size comes from its FK ggid
		// column.
		this.aliasFkGgidNaturalColumn = column.getRelationship() == null ? null : viewColumnsTable.registerColumn(this.getName() + FK_NAME_APPENDER, column.getRelationship().getFkGeneratedType(), column.getRelationship().getFkGgidColumn().getDbSizeType());
		this.aliasHiddenFkGgidNaturalColumn = column.getRelationship() == null ? null : viewColumnsTable.registerColumn(this.getHiddenName() + FK_NAME_APPENDER, column.getRelationship().getFkGeneratedType(), column.getRelationship().getFkGgidColumn().getDbSizeType());
	}

	@Override
	public int getDomainColumnSize() {
		return column.getDomainColumnSize();
	}

	/**
	 * Follows getChildTableLevel links from this column's level to the end of the chain, keeping
	 * the referencing relation of the last level that still has a next level. For a chain L0 -> L1
	 * -> L2 -> null the result is L1's referencing relation; a level with no next level gives
	 * null.
	 */
	public Rdm1NRelationship getRootRelation() {
		Rdm1NRelationship out = null;
		RdmViewModel.RdmViewLevel currentLevel = level;
		while(currentLevel != null) {
			RdmViewModel.RdmViewLevel parentLevel = currentLevel.getChildTableLevel();
			if(parentLevel != null) {
				out = currentLevel.getReferencingRelation();
			}
			currentLevel = parentLevel;
		}
		return out;
	}

	@Override
	public String getName() {
		return alias;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getFormat() {
		return column.getFormat();
	}

	public boolean readOnly() {
		return readOnly;
	}

	@Override
	public RdmTable getTable() {
		return column.getTable();
	}

	@Override
	public RdmColumnType getType() {
		return column.getType();
	}

	/**
	 * Display columns of children 1:N and m:n relationship level are always optional
	 */
	@Override
	public boolean isRequired() {
		// Both conditions are needed, so a required underlying column still reports optional
		// outside root-child levels.
		return level.isRootChild() && column.isRequired();
	}

	public String getHiddenName() {
		return getName() + HIDDEN_NAME_APPENDER;
	}

	@Override
	public RdmField createField(IRdmRow row, boolean getHiddenValue, List<RdmValidationColumnMessageBean> validationMessages) {
		// The main value is always read, the hidden value only on request, while FK and M:N values
		// are read in both plain and hidden form every time.
		Object value = row.getValue(getAliasNaturalColumn());
		Object hiddenValue = null;
		if(getHiddenValue) {
			hiddenValue = row.getValue(getAliasHiddenNaturalColumn());
		}
		return new RdmViewField(getName(), this, value, hiddenValue, extractFkGgidValue(row, false), extractFkGgidValue(row, true), extractMnValue(row, false), extractMnValue(row, true), validationMessages);
	}

	/**
	 * Extract FK value from row.
	 *
	 * @param row input row
	 * @param hidden whether to read the hidden value
	 * @return gen(erated) value of FK
	 */
	private Long extractFkGgidValue(IRdmRow row, boolean hidden) {
		// At root-child levels the value comes from this column's own FK alias columns; on other
		// levels the level itself supplies the value.
		if(level.isRootChild()) {
			// When there is no FK relationship, a null column is passed to row.getLong.
			IRdmTableNaturalColumn column = aliasFkGgidNaturalColumn == null ? null : (hidden ? aliasHiddenFkGgidNaturalColumn : aliasFkGgidNaturalColumn);
			return row.getLong(column);
		} else {
			return hidden ?  level.getHiddenFkValueForColumn(row) : level.getFkValueForColumn(row);
		}
	}

	/**
	 * Extract MN relation type value from row.
	 *
	 * @param row input row
	 * @param hidden whether to read the hidden value
	 * @return m:n relation value
	 */
	private RdmMNReferencesType extractMnValue(IRdmRow row, boolean hidden) {
		// The null test on the hidden alias also covers the plain one, since the constructor sets
		// both M:N aliases together; without an M:N relationship a null column is passed to
		// getMNValue.
		IRdmTableNaturalColumn mnColumn = aliasHiddenMnGidsNaturalColumn == null ? null : (hidden ? aliasHiddenMnGidsNaturalColumn : aliasMnGidsNaturalColumn);
		return row.getMNValue(mnColumn);
	}

	/**
	 * Hidden natural column doesn't aware of import alias. This column is used for hcn selection.
	 */
	public IRdmTableNaturalColumn asHiddenNaturalColumn() {
		return column.asHiddenNaturalColumn();
	}

	@Override
	public Collection<RdmParentChildColumnPair> getRelationParentChildColumns() {
		// Returns null rather than an empty collection when there is no relationship, which
		// includes every non-root-child level.
		Rdm1NRelationship relationship = getRelationship();
		if(relationship == null) {
			return null;
		}

		Collection<RdmParentChildColumnPair> pairs = new ArrayList<>();
		for(RdmParentChildColumnPair relationshipParentChildColumnPair : relationship.getParentChildColumns()) {
			// Each pair keeps the relationship's parent column but swaps the child column for this
			// level's view column.
			pairs.add(new RdmParentChildColumnPair(relationshipParentChildColumnPair.getParentColumn(), level.getViewColumn(relationshipParentChildColumnPair.getChildColumn())));
		}
		return pairs;
	}

	@Override
	public RdmDisplayMode getDisplayMode() {
		return column.getDisplayMode();
	}

	@Override
	public String get1NParentTableName() {
		return column.get1NParentTableName();
	}

	@Override
	public RdmLookupType getLookupType() {
		// A level with a referencing relation takes that relation's lookup type; a root-level
		// column uses its own. Either way a null result becomes WINDOW.
		RdmLookupType lookupType = null;
		// root relation
		if(level.getReferencingRelation() != null) {
			lookupType = level.getReferencingRelation().getLookupType();
		} else {
			// column from root level - use it's lookup type
			lookupType = column.getLookupType();
		}

		return lookupType != null ? lookupType : RdmLookupType.WINDOW;
	}

	/**
	 * Column may be already included in relationship, it's important for looking up relationship values.
	 */
	public Rdm1NRelationship getRelationshipIncludingRootColumns() {
		// Unlike getRelationship, a non-root-child level yields its referencing relation instead
		// of null.
		if(level.isRootChild()) {
			return column.getRelationship();
		} else {
			return level.getReferencingRelation();
		}
	}

	@Override
	public Rdm1NRelationship getRelationship() {
		if(level.isRootChild()) {
			return column.getRelationship();
		} else {
			return null;
		}
	}

	@Override
	public boolean isGenerated() {
		return column.isGenerated();
	}

	@Override
	public boolean isReadOnly() {
		return column.isReadOnly();
	}

	@Override
	public boolean isSystem() {
		return column.isSystem();
	}

	@Override
	public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters() {
		return column.getClientValidationParameters();
	}

	@Override
	public String getDomainName() {
		return column.getDomainName();
	}

	@Override
	public IRdmColumn getLovColumn() {
		return column.getLovColumn();
	}

	public IRdmColumn getColumnInUnderlyingEntity() {
		return column;
	}

	public IRdmColumn getParentColumn() {
		// At root-child levels the parent is looked up in the relationship by the wrapped column's
		// name, or null with no relationship; on other levels the wrapped column itself is
		// returned.
		if(level.isRootChild()) {
			return column.getRelationship() == null ? null : column.getRelationship().getParentColumn(column.getName());
		} else {
			return column;
		}
	}

	@Override
	public int compareTo(IRdmColumn o) {
		// Orders by getName(), which is the alias, not the wrapped column's name.
		return getName().compareTo(o.getName());
	}

	@Override
	public Object getDefaultValue(IRdmDefaultValueContext ctx) {
		return column.getDefaultValue(ctx);
	}

	@Override
	public Long getDefaultFkValue(RdmSession session, IRdmDefaultValueContext ctx) {
		return column.getDefaultFkValue(session, ctx);
	}

	@Override
	public String getEntityName() {
		return viewName;
	}

	public boolean isLevel(RdmViewModel.RdmViewLevel otherLevel) {
		// Levels are matched by unique name rather than by object identity.
		return level.getUniqueName().equals(otherLevel.getUniqueName());
	}

	@Override
	public IRdmValuePresenterConfig getValuePresenter() {
		return valuePresenter;
	}

	@Override
	public IStringSerializer createSerializer(RdmSerializerType serializerType, SerializerFormat format) {
		return column.createSerializer(serializerType, format);
	}

	@Override
	public String getDescription() {
		return column.getDescription();
	}

	@Override
	public Collection<String> getAffectingColumnNames() {
		// A view column never reports affecting columns.
		return Collections.emptySet();
	}

	@Override
	public RdmMNRelationship getMnRelationship() {
		return column.getMnRelationship();
	}

	@Override
	public void fillValues(RdmSaveField fieldValue, Map<IRdmTableNaturalColumn, Object> values) {
		column.fillValues(fieldValue, values);
	}

	@Override
	public void fillValues(RdmSaveField fieldValue, RdmNaturalColumnsValuesContainer values) {
		column.fillValues(fieldValue, values);
	}

	@Override
	public IRdmTableNaturalColumn asNaturalColumn() {
		return column.asNaturalColumn();
	}

	@Override
	public boolean hasDefaultOrGeneratedValue() {
		return column.hasDefaultOrGeneratedValue();
	}

	@Override
	public IRdmTableNaturalColumn getAliasNaturalColumn() {
		return aliasNaturalColumn;
	}

	public IRdmTableNaturalColumn getAliasHiddenNaturalColumn() {
		return aliasHiddenNaturalColumn;
	}

	/**
	 * The M:N and FK getters without "Alias" return the wrapped relationship's own columns, not
	 * the ones registered in the view columns table.
	 */
	public IRdmTableNaturalColumn getMnGidsNaturalColumn() {
		return column.getMnRelationship() != null ? column.getMnRelationship().getGgidsColumn() : null;
	}

	public IRdmTableNaturalColumn getHiddenMnGidsNaturalColumn() {
		return column.getMnRelationship() != null ? column.getMnRelationship().getHiddenGgidsColumn() : null;
	}

	public IRdmTableNaturalColumn getAliasMnGidsNaturalColumn() {
		return aliasMnGidsNaturalColumn;
	}

	public IRdmTableNaturalColumn getAliasHiddenMnGidsNaturalColumn() {
		return aliasHiddenMnGidsNaturalColumn;
	}

	@Override
	public void setValueToRootTable(RdmSaveField value, Map<IRdmTableNaturalColumn, RdmSaveField> naturalColumnsAttrs) {
		column.setValueToRootTable(value, naturalColumnsAttrs);
	}

	@Override
	public Object getValue(IRdmNaturalColumnsValuesProvider col2Values) {
		// Reads through the alias column registered for this view, not through the wrapped
		// column's natural column.
		return col2Values.getValue(aliasNaturalColumn);
	}

	public boolean isInRelation(Rdm1NRelationship relation) {
		// Matches on the wrapped column's name, not the alias, since relationship child columns
		// are named after entity columns.
		for(String childColumnName : relation.getChildColumnNames()) {
			if(column.getName().equals(childColumnName)) {
				return true;
			}
		}
		return false;
	}

	public IRdmTableNaturalColumn getAliasFkGgidNaturalColumn() {
		return aliasFkGgidNaturalColumn;
	}

	public IRdmTableNaturalColumn getAliasHiddenFkGgidNaturalColumn() {
		return aliasHiddenFkGgidNaturalColumn;
	}

	/**
	 * Null when the wrapped column has no 1:N relationship; the hidden variant below follows the
	 * same rule.
	 */
	public IRdmTableNaturalColumn getFkGgidNaturalColumn() {
		return column.getRelationship() != null ? column.getRelationship().getFkGgidColumn() : null;
	}

	public IRdmTableNaturalColumn getHiddenFkGgidNaturalColumn() {
		return column.getRelationship() != null ? column.getRelationship().getHiddenFkGgidColumn() : null;
	}

}
