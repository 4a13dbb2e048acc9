// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.layout.TLPanelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.layout;

import com.garnolor.mdm.shared.to.templates.BaseContentContainerTO;

/**
 * A panel (tags div, panel, content); position and size are unit strings such as 10px.
 */
public class TLPanelTO extends BaseContentContainerTO {

    private static final long serialVersionUID = 1L;

    private String left;

    private String right;

    private String width;

    private String top;

    private String bottom;

    private String height;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
