/*
 * Checks each ${...} placeholder in a row label's data format. A key is accepted when it is a
 * declared template parameter or a field of the base entity; any other key is reported as an
 * error. A ReplacementProcessor scans the format with a regex matcher and calls back once per key.
 * The callback always returns null, so only its error reporting matters and the evaluated result
 * is discarded.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.be.shared.match.RegexMatcher;
import com.garnolor.mdm.shared.IMatcher;
import com.garnolor.mdm.shared.ReplacementProcessor;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowLabelTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.Set;

/**
 * Rowlabel validator. Checks that datamapping in rowlabel.dataFormat refers to the properly name. Valid names are named defined in user
 * parameters (template.mappings) or user entity fields.
 */
public class TCRowLabelValidator implements IElementValidator {

    private final ReplacementProcessor processor;
    private IMatcher matcher = new RegexMatcher();

    public TCRowLabelValidator() {
        // Placeholders are delimited by "${" and "}", so a format like "${name} (${code})" yields
        // the keys name and code.
        processor = new ReplacementProcessor("${", "}");
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        TCRowLabelTO cfg = (TCRowLabelTO) object.getElement().getConfigBean();
        String format = cfg.getDataFormat();
        Set<String> params = context.getParameterDeclarations().getDeclaredParameters();
        processor.evaluate(format, matcher, key -> {
            IDataEntityDescriptor<String> eDesc = context.getBaseEntity();
            // Without a base entity no key can be checked against fields, so every key is accepted
            // silently.
            if (eDesc == null) {
                return null;
            }
            String entity = eDesc.getName();
            // Parameters are checked before entity fields. If params is null, only entity fields
            // can make a key valid.
            if (params != null && params.contains(key)) {
                return null;
            }
            if (context.hasEntityField(entity, key)) {
                return null;
            } else {
                context.error("Error in template: '" + templateName + ", rowLabel.dataFormat='" + format + "': entity '" + entity + ", problem mapping field '" + key + "'. " + "It does not represent entity field nor template parameter.");
            }
            return null;
        });
    }

}
