// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCRowLabelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * A label built from the record's values.
 */
public class TCRowLabelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Text with ${name} placeholders of entity fields and template parameters.
     */
    private String dataFormat;

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }
}
