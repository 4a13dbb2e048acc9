// Stand-in of the plan engine's PathContext: the path of a property inside a step configuration,
// which validation messages point at. The engine itself is not part of this project.
package com.garnolor.dqc.model.validation;

/**
 * Immutable property path such as "/data[2]/columns[0]": the add methods return a new path and
 * leave this one as it is. The empty path (the step itself) prints as "".
 */
public final class PathContext {

    private final String path;

    public PathContext() {
        this("");
    }

    private PathContext(String path) {
        this.path = path;
    }

    /**
     * @return this path followed by the property
     */
    public PathContext addProperty(String property) {
        return new PathContext(path + "/" + property);
    }

    /**
     * @return this path followed by an index into the array property it ends with
     */
    public PathContext addIndex(int index) {
        return new PathContext(path + "[" + index + "]");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathContext && ((PathContext) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
