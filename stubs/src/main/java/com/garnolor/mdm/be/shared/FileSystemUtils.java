// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.FileSystemUtils.
package com.garnolor.mdm.be.shared;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Helpers for the '/'-separated item paths of the configuration file systems.
 */
public final class FileSystemUtils {

    private FileSystemUtils() {
    }

    /**
     * Canonical form of a path: '\' becomes '/', empty and "." segments are dropped, ".." removes
     * the segment before it, and there is no leading or trailing '/'. For example
     * "\\a\\.\\b//../c.xml" gives "a/c.xml". Null gives null.
     */
    public static String canonalize(String path) {
        if (path == null) {
            return null;
        }
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (!segments.isEmpty() && !"..".equals(segments.peekLast())) {
                    segments.removeLast();
                    continue;
                }
            }
            segments.addLast(segment);
        }
        return String.join("/", segments);
    }

    /**
     * Joins a directory and a name with '/' and canonicalizes the result. A null or empty
     * directory gives the name alone; a null name gives the directory.
     */
    public static String combine(String directory, String name) {
        if (directory == null || directory.isEmpty()) {
            return canonalize(name);
        }
        if (name == null) {
            return canonalize(directory);
        }
        return canonalize(directory + "/" + name);
    }
}
