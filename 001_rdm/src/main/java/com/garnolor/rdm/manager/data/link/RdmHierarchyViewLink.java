/*
 * Models a soft link from a source table to a target view, either within a named hierarchy or
 * generic when the hierarchy name is null. The constructor captures the labels and binding level.
 * It also builds a filter on the target view that holds the configured default column orders.
 * Callers later merge those orders into their own target filter. The label and icon overrides stay
 * null until their setters are called.
 */
package com.garnolor.rdm.manager.data.link;

import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.model.view.RdmView;

public class RdmHierarchyViewLink extends RdmSoftLink {

    private final static String ID_PREFIX = "HrchViewLnk";

    private final String bindingLevelName;
    private final String targetLabel;
    private final String sourceLabel;
    private final String hierarchyName;
    private String explicitLabel;
    private String explicitIcon;
    private String explicitChildIcon;

    /**
     * Built once in the constructor. It carries only the default orders, which
     * mergeDefaultOrdersToTargetFilter passes to mergeOrders.
     */
    private final RdmTableFilter defaultViewOrderFilter;

    public RdmHierarchyViewLink(String hierarchyName, RdmTable sourceEntity, String sourceEntityLabel,
                                RdmView targetEntity, String bindingLevelName, RdmEntityConfig.RdmColumnOrderConfig[] defaultOrderColumns) {
        super(sourceEntity.getName(), targetEntity.getName());
        this.bindingLevelName = bindingLevelName;
        this.targetLabel = targetEntity.getLabel();
        this.sourceLabel = sourceEntityLabel;
        this.hierarchyName = hierarchyName;
        defaultViewOrderFilter = targetEntity.createFilter(null);
        defaultViewOrderFilter.addConfigOrders(defaultOrderColumns);
    }

    @Override
    public String getLinkId() {
        // Builds the prefix, an underscore, the hierarchy name and an underscore when present,
        // then the source and target names joined by an underscore. For hierarchy H, source A and
        // target V this gives HrchViewLnk_H_A_V, and for a generic link HrchViewLnk_A_V.
        // RdmSoftLinksManager keys links by this id, so registering a second link with the same
        // hierarchy, source and target replaces the first.
        StringBuilder b = new StringBuilder(ID_PREFIX);
        b.append("_");
        if (hierarchyName != null) {
            b.append(hierarchyName).append("_");
        }
        b.append(getSourceEntity()).append("_").append(getTargetEntity());

        return b.toString();
    }

    public String getBindingLevelName() {
        return bindingLevelName;
    }

    public String getTargetLabel() {
        return targetLabel;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public boolean isGeneric() {
        return hierarchyName == null;
    }

    public void setExplicitLabel(String explicitLabel) {
        this.explicitLabel = explicitLabel;
    }

    public void setExplicitIcon(String explicitIcon) {
        this.explicitIcon = explicitIcon;
    }

    public void setExplicitChildIcon(String explicitChildIcon) {
        this.explicitChildIcon = explicitChildIcon;
    }

    public String getExplicitLabel() {
        return explicitLabel;
    }

    public String getExplicitIcon() {
        return explicitIcon;
    }

    public String getExplicitChildIcon() {
        return explicitChildIcon;
    }

    /**
     * Calls mergeOrders on origFilter, so origFilter must not be null; the result is whatever
     * mergeOrders returns.
     */
    public RdmTableFilter mergeDefaultOrdersToTargetFilter(RdmTableFilter origFilter) {
        return origFilter.mergeOrders(defaultViewOrderFilter);
    }
}
