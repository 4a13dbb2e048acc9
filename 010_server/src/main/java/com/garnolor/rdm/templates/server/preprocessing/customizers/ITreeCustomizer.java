/*
 * Transforms one tree node at a given path into a value of the node's type.
 */
package com.garnolor.rdm.templates.server.preprocessing.customizers;

import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

public interface ITreeCustomizer<T> {

    T customize(TreeElement<T> element, Path path);
}
