/*
 * Loads two default template definitions from class-path resources once, while the class
 * initializes, and serves them through one shared instance. The static block parses each name in
 * TEMPLATES with TemplateConfigParser. It uses a private context that resolves file names under
 * data/ and turns parser errors into unchecked exceptions. findTemplate scans the parsed models in
 * load order and returns the first one whose slot and context type match.
 */
package com.garnolor.rdm.defaultTemplates;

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

public class DefaultTemplatesContainer {

    private static final DefaultTemplatesContainer INSTANCE = new DefaultTemplatesContainer();

    private static final String TEMPLATES[] = new String[]{"field.tmpl", "row.tmpl"};
    private static final String LOCATION_PREFIX = "data/";

    static {
        INSTANCE.load();
    }

    private List<TemplateModel> list = new ArrayList<>();

    private DefaultTemplatesContainer() {
    }

    private void load() {
        ITemplateConfigurationProcessingContext context = new DefaultTemplatesContext();
        try {
            for (String template : TEMPLATES) {
                TemplateModel templateModel = TemplateConfigParser.parse(template, context);
                list.add(templateModel);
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
        public InputStream getContent(final String fileName) {
            // The name is relative, so it resolves against this class's package; a missing file
            // yields null rather than an exception.
            return this.getClass().getResourceAsStream(LOCATION_PREFIX + fileName);
        }

        @Override
        public void error(final String message, final Throwable cause) {
            valid = false;
            throw new WrappingRuntimeException(message, cause);
        }

        @Override
        public void warning(final String message) {
            System.out.println(message);
        }

        @Override
        public boolean isValid() {
            return valid;
        }

    }

    /**
     * A mapping with a null or blank slot accepts any slot; otherwise slot must equal it ignoring
     * case, so slot must be non-null while such a mapping exists. A null context accepts any
     * context type. For example, slot "ROW" passes against a mapping slot of "row". The method
     * returns null when no model matches.
     */
    public TemplateModel findTemplate(final TemplateContextType context, final String slot) {
        for (TemplateModel model : list) {
            final TemplateModel.TemplateMappingsModel mappings = model.getMappings();

            if (mappings.getSlot() != null && GwtStringUtil.trimToNull(mappings.getSlot()) != null) {
                if (!slot.equalsIgnoreCase(mappings.getSlot())) {
                    continue;
                }
            }

            if (context != null && !context.equals(mappings.getContextType())) {
                continue;
            }
            return model;

        }
        return null;
    }



}
