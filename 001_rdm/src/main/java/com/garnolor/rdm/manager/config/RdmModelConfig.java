/*
 * Holds the parsed model as arrays of entities, unique keys, relationships, domains, value
 * presenters, views, data sets and categories, plus a single category model. Every array starts
 * empty, so the lookup methods can loop without a null check unless a setter is handed null.
 * getEntity() and hasPrimaryKey() are linear searches over entities and unique keys.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.rdm.config.valuePresenter.RdmHyperlinkPresenterConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemCategoryConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;

public class RdmModelConfig {

    private RdmEntityConfig[] entities = new RdmEntityConfig[0];
    private RdmUniqueKeyConfig[] uniqueKeys = new RdmUniqueKeyConfig[0];
    private RdmRelationshipConfig[] relationships = new RdmRelationshipConfig[0];
    private RdmDomainConfig[] domains = new RdmDomainConfig[0];
    /**
     * The empty default is typed as a hyperlink presenter array; this class never stores elements
     * into it, only reads it or replaces it through setValuePresenters().
     */
    private IRdmValuePresenterConfig[] valuePresenters = new RdmHyperlinkPresenterConfig[0];
    private RdmViewConfig[] views = new RdmViewConfig[0];
    private RdmDataSetConfig[] dataSets = new RdmDataSetConfig[0];

    private RdmCategoryItemCategoryConfig[] categories = new RdmCategoryItemCategoryConfig[0];
    /**
     * Unlike the arrays, this field has no default and is null until set.
     */
    private RdmCategoryItemCategoryConfig categoryModel;

    public RdmEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(RdmEntityConfig[] entities) {
        this.entities = entities;
    }


    public RdmRelationshipConfig[] getRelationships() {
        return relationships;
    }

    public void setRelationships( RdmRelationshipConfig[] relationships ) {
        this.relationships = relationships;
    }

    /**
     * Returns the first entity whose name matches by ObjectUtils.objectsEqual, or null when none
     * does; the search runs in array order.
     */
    public RdmEntityConfig getEntity( String name ) {
        for ( RdmEntityConfig e : entities ) {
            if ( ObjectUtils.objectsEqual( name, e.getName() ) ) {
                return e;
            }
        }
        return null;
    }

    public void setUniqueKeys(RdmUniqueKeyConfig[] uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    public RdmUniqueKeyConfig[] getUniqueKeys() {
        return uniqueKeys;
    }

    public void setDomains(RdmDomainConfig[] domains) {
        this.domains = domains;
    }

    public RdmDomainConfig[] getDomains() {
        return domains;
    }

    public RdmViewConfig[] getViews() {
        return views;
    }

    public void setViews(RdmViewConfig[] views) {
        this.views = views;
    }

    public RdmCategoryItemCategoryConfig[] getCategories() {
        return categories;
    }

    public void setCategories(RdmCategoryItemCategoryConfig[] categories) {
        this.categories = categories;
    }

    public IRdmValuePresenterConfig[] getValuePresenters() {
        return valuePresenters;
    }

    public void setValuePresenters(IRdmValuePresenterConfig[] valuePresenters) {
        this.valuePresenters = valuePresenters;
    }

    /**
     * Returns true as soon as one key is both primary and names this entity exactly. tableName
     * must be non-null, because equals is called on it. A primary key on CUSTOMER makes
     * hasPrimaryKey("CUSTOMER") true but hasPrimaryKey("customer") false.
     */
    public boolean hasPrimaryKey(String tableName) {
        for (RdmUniqueKeyConfig uk : uniqueKeys) {
            if (uk.isPrimary() && tableName.equals(uk.getEntity())) {
                return true;
            }
        }
        return false;
    }

    public RdmCategoryItemCategoryConfig getCategoryModel() {
        return categoryModel;
    }

    public void setCategoryModel(RdmCategoryItemCategoryConfig categoryModel) {
        this.categoryModel = categoryModel;
    }

    public RdmDataSetConfig[] getDataSets() {
        return dataSets;
    }

    public void setDataSets(RdmDataSetConfig[] dataSets) {
        this.dataSets = dataSets;
    }
}
