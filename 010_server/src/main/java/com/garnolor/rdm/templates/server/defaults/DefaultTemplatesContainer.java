/*
 * Parses a fixed list of template resources once, when the class is initialized, and keeps the
 * resulting models in a singleton for lookup. The static block fills the list through a private
 * context that reads each file from the classpath next to the nested context class and aborts on
 * the first reported error. findTemplate then scans the models in resource order and returns the
 * first whose slot and context type fit the request.
 */
package com.garnolor.rdm.templates.server.defaults;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.gwt.GwtStringUtil;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.TemplateConfigParser;
import com.garnolor.rdm.templates.server.config.TemplateModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Container of some basic templates
 *
 */
public class DefaultTemplatesContainer {

    private static final DefaultTemplatesContainer INSTANCE = new DefaultTemplatesContainer();

    private static final String[] TEMPLATES = {"field.tmpl", "row.tmpl"};
    private static final String LOCATION_PREFIX = "";

    private List<TemplateModel> list = new ArrayList<>();

    static {
        // Static initializers run in textual order, so this block must stay below TEMPLATES;
        // placed above it, load would iterate a null array. Any exception thrown here fails class
        // initialization.
        INSTANCE.load();
    }

    private DefaultTemplatesContainer() {

    }

    /**
     * Each name is parsed in array order, so the list order equals TEMPLATES order, which decides
     * precedence in findTemplate.
     */
    private void load() {
        ITemplateConfigurationProcessingContext tc = new DefaultTemplatesContext();
        try {
            for (String template : TEMPLATES) {
                TemplateModel cm = TemplateConfigParser.parse(template, tc);
                list.add(cm);
            }
        } catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    public static DefaultTemplatesContainer get() {
        return INSTANCE;
    }

    private static class DefaultTemplatesContext implements ITemplateConfigurationProcessingContext {

        boolean valid = true;

        @Override
        public InputStream getContent(String fileName) {
            // With an empty prefix the name is relative, so it resolves against the package of
            // this nested class.
            return getClass().getResourceAsStream(LOCATION_PREFIX + fileName);
        }

        @Override
        public void error(String message, Throwable t) {
            // The flag is cleared before throwing, so parsing stops at the first error.
            valid = false;
            throw new WrappingRuntimeException(message, t);
        }

        @Override
        public void warning(String message) {
            System.out.println(message);

        }

        @Override
        public boolean isValid() {
            return valid;
        }

    }

    /**
     * Find template by support context type and slot
     */
    public TemplateModel findTemplate(TemplateContextType context, String slot) {
        for (TemplateModel model : list) {
            TemplateModel.TemplateMappingsModel m = model.getMappings();
            if (m.getSlot() != null
                    && GwtStringUtil.trimToNull(m.getSlot()) != null
                    && !slot.equalsIgnoreCase(m.getSlot())) {
                continue;
            }
            if (context != null
                    && !context.equals(m.getContextType())) {
                continue;
            }
            return model;
        }
        return null; // not found
    }
}
