/*
 * Deploys a UI configuration twice and opens one context for the system user admin and one for a
 * plain user, all shared by the tests. The first deployment includes a template that fails
 * validation, and the server messages it produces are kept; the second deployment leaves that
 * template out. The tests read back client settings and user attributes, the configuration CSS
 * with its context-path replacement, the templates the engine finds for each user, and the welcome
 * page, menus and view modes. rights adapts an operation context to the engine's customization
 * callbacks, so template lookup follows the context's entity rights.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.MemoryAppender;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.mdm.shared.to.templates.content.TCFieldTO;
import com.garnolor.mdm.shared.to.templates.content.TreeElementTO;
import com.garnolor.mdm.shared.to.templates.elements.EnablementTO;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.RdmCustomizationsModel;
import com.garnolor.rdm.manager.customization.contributors.MenuContributedEntryInstance;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.settings.RdmClientSettings.RdmClientSettingsSplit;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.manager.TemplateEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Client settings, user attributes, configuration CSS, templates and customizations of the
 * configuration in src/test/resources/ui, for the system user admin and the plain user bob.
 */
class RdmUiSupportTest {

    private static RdmTestServer server;
    private static RdmOperationContext admin;
    private static RdmOperationContext bob;
    /**
     * Messages captured during the first deployment; templates checks them after the second
     * deployment has replaced that configuration.
     */
    private static List<String> brokenMessages;

    @BeforeAll
    static void start() throws Exception {
        // The context path /rdm reaches the CSS replacements as appPrefix; the plain user gets
        // only the role rdm.
        server = new RdmTestServer(Map.of("users", "admin,bob", "user.bob.email", "bob@example.com", "user.bob.roles", "rdm",
                "server.servlet.context-path", "/rdm"));
        Map<String, String> files = new LinkedHashMap<>();
        // LinkedHashMap keeps the files in this order for deployment; each one is read from /ui as
        // UTF-8.
        for (String name : new String[] {"config.xml", "model.xml", "welcome.xml", "theme.css", "country.tmpl", "label.tmpl", "broken.tmpl"}) {
            try (InputStream in = RdmUiSupportTest.class.getResourceAsStream("/ui/" + name)) {
                files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // A template error makes the configuration invalid: the server stays on the one before.
        MemoryAppender messages = new MemoryAppender();
        // The appender is attached before the first deployment so that the template errors it
        // reports are captured.
        server.getEnvironment().getMessageStorage().addAppender(messages);
        // This deployment still reports SUCCESS while the messages record that broken.tmpl was
        // dropped.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files));
        brokenMessages = messages.getMessages().stream().map(IServerMessage::getMessage).collect(Collectors.toList());
        // The second deployment, without broken.tmpl, is the configuration the tests use; the
        // contexts are opened after it.
        files.remove("broken.tmpl");
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files));
        admin = server.open(RdmTestServer.ADMIN);
        bob = server.open("bob");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Sets two attributes, saves client settings, and overwrites one attribute. It then checks
     * that saved settings and attributes coexist and are kept per user.
     */
    @Test
    void clientSettingsAndUserAttributes() {
        admin.setUserAttribute("theme", "dark");
        admin.setUserAttribute("rows", "20");
        // The constructor takes the generic, tables and filters serializations, the language and
        // the most-used serialization, in the order the getters are read below.
        admin.saveClientSettings(new RdmClientSettingsSplit("g1", "t1", "f1", "en", null));
        admin.setUserAttribute("rows", "30");

        // String concatenation turns the null most-used value into the text null, which gives g1
        // t1 f1 en null.
        RdmClientSettingsSplit saved = admin.getClientSettings();
        assertEquals("g1 t1 f1 en null", saved.getGenericSerialized() + " " + saved.getTablesSerialized() + " "
                + saved.getFiltersSerialized() + " " + saved.getLanguage() + " " + saved.getMostUsedSerialized());
        // saving the settings keeps the attributes; the last value of an attribute wins
        assertEquals("dark 30", admin.getUserAttribute("theme") + " " + admin.getUserAttribute("rows"));
        // per user: bob has none of these and gets the configured language
        RdmClientSettingsSplit none = bob.getClientSettings();
        // Nothing was saved for the plain user, so the generic serialization is null and the
        // language is cs from the configuration.
        assertEquals("null cs", none.getGenericSerialized() + " " + none.getLanguage());
        assertNull(bob.getUserAttribute("theme"));
    }

    /**
     * The replacement map holds only appPrefix, equal to the context path. The loaded CSS is one
     * string whose logo path begins with that /rdm prefix.
     */
    @Test
    void configurationCss() {
        assertEquals(Map.of("appPrefix", "/rdm"), admin.getTemplateReplacements());
        assertEquals(List.of("h1{color:#c00;background:url(/rdm/logo.png)}\n"), Arrays.asList(admin.loadConfigurationCss()));
    }

    /**
     * Checks the two messages logged for broken.tmpl and that the engine no longer finds it. It
     * checks that label.tmpl is found by name, and that the template chosen for the slot keeps a
     * row label only for the user allowed to view country.
     */
    @Test
    void templates() throws Exception {
        // The first message names the template, the element path and the unknown placeholder
        // nosuch in its data format; the second reports the drop.
        assertTrue(brokenMessages.contains("broken.tmpl [div->rowLabel]: Error in template: 'broken.tmpl, rowLabel.dataFormat='${code} ${nosuch}': "
                + "entity 'country, problem mapping field 'nosuch'. It does not represent entity field nor template parameter."), brokenMessages.toString());
        assertTrue(brokenMessages.contains("Dropping template broken.tmpl bound to entity 'country' because of errors listed above"),
                brokenMessages.toString());

        // The engine is reached through the boot manager's application rather than through an
        // operation context.
        TemplateEngine<?> engine = server.getEnvironment().getBootManager().getApplication().getTemplateEngine();
        // The request asks for country rows in the DATA_ROW_DETAIL_TAB slot with the ROW context
        // type; all four lookups reuse it.
        TemplateRequestConfigTO request = new TemplateRequestConfigTO();
        request.setEntity("country");
        request.setSlot("DATA_ROW_DETAIL_TAB");
        request.setContextType(TemplateContextType.ROW);
        // Looked up by name, a dropped template gives null and a valid one gives its instance.
        assertNull(engine.findTemplate("broken.tmpl", request, "admin", rights(admin)));
        assertEquals("label.tmpl", engine.findTemplate("label.tmpl", request, "admin", rights(admin)).getPrototype().getName());

        // A null name lets the engine pick the template for the request; exportInstance turns the
        // instance into the transfer model whose content children elements lists.
        TemplateConfigModelTO forAdmin = engine.exportInstance(engine.findTemplate(null, request, "admin", rights(admin)));
        assertEquals("country.tmpl country.tmpl_country_0_admin", forAdmin.getTemplateName() + " " + forAdmin.getInstanceId());
        assertEquals(List.of("TCFieldTO:name", "TCRowLabelTO"), elements(forAdmin));
        // bob may not read the home entity country: the row label is customised away
        TemplateModelInstance forBob = engine.findTemplate(null, request, "bob", rights(bob));
        assertEquals(List.of("TCFieldTO:name"), elements(engine.exportInstance(forBob)));
    }

    /**
     * Reads the welcome page, the row limit, component visibility, menu contributions and allowed
     * view modes from the deployed customizations.
     */
    @Test
    void customizationsAndContributions() {
        RdmCustomizationsModel customizations = admin.getCustomizations();
        assertTrue(customizations.getWelcomePage().isEnabled());
        // Element values are kept as markup text, with the b tags included.
        assertEquals(Map.of("title", "Reference <b>data</b>"), customizations.getWelcomePage().getElements());
        assertEquals(50, customizations.getMaxRowsPerPage());
        // For DATA_SETS in DATA_SECTION the result equals the boolean passed in, false then true.
        assertFalse(customizations.getComponentCustomizations().isVisible("DATA_SECTION", "DATA_SETS", false));
        assertTrue(customizations.getComponentCustomizations().isVisible("DATA_SECTION", "DATA_SETS", true));

        // The menu contents differ per user; menu renders each block as its label, a colon and its
        // entries.
        assertEquals(List.of("Links: Hello admin, Admin tools"), menu(admin));
        assertEquals(List.of("Links: Hello bob, Bob's page"), menu(bob));
        // The plain user's first block yields its first entry, whose action is openLinkInTab. Its
        // parameters go into a TreeMap so they print sorted by key.
        MenuContributedEntryInstance link = bob.getSystemMenuContributions().iterator().next().getEntries().iterator().next();
        assertEquals("openLinkInTab {link=http://localhost/wiki/bob, tabId=wiki, tabLabel=Wiki}",
                link.getAction().getActionId() + " " + new TreeMap<>(link.getAction().getParameters()));

        // Admin has the four modes the plain user has plus CART; the arrays are compared in order.
        assertEquals(List.of(RdmViewMode.EDIT, RdmViewMode.CONFIRMED, RdmViewMode.HISTORY, RdmViewMode.ALL_HISTORY, RdmViewMode.CART),
                Arrays.asList(admin.getAllowedModes()));
        assertEquals(List.of(RdmViewMode.EDIT, RdmViewMode.CONFIRMED, RdmViewMode.HISTORY, RdmViewMode.ALL_HISTORY),
                Arrays.asList(bob.getAllowedModes()));
    }

    /**
     * One string per contributed block, with the entries' contents joined by commas after the
     * block label.
     */
    private static List<String> menu(RdmOperationContext ctx) {
        return ctx.getSystemMenuContributions().stream().map(m -> m.getBlockLabel() + ": " + m.getEntries().stream()
                .map(MenuContributedEntryInstance::getContent).collect(Collectors.joining(", "))).collect(Collectors.toList());
    }

    private static List<String> elements(TemplateConfigModelTO model) {
        // Lists the top-level children of the exported content tree by class simple name,
        // appending a colon and the field for field elements, for example TCFieldTO:name.
        return Arrays.stream(model.getContent().getChildren()).map(TreeElementTO::getElement)
                .map(e -> e.getClass().getSimpleName() + (e instanceof TCFieldTO ? ":" + ((TCFieldTO) e).getField() : ""))
                .collect(Collectors.toList());
    }

    /**
     * The rights of the given user's context, as a UI request would hand them to the template
     * engine (the tree has no implementation of its own).
     */
    private static ITemplateDataCustomizationContext rights(RdmOperationContext ctx) {
        // Relation rights are false for every relation, actions are always allowed, there is no
        // default enablement, and the home entity is fixed to country.
        return new ITemplateDataCustomizationContext() {
            public boolean userHasRelationRights(IDataRelationDescriptor<String> relation, Map<String, List<String>> rights) {
                return false;
            }

            public boolean userHasEntityRights(String entityName) {
                // Entity rights come from the context's security user, so a user who may not view
                // country loses elements that depend on it.
                return ctx.getSecurityUser().canViewEntity(entityName);
            }

            public boolean userHasEntityFieldRights(String entityName, String attrName) {
                // Field rights follow the entity right alone; the attribute name is not checked.
                return userHasEntityRights(entityName);
            }

            public boolean userHasAction(String baseEntityName, String actionName) {
                return true;
            }

            public String getHomeEntity() {
                return "country";
            }

            public String getUsername() {
                return ctx.getSecurityUser().getUsername().toString();
            }

            public EnablementTO getDefaultActionEnablement(String actionName) {
                return null;
            }
        };
    }
}
