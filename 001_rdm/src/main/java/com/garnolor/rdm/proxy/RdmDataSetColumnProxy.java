/*
 * Presents a data set column as a read-only IRdmColumnProxy bound to a given table name. Name,
 * label, format, type, value presenter and description come from the wrapped column. Every other
 * answer is fixed: not a foreign key, not required, not generated, normal display, no lookups,
 * relationships or defaults, and setAttrs does nothing.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetColumn;

import java.util.Collection;
import java.util.Collections;

public class RdmDataSetColumnProxy implements IRdmColumnProxy {
    /**
     * The wrapped column; only the pass-through getters read it.
     */
    private RdmDataSetColumn delegate;
    private String tableName;

    public RdmDataSetColumnProxy(RdmDataSetColumn delegate, String tableName) {
        this.delegate = delegate;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public String getFormat() {
        return delegate.getFormat();
    }

    @Override
    public RdmColumnType getType() {
        return delegate.getType();
    }

    @Override
    public boolean isFk() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public RdmDisplayMode getDisplayMode() {
        return RdmDisplayMode.NORMAL;
    }

    @Override
    public boolean isGenerated() {
        return false;
    }

    @Override
    public String get1NParentTableName() {
        return null;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean isReadOnly() {
        // Always read-only, which matches setAttrs ignoring every save field.
        return true;
    }

    @Override
    public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters() {
        // Returns a new, empty parameter object on each call rather than null.
        return new IRdmColumnValidator.RdmClientValidatorParameters();
    }

    @Override
    public RdmLookupType getLookupType() {
        return null;
    }

    @Override
    public IRdmColumnProxy getLovColumn() {
        return null;
    }

    @Override
    public String getDomainName() {
        // An empty string, not null, for the domain name.
        return "";
    }

    @Override
    public Rdm1NRelationshipProxy getRelationship() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public IRdmValuePresenterConfig getValuePresenter() {
        return delegate.getValuePresenter();
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Collection<String> getAffectingColumnNames(RdmEntityProxy entity) {
        // An empty list for affecting columns, while getRelationParentChildColumns below returns
        // null, so callers must handle the two cases differently.
        return Collections.emptyList();
    }

    @Override
    public Collection<RdmParentChildColumnProxyPair> getRelationParentChildColumns() {
        return null;
    }

    @Override
    public Long getDefaultFkValue() {
        return null;
    }

    @Override
    public RdmMNRelationshipProxy getMnRelationship() {
        return null;
    }

    @Override
    public boolean hasGeneratedOrDefaultValue() {
        return false;
    }

    /**
     * Intentionally empty; no save-field attributes are set for a read-only data set column.
     */
    @Override
    public void setAttrs(RdmSaveField field, RdmRowToSaveData checkedFields) {
    }

}
