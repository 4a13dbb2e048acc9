// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCRelationRowLabelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * A label built from a related record's values.
 */
public class TCRelationRowLabelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    private String relation;

    /**
     * Text with ${name} placeholders.
     */
    private String dataFormat;

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }
}
