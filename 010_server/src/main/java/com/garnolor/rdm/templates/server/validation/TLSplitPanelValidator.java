/*
 * Checks the children of a split layout. There should be exactly two children, one of them a split
 * master. Each split detail met before the master must have a default size that UnitParser
 * accepts, and any child that is neither master nor detail is reported as invalid. The scan stops
 * at the first master, and a missing master is reported after the loop.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.UnitParser;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TLSplitDetailTO;
import com.garnolor.mdm.shared.to.templates.layout.TLSplitMasterTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.List;

/**
 * Validator for split panels (child tags could only be split tags).
 */
public class TLSplitPanelValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> children = object.getChildren();
        // A wrong count is reported but does not return, so the children are still scanned; three
        // children give a count error and possibly more.
        if (children == null || children.size() != 2) {
            context.error("splitLayout in template " + templateName + " defines invalid number of children (" + children.size() + "), " + "splitLayout is required to have just 2 children");
        }
        boolean masterFound = false;
        for (TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> o : children) {
            ITemplateElement<? extends BaseTemplateConfigObjectTO> element = o.getElement();
            BaseTemplateConfigObjectTO bean = element.getConfigBean();
            // Order matters: with [master, detail] the detail is never parsed, while with [detail,
            // master] it is.
            if (bean instanceof TLSplitMasterTO) {
                masterFound = true;
                // the remaining children are not checked once the master is found
                break;
            } else if (bean instanceof TLSplitDetailTO) {
                TLSplitDetailTO detail = (TLSplitDetailTO) bean;
                // A blank size is trimmed to null and passed to UnitParser as is; only a
                // NumberFormatException is turned into an error.
                String defSize = StringUtil.trimToNull(detail.getDefaultSize());
                try {
                    UnitParser.parse(defSize);
                } catch (NumberFormatException e) {
                    context.error("Problem parsing default size value ('" + defSize + "')for splitter in template '" + templateName + "'");
                }

            } else {
                context.error("Invalid element defined in the splitPanel: " + element.getClass().getSimpleName() + ". splitPanel may contain only tabs.");

            }
        }
        // Reported in addition to any count or element errors above.
        if (!masterFound) {
            context.error("splitLayout in template " + templateName + " is missing splitMaster definition tag");
        }
    }
}
