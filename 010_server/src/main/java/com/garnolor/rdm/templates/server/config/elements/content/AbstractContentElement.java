/*
 * Shared base for content elements: by default each is applicable, it rewrites its path-annotated
 * string fields against a filesystem, and it builds customized copies of its bean. processPaths
 * walks the bean's declared fields by reflection and replaces each non-blank String field marked
 * TemplatePath with a path combined from the parent name. createCustomizedBean clones the bean and
 * sets on the clone actions customized for the data context's home entity. Subclasses call it from
 * customize and wrap the copy in a new element of their own type.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.shared.template.TemplatePath;
import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.AbstractTemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.CustomizationUtils;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.lang.reflect.Field;

/**
 * Abstract content element.
 *
 * @param <T> type of mapped bean
 */
public abstract class AbstractContentElement<T extends BaseContentObjectTO> extends AbstractTemplateElement<T> implements ITemplateContentElement<T> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    protected AbstractContentElement(T config) {
        super(config);
    }

    /**
     * Returns true whatever the tree position or user; the row grid and row iterator override this
     * to check relation access.
     */
    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // all content elements are applicable by default
        return true;
    }

    @Override
    public void processPaths(IFilesystem<?> filesystem, String parentName) {
        T bean = getConfigBean();
        // getDeclaredFields covers only fields declared on the bean's runtime class, so annotated
        // fields inherited from a superclass are not rewritten.
        Field[] fields = bean.getClass().getDeclaredFields();
        for (Field f : fields) {
            // Only String fields carrying TemplatePath are touched; an annotated field of any
            // other type is skipped.
            if (f.getAnnotation(TemplatePath.class) != null && f.getType() == String.class) {
                boolean lock = false;
                // Access is opened only when the field was not already accessible, and the finally
                // block closes it again in that case, so the field's accessibility ends as it was
                // found.
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                    lock = true;
                }
                try {
                    String value = StringUtil.trimToNull((String) f.get(bean));
                    // A value that trims to null leaves the field unchanged; otherwise the trimmed
                    // value is combined and written back.
                    if (value != null) {
                        // With a parent name the value is first prefixed with "../", e.g.
                        // parentName "a/b.xml" and value "img.png" call combinePath("a/b.xml",
                        // "../img.png"); with a null parent the value is passed as is.
                        if (parentName != null) {
                            value = "../" + value;
                        }
                        String absValue = filesystem.combinePath(parentName, value);
                        f.set(bean, absValue);
                    }
                } catch (IllegalAccessException e) {
                    // A reflective access failure aborts the whole pass as an unchecked exception
                    // carrying the cause.
                    throw new WrappingRuntimeException("Cannot update template paths on configuration objects", e);
                } finally {
                    if (lock) {
                        f.setAccessible(false);
                    }
                }
            }
        }
    }

    /**
     * Clones the configuration bean and gives the clone, not the original, the actions customized
     * for the home entity of the context's data context.
     */
    protected T createCustomizedBean(ITemplateElementCustomizationContext context) {
        try {
            T out = (T) ObjectUtils.cloneBean(getConfigBean());

            // Actions are read from the original bean and the customized result is set on the
            // clone.
            out.setActions(CustomizationUtils.customizeActions(
                    context.getDataContext().getHomeEntity(), bean.getActions(), context));

            return out;
        } catch (ReflectionException e) {
            // Cloning failures surface as unchecked exceptions.
            throw new WrappingRuntimeException(e);
        }
    }
}
