/*
 * Checks at startup that the license manager has an effective license and that this license allows
 * the "RDM/WebApp" option, and reports a failure to the startup context through ctx.error
 * otherwise. run asks the injected LicenseManager for its effective license and picks one of two
 * messages. With no license, the message carries the version, the product label, the lookup
 * locations and each recorded failure. With a license that lacks the option, it carries only the
 * option and the lookup locations. When the option is allowed, nothing is reported.
 */
package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.license.ProductType;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmEnvStartupContext;
import lombok.AllArgsConstructor;

import java.io.File;

/**
 * Validation of server license.
 */
@AllArgsConstructor
public class LicenseValidationPhase implements IRdmStartupPhase<IRdmEnvStartupContext> {

    /**
     * A single static option instance is shared by every phase instance and checked against the
     * effective license in run.
     */
    private static final LicenseOption rdmLicenseOption = new LicenseOption("RDM/WebApp");

    private final VersionInfo vi;
    private final LicenseManager licenseManager;

    @Override
    public void run(IRdmEnvStartupContext ctx) {
        final PluginConfiguration cfg = PluginConfiguration.getInstance();
        final IMessageResources ress = cfg.getMessageResources();

        // The product type only feeds the label in the error text; the effective license is
        // fetched without it.
        final ProductType pType = ProductType.PORTAL;
        final EffectiveLicense el = licenseManager.getEffectiveLicense();
        StringBuilder sb = new StringBuilder();
        if (el == null) {
            sb.append("No valid license for version '").append(vi.toString())
                    .append("' and product type '").append(pType.getLabel()).append("'.")
                    .append("\n").append(listLicensePathLocations(licenseManager));
            // Failures come after the location list, which already ends in a newline, so each
            // failure message gets its own line.
            for (LicenseManager.Failure f : licenseManager.getFailures()) {
                sb.append(f.getMessageString(ress)).append("\n");
            }
            ctx.error(sb.toString());
        } else if (!el.allowsOption(rdmLicenseOption)) {
            // The message text relies on the option's toString.
            sb.append("Product '").append(rdmLicenseOption.toString()).append("' is not licensed.\n")
                    .append(listLicensePathLocations(licenseManager));
            ctx.error(sb.toString());
        }
    }

    @Override
    public String getName() {
        return "Checking license";
    }

    /**
     * Builds a header line followed by one absolute path per lookup location, each ending in a
     * newline; with no locations only the header remains.
     */
    private String listLicensePathLocations(LicenseManager licenseManager) {
        StringBuilder sb = new StringBuilder("License lookup locations:\n");
        for (File location : licenseManager.getLicenseLocations()) {
            sb.append(location.getAbsolutePath()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public StartupPhaseCode getCode() {
        return StartupPhaseCode.VALIDATE_LICENSE;
    }

}
