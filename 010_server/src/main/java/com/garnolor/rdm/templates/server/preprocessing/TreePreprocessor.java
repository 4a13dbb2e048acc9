/*
 * Applies a chain of customizers in list order, each one walking the tree produced by the previous
 * one with the same resolver and Path; the pushes and pops of each walk balance, so the Path can
 * be shared. If any customizer drops the root, the chain stops and null is returned. An empty
 * chain returns the source tree itself.
 */
package com.garnolor.rdm.templates.server.preprocessing;

import com.garnolor.rdm.templates.server.preprocessing.customizers.ITreeCustomizer;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.List;

public class TreePreprocessor<T> {

    public TreeElement<T> preprocess(TreeElement<T> source, List<ITreeCustomizer<T>> customizerChain, TreeModelWalker.IElementPathResolver<T> pathResolver, Path path) {
        TreeElement<T> te = source;
        for (ITreeCustomizer<T> customizer : customizerChain) {
            TreeModelWalker<T> walker = new TreeModelWalker<>(te, pathResolver);
            te = walker.walk(customizer, path);
            if (te == null) {
                break;
            }
        }

        return te;
    }

}
