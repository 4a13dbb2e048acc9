/*
 * Rewrites each user's stored filter settings through the XSLT stylesheet filtersettings.xslt,
 * loaded from this class's package on the classpath. patch opens a persistence layer and builds
 * client settings over it with a reporter that discards every message. It lists all users,
 * compiles the stylesheet once and calls patchSettings for each user with that one Transformer.
 * patchSettings reads the user's settings split into parts, sends only the filter part through
 * transform, and saves a new split whose other parts are the ones it read. SQL, stylesheet and
 * transformation failures all leave as the unchecked RdmSqlException.
 */
package com.garnolor.rdm.manager.patches;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.xslt.TransformerFactoryImpl;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.config.physical.RdmClientSettingsConfig;
import com.garnolor.rdm.manager.settings.RdmClientSettings;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.Collection;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class RdmFilterSettingsPatch implements IRdmPatch {

    @Override
    public String getName() {
        return "[->R11] Update filter settings.";
    }

    @Override
    public String patch(RdmManager manager, IRdmDataSourceProvider dsp, RdmColumnType usernameColumnType) {
        IRdmPersistenceLayer layer = null;
        try {
            layer = RdmPersistencyLayerProvider.createDataLayer(dsp, new StdOutLogger());
            // Every callback is empty and hasFatals answers false, so whatever RdmClientSettings
            // reports during the patch is dropped rather than logged or treated as fatal.
            final ISimpleServerMessageReporter reporter = new ISimpleServerMessageReporter() {
                @Override
                public void report(IServerMessage message) {

                }

                @Override
                public boolean hasFatals() {
                    return false;
                }

                @Override
                public void error(String msg, Throwable t) {

                }

                @Override
                public void error(String msg) {

                }

                @Override
                public void warning(String msg, Throwable t) {

                }

                @Override
                public void warning(String msg) {

                }

                @Override
                public void info(String msg) {

                }
            };
            // A fresh default RdmClientSettingsConfig and the EMPTY after-table-create runner are
            // used; only the layer and the username column type come from the caller.
            RdmClientSettings clientSettings = new RdmClientSettings(layer, reporter, new RdmClientSettingsConfig(), IRdmAfterTableCreateSqlRunner.EMPTY, usernameColumnType);

            Collection<CaseCapableString> usernames = clientSettings.getAllUsers();

            // Compiled once before the loop so the stylesheet is not parsed again for each user;
            // the loop runs sequentially, so all users share this Transformer.
            Transformer t = createTransformer();
            for (CaseCapableString username : usernames) {
                patchSettings(clientSettings, t, username);
            }
            return null;
        } catch (SQLException e) {
            // Only covers SQLException from creating the layer or listing users; anything thrown
            // by the per-user loop is unchecked and passes through unchanged, so one failing user
            // stops the remaining ones.
            throw new RdmSqlException(e);
        }

    }

    private void patchSettings(RdmClientSettings clientSettings, Transformer t, CaseCapableString cusername) {
        // Settings are requested with the language code "en"; the language held in the split is
        // copied back unchanged through getLanguage when saving.
        RdmClientSettings.RdmClientSettingsSplit serializedSettings = clientSettings.getSerializedClientSettings(cusername, "en");
        String filtersSerialized = serializedSettings.getFiltersSerialized();

        // A user without filter settings keeps null here, but the settings are still saved again
        // below.
        if (filtersSerialized != null) {
            filtersSerialized = transform(t, filtersSerialized);
        }
        // Arguments must stay in the constructor's order of generic, tables, filters, language and
        // most-used; only the filters position can differ from what was read.
        final RdmClientSettings.RdmClientSettingsSplit patchedSerializedSettings = new RdmClientSettings.RdmClientSettingsSplit(
                serializedSettings.getGenericSerialized(),
                serializedSettings.getTablesSerialized(),
                filtersSerialized,
                serializedSettings.getLanguage(),
                serializedSettings.getMostUsedSerialized());
        clientSettings.saveSerializedClientSettings(cusername, patchedSerializedSettings);
    }

    private String transform(Transformer transformer, String xmlSoapRequest) {
        // The result is built into a new empty DOM document and turned back into a string from its
        // root element; the input string is parsed as a character stream.
        Document transformedDoc = XmlDomUtil.createNewDocument();
        Result out = new DOMResult(transformedDoc);

        try {
            // Errors and fatal errors raised through the transformer's listener arrive here as
            // TransformerException and become RdmSqlException, which ends the whole patch run.
            transformer.transform(new StreamSource(new StringReader(xmlSoapRequest)), out);
        } catch (TransformerException e) {
            throw new RdmSqlException(e);
        }

        return XmlDomUtil.xmlToString(transformedDoc.getDocumentElement());
    }

    private Transformer createTransformer() {
        TransformerFactory f = new TransformerFactoryImpl();
        // This listener rethrows warnings as well as errors, so even a warning while compiling the
        // stylesheet makes newTransformer fail, which the catch below turns into RdmSqlException.
        f.setErrorListener(new ErrorListener() {
            @Override
            public void warning(TransformerException exception) throws TransformerException {
                throw exception;
            }

            @Override
            public void fatalError(TransformerException exception) throws TransformerException {
                throw exception;
            }

            @Override
            public void error(TransformerException exception) throws TransformerException {
                throw exception;
            }
        });

        Transformer t;
        try {
            // The resource name is relative, so getResourceAsStream looks for filtersettings.xslt
            // in this class's package directory.
            t = f.newTransformer(new StreamSource(getClass().getResourceAsStream("filtersettings.xslt")));
        } catch (TransformerConfigurationException e) {
            throw new RdmSqlException(e);
        }
        // Transform time is looser than compile time: warnings are ignored and processing
        // continues, while errors and fatal errors are rethrown and reach the catch in transform.
        t.setErrorListener(new ErrorListener() {
            @Override
            public void warning(TransformerException exception) {
            }

            @Override
            public void fatalError(TransformerException exception) throws TransformerException {
                throw exception;
            }

            @Override
            public void error(TransformerException exception) throws TransformerException {
                throw exception;
            }
        });
        return t;
    }

}
