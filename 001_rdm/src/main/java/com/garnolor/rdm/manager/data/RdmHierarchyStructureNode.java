package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.data.link.RdmHierarchyViewLink;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;

import java.util.ArrayList;
import java.util.List;

public class RdmHierarchyStructureNode {

    private Rdm1NRelationship parentalRelation;
    private List<RdmHierarchyStructureNode> relationships;
    private List<RdmHierarchyViewLink> views;
    private String label;
    private String icon;
    private String childIcon;
    private final RdmHierarchyStructureNode parentNode;
    private final RdmTableFilter defaultChildOrder;
    private final String hierarchyName;

    public RdmHierarchyStructureNode(RdmTable rootTable, String hierarchyName, String childIcon, RdmEntityConfig.RdmColumnOrderConfig[] defaultOrderColumns) {
        relationships = new ArrayList<>();
        views = new ArrayList<>();
        this.childIcon = childIcon;
        parentNode = null;
        defaultChildOrder = rootTable.createFilter();
        defaultChildOrder.addConfigOrders(defaultOrderColumns);
        this.hierarchyName = hierarchyName;
    }

    public RdmHierarchyStructureNode(String hierarchyName, Rdm1NRelationship parentalRelationship, String label, String icon, String childIcon, RdmHierarchyStructureNode parentNode, RdmEntityConfig.RdmColumnOrderConfig[] defaultOrderColumns) {
        relationships = new ArrayList<>();
        views = new ArrayList<>();
        this.hierarchyName = hierarchyName;
        this.parentalRelation = parentalRelationship;
        this.label = label;
        this.icon = icon;
        this.childIcon = childIcon;
        this.parentNode = parentNode;
        defaultChildOrder = parentalRelationship.getChildTable().createFilter();
        defaultChildOrder.addConfigOrders(defaultOrderColumns);
    }

    public void addRelation(RdmHierarchyStructureNode relationNode) {
        relationships.add(relationNode);
    }

    public RdmHierarchyStructureNode findRelation(String relationName) {
        for (RdmHierarchyStructureNode rel : relationships) {
            if (rel.getReferringRelation().getName().equals(relationName)) {
                return rel;
            }
        }
        return null;
    }

    public void addViewLink(RdmHierarchyViewLink link) {
        views.add(link);
    }

    public RdmHierarchyStructureNode[] getChildNodes() {
        return relationships.toArray(new RdmHierarchyStructureNode[0]);
    }

    public List<RdmHierarchyViewLink> getViewLinks() {
        return views;
    }

    public boolean isRoot() {
        return parentNode == null;
    }

    public Rdm1NRelationship getReferringRelation() {
        return parentalRelation;
    }

    public String getChildIcon() {
        return childIcon;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean containsRelation(String relation, boolean recursive) {
        for (RdmHierarchyStructureNode child : relationships) {
            if (child.getReferringRelation() != null && child.getReferringRelation().getName().equals(relation)) {
                return true;
            } else if (recursive && child.containsRelation(relation, recursive)) {
                return true;
            }
        }
        return false;
    }

    private void buildId(StringBuilder b) {
        if (parentNode != null) {
            b.append('\u0000').append(parentalRelation.getName());
            parentNode.buildId(b);
        } else {
            b.append('\u0000').append(hierarchyName);
        }
    }

    public String getId() {
        final StringBuilder b = new StringBuilder();
        buildId(b);
        return b.toString();
    }

    public RdmTableFilter mergeDefaultOrdersToTargetFilter(RdmTableFilter origFilter) {
        return origFilter.mergeOrders(defaultChildOrder);
    }

}
