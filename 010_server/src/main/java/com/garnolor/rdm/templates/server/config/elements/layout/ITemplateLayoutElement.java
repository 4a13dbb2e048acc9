package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;

/**
 * Common interface for layout elements.
 *
 * @param <T> final element configuration
 */
public interface ITemplateLayoutElement<T extends BaseLayoutObjectTO> extends ITemplateElement<T> {

}
