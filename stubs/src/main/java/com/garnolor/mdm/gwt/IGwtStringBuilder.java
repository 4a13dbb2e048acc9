// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.IGwtStringBuilder.
package com.garnolor.mdm.gwt;

/**
 * Text builder that can be shared with client code.
 */
public interface IGwtStringBuilder {

    /**
     * Appends the text and returns this builder.
     */
    IGwtStringBuilder append(String s);
}
