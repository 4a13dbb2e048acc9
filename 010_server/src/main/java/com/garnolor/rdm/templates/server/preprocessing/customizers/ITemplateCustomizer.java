/*
 * Narrows the tree customizer to template element trees, so customizers share one signature for
 * template nodes.
 */
package com.garnolor.rdm.templates.server.preprocessing.customizers;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;

public interface ITemplateCustomizer extends ITreeCustomizer<ITemplateElement<? extends BaseTemplateConfigObjectTO>> {

}
