// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.BaseContentContainerTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Layout that holds content elements; the content beans inside refer to it by its unique id
 * (their layout id).
 */
public class BaseContentContainerTO extends BaseLayoutObjectTO {

    private static final long serialVersionUID = 1L;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private String uniqueId;

    /**
     * When not set, the unique id becomes the configured id or, without one, a generated
     * "layout&lt;n&gt;"; it keeps that value from then on.
     */
    public String getUniqueId() {
        if (uniqueId == null) {
            uniqueId = getId() != null ? getId() : "layout" + SEQUENCE.incrementAndGet();
        }
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
