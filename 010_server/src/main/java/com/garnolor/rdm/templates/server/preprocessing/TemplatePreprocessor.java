/*
 * Runs the generic tree preprocessing on template trees and supplies a path resolver that names
 * each node by its element's asPathElement value. Sibling positions are encoded in the name, so
 * repeated elements stay distinct in the path.
 */
package com.garnolor.rdm.templates.server.preprocessing;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.preprocessing.customizers.ITreeCustomizer;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.List;

public class TemplatePreprocessor extends TreePreprocessor<ITemplateElement<? extends BaseTemplateConfigObjectTO>> {

    public TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> preprocessTemplate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> source, List<ITreeCustomizer<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> customizerChain, Path path) {
        return super.preprocess(source, customizerChain, (element, index) -> {
            // siblings after the first get a 1-based "#n" suffix
            String postfix = "";
            if (index > 0) {
                postfix = "#" + (index + 1);
            }
            return element.asPathElement() + postfix;
        }, path);
    }


}
