/*
 * Adds the client settings table to an AltererSetup as an extra source and target entity pair. The
 * current settings table is the source, and a physical table built from the scheduled settings
 * configuration is the target. The constructor resolves both PhysicalDbTableInfo objects through
 * the persistence layer, and calculateSetup wraps each in its own EntityAlterConfig. Each entity
 * is named after its own table and registered with the setup.
 */
package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.config.physical.RdmClientSettingsConfig;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;

public class RdmClientSettingsPatch {

    private final PhysicalDbTableInfo<RdmColumnType> settingsDbTableInfo;
    private PhysicalDbTableInfo<RdmColumnType> schedSettingsDbTableInfo;
    private final AltererSetup<RdmFileSystemVersion, RdmColumnType> setup;

    public RdmClientSettingsPatch(RdmClientSettingsConfig scheduledSettingsConfiguration,
                                  RdmPhysicalTable currentSettingsTable,
                                  AltererSetup<RdmFileSystemVersion, RdmColumnType> setup,
                                  IRdmPersistenceLayer layer,
                                  RdmColumnType usernameColumnType) {
        this.setup = setup;
        this.settingsDbTableInfo = currentSettingsTable.getPhysicalDbTableInfo(layer);
        // The cast requires createPhysicalSettingsTable to return an RdmPhysicalTable; any other
        // implementation fails with a ClassCastException during construction.
        this.schedSettingsDbTableInfo = ((RdmPhysicalTable) RdmClientSettings.createPhysicalSettingsTable(layer, scheduledSettingsConfiguration, usernameColumnType)).getPhysicalDbTableInfo(layer);
    }

    /**
     * Each call creates and adds a new source entity and a new target entity, so the setup should
     * receive this patch only once.
     */
    public void calculateSetup() {
        final EntityAlterConfig<RdmColumnType> src = new EntityAlterConfig<>(this.settingsDbTableInfo.getName());
        src.addDefaultTableInfo(this.settingsDbTableInfo);
        this.setup.addSourceEntity(src);
        final EntityAlterConfig<RdmColumnType> tgt = new EntityAlterConfig<>(this.schedSettingsDbTableInfo.getName());
        tgt.addDefaultTableInfo(this.schedSettingsDbTableInfo);
        this.setup.addTargetEntity(tgt);
    }
}
