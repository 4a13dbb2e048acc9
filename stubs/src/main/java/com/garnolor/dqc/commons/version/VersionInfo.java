// Replacement for the dqc-commons library type com.garnolor.dqc.commons.version.VersionInfo.
package com.garnolor.dqc.commons.version;

/**
 * A product version, kept as its build string (e.g. "1.0.0").
 */
public class VersionInfo {

    private final String buildString;

    public VersionInfo(String buildString) {
        this.buildString = buildString;
    }

    /**
     * @return the build string
     */
    @Override
    public String toString() {
        return buildString;
    }
}
