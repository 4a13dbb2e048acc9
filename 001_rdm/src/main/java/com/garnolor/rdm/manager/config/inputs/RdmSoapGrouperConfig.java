/*
 * Configures a SOAP-backed grouper from two SOAP actions, a display name and group and
 * representants names, with connection details inherited from RdmAbstractSoapConfig1.
 * createGrouper returns a creator, and each call to that creator makes two downloaders through the
 * inherited createDownloader and then a new RdmSoapGrouper that keeps a reference to this config.
 * The creator reads the fields only when it runs, so setters called after createGrouper but before
 * the creator is invoked still change the grouper it produces.
 */
package com.garnolor.rdm.manager.config.inputs;

import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.inputs.RdmSoapGrouper;
import com.garnolor.rdm.manager.validations.RdmAbstractSoapConfig1;
import com.garnolor.rdm.soap.RdmSoapDownloader;

public class RdmSoapGrouperConfig extends RdmAbstractSoapConfig1 implements IRdmGrouperConfig  {
    private String grouperSoapAction;
    private String representantsSoapAction;

    private String representantsName;
    private String name;
    private String groupName;

    public String getRepresentantsName() {
        return representantsName;
    }

    public void setRepresentantsName(String representantsName) {
        this.representantsName = representantsName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGrouperSoapAction() {
        return grouperSoapAction;
    }

    public void setGrouperSoapAction(final String grouperSoapAction) {
        this.grouperSoapAction = grouperSoapAction;
    }

    public String getRepresentantsSoapAction() {
        return representantsSoapAction;
    }

    public void setRepresentantsSoapAction(final String representantsSoapAction) {
        this.representantsSoapAction = representantsSoapAction;
    }

    @Override
    public IRdmGrouperCreator createGrouper() {
        // The anonymous creator captures this config itself rather than copies of its fields, and
        // each invocation asks for one downloader per SOAP action.
        return new IRdmGrouperCreator() {
            @Override
            public IRdmGrouper createGrouper() {
                return new RdmSoapGrouper(
                        createGrouperDownloader(),
                        createRepresentantsDownloader(),
                        RdmSoapGrouperConfig.this
                );
            }
        };
    }


    /**
     * Both helpers pass null for the two remaining createDownloader arguments, so the only
     * difference between the two downloaders is the SOAP action.
     */
    private RdmSoapDownloader createGrouperDownloader() {
        return this.createDownloader(grouperSoapAction, null, null);
    }

    private RdmSoapDownloader createRepresentantsDownloader() {
        return this.createDownloader(representantsSoapAction, null, null);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
