/*
 * Supplies RDM URL credentials per run from a parameters input rather than from fixed values: the
 * username and password properties hold names of string columns on the "parameters" endpoint.
 * createInstance returns an anonymous instance that reads one parameters row, asks the step to
 * complete its URL, reads the two named columns from that row and replaces the URL's auth config
 * with the resulting pair. The returned Messenger carries both the rewritten URL resource and the
 * record, so the caller gets the row it was built from.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.auth.AuthUtil;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;

import java.io.IOException;
import java.util.Collection;

/**
 * Password configuration determined by stream.
 */
public class RdmUrlParametersConfig extends AbstractRdmUrlConfig
{
    /**
     * Name of the parameters column that holds the user name, not the user name itself; it is
     * resolved against each row in processOneRowInput.
     */
    private String username;
    /**
     * Name of the parameters column that holds the password, resolved the same way as username.
     */
    private String password;

    @Required
    @Column(expectedColumnTypes = DataTypeEnum.STRING, sourceName = "parameters")
    @DisplayPriority(priority = 30)
    @DisplayName("rdm.username_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    @Required
    @Column(expectedColumnTypes = DataTypeEnum.STRING, sourceName = "parameters")
    @DisplayPriority(priority = 35)
    @DisplayName("rdm.password_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public IRdmUrlConfigInstance createInstance(final EndPoint parametersEndPoint, final boolean parametersMandatory, final RdmAbstractStep step)
    {
        return new AbstractRdmUrlConfigInstance(this, parametersEndPoint)
        {
            @Override
            public Messenger processOneRowInput(final IUrlResourceSupport urlResourceSupport, final IQueueOutputEndpoint parametersQ, final IRecordFormat parametersFormat) throws
                    InterruptedException, IOException
            {
                // The record must be fetched first because both bindings below read their values
                // from it.
                final IRecord foundRec = processOneRowInput(parametersQ, parametersFormat);
                final IUrlResource urlResource = step.completeUrl(urlResourceSupport);

                // Bindings are built on every call from the column names stored on the enclosing
                // config, so renaming a column in the configuration takes effect without
                // rebuilding the instance.
                final String usernameValue = parametersFormat.createStringBinding(RdmUrlParametersConfig.this.username, AccessMode.READ).getString(foundRec);
                final String passwordValue = parametersFormat.createStringBinding(RdmUrlParametersConfig.this.password, AccessMode.READ).getString(foundRec);

                // The resource returned by changeAuthConfig, carrying the row's credentials, is
                // what the caller receives, paired with the same record.
                return new IRdmUrlConfigInstance.Messenger(urlResource.changeAuthConfig(AuthUtil.getAuthConfig(usernameValue, passwordValue)), foundRec);
            }

            @Override
            public boolean hasParametersEndPoint()
            {
                return true;
            }

            @Override
            public EndPoint[] getEndPoints(final EndPoint... endPoints)
            {
                // Delegates with the flag set to true, consistent with hasParametersEndPoint
                // always answering true.
                return getEndPoints(true, endPoints);
            }

            @Override
            public EndPoint[] getEndPoints(final Collection<EndPoint> endPoints)
            {
                return getEndPoints(true, endPoints);
            }
        };
    }


}
