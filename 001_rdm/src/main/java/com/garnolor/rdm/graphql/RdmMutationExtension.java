/*
 * Provides the deployConfiguration mutation, which installs a new model as the active RDM
 * configuration and then restarts it. deploy opens a repository transaction, checks that the boot
 * manager accepts a new configuration and that the model parses. Holding the boot manager lock, it
 * then stores a fixed main config and the model as two elements. reboot takes the lock again and
 * starts the restart, and the reboot callback releases the lock.
 */
package com.garnolor.rdm.graphql;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.graphql.dto.RdmGraphQLDeployConfigResponseDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLNewConfigArgument;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.utils.RdmUtil;

import graphql.schema.DataFetchingEnvironment;

import java.beans.ConstructorProperties;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class RdmMutationExtension {
    private static final String DEPLOY_CONFIG = "deployConfiguration";

    /**
     * Fixed main configuration. Its modelConfigFile value must match the "one-model.xml" key under
     * which createNewConfiguration stores the model.
     */
    private final String mainCfg =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<rdm-config>\n" +
            "<model unattended=\"true\" modelConfigFile=\"one-model.xml\" pkColumnName=\"generatedPk\"/>\n" +
            "</rdm-config>";

    private final IRdmDataSourceProvider dsp;
    private final RdmEnvironment env;

    @GraphQLField(DEPLOY_CONFIG)
    @GraphQLNonNull
    @GraphQLDescription("")
    public RdmGraphQLDeployConfigResponseDTO deployConfiguration(@Argument("configuration") RdmGraphQLNewConfigArgument newConfig,
                                                                 DataFetchingEnvironment environment) {
        // Any failure in deploy, or in starting the reboot, escapes as an exception, so a returned
        // response always carries true.
        RdmBootManager bootManager = env.getBootManager();
        deploy(newConfig, bootManager, dsp);
        reboot(bootManager);
        return new RdmGraphQLDeployConfigResponseDTO(true);
    }

    private void deploy(RdmGraphQLNewConfigArgument newConfig, RdmBootManager bootManager, IRdmDataSourceProvider dsp) {
        // locked records whether this call took the lock, so finally releases only a lock it
        // actually holds.
        IRdmTransaction transaction = null;
        boolean locked = false;
        try {
            // The transaction is opened before validation so an unusable data source fails first,
            // and validity is checked before locking so a rejected model never takes the lock.
            String name = newConfig.getName();
            Long version = newConfig.getVersion();
            String model = newConfig.getModel();

            // check if the data source is valid
            transaction = createTransaction(dsp);

            // check if the config is valid
            checkValidity(bootManager, transaction, model, new RdmModelConfig());

            // ensure that no other operation is running
            bootManager.lock();
            // Set only after lock() returns, so a failed lock attempt is never unlocked in
            // finally.
            locked = true;

            createNewConfiguration(transaction, bootManager, name, version, model);
        } catch (RdmException | SQLException e) {
            // Data-source and deploy failures are wrapped in IllegalStateException; the
            // IllegalStateException thrown by checkValidity passes through unwrapped.
            throw new IllegalStateException(e);
        } finally {
            // Runs on both success and failure: the lock is released first, then the transaction
            // is finished.
            if (locked) {
                bootManager.unlock();
            }
            if (transaction != null) {
                transaction.finish();
            }
        }
    }

    /**
     * Takes the lock afresh, because deploy already released its own in finally.
     */
    private void reboot(RdmBootManager bootManager) {
        boolean locked = false;
        try {
            bootManager.lock();
            locked = true;
            // the lock is released by the callback once the reboot finishes
            bootManager.rebootConfiguration(env, true, (state, isStopped) -> bootManager.unlock());
        } catch (RdmLockedObjectException e) {
            // Unlocks only when the reboot could not be started; on success the callback owns the
            // release. Unlock errors are ignored, so the original exception is the one thrown.
            try {
                if (locked) {
                    bootManager.unlock();
                }
            } catch (Exception e1) {
                // don't care, failed to unlock
            }
            throw new IllegalStateException(e);
        }
    }

    private void createNewConfiguration(IRdmTransaction transaction, RdmBootManager bootManager, String name, Long version, String model) throws RdmExecException {
        Map<String, String> elements = new HashMap<>();
        // Both element keys are fixed. The deploy description appends name and version by
        // concatenation, so a null version appears as "null".
        elements.put("config.xml", mainCfg);
        elements.put("one-model.xml", model);
        bootManager.deployConfigurationFromElements("Deployed from ONE: " + name + ", ONE version: " + version, elements, transaction);
    }

    private void checkValidity(RdmBootManager bootManager, IRdmTransaction transaction, String model, Object bean) throws RdmExecException {
        // A rejection is thrown directly as IllegalStateException, before any lock is taken.
        if (!bootManager.acceptsNewConfiguration(transaction)) {
            throw new IllegalStateException("Boot Manager does not accept new configuration.");
        }
        try {
            // Parses the model as UTF-8 into the given bean only to prove it loads; the populated
            // bean is then discarded.
            RdmUtil.setupBean(bean, new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Error setting up bean " + bean.getClass().getSimpleName(), e);
        }
    }

    private IRdmTransaction createTransaction(IRdmDataSourceProvider dsp) throws SQLException {
        // Each call builds a new repository layer that logs to standard output. The caller must
        // finish the returned transaction, as deploy does in finally.
        IRdmPersistenceLayer layer = RdmPersistencyLayerProvider.createRepoLayer(dsp, new StdOutLogger());
        return layer.createTransaction();
    }

    /**
     * Lets bean tooling map constructor arguments by name. dsp opens the deploy transaction, and
     * env supplies the boot manager and the reboot environment.
     */
    @ConstructorProperties({"dsp", "env"})
    public RdmMutationExtension(IRdmDataSourceProvider dsp, RdmEnvironment env) {
        this.dsp = dsp;
        this.env = env;
    }
}
