package com.garnolor.rdm.templates.server.manager;

import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal interface for managing state of known templates.
 * Methods for manipulation in business logic and front-based calls are separated.
 */
public interface ITemplatesManager<T extends IFilesystemContext> {

    // API for backend business logic

    List<TemplateModelPrototype> getTemplatesForSlot(TemplateContextType context, String slot);

    /**
     * Returns the prototypes that the filter's accept method admits; the filter is consulted once
     * per prototype.
     */
    List<TemplateModelPrototype> getTemplatesByFilter(ITemplateFilter filter);

    /**
     * Takes the same lookup arguments as hasTemplate, so the two can be used as a check followed
     * by a fetch.
     */
    TemplateModelPrototype findTemplate(String templateName, String slot, TemplateContextType context, TemplateParameterTO[] parameters);

    /**
     * TemplateEngine.findTemplate passes the result straight to the customizer, so this prototype
     * is what each per-user instance is built from.
     */
    TemplateModelPrototype resolveTemplateRequest(String templateId, TemplateRequestConfigTO request);

    Set<String> getTemplateDeclaredParameters(String templateName);

    /**
     * The parameters are the ones from the validation request and take the same form as in
     * findTemplate.
     */
    boolean hasTemplate(String templateName, String slot, TemplateContextType context, TemplateParameterTO[] validationRequestParameters);

    /**
     * Looks up by slot and context only, without a template name or parameters.
     */
    boolean hasGenericTemplate(String slot, TemplateContextType context);

    // API for FE

    void createGenericTemplatePrototype(String affectedEntity, String primaryAttribute, TemplateParameterTO[] parameters);

    // API for BE core configuration

    /**
     * Initializes manager with given filesystem and reads template definitions from configuration.
     *
     * @param filesystemContext
     *            context to read data
     *
     * @throws FilesystemException
     *             when filesystem read error occurs
     * @throws IOException
     *             when serialization error occurs
     */
    void initialize(T filesystemContext) throws FilesystemException, IOException;

    /**
     * Executes default validation on template model. {@link ITemplateValidationContextDataProvider} is used to supply extra information from context to translate
     * model references to physical objects and perform additional checks (e.g. template parameters).
     *
     * @param contextProvider
     *            provider of context data used during validation
     */
    void validate(ITemplateValidationContextDataProvider contextProvider);

    /**
     * TemplateEngine.getCssDefinitions hands this map to its callers unchanged.
     */
    Map<String, String> getCssDefinitions();

    /**
     * Interface for filter on templates
     */
    interface ITemplateFilter {

        /**
         * Returning true keeps the prototype in the result of getTemplatesByFilter.
         */
        boolean accept(TemplateModelPrototype prototype);

    }

    // reporting

    /**
     * Information about manager state
     */
    interface ITemplatesStateReport {

        /**
         * Possible states of manager.
         */
        enum State {

            /*
             * Not initialized
             */
            NOT_INITIALISED,

            /*
             * Initialized but empty
             */
            EMPTY,

            /*
             * Initialized but some templates are invalid
             */
            HAS_ERRORS,

            /*
             * Initialized and no error
             */
            OK
        }

        /**
         * Current state of manager
         *
         * @return state
         */
        State getState();

        /**
         * List if valid templates
         *
         * @return immutable list
         */
        List<TemplateModelPrototype> getValidTemplates();

        /**
         * List of invalid templates
         *
         * @return immutable list
         */
        List<TemplateModelPrototype> getInvalidTemplates();

        /**
         * List of skipped template (with error)
         *
         * @return immutable list
         */
        List<String> getSkippedTemplates();

        /**
         * @return setup date when this report has been created
         */
        Date getInitializedDate();

    }

    /**
     * Return current report about manager state
     *
     * @return state report
     */
    ITemplatesStateReport getStateReport();
}
