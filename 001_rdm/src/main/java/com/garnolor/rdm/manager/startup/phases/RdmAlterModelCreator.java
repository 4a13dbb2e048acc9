/*
 * Builds an RdmModelAlterer that works out how to move from a source configuration model to a
 * target one, and reads the scheduled configuration model of a file system. createAlterModel first
 * validates the target against the source's entities and relationships. It then wraps each model
 * in a ModelInfo whose container and scheduler are initialised, and fills an AltererSetup with
 * source entities that carry table handles and with target entities. Last, it runs
 * calculateAlteration. Fatal messages in the shared reporter stop the process with a null result
 * at two checkpoints. Both ModelInfo objects are closed in a finally block on every exit path.
 */
package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.alteration.RdmModelAlterer;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;

import java.sql.SQLException;
import java.util.List;

public class RdmAlterModelCreator {

    public static RdmModelAlterer createAlterModel(RdmConfigurationModel srcModel,
                                                   RdmConfigurationModel tgtModel,
                                                   IRdmPersistenceLayer layer,
                                                   IRdmAfterTableCreateSqlRunner persistenceCreateRunner,
                                                   IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
                                                   ISimpleServerMessageReporter messages,
                                                   RdmEnvironment environment) throws Exception {
        // validate scheduled configuration
        validateAgainstCurrentModel(tgtModel, srcModel, messages);
        if (messages.hasFatals()) {
            return null;
        }
        // creates objects necessary for model alteration process
        ModelInfo srcInfo = null;
        ModelInfo tgtInfo = null;
        RdmModelAlterer alterer = null;
        try {
            srcInfo = new ModelInfo(srcModel, environment);
            srcInfo.init(messages);
            tgtInfo = new ModelInfo(tgtModel, environment);
            tgtInfo.init(messages);
            // Both models are initialised before this check, so fatals from the target are
            // collected even when the source already produced some.
            if (messages.hasFatals()) {
                return null;
            }
            // One table creator is shared by the setup, which uses it to resolve handles for
            // source tables, and by the alterer itself.
            ITableCreator<RdmColumnType> tableCreator = layer.createTableCreator(persistenceCreateRunner, afterTableCreateSqlRunner);
            AltererSetup<RdmFileSystemVersion, RdmColumnType> setup = calculateAltererSetup(srcInfo, tgtInfo, tgtModel.getAlterHintsModel(), tableCreator);
            alterer = new RdmModelAlterer(setup, srcInfo.getCfgContainer(), tgtInfo.getCfgContainer(), tableCreator, false);
            alterer.calculateAlteration();
            return alterer;
        } finally {
            // Runs after the return value is computed, so the containers are disposed and the
            // schedulers closed before the caller receives the alterer.
            if (srcInfo != null) {
                srcInfo.close();
            }
            if (tgtInfo != null) {
                tgtInfo.close();
            }
        }
    }

    /**
     * Returns null when reading throws (any Throwable) or the reading's reporter or the environment's
     * message storage holds fatals; a caught throwable is passed along with the error message.
     */
    public static RdmConfigurationModel readConfigurationModel(IRdmFileSystem fs, IRdmTransaction transaction, RdmEnvironment environment) {
        RdmConfigurationModel model = null;
        Throwable e = null;
        // A local reporter collects the messages of this read; in the code here they are not
        // copied into the environment's storage.
        ISimpleServerMessageReporter messageReporter = new ServerMessageStorage();
        try {
            RdmFileSystemVersion version = environment.getBootManager().findVersion(fs.getId(), transaction);
            model = new RdmConfigurationModel(fs, version, transaction, environment, messageReporter);
        } catch (Throwable thr) {
            e = thr;
        }
        // The environment's storage is checked too, so fatals recorded there before this call also
        // cause the model to be rejected.
        if (messageReporter.hasFatals() || environment.getMessageStorage().hasFatals() || e != null) {
            environment.getMessageStorage().error("Cannot use scheduled configuration, because it is not valid (errors occured during processing)", e);
            return null;
        }
        return model;
    }


    /**
     * Source entities get table handles from the creator; target entities are added as the tables
     * provide them, without handles.
     */
    private static AltererSetup<RdmFileSystemVersion, RdmColumnType> calculateAltererSetup(ModelInfo srcInfo,
                                                                                           ModelInfo tgtInfo,
                                                                                           AlterHintsModel alterHints,
                                                                                           ITableCreator<RdmColumnType> tableCreator) throws SQLException {
        final AltererSetup<RdmFileSystemVersion, RdmColumnType> setup = new AltererSetup<>(srcInfo.getVersion(), tgtInfo.getVersion());
        setup.setAlterHints(alterHints);
        for (RdmTable table : srcInfo.getTables()) {
            setup.addSourceEntity(setTableHandles(tableCreator, table));
        }
        for (RdmTable table : tgtInfo.getTables()) {
            setup.addTargetEntity(table.getAlterableTables());
        }
        return setup;
    }

    /**
     * Updates each PhysicalDbTableInfo of the table in place and returns the same
     * EntityAlterConfig the table holds, rather than a copy.
     */
    static EntityAlterConfig<RdmColumnType> setTableHandles(ITableCreator<RdmColumnType> tableCreator, RdmTable table) throws SQLException {
        EntityAlterConfig<RdmColumnType> alterableTables = table.getAlterableTables();
        for (List<PhysicalDbTableInfo<RdmColumnType>> ts : alterableTables.getTables().values()) {
            for (PhysicalDbTableInfo<RdmColumnType> t : ts) {
                ITableCreator.ITableHandle tableHandle = tableCreator.getTable(t);
                t.setTableHandle(tableHandle);
            }
        }
        return alterableTables;
    }

    private static void validateAgainstCurrentModel(RdmConfigurationModel model, RdmConfigurationModel current, ISimpleServerMessageReporter reporter) {
        RdmModelConfig cModel = current.getModel();
        model.validateAlterationsToSource(cModel.getEntities(), cModel.getRelationships(), reporter);
    }


    /**
     * Pairs a configuration model with its own static configuration container and operations
     * scheduler; init must run before getTables, and close releases both.
     */
    private static class ModelInfo {
        private final RdmConfigurationModel cfgModel;
        private final RdmOperationsScheduler scheduler;
        private final RdmStaticConfigurationContainer cfgContainer;

        ModelInfo(RdmConfigurationModel model, RdmEnvironment environment) {
            this.cfgModel = model;
            this.cfgContainer = new RdmStaticConfigurationContainer(environment);
            this.scheduler = new RdmOperationsScheduler(1000L, true, environment.getEventBus());
        }

        public void init(ISimpleServerMessageReporter messages) throws Exception {
            this.cfgContainer.init(cfgModel, messages, scheduler);
        }

        public IRdmConfigurationContainer getCfgContainer() {
            return cfgContainer;
        }

        public RdmTable[] getTables() {
            return cfgContainer.getTables();
        }

        public RdmFileSystemVersion getVersion() {
            return cfgModel.getVersion();
        }

        public void close() {
            // Disposes the container before closing the scheduler that was passed to it in init.
            if (cfgContainer != null) {
                cfgContainer.dispose();
            }
            if (scheduler != null) {
                scheduler.close();
            }
        }
    }
}
