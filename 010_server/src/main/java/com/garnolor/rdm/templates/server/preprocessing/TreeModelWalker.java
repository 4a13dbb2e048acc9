/*
 * Rebuilds a tree in a depth-first walk. Each source node is passed with the current path to a
 * customizer, whose result becomes the value of a new node, and the walk then descends into the
 * source children below that node. The path is pushed on entry to a node and popped on exit, so
 * the customizer sees the path from the root to the node being visited. Without a customizer, the
 * values are copied unchanged.
 */
package com.garnolor.rdm.templates.server.preprocessing;

import com.garnolor.rdm.templates.server.preprocessing.customizers.ITreeCustomizer;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

public class TreeModelWalker<T> {

    /**
     * Default customizer; it reuses each source value, so the result consists of new tree nodes
     * holding the same values.
     */
    private ITreeCustomizer<T> COPY_CUSTOMIZER = (element,path) -> element.getElement();

    private TreeElement<T> root;
    private IElementPathResolver<T> pathResolver;

    public TreeModelWalker(TreeElement<T> root, IElementPathResolver<T> pathResolver) {
        this.root = root;
        this.pathResolver = pathResolver;
    }

    public TreeElement<T> walk(ITreeCustomizer<T> customizer, Path path) {
        if (customizer == null) {
            customizer = COPY_CUSTOMIZER;
        }

        return walkInternal(root, null, customizer, path, 0);
    }

    private TreeElement<T> walkInternal(TreeElement<T> sourceParent, TreeElement<T> buildParent, ITreeCustomizer<T> customizer, Path path, int index) {
        // Without a resolver, every segment is the tree node's class simple name, so siblings
        // differ only by the index pushed along with it.
        String sPath = pathResolver != null ? pathResolver.resolveElementPath(sourceParent.getElement(), index) : sourceParent.getClass().getSimpleName();
        path.push(sPath, index);

        // a null result drops the element together with its subtree
        T result = customizeInternal(sourceParent, customizer, path);
        if (result == null) {
            // Only a dropped root ends the walk with null; a dropped inner node leaves its parent
            // intact.
            if (buildParent == null) {
                path.pop();
                return null;
            }
        } else {
            TreeElement<T> childTree = new TreeElement<>(result);
            if (buildParent != null) {
                buildParent.addChild(childTree);
            } else {
                // At the root, buildParent becomes the new node so that the method returns the
                // rebuilt root; deeper calls return the parent they were given, which their
                // callers ignore.
                buildParent = childTree;
            }

            // idx restarts at 0 for each parent, which gives the resolver the 0-based sibling
            // positions.
            int idx = 0;
            for (TreeElement<T> child : sourceParent.getChildren()) {
                walkInternal(child, childTree, customizer, path, idx++);
            }
        }

        path.pop();
        return buildParent;
    }

    private T customizeInternal(TreeElement<T> source, ITreeCustomizer<T> customizer, Path path) {
        return customizer.customize(source, path);
    }

    public interface IElementPathResolver<T> {
        String resolveElementPath(T element, int index);
    }
}
