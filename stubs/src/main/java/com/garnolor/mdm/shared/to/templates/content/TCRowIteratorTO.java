// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCRowIteratorTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import com.garnolor.mdm.shared.to.templates.elements.TSortInfoTO;

/**
 * Rows of a relation, each rendered with a row template.
 */
public class TCRowIteratorTO extends HeaderBodyContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Relation whose rows are shown.
     */
    private String relation;

    /**
     * Target entity of the relation; set by validation.
     */
    private String baseEntity;

    private TSortInfoTO sort;

    /**
     * Row template rendering each row.
     */
    private String template;

    /**
     * Parameters passed to the row template.
     */
    private TemplateParameterTO[] templateParameters;

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public void setBaseEntity(String baseEntity) {
        this.baseEntity = baseEntity;
    }

    public TSortInfoTO getSort() {
        return sort;
    }

    public void setSort(TSortInfoTO sort) {
        this.sort = sort;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public TemplateParameterTO[] getTemplateParameters() {
        return templateParameters;
    }

    public void setTemplateParameters(TemplateParameterTO[] templateParameters) {
        this.templateParameters = templateParameters;
    }
}
