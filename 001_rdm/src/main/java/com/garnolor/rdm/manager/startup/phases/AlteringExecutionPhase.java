package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.alteration.RdmModelAlterer;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.persistence.IRdmSecurityManagerSpi;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.model.alterer.AlterType;
import com.garnolor.rdm.model.alterer.IAlterModelTask;
import com.garnolor.rdm.model.alterer.IAlterationMessagesReporter;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Performs actual model altering after the metadata alteration model was calculated.
 * Also transfers entity/column roles to the altered objects.
 */
public class AlteringExecutionPhase implements IRdmStartupPhase<IRdmApplicationStartupContext> {

    @Override
    public boolean isApplicable(IRdmApplicationStartupContext ctx) {
        return ctx.getEnvironment().getBootManager().getModelAlterer() != null;
    }

    @Override
    public void run(IRdmApplicationStartupContext ctx) throws Exception {
        final IRdmSecurityManagerSpi securityManagerSpi = ctx.getSecurityManager().getSecurityManagerSpi();
        final RdmModelAlterer alterer = ctx.getEnvironment().getBootManager().getModelAlterer();
        final RdmBootManager bootManager = ctx.getEnvironment().getBootManager();
        if (alterer == null) {
            return;
        }
        // Both versions are cast to RdmFileSystemVersion and used only in the log line below.
        final long srcVersion = ((RdmFileSystemVersion) alterer.getSourceVersion()).getId();
        final long tgtVersion = ((RdmFileSystemVersion) alterer.getTargetVersion()).getId();
        ctx.info("Alterer found (" + srcVersion + "->" + tgtVersion + "), performing actions");
        // Routes alterer messages into the startup context log. Warnings are logged at info level,
        // with the throwable's message appended straight after the text.
        IAlterationMessagesReporter reporter = new IAlterationMessagesReporter() {

            public void warning(String entity, String column, String message, Throwable t) {
                info(entity, column, message + t.getMessage());
            }

            // Prefixes the message with whichever names are present. For entity "A", column "B"
            // and message "m" the result is "Source [A][B] m", for only column "B" it is "[B] m",
            // and with neither it is just "m".
            private String compose(String entity, String column, String message) {
                final StringBuilder sb = new StringBuilder();
                if (entity != null) {
                    sb.append("Source [").append(entity).append("]");
                }

                if (column != null) {
                    sb.append("[").append(column).append("]");
                }

                if (sb.length() > 0) {
                    sb.append(" ");
                }

                sb.append(message);
                return sb.toString();
            }

            @Override
            public void info(String entity, String column, String message) {
                ctx.info(compose(entity, column, message));
            }

            public void error(String entity, String column, String message, Throwable t) {
                ctx.error(compose(entity, column, message), t);
            }

        };

        IRdmPersistenceLayer layer = RdmUtil.ensureRepoPersistenceLayer(ctx);
        IRdmTransaction t = layer.createTransaction();
        // The whole alteration, permission transfer and move of the approved configuration share
        // one transaction.
        boolean commit = false;
        try {
            // On success the model alterer is dropped and startup is rewound so the altered
            // configuration is loaded as active.
            if (alterer.execute(reporter)) {
                ctx.info("Model structures altered, starting transfer of the entity/column permissions to the new structure");
                transferRights(alterer, t, reporter, securityManagerSpi, Optional.ofNullable(ctx.getEnvironment().getStaticConfig().getUsersProvider())
                        .map(IRdmUsersProviderConfig::getSystemGroupName).orElse(null));
                bootManager.setModelAlterer(null);
                bootManager.moveApprovedConfigurationToProcessed(t);
                ctx.info("Model has been altered");
                ctx.requestRewindToPhase(StartupPhaseCode.LOAD_ACTIVE_CONFIGURATION);
            } else {
                ctx.error("Altering has failed, stopping");
            }
            // Also reached when execute returns false, so a failed alteration is still committed
            // and the alterer cleared. Only an exception leaves the transaction uncommitted and
            // the alterer in place.
            commit = true;
        } finally {
            t.finish(commit);
            if (commit) {
                bootManager.clearModelAlterer();
            }
        }
    }

    /**
     * Transfers permissions after the alteration was performed.
     *
     * @param alterer the alterer
     * @param t       transaction to use
     * @param reporter messages reporter
     * @param securityManagerSpi security manager
     * @param systemRole system role to which all created entities/columns should be added to
     * @throws RdmException if roles processing fails
     */
    private void transferRights(RdmModelAlterer alterer, IRdmTransaction t, IAlterationMessagesReporter reporter, IRdmSecurityManagerSpi securityManagerSpi, String systemRole)
            throws RdmException {
        // Collects the dropped entities, plus the created entities and columns that may receive
        // the system role.
        final List<String> droppedEnts = new ArrayList<>(alterer.getEntityNames(AlterType.DELETE).keySet());
        final List<String> createdEnts = new ArrayList<>();
        final Map<String, List<String>> createdCols = new HashMap<>();
        for (final String entry : alterer.getEntityNames(AlterType.ADD).allValues()) {
            createdEnts.add(entry);
            createdCols.put(entry, alterer.getEntityColumnNames(null, entry, AlterType.ADD).allValues());
        }
        // Entities that are only altered contribute just their added columns, keyed by the
        // post-alteration name.
        for (final Map.Entry<String, String> entry : alterer.getEntityNames(AlterType.ALTER).entries()) {
            createdCols.put(entry.getValue(), alterer.getEntityColumnNames(null, entry.getValue(), AlterType.ADD).allValues());
        }

        // One translator instance must serve every step below, because each source entity keeps
        // the same temporary name across all of them.
        final AlterNamesTranslator translator = new AlterNamesTranslator(alterer.getTableAlterPrefix());

        reporter.info(null, null, "Transferring entity permissions");
        final Map<String, String> diff = makeEntityDiff(alterer);
        // Order matters: roles first move to temporary names, then stale roles are dropped, and
        // only then do the temporary names become final ones. Going through temporary names avoids
        // clashes when a target name is still held by another source, e.g. two entities swapping
        // names.
        transferEntityRolesToNonConflicting(diff, translator, t, securityManagerSpi);
        // Must run after the entity move, because rows of renamed entities already sit under their
        // temporary names.
        transferEntityColumnRolesToNonConflicting(alterer, translator, t, securityManagerSpi);

        // Without a configured system group, new entities and columns get no role at all.
        if (systemRole != null) {
            addRolesToEntities(createdEnts, systemRole, securityManagerSpi, t);
            addRolesToColumns(createdCols, systemRole, securityManagerSpi, t);
        }

        reporter.info(null, null, "Dropping unused entity permissions");
        securityManagerSpi.dropRoles(droppedEnts, t);

        final Collection<String> alteredSources = diff.keySet();
        // Drops roles still held under the original names of the altered entities.
        securityManagerSpi.dropRoles(alteredSources, t);

        // Column roles are finished before entity roles, while the rows still carry temporary
        // names.
        finishTransferEntityColumnRoles(alterer, translator, t, securityManagerSpi);
        finishTransferEntityRoles(diff, translator, t, securityManagerSpi);
    }

    /**
     * Accumulates all entity alterations.
     *
     * @param alterer the alterer
     * @return a map representing entities which require processing. Key = the original source entity name (before altering), value = final entity at which sources are directed to (post-alteration)
     */
    private Map<String, String> makeEntityDiff(RdmModelAlterer alterer) {
        // Only tasks with an entity-level alter are kept. If two tasks share a source name, the
        // later task's target wins.
        final Map<String, String> diff = new HashMap<>();
        for (final IAlterModelTask<?> task : alterer.getTasks()) {
            if (task.hasEntityAlter()) {
                diff.put(task.getSourceEntityName(), task.getTargetEntityName());
            }
        }
        return diff;
    }

    /**
     * Adds the selected role to all newly created entities.
     *
     * @param createdEnts         list with entities
     * @param systemRole          system role to merge
     * @param securityManagerSpi  the security manager
     * @param t                   the transaction to use
     * @throws RdmExecException in case of an execution error
     */
    private static void addRolesToEntities(List<String> createdEnts, String systemRole, IRdmSecurityManagerSpi securityManagerSpi, IRdmTransaction t)
            throws RdmExecException {
        for (final String entity : createdEnts) {
            // Every created entity gets the system role with role type V.
            securityManagerSpi.assignToEntityRoles(entity, new HashSet<>(Collections.singletonList(systemRole)), RdmRoleType.V, t);
        }
    }

    /**
     * Adds the selected role to all newly created columns.
     *
     * @param createdCols         map of entities to their created columns
     * @param systemRole          system role to merge
     * @param securityManagerSpi  the security manager
     * @param t                   the transaction to use
     * @throws RdmExecException in case of an execution error
     */
    private static void addRolesToColumns(Map<String, List<String>> createdCols, String systemRole, IRdmSecurityManagerSpi securityManagerSpi, IRdmTransaction t)
            throws RdmExecException {
        for (final Map.Entry<String, List<String>> column : createdCols.entrySet()) {
            // Entities without new columns are skipped.
            if (!column.getValue().isEmpty()) {
                securityManagerSpi.assignToEntityToRoleColumns(column.getKey(), new HashSet<>(column.getValue()), systemRole, RdmRoleType.V, t);
            }
        }
    }

    /**
     * Performs update of the entity roles on the space of non-conflicting names.
     *
     * @param diff                map with changes in entities
     * @param translator          names translator
     * @param t                   the transaction to use
     * @param securityManagerSpi  the security manager
     */
    private void transferEntityRolesToNonConflicting(Map<String, String> diff, AlterNamesTranslator translator, IRdmTransaction t, IRdmSecurityManagerSpi securityManagerSpi) {
        // With no entity alters, no statements are created at all.
        if (diff.isEmpty()) {
            return;
        }
        transferEntityRolesToNonConflicting(diff, translator, t, securityManagerSpi.createTableEntityPermsUpdate(t));
        transferEntityRolesToNonConflicting(diff, translator, t, securityManagerSpi.createTableColumnPermsUpdate(t));
    }

    /**
     * Updates batch of security tables.
     *
     * @param diff                 map with changes in entities
     * @param translator           the name translator
     * @param t                    the transaction to use
     * @param update               an sql builder that modifies a particular security table
     */
    private void transferEntityRolesToNonConflicting(Map<String, String> diff, AlterNamesTranslator translator, IRdmTransaction t, IRdmSqlBuilder update) {
        final IRdmExecute exec = t.createExecute(update);
        for (final Map.Entry<String, String> task : diff.entrySet()) {
            // An entity keeping its name needs no move.
            if (task.getKey().equals(task.getValue())) {
                continue;
            }
            final String oldEntityName = task.getKey();
            final String tEntityName = translator.translateEntity(oldEntityName);
            // Binds the temporary name first and the original name second. The finishing pass
            // binds the final name first and the temporary name second, mirroring this one.
            exec.setValue(1, tEntityName, RdmColumnType.STRING);
            exec.setValue(2, oldEntityName, RdmColumnType.STRING);
            exec.execute();
        }
    }

    /**
     * Performs an update of the entity roles, translating the temporary entity name to the new one.
     *
     * @param diff                map with changes
     * @param translator          names translator
     * @param t                   transaction
     * @param securityManagerSpi  the security manager
     */
    private void finishTransferEntityRoles(Map<String, String> diff, AlterNamesTranslator translator, IRdmTransaction t, IRdmSecurityManagerSpi securityManagerSpi) {
        // With no entity alters, no statements are created at all.
        if (diff.isEmpty()) {
            return;
        }
        finishTransferEntityRoles(diff, securityManagerSpi.createTableEntityPermsUpdate(t), translator, t);
        finishTransferEntityRoles(diff, securityManagerSpi.createTableColumnPermsUpdate(t), translator, t);
    }

    /**
     * Performs an update over a particular table.
     *
     * @param diff       map with changes
     * @param update     query for the selected table
     * @param translator names translator
     * @param t          transaction
     */
    private void finishTransferEntityRoles(Map<String, String> diff, IRdmSqlBuilder update, AlterNamesTranslator translator, IRdmTransaction t) {
        final IRdmPreparedExecute exec = t.createPreparedExecute(update, 0);
        try {
            for (final Map.Entry<String, String> task : diff.entrySet()) {
                if (task.getKey().equals(task.getValue())) {
                    continue;
                }
                final String newEntityName = task.getValue();
                final String tEntityName = translator.translateEntity(task.getKey());
                exec.setValue(1, newEntityName, RdmColumnType.STRING);
                exec.setValue(2, tEntityName, RdmColumnType.STRING);
                exec.execute();
            }
        } finally {
            exec.safeFinish();
        }
    }

    /**
     * Copies permissions of altered columns into the non-conflicting name space.
     *
     * @param alterer             the alterer
     * @param translator          names translator
     * @param t                   the transaction to use
     * @param securityManagerSpi  the security manager
     */
    private void transferEntityColumnRolesToNonConflicting(RdmModelAlterer alterer, AlterNamesTranslator translator, IRdmTransaction t, IRdmSecurityManagerSpi securityManagerSpi) {
        // Inserts permission rows for altered columns under the entity's temporary name. The same
        // rows are renamed to the target entity in finishTransferEntityColumnRoles.
        for (final IAlterModelTask<?> task : alterer.getTasks()) {
            if (!task.hasColumnAlters()) {
                continue;
            }
            final MultiHashMap<String, String> alterMap = alterer.getPermissionColumnNames(null, task.getTargetEntityName(), null, AlterType.ALTER);
            if (alterMap.size() > 0) {
                final IRdmSqlBuilder permColsInsertQry = securityManagerSpi.createColumnsInsertQuery(t);
                final IRdmPreparedExecute exec = t.createPreparedExecute(permColsInsertQry, 0);
                try {
                    for (final Map.Entry<String, String> entry : alterMap.entries()) {
                        // Calling translateEntity here also assigns a temporary name to entities
                        // that are not renamed.
                        exec.setValue(1, translator.translateEntity(task.getSourceEntityName()), RdmColumnType.STRING);
                        exec.setValue(2, entry.getValue(), RdmColumnType.STRING);
                        // The existing rows are read from the temporary name if the entity itself
                        // was renamed, since the entity move already ran; otherwise they are read
                        // from the original name.
                        exec.setValue(3, task.hasEntityAlter() ? translator.translateEntity(task.getSourceEntityName()) : task.getSourceEntityName(),
                                RdmColumnType.STRING);
                        exec.setValue(4, entry.getKey(), RdmColumnType.STRING);
                        exec.execute();
                    }
                } finally {
                    exec.safeFinish();
                }
            }
        }
    }

    /**
     * Finalizes the update of the column roles.
     *
     * @param alterer             the alterer
     * @param translator          names translator
     * @param t                   the transaction to use
     * @param securityManagerSpi  the security manager
     * @throws RdmExecException in case of an execution error
     */
    private void finishTransferEntityColumnRoles(RdmModelAlterer alterer, AlterNamesTranslator translator, IRdmTransaction t, IRdmSecurityManagerSpi securityManagerSpi)
            throws RdmExecException {
        final IRdmSqlBuilder sql = securityManagerSpi.createTableColumnPermsUpdate(t);
        for (final IAlterModelTask<?> task : alterer.getTasks()) {
            if (!task.hasColumnAlters()) {
                continue;
            }

            // Must match the name under which the rows were placed in
            // transferEntityColumnRolesToNonConflicting.
            final String srcEntityId = task.hasEntityAlter() ? translator.translateEntity(task.getSourceEntityName()) : task.getSourceEntityName();

            final Set<String> deleteSet = alterer.getEntityColumnNames(null, task.getTargetEntityName(), AlterType.DELETE).keySet();
            // Roles of deleted columns are removed before the remaining rows are renamed to the
            // target entity.
            securityManagerSpi.deleteEntityColumnsRoles(t, deleteSet, srcEntityId);

            final IRdmExecute fe = t.createExecute(sql);
            fe.setValue(1, task.getTargetEntityName(), RdmColumnType.STRING);
            fe.setValue(2, translator.translateEntity(task.getSourceEntityName()), RdmColumnType.STRING);
            fe.execute();
        }
    }

    @Override
    public String getName() {
        return "Performing alteration tasks";
    }

    @Override
    public StartupPhaseCode getCode() {
        return StartupPhaseCode.ALTERATIONS_EXECUTE;
    }

    /**
     * Maps each source entity to a temporary name made of the prefix and a running counter. With
     * prefix "P", "A" becomes "P_1", then "B" becomes "P_2", and "A" asked again stays "P_1".
     */
    private static final class AlterNamesTranslator {
        private final String altTablePrefix;
        /**
         * The counter only grows, so names handed out by one instance never repeat.
         */
        private int counter = 0;

        private final Map<String, String> dict = new HashMap<>();

        AlterNamesTranslator(String alterTablePrefix) {
            this.altTablePrefix = alterTablePrefix;
        }

        private String getNextName(String prefix) {
            return prefix + "_" + (++counter);
        }

        /**
         * The prefix only matters on the first call for an entity; later calls return the stored
         * name.
         */
        public String translateInternal(String sourceEntity, String pfx) {
            String out = dict.get(sourceEntity);
            if (out == null) {
                out = getNextName(pfx);
                dict.put(sourceEntity, out);
            }
            return out;
        }

        public String translateEntity(String entity) {
            return translateInternal(entity, altTablePrefix);
        }
    }
}
