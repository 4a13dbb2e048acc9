// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import com.garnolor.mdm.shared.to.templates.content.TreeElementTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A customized template instance as exported to the client.
 */
public class TemplateConfigModelTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;

    private String checksum;

    private Map<String, String> options;

    private List<TemplateParameterDeclarationTO> parameters;

    private TreeElementTO content;

    private String instanceId;

    private String[] groupDrivingFields;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public List<TemplateParameterDeclarationTO> getParameters() {
        return parameters;
    }

    public void setParameters(List<TemplateParameterDeclarationTO> parameters) {
        this.parameters = parameters;
    }

    public TreeElementTO getContent() {
        return content;
    }

    public void setContent(TreeElementTO content) {
        this.content = content;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String[] getGroupDrivingFields() {
        return groupDrivingFields;
    }

    public void setGroupDrivingFields(String[] groupDrivingFields) {
        this.groupDrivingFields = groupDrivingFields;
    }
}
