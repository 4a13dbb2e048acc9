/*
 * Bean holding the customization settings read from configuration: page config files, page size,
 * locale, display flags, component visibility customizations and menu contributions. Only
 * setMaxPageSize transforms its input, by clamping it into a fixed range. The defaults for page
 * size and generated IDs are exposed by static getters, not stored in the fields.
 */
package com.garnolor.rdm.manager.config.customizations;

import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorsConfig;

@SuppressWarnings("unused")
public class RdmCustomizationsConfig {

    /**
     * Bounds used by setMaxPageSize; MAX_ROWS_PER_PAGE_DEFAULT is only returned by
     * getDefaultMaxRowsPerPage and is never assigned to maxPageSize here.
     */
    private static final int MAX_ROWS_PER_PAGE_MIN     = 5;
    private static final int MAX_ROWS_PER_PAGE_MAX     = 1000;
    private static final int MAX_ROWS_PER_PAGE_DEFAULT = 100;
    private static final boolean SHOW_GENERATED_IDS_IN_TABLES_DEFAULT = true;

    private String welcomePageConfigFile;
    private String helpPageConfigFile;


    private String customHeadersFile;

    /**
     * Stays 0 until setMaxPageSize is called, since it is a primitive int with no initializer.
     */
    private int maxPageSize;

    /**
     * Boxed, so isShowGeneratedIdsInTables returns null when the value was never set; the static
     * default is kept separately.
     */
    private Boolean showGeneratedIdsInTables;

    private boolean hideShowChildren = false;

    private String guiLocale;

    /**
     * Same array type that RdmComponentCustomizationsValidator.validate checks and
     * RdmComponentCustomizationsModel.init indexes by name; null or empty means no component
     * customizations.
     */
    private RdmComponentCustomizationConfig[] components;

    private RdmMenuContributorsConfig menuContributions;

    public String getWelcomePageConfigFile() {
        return welcomePageConfigFile;
    }

    public void setWelcomePageConfigFile(String welcomePageConfigFile) {
        this.welcomePageConfigFile = welcomePageConfigFile;
    }

    public String getHelpPageConfigFile() {
        return helpPageConfigFile;
    }

    public void setHelpPageConfigFile(String helpPageConfigFile) {
        this.helpPageConfigFile = helpPageConfigFile;
    }

    public Boolean isShowGeneratedIdsInTables() {
        return showGeneratedIdsInTables;
    }

    public void setShowGeneratedIdsInTables(Boolean showGeneratedIdsInTables) {
        this.showGeneratedIdsInTables = showGeneratedIdsInTables;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public String getGuiLocale() {
        return guiLocale;
    }

    public void setGuiLocale(String guiLocale) {
        this.guiLocale = guiLocale;
    }

    public String getCustomHeadersFile() {
        return customHeadersFile;
    }

    public void setCustomHeadersFile(String customHeadersFile) {
        this.customHeadersFile = customHeadersFile;
    }

    public void setMaxPageSize(int maxRowsPerPage) {
        // Clamps to 5..1000: 3 becomes max(min(3,1000),5)=5, 5000 becomes 1000, and 250 is kept as
        // is.
        this.maxPageSize = Math.max(Math.min(maxRowsPerPage, MAX_ROWS_PER_PAGE_MAX), MAX_ROWS_PER_PAGE_MIN);
    }

    public static boolean getDefaultIsShowGeneratedIdsInTables() {
        return SHOW_GENERATED_IDS_IN_TABLES_DEFAULT;
    }

    public static int getDefaultMaxRowsPerPage() {
        return MAX_ROWS_PER_PAGE_DEFAULT;
    }

    public RdmComponentCustomizationConfig[] getComponents() {
        return components;
    }

    public void setComponents(RdmComponentCustomizationConfig[] components) {
        this.components = components;
    }

    public boolean isOmitMoveToPublish() {
        return omitMoveToPublish;
    }

    public void setOmitMoveToPublish(boolean omitMoveToPublish) {
        this.omitMoveToPublish = omitMoveToPublish;
    }

    public boolean isHideShowChildren() {
        return hideShowChildren;
    }

    public void setHideShowChildren(boolean hideShowChildren) {
        this.hideShowChildren = hideShowChildren;
    }

    /**
     * Declared below the accessors that use them; both default to false.
     */
    private boolean omitMoveToPublish = false;
    private boolean initialRecursiveInEdit = false;

    public boolean isInitialRecursiveInEdit() {
        return initialRecursiveInEdit;
    }

    public void setInitialRecursiveInEdit(boolean initialRecursiveInEdit) {
        this.initialRecursiveInEdit = initialRecursiveInEdit;
    }

	public RdmMenuContributorsConfig getMenuContributions() {
		return menuContributions;
	}

	public void setMenuContributions(RdmMenuContributorsConfig menuContributions) {
		this.menuContributions = menuContributions;
	}
}
