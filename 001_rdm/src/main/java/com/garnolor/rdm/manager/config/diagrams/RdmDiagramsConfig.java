/*
 * Top-level diagram settings: whether the internal ER diagram is shown, false by default, and the
 * configured diagram types, which default to an empty array rather than null.
 */
package com.garnolor.rdm.manager.config.diagrams;

public class RdmDiagramsConfig {

    private boolean showInternalERDiagram = false;

    private RdmDiagramTypeConfig[] diagramTypes = new RdmDiagramTypeConfig[0];

    public RdmDiagramTypeConfig[] getDiagramTypes() {
        return diagramTypes;
    }

    public void setDiagramTypes(RdmDiagramTypeConfig[] diagrams) {
        this.diagramTypes = diagrams;
    }

    public boolean isShowInternalERDiagram() {
        return showInternalERDiagram;
    }

    public void setShowInternalERDiagram(boolean showInternalERDiagram) {
        this.showInternalERDiagram = showInternalERDiagram;
    }
}
