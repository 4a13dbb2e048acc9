package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;

import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Common class for RDM steps.
 */
public abstract class RdmAbstractStep extends ComplexStepConfigBase {

    /**
     * url path name of the step
     */
    protected String stepUrlName;
    private String url;

    private RdmUrlParametersConfig credentials;


    /**
     * @param name name of the step
     * @param stepUrlName
     *            url name of step used in RDM request
     */
    protected RdmAbstractStep(String name, String stepUrlName) {
        super(name);
        this.stepUrlName = stepUrlName;
    }

    /**
     * Get URL of step input.
     *
     * @return url path
     */
    @Server
    @SupportedAuthentications({"none", "basic", "internaljwt"})
    @Required
    @DisplayName("rdm.url_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    @DisplayPriority(priority = 2)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null when no URL resource has the configured name; otherwise the result is the
     * resource plus the steps path.
     */
    public IUrlResource completeUrl(IUrlResourceSupport urlResourceSupport) throws MalformedURLException {
        final IUrlResource urlResource = urlResourceSupport.getUrlByName(url);
        if (urlResource == null) {
            return null;
        }

        final String resource = urlResource.getUrl();
        // Avoids a double or missing slash. A resource ending in "rdm" gets "/steps/finishProcess"
        // appended, while one ending in "rdm/" gets "steps/finishProcess".
        final String stepsUrl = resource.endsWith("/") ? "steps/" : "/steps/";

        return urlResource.appendUrl(stepsUrl + stepUrlName);
    }

    /**
     * Get url parameters configuration
     *
     * @return url parameters configuration
     */
    @DisplayName("rdm.credentials")
    @PropertyCategory(value = "propertyCategory.general", priority = 10)
    @DisplayPriority(priority = 10)
    public RdmUrlParametersConfig getCredentials() {
        return credentials;
    }

    /**
     * Set url parameters configuration.
     *
     * @param url url parameters configuration
     */
    public void setCredentials(RdmUrlParametersConfig url) {
        credentials = url;
    }

    /**
     * @see ComplexStepConfigBase#validateStep(IValidationContext)
     */
    @Override
    protected void validateStep(IValidationContext vma) {
        super.validateStep(vma);

        // The completed URL is discarded; this call only checks for a malformed URL. An unknown
        // URL name returns null and adds no message here.
        try {
            completeUrl(vma.getValidateContext().getModelContext().getContributedSupport(IUrlResourceSupport.class));
        } catch (final MalformedURLException e) {
            vma.addMessage(Severity.ERROR, "rdm.server.error.malformedurl", new String[]{e.getMessage()},
                    new PathContext().addProperty("url"));
        }
    }

    /**
     * Complete endpoints.
     *
     * @param endPoints endpoints to expand
     * @return completed endpoints
     */
    protected EndPoint[] getEndpoints(Collection<EndPoint> endPoints) {
        // With no URL config instance, the step's own endpoints are returned unchanged.
        final IRdmUrlConfigInstance urlInstance = getInstance();
        if (urlInstance == null) {
            return endPoints.toArray(new EndPoint[0]);
        }
        return urlInstance.getEndPoints(endPoints);
    }

    /**
     * Complete endpoints.
     *
     * @param endPoints endpoints to expand
     * @return completed endpoints
     */
    protected EndPoint[] getEndpointsArr(EndPoint... endPoints) {
        final IRdmUrlConfigInstance urlInstance = getInstance();
        if (urlInstance == null) {
            return endPoints;
        }
        return urlInstance.getEndPoints(endPoints);
    }

    /**
     * Compute proper instance for this step.
     *
     * @return proper instance for the step
     */
    protected abstract IRdmUrlConfigInstance getInstance();

    /**
     * Get instance or create new one.
     *
     * @param parameters          parameters endpoint
     * @param parametersMandatory are the parameters mandatory?
     * @return proper instance
     */
    protected IRdmUrlConfigInstance getInstance(EndPoint parameters, boolean parametersMandatory) {
        // With no credentials configured, a default RdmUrlConfig is used. This runs on every
        // getInstance() call, including each getEndpoints.
        if (credentials == null) {
            return new RdmUrlConfig().createInstance(parameters, parametersMandatory, this);
        }
        return credentials.createInstance(parameters, parametersMandatory, this);
    }
}
