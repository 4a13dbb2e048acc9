/*
 * Tracks the position of the node being processed as a stack of names. Its text form is used to
 * prefix messages.
 */
package com.garnolor.rdm.templates.server.utils;

import com.garnolor.dqc.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Path {

    private List<String> elements = new ArrayList<>();

    public void push(final String element, final int index) {
        elements.add(element);
    }

    public String pop() {
        // Removes and returns the last name pushed, or null when the stack is empty.
        return elements.size()>0?elements.remove(elements.size()-1):null;
    }

    public String getPath() {
        // For example, after push("a",0) and push("b",1) this returns "a->b".
        return StringUtil.join(elements,"->");
    }
}
