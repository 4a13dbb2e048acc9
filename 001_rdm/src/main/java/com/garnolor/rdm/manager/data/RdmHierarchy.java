/*
 * Names a hierarchy rooted at one table and wraps an optional tree of structure nodes that
 * describes which 1:N relationships lead from one level to the next. The lookups walk that tree.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;

public class RdmHierarchy {

    private final RdmTable rootTable;
    private final String name;
    private RdmHierarchyStructureNode structure;

    public RdmHierarchy(String name, RdmTable rootTable, RdmHierarchyStructureNode structure) {
        this.name = name;
        this.rootTable = rootTable;
        this.structure = structure;
    }

    public RdmTable getRootTable() {
        return rootTable;
    }

    public String getName() {
        return name;
    }

    public RdmHierarchyStructureNode getStructure() {
        return structure;
    }

    /**
     * Without a structure, every relation counts as contained; otherwise the whole tree below the
     * root is searched.
     */
    public boolean containsRelation(String relationName) {
        if (structure == null) {
            return true;
        }
        return structure.containsRelation(relationName, true);
    }

    /**
     * Searches depth-first in child order; a node matches when the child table of its referring
     * relation is the requested table, and a null relation, as the root may have, never matches.
     */
    private RdmHierarchyStructureNode getTableLevelNode(RdmHierarchyStructureNode root, String table) {
        final Rdm1NRelationship rel = root.getReferringRelation();
        if (rel != null && rel.getChildTableName().equals(table)){
            return root;
        }
        for (RdmHierarchyStructureNode node : root.getChildNodes()) {
            final RdmHierarchyStructureNode cNode = getTableLevelNode(node, table);
            if (cNode != null){
                return cNode;
            }
        }
        return null;
    }

    /**
     * Returns null without a structure; the root table maps to the root node itself.
     */
    public RdmHierarchyStructureNode getTableLevel(String table){
        if (structure == null) {
            return null;
        }
        if (rootTable.getName().equals(table)) {
            return structure;
        }
        return getTableLevelNode(structure, table);
    }

}
