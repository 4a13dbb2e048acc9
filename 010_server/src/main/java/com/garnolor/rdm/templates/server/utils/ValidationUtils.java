/*
 * Helpers for template validation and customization messages. checkRelationEntitiesAccessible
 * checks the user's rights to a relation's target entity and to the relation itself, and reports
 * why a component is dropped. Other helpers read tag names from an element class's
 * TemplateBeanDescriptor annotation. makePrefixedMessage builds the "template [path]: message"
 * text that the reporting contexts use.
 */
package com.garnolor.rdm.templates.server.utils;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationUtils {



    /**
     * Returns true only when the descriptor exists, the user has rights to its target entity and
     * the user has rights to the relation. The first failing check decides the message and stops
     * the rest.
     */
    public static boolean checkRelationEntitiesAccessible(final String relationName, final IDataRelationDescriptor<String> descriptor, final ITemplateElementCustomizationContext context, final boolean mustExist) {

        if(descriptor == null) {
            // A missing descriptor always returns false, but it is reported as a warning only when
            // mustExist is set.
            if(mustExist) {
                context.warning("TCRowIterator from relation '"+relationName+"' cannot resolve rebasing entity, component disabled");
            }
            return false;
        }
        final String tgtEntity = descriptor.getToEntityName();
        if(!context.getDataContext().userHasEntityRights(tgtEntity)) {
            context.info(ValidationUtils.makeRelationErrorMessage(relationName,context.getDataContext().getUsername(),tgtEntity, null));
            return false;
        }
        // The LinkedHashMap keeps entries in insertion order, so the listed parts appear in the
        // order they were filled in.
        Map<String,List<String>> problems = new LinkedHashMap<>();
        if(!context.getDataContext().userHasRelationRights(descriptor,problems)) {
            context.info(ValidationUtils.makeRelationErrorMessage(relationName,context.getDataContext().getUsername(),tgtEntity, problems));
            return false;
        }
        return true;
    }

    private static String makeRelationErrorMessage(final String relationName, final String username, final String entity, final Map<String,List<String>> problematicFields) {
        // With no problem fields it reports a missing entity right. The doubled quotes are
        // MessageFormat's escape for a literal single quote.
        if(problematicFields ==null || problematicFields.size()==0) {
            return MessageFormat.format("Component using relation ''{0}'' was dropped (''{1}'' has no rights to entity ''{2}'')",relationName,username,entity);
        } else {
            final StringBuilder sb = new StringBuilder();
            // Each field is written as key.field and joined with commas. For example, {"Order":
            // ["amount", "date"]} gives "Order.amount,Order.date".
            for(Map.Entry<String,List<String>> entry: problematicFields.entrySet()) {
                for(String field: entry.getValue()) {
                    if(sb.length()>0) {
                        sb.append(",");
                    }
                    sb.append(entry.getKey()).append(".").append(field);
                }
            }
            return MessageFormat.format("Component using relation ''{0}'' was dropped, user ''{1}'' have no rights to the following parts [{2}]",relationName,username,sb.toString());
        }
    }



    public static String[] readTags(final ITemplateElement<?> el) {
        final TemplateBeanDescriptor desc = el.getClass().getAnnotation(TemplateBeanDescriptor.class);
        // Returns null when the element's class has no TemplateBeanDescriptor annotation.
        return desc!=null?desc.tag():null;
    }

    public static String readTagsAsString(final ITemplateElement<?> el, final String separator) {
        final String[] tags = readTags(el);
        if(tags == null) {
            // A class without the annotation is shown as "<unknown>" instead of failing.
            return "<unknown>";
        }
        return StringUtil.join(tags,separator);
    }

    public static String readFirstTag(final ITemplateElement<?> el) {
        final String[] tags = readTags(el);
        // Returns null both for a missing annotation and for an empty tag array.
        return tags!=null &&tags.length>0?tags[0]:null;
    }


    private static String makePrefixedMessage(String templatePath, String elementPath, String message) {
        final StringBuilder sb = new StringBuilder();
        sb.append(templatePath);
        // For example, template "t1", element path "a->b" and message "x" give "t1 [a->b]: x".
        // With a null element path the result is "t1: x".
        if(elementPath != null) {
            sb.append(" [").append(elementPath).append("]");
        }
        sb.append(": ");
        sb.append(message);
        return sb.toString();
    }

    public static String makePrefixedMessage(final ITemplateValidationContext context, final String message) {
        // Both public overloads read the same two accessors. They differ only in which context
        // interface they accept.
        return makePrefixedMessage(context.getTemplatePath(), context.getPath().getPath(), message);
    }

    public static String makePrefixedMessage(final ITemplateElementCustomizationContext context, final String message) {
        return makePrefixedMessage(context.getTemplatePath(), context.getPath().getPath(), message);
    }
}
