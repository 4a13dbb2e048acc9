/*
 * Picks where configuration is stored from a definition string's prefix. fromString matches
 * prefixes case-insensitively, and getSuffixData removes the prefix length to leave the location
 * data.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.dqc.commons.util.AssertUtil;

public enum RdmConfigurationRepositoryType {

    DATABASE("database"),

    FILE("file://");

    private String prefix;

    private RdmConfigurationRepositoryType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffixData(String definition) {
        AssertUtil.assertNotNull(definition, "Null definition");
        return definition.substring(prefix.length());
    }

    /**
     * A null input returns null, while an unmatched prefix throws IllegalStateException; DATABASE
     * is tested before FILE.
     */
    public static RdmConfigurationRepositoryType fromString(String s) {
        if (s == null) {
            return null;
        }
        if (s.toLowerCase().startsWith(DATABASE.prefix)) {
            return DATABASE;
        }
        if (s.toLowerCase().startsWith(FILE.prefix)) {
            return FILE;
        }
        throw new IllegalStateException("Unsupported configuration repository type");
    }
}
