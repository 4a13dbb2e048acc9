/*
 * Implements IRdmColumnProxy by delegating column metadata to an IRdmColumn. It adds what depends
 * on the current user and entity: a read-only flag, a LOV column, and 1:N and M:N relationship
 * proxies, all fixed at construction. Default values are computed on each call from the session of
 * the context's security user. Answers about affecting columns and relationship pairs are filtered
 * against the proxies, so callers only see columns those proxies can resolve.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSessionDefaultValueContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RdmColumnProxy implements IRdmColumnProxy {

    private final IRdmColumn column;

    /**
     * Fixed at construction and independent of the column's own settings.
     */
    private final boolean readOnly;
    
    private final IRdmColumnProxy lovColumn;

    private final Rdm1NRelationshipProxy relationship;

    private final RdmMNRelationshipProxy mnRelationship;
    
    private final RdmOperationContext context;

    /**
     * Owning entity proxy, used to resolve the child side of relationship pairs.
     */
    private final RdmEntityProxy entityProxy;
    
    public RdmColumnProxy(IRdmColumn column, boolean readOnly, IRdmColumnProxy lovColumn, Rdm1NRelationshipProxy relationship, RdmMNRelationshipProxy mnRelationship, RdmOperationContext context,  RdmEntityProxy entityProxy) {
        this.column = column;
        this.readOnly = readOnly;
        this.lovColumn = lovColumn;
        this.relationship = relationship;
        this.mnRelationship = mnRelationship;
        this.context = context;
        this.entityProxy = entityProxy;
    }

    @Override
    public String getName() {
        return column.getName();
    }

    @Override
    public String getLabel() {
        return column.getLabel();
    }

    @Override
    public String getFormat() {
        return column.getFormat();
    }

    @Override
    public RdmColumnType getType() {
        // The type comes from the column's natural-column view.
        return column.asNaturalColumn().getType();
    }

    @Override
    public boolean isFk() {
        return getRelationship() != null;
    }

    @Override
    public boolean isRequired() {
        return column.isRequired();
    }

    @Override
    public RdmDisplayMode getDisplayMode() {
        return column.getDisplayMode();
    }

    @Override
    public boolean isGenerated() {
        return column.isGenerated();
    }

    @Override
    public String get1NParentTableName() {
        return column.get1NParentTableName();
    }

    @Override
    public String getTableName() {
        return column.getTable().getName();
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters() {
        return column.getClientValidationParameters();
    }

    @Override
    public RdmLookupType getLookupType() {
        return column.getLookupType();
    }

    @Override
    public IRdmColumnProxy getLovColumn() {
        return lovColumn;
    }

    @Override
    public String getDomainName() {
        return column.getDomainName();
    }

    @Override
    public Rdm1NRelationshipProxy getRelationship() {
        return relationship;
    }


    @Override
    public Object getDefaultValue() {
        // A new default-value context is built on each call from the session, so
        // context.getSecurityUser() must be non-null.
        return column.getDefaultValue(new RdmSessionDefaultValueContext(context.getSecurityUser().getSession()));
    }

    @Override
    public IRdmValuePresenterConfig getValuePresenter() {
    	return column.getValuePresenter();
    }

    @Override
    public String getDescription() {
        return column.getDescription();
    }

    /**
     * An empty list returns an immutable empty set early. Otherwise only names that the given
     * entity resolves are kept in a HashSet, which drops duplicates and order; for example, [a, b,
     * a] with b unresolved gives {a}.
     */
    @Override
    public Collection<String> getAffectingColumnNames(RdmEntityProxy t) throws RdmException {
        Collection<String> affectingColumnNames = column.getAffectingColumnNames();
        if (affectingColumnNames.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> affectingColumnNamesChecked = new HashSet<>();
        for (String cn : affectingColumnNames) {
            if (t.getColumn(cn) != null) {
                affectingColumnNamesChecked.add(cn);
            }
        }
        return affectingColumnNamesChecked;
    }

    @Override
    public Long getDefaultFkValue() {
        // The same session is passed both directly and wrapped in a default-value context.
        return column.getDefaultFkValue(context.getSecurityUser().getSession(), new RdmSessionDefaultValueContext(context.getSecurityUser().getSession()));
    }

    @Override
    public RdmMNRelationshipProxy getMnRelationship() {
        return mnRelationship;
    }

    @Override
    public boolean hasGeneratedOrDefaultValue() {
        return column.hasDefaultOrGeneratedValue();
    }

    @Override
    public void setAttrs(RdmSaveField f, RdmRowToSaveData toSave) {
        // Registers the field against the underlying column, not this proxy.
        toSave.add(column, f);
    }

    /**
     * Returns null, not an empty collection, when there is no 1:N relationship, no configured
     * pairs, or either table is hidden. A pair is skipped when its child column is null, is not
     * visible in this entity, or its parent column is not visible in the parent table.
     */
    @Override
    public Collection<RdmParentChildColumnProxyPair> getRelationParentChildColumns() throws RdmException {
        final Collection<IRdmColumn.RdmParentChildColumnPair> relationParentChildColumns = this.column.getRelationParentChildColumns();
        
        // * the column does not have 1:N relation configured
        // * 1:N relation to child or parent table is not visible
        if (this.relationship == null || relationParentChildColumns == null || !this.relationship.canViewChildTable() || !this.relationship.canViewParentTable()) {
            return null;
        }        
        
        // Cannot throw here because canViewParentTable was checked just above.
        RdmTableProxy parentTableProxy = this.relationship.getParentTable();
        
        Collection<RdmParentChildColumnProxyPair> relationParentChildProxyColumns = new ArrayList<>();
        
        for (IRdmColumn.RdmParentChildColumnPair parentChildColumnPair : relationParentChildColumns) {
            IRdmColumn childColumn = parentChildColumnPair.getChildColumn();
            if (childColumn == null) {
                continue;
            }
            
            IRdmColumnProxy childProxyColumn = this.entityProxy.getColumn(childColumn.getName());
            if (childProxyColumn == null) {
                continue;
            }
            
            IRdmColumnProxy parentProxyColumn = parentTableProxy.getColumn(parentChildColumnPair.getParentColumn().getName());
            if (parentProxyColumn == null) {
                continue;
            }
            
            relationParentChildProxyColumns.add(new RdmParentChildColumnProxyPair(parentProxyColumn, childProxyColumn));
        }
        
        return relationParentChildProxyColumns;
    }
}
