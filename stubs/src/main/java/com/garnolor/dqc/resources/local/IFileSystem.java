// Stand-in of the plan engine's IFileSystem (the local file system a process works in); the
// engine itself is not part of this project.
package com.garnolor.dqc.resources.local;

/**
 * Local file system of a process.
 */
public interface IFileSystem {
}
