/*
 * Filters a template component's actions down to those the current user may run. It works on
 * copies and fills in a default enablement where a copy has none.
 * customizeHeaderBodyElementActions applies the same filter to both action arrays of a header/body
 * element, writing the results to a target object.
 */
package com.garnolor.rdm.templates.server.utils;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.to.templates.content.HeaderBodyContentObjectTO;
import com.garnolor.mdm.shared.to.templates.elements.TemplateComponentElementTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomizationUtils {

    /**
     * Returns a new array. It is empty when actions is null or every action is dropped.
     */
    public static TemplateComponentElementTO[] customizeActions(final String baseEntity, final TemplateComponentElementTO[] actions, final ITemplateElementCustomizationContext context) {
        final ITemplateDataCustomizationContext dataContext = context.getDataContext();
        final List<TemplateComponentElementTO> supportedActions = new ArrayList<>();
        if(actions != null) {
            for(final TemplateComponentElementTO action: actions) {
                final String tAction = StringUtil.trimToNull(action.getAction());
                // Actions whose name is null or blank after trimming are never rights-checked and
                // are always kept.
                if(tAction!=null && !dataContext.userHasAction(baseEntity, action.getAction())) {
                    context.info(MessageFormat.format("Dropping action ''{0}'' user has no rights",tAction));
                } else {
                    //defensive copy, the source action is left untouched
                    final TemplateComponentElementTO el = new TemplateComponentElementTO();
                    TemplateComponentElementTO.copyTo(action, el);
                    // An enablement already set on the source action takes precedence over the
                    // data context's default.
                    if(el.getEnablement() == null) {
                        el.setEnablement(dataContext.getDefaultActionEnablement(tAction));
                    }
                    supportedActions.add(el);
                }
            }
        }
        return supportedActions.toArray(new TemplateComponentElementTO[0]);
    }

    public static void customizeHeaderBodyElementActions(final String baseEntity, final HeaderBodyContentObjectTO src, final HeaderBodyContentObjectTO tgt, final ITemplateElementCustomizationContext context) {
        // Each target array is replaced only when the source has one, so a null source array
        // leaves the target's value as it was.
        if(src.getActions()!=null) {
            tgt.setActions(customizeActions(baseEntity, src.getActions(),context));
        }
        if(src.getHeader()!=null) {
            tgt.setHeader(customizeActions(baseEntity, src.getHeader(),context));
        }
    }
}
