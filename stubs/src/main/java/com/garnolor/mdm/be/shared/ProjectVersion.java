// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.ProjectVersion.
package com.garnolor.mdm.be.shared;

/**
 * Base of a product's version description; subclasses give the text through toString.
 */
public abstract class ProjectVersion {

    protected ProjectVersion() {
    }
}
