package com.garnolor.rdm.manager;

/**
 * Configuration of welcome page.
 */
public class RdmWelcomePageConfig extends RdmElementsMap{

    /**
     * Is welcome page enabled (show to user)
     */
    private boolean enabled;

    /**
     * External content displayed on welcome page.
     */
    private String externalContent;

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * False unless setEnabled is called, since the field has no initializer.
     */
    public boolean isEnabled(){
        return enabled;
    }

    public String getExternalContent() {
        return externalContent;
    }

    public void setExternalContent(String externalContent) {
        this.externalContent = externalContent;
    }
}
