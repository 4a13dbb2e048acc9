// Stand-in for the dqc-commons licence library type com.garnolor.dqc.commons.license.LicenseManager.
// It ALWAYS REFUSES: it reads no licence file, makes no key and has no way around the refusal.
package com.garnolor.dqc.commons.license;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.version.VersionInfo;

/**
 * Licence checker stand-in. There is never an effective licence: {@link #getEffectiveLicense()}
 * gives null, {@link #getFailures()} gives one failure per lookup folder, and
 * {@link #getLicenseLocations()} gives the folders it was made with. No argument, setting, file or
 * date changes that.
 */
public class LicenseManager {

    private final ProductDescriptor product;
    private final VersionInfo version;
    private final List<File> locations;
    private final List<Failure> failures;

    /**
     * @param product product the licence is looked for
     * @param version product version the licence must cover
     * @param flag kept as given; it changes nothing in this stand-in
     * @param licenseFolders folders to look in; null for none
     */
    public LicenseManager(ProductDescriptor product, VersionInfo version, boolean flag, File[] licenseFolders) {
        this.product = product;
        this.version = version;
        this.locations = licenseFolders == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(licenseFolders)));
        List<Failure> list = new ArrayList<>();
        for (File folder : locations) {
            list.add(new Failure(folder));
        }
        this.failures = Collections.unmodifiableList(list);
    }

    /**
     * @return always null: the stand-in finds no valid licence
     */
    public EffectiveLicense getEffectiveLicense() {
        return null;
    }

    /**
     * @return one failure per lookup folder, in the folders' order
     */
    public Iterable<Failure> getFailures() {
        return failures;
    }

    /**
     * @return the lookup folders as given
     */
    public Iterable<File> getLicenseLocations() {
        return locations;
    }

    /**
     * Why a lookup folder gave no licence.
     */
    public final class Failure {

        private final File location;

        private Failure(File location) {
            this.location = location;
        }

        public File getLocation() {
            return location;
        }

        /**
         * @param resources message texts; not needed for this message, may be null
         * @return the failure as one line of text
         */
        public String getMessageString(IMessageResources resources) {
            return "No valid license for product '" + product + "' version '" + version + "' found in '"
                    + (location == null ? null : location.getAbsolutePath()) + "'.";
        }
    }
}
