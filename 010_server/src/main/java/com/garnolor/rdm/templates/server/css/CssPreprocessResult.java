/*
 * Bundles the expanded CSS text with the infos of the documents read to produce it; the
 * package-private constructor limits creation to this package.
 */
package com.garnolor.rdm.templates.server.css;

public class CssPreprocessResult {

    /**
     * The builder read for the main resource, after rendering has rewritten it in place.
     */
    private StringBuilder result;
    private CssDocumentInfo[] infos;

    CssPreprocessResult(StringBuilder result, CssDocumentInfo[] infos){
        this.result = result;
        this.infos = infos;
    }

    /**
     * @return the result
     */
    public StringBuilder getResult() {
        return result;
    }

    /**
     * @return the infos
     */
    public CssDocumentInfo[] getInfos() {
        return infos;
    }
}
