/*
 * Keeps a static registry of patch classes, filled once at class load in this order: the
 * history-table patch, then the filter-settings patch. Each new manager, a Spring component,
 * instantiates every class through its public no-argument constructor and requires a name. It
 * keeps only the applicable patches, in registration order, and finds them by name.
 */
package com.garnolor.rdm.manager.patches;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RdmPatchManager {

    private static final List<Class<? extends IRdmPatch>> patchers = new ArrayList<>();

    static {
        registerPatcher(RdmUpdateFromHcnToToHcnPatch.class);
        registerPatcher(RdmFilterSettingsPatch.class);
    }

    private final List<IRdmPatch> patches = new ArrayList<>();

    public RdmPatchManager() {
        for (Class<? extends IRdmPatch> clazz : patchers) {
            try {
                // A reflection failure, such as a missing public no-argument constructor, or an
                // exception from the name check aborts construction as RdmSqlException.
                IRdmPatch patch = clazz.getConstructor().newInstance();
                AssertUtil.assertNotNull(patch.getName(), "Internal error. Patch must have name.");
                if (patch.isApplicable()) {
                    patches.add(patch);
                }
            } catch (Exception e) {
                throw new RdmSqlException(e);
            }
        }
    }

    private static void registerPatcher(Class<? extends IRdmPatch> clazz) {
        patchers.add(clazz);
    }

    public Collection<IRdmPatch> getPatches() {
        return patches;
    }

    /**
     * Exact, case-sensitive match: the first patch with that name wins, and null means no
     * applicable patch has it.
     */
    public IRdmPatch getPatch(String name) {
        for (IRdmPatch p : patches) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

}
