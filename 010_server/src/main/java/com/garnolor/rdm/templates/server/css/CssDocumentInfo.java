/*
 * Pairs a CSS resource name with the last-modified value read for it; the preprocessor records one
 * of these for each document it reads.
 */
package com.garnolor.rdm.templates.server.css;

public class CssDocumentInfo {

    private String documentName;
    private long documentTime;

    /**
     * Sentinel -1, used by the preprocessor as the starting date before the real last-modified
     * value is read.
     */
    public static long TIME_UNKNOWN = -1;

    public CssDocumentInfo(String documentName, long lastModified){
        this.documentName = documentName;
        this.documentTime = lastModified;
    }

    /**
     * @return the documentName
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * @return the documentTime
     */
    public long getDocumentTime() {
        return documentTime;
    }
}
