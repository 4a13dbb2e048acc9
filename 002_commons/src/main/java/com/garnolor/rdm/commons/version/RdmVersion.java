/*
 * Builds one shared version string for this module from the plugin's reported version. The
 * constructor reads that version first, then joins the set of known versions with "|" to form the
 * RDM part. toString puts the plugin version in front of that part. buildVersionFromProperties and
 * safeAppend format per-project property sets, and listResources walks every classpath resource
 * matching a name.
 */
package com.garnolor.rdm.commons.version;

import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.mdm.be.shared.ProjectVersion;
import com.garnolor.mdm.gwt.GwtIterableUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RdmVersion extends ProjectVersion {

    private final String rdmVersion;
    private final VersionInfo pluginVersion;
    
    /**
     * Created eagerly when the class loads, so PluginConfiguration must already be usable at that
     * point.
     */
    private static final RdmVersion INSTANCE = new RdmVersion();
    
    private interface IResourceUrlVisitor {
        void visit(URL url);
    }
    
    private RdmVersion() {
        super();
        // Must stay before resolveFromCustomFiles, which reads pluginVersion; swapping the two
        // would dereference a null field.
        pluginVersion = PluginConfiguration.getInstance().getPurityVersion();
        final String version = resolveFromCustomFiles();
        rdmVersion = version;
    }
    
    private String  resolveFromCustomFiles() {
        // A set drops duplicate version strings before they are joined.
        Set<String> versions = new HashSet<>();
        versions.add(pluginVersion.toString());

        StringBuilder b = new StringBuilder();
        GwtIterableUtils.appendJoinCollection(b, versions, "|", new GwtIterableUtils.IRdmItemToString<String>() {
            @Override
            public void append(StringBuilder b, String item) {
                b.append(item);
            }
        });

        // With a single entry the result is that entry alone, for example "A"; two entries give
        // "A|B" in the set's iteration order.
        return versions.size() != 0 ? b.toString() : "Unknown version.";
    }

    private String buildVersionFromProperties(Map<String, Properties> properties) {
        List<String> values = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        properties.forEach((String project, Properties props) -> {
            // The builder is shared across lambda calls, so it is cleared before each project's
            // entry.
            sb.setLength(0);
            String error = props.getProperty("error");
            if (error != null) {
                sb.append(" error:");
            } else {
                sb.append("main:").append(PluginConfiguration.getInstance().getPurityVersion().toString());
                safeAppend(sb, " rdm:", props, "project.version");
                safeAppend(sb, "-r", props, "project.revision");
                safeAppend(sb, " b", props, "build.date");
            }
            values.add(sb.toString());
        });
        return StringUtil.join(values, ",");
    }

    /**
     * A missing property still appends its prefix, so an absent revision yields just "-r".
     */
    private void safeAppend(StringBuilder sb, String prefix, Properties props, String propertyName) {
        Object value = props.get(propertyName);
        String sValue = value != null? value.toString() : "";
        sb.append(prefix);
        sb.append(sValue);
    }

    private void listResources(String pattern, IResourceUrlVisitor visitor) {
        ClassLoader cl = this.getClass().getClassLoader();
        try {
            Enumeration<URL> en = cl.getResources(pattern);
            while (en.hasMoreElements()) {
                URL url = en.nextElement();
                visitor.visit(url);
            }
        } catch (IOException e) {
            // An IOException from the lookup stops the walk; URLs handed to the visitor before it
            // stay processed.
            throw new IllegalStateException();
        }
    }
    
    @Override
    public String toString() {
        return PluginConfiguration.getInstance().getPurityVersion().toString()+"|RDM Steps: "+rdmVersion;
    }

    public static RdmVersion getInstance() {
        return INSTANCE;
    }

}
