/*
 * Exports a template model instance as a transfer object. It copies the model's name, checksum,
 * slot options, parameter names and content tree, plus the instance key and group-driving fields.
 * The content tree is converted recursively, so each output node carries its element's config bean
 * and an array of converted children in the same order.
 */
package com.garnolor.rdm.templates.server.serializer;

import com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateParameterDeclarationTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TreeElementTO;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TOTemplateModelExporter implements ITemplateModelExporter<TemplateConfigModelTO> {

    @Override
    public TemplateConfigModelTO export(final TemplateModelInstance instance) {
        // A null instance or an instance whose prototype has no model yields null rather than a
        // partial object.
        if(instance == null || instance.getPrototype().getModel() == null) {
            return null;
        }
        final TemplateModel model = instance.getPrototype().getModel();

        final TemplateConfigModelTO out = new TemplateConfigModelTO();
        out.setTemplateName(model.getName());
        out.setChecksum(model.getChecksum());
        out.setOptions(exportOptions(model.getSlotOptions()));
        out.setParameters(exportParameters(model.getParameterDeclarations()));
        out.setContent(exportContent(model.getRoot()));
        out.setInstanceId(instance.getKey());

        final Set<String> groupDrivingFields = instance.getGroupDrivingFields();
        // The set becomes an array in its iteration order; an empty set gives an empty array.
        out.setGroupDrivingFields(groupDrivingFields.toArray(new String[0]));
        return out;
    }

    private TreeElementTO exportContent(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element) {
        // The root node is created here and then filled by exportContentNode.
        final TreeElementTO root = new TreeElementTO();
        exportContentNode(root, element);
        return root;
    }

    private void exportContentNode(final TreeElementTO to, final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element) {
        to.setElement(element.getElement().getConfigBean());
        final List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> children = element.getChildren();
        // The array is sized to the child count, so a leaf gets an empty array, not null.
        final TreeElementTO[] childOut = new TreeElementTO[children.size()];
        for(int i = 0; i < children.size(); i++) {
            childOut[i] = new TreeElementTO();
            exportContentNode(childOut[i], children.get(i));
        }
        to.setChildren(childOut);
    }

    /**
     * Only parameter names are exported, one declaration each, in the order the declared set
     * iterates.
     */
    private List<TemplateParameterDeclarationTO> exportParameters(final TemplateModel.TemplateParameterDeclarations params) {
        final Set<String> pars = params.getDeclaredParameters();
        final List<TemplateParameterDeclarationTO> out = new ArrayList<>();
        for(final String par: pars) {
            final TemplateParameterDeclarationTO dTO = new TemplateParameterDeclarationTO();
            dTO.setName(par);
            out.add(dTO);
        }
        return out;
    }

    private Map<String,String> exportOptions(final TemplateModel.TemplateSlotOptions options) {
        return options.getOptions();
    }



}
