// Replacement for the mdm-shared library type com.garnolor.mdm.shared.template.ITemplateConstants.
package com.garnolor.mdm.shared.template;

import java.util.Set;

/**
 * Constants of the template layer.
 */
public interface ITemplateConstants {

    /**
     * Names of the client slots a template can fill.
     */
    Set<String> SLOTS = Set.of("DATA_ROW_DETAIL_TAB");
}
