/*
 * Lists the three kinds of template element: component, content and layout.
 */
package com.garnolor.rdm.templates.server;

public enum TemplateElementType {

    COMPONENT, CONTENT, LAYOUT
}
