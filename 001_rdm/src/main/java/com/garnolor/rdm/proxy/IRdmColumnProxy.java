/*
 * Defines the view of a table column that the proxy layer hands out. It covers descriptive
 * metadata, lookup and relationship links, default values, and a hook that writes a field value
 * into a row being saved. RdmColumnProxy implements it by delegating most answers to the
 * underlying column. The nested pair class couples the parent-side and child-side column proxies
 * of a 1:N relationship.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSaveField;

import java.util.Collection;

public interface IRdmColumnProxy {

    public String getName();

    public String getLabel();

    public String getFormat();

    public RdmColumnType getType();

    /**
     * In RdmColumnProxy this is true exactly when a 1:N relationship proxy is attached, even if
     * that relationship's tables are not visible.
     */
    public boolean isFk();

    public boolean isRequired();

    public RdmDisplayMode getDisplayMode();

    public boolean isGenerated();

    public String get1NParentTableName();

    public String getTableName();

    public boolean isReadOnly();

    public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters();

    public RdmLookupType getLookupType();

    public IRdmColumnProxy getLovColumn();

    public String getDomainName();

    public Rdm1NRelationshipProxy getRelationship();
    
    public Object getDefaultValue();

    public IRdmValuePresenterConfig getValuePresenter();
    
    public String getDescription();
    
    /**
     * The given entity is used to drop names it cannot resolve, so the result can be smaller than
     * the column's configured list.
     */
    public Collection<String> getAffectingColumnNames(RdmEntityProxy t) throws RdmException;

    public Long getDefaultFkValue();

    public RdmMNRelationshipProxy getMnRelationship();
    
    public boolean hasGeneratedOrDefaultValue();

    /**
     * Registers the field value against this column in the row-to-save data.
     */
    public void setAttrs(RdmSaveField f, RdmRowToSaveData toSave);
    
    /**
     * In RdmColumnProxy the result is null, not empty, when there is no usable 1:N relationship;
     * pairs that cannot be resolved on either side are skipped.
     */
    public Collection<RdmParentChildColumnProxyPair> getRelationParentChildColumns() throws RdmException;
    
    /**
     * Mutable holder pairing a parent-table column proxy with a child-table column proxy; both
     * sides may be null until set.
     */
    public static class RdmParentChildColumnProxyPair {
        private IRdmColumnProxy parentColumn;
        private IRdmColumnProxy childColumn;
        
        public IRdmColumnProxy getParentColumn() {
            return this.parentColumn;
        }
        
        public void setParentColumn(IRdmColumnProxy parentColumnName) {
            this.parentColumn = parentColumnName;
        }
        
        public IRdmColumnProxy getChildColumn() {
            return this.childColumn;
        }
        
        public void setChildColumn(IRdmColumnProxy childColumnName) {
            this.childColumn = childColumnName;
        }
        
        /**
         * Leaves both sides null, so the setters must be called before the getters return
         * anything.
         */
        public RdmParentChildColumnProxyPair() {}
        
        public RdmParentChildColumnProxyPair(IRdmColumnProxy parentColumnName, IRdmColumnProxy childColumnName) {
            this.parentColumn = parentColumnName;
            this.childColumn = childColumnName;
        }
    }
}
