/*
 * Loads template files from an in-memory map into a TemplatesManager and validates them against a
 * small model of entities and their fields. It checks how slot requests are resolved, covering
 * names, aliases, relation matching, context filtering and the fallback to a built-in default, and
 * it exports a resolved template. Every manager reports to the instance's reporter. Its
 * MemoryAppender collects the messages that errors() narrows to ERROR severity. Calls run in
 * order: load constructs and initializes, then validate, then resolveTemplateRequest.
 */
package com.garnolor.rdm.templates.server;

import com.garnolor.mdm.be.shared.FileSystemUtils;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.be.shared.messages.MemoryAppender;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.data.IDataFieldDescriptor;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.TemplateConfigModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.mdm.shared.to.templates.content.TCFieldTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowLabelTO;
import com.garnolor.mdm.shared.to.templates.content.TreeElementTO;
import com.garnolor.mdm.shared.to.templates.layout.TLPanelTO;
import com.garnolor.rdm.templates.server.config.TemplateModelInstance;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.expressions.TemplateExpressionObject;
import com.garnolor.rdm.templates.server.manager.ITemplatesManager.ITemplatesStateReport.State;
import com.garnolor.rdm.templates.server.manager.TemplatesManager;
import com.garnolor.rdm.templates.server.serializer.TOTemplateModelExporter;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TemplatesManager over a configuration file system held in memory: loading, validation against a
 * small data model, request resolution and export.
 */
class TemplatesManagerTest {

    /**
     * Must equal the slot attribute used in CUSTOMER and BROKEN for the requests to match them.
     */
    private static final String SLOT = "DATA_ROW_DETAIL_TAB";

    /**
     * Valid against the model of the first test: it maps to customer and shows the field name. Its
     * row label uses code and name, both fields of customer there.
     */
    private static final String CUSTOMER = """
            <template>
                <mappings entity="customer" contextType="ROW" slot="DATA_ROW_DETAIL_TAB"/>
                <content>
                    <field field="name"/>
                    <rowLabel dataFormat="${code} - ${name}"/>
                </content>
                <slotOptions><option name="collapsed" value="true"/></slotOptions>
            </template>""";

    /** Ranks above CUSTOMER (roles), so it only loses the slot when validation drops it. */
    private static final String BROKEN = """
            <template>
                <mappings entity="customer" contextType="ROW" slot="DATA_ROW_DETAIL_TAB">
                    <roles><item>admin</item></roles>
                </mappings>
                <content>
                    <panel/>
                    <rowLabel dataFormat="${code} ${nosuch}"/>
                </content>
            </template>""";

    /**
     * An instance field, so each test method starts with an empty message list under JUnit's
     * default per-method lifecycle.
     */
    private final MemoryAppender messages = new MemoryAppender();

    private final ServerMessageStorage reporter = new ServerMessageStorage();

    {
        // Runs in the instance initializer, so messages captures everything from the manager's
        // construction and initialize onward.
        reporter.addAppender(messages);
    }

    @Test
    void loadsValidatesResolvesAndExports() throws Exception {
        TemplatesManager<IFilesystemContext> manager = load(null, Map.of(
                "ui/customer.tmpl", CUSTOMER, "ui/broken.TMPL", BROKEN, "ui/look.css", "h1{}"));
        // Only the .css file becomes a CSS definition. Both .tmpl and .TMPL files are read as
        // templates, as the later validation error for ui/broken.TMPL shows.
        assertEquals(Set.of("ui/look.css"), manager.getCssDefinitions().keySet());

        // nosuch is neither a customer field nor a template parameter, so BROKEN fails here while
        // CUSTOMER passes.
        manager.validate(new DataModel(Map.of("customer", Set.of("code", "name"))));
        // The bracketed part gives the path inside the template to the failing element, ahead of
        // the message text.
        assertTrue(errors().contains("ui/broken.TMPL [div->rowLabel#2]: Error in template: 'ui/broken.TMPL, "
                + "rowLabel.dataFormat='${code} ${nosuch}': entity 'customer, problem mapping field 'nosuch'. "
                + "It does not represent entity field nor template parameter."), errors().toString());
        // A single failing template puts the whole manager into HAS_ERRORS.
        assertEquals(State.HAS_ERRORS, manager.getStateReport().getState());

        TemplateRequestConfigTO request = request("customer", SLOT, null);
        // Asking by name for a template that failed validation gives null rather than the
        // template.
        assertNull(manager.resolveTemplateRequest("ui/broken.TMPL", request));
        TemplateModelPrototype byName = manager.resolveTemplateRequest("ui/customer.tmpl", request);
        assertEquals("ui/customer.tmpl", byName.getName());
        // Without a name, the best match for entity, slot and context is chosen, and since BROKEN
        // was dropped, the very same CUSTOMER prototype is returned.
        assertSame(byName, manager.resolveTemplateRequest(null, request));

        // nothing for this entity: the built-in default for the slot, bound to the requested entity
        request.setEntity("order");
        // No template maps order, and with fallback not yet enabled the result is null.
        assertNull(manager.resolveTemplateRequest(null, request));
        request.setFallbackToDefault(true);
        TemplateModelPrototype fallback = manager.resolveTemplateRequest(null, request);
        assertEquals("field.tmpl", fallback.getName());
        assertEquals("order", fallback.getEntity());

        // The instance is created for user bob, with null for the other arguments.
        TemplateConfigModelTO out = new TOTemplateModelExporter().export(
                TemplateModelInstance.createInstanceFor(byName, null, "bob", null));
        assertEquals("ui/customer.tmpl", out.getTemplateName());
        // The id joins the template name, the entity, a 0 and the user with underscores.
        assertEquals("ui/customer.tmpl_customer_0_bob", out.getInstanceId());
        // The checksum is the MD5 of the template's UTF-8 source, in hex. Lower-casing the
        // exported value makes the case of its hex digits irrelevant.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(CUSTOMER.getBytes(StandardCharsets.UTF_8))), out.getChecksum().toLowerCase());
        // The slotOptions element comes out as a plain name-to-value map.
        assertEquals(Map.of("collapsed", "true"), out.getOptions());
        // The content root is a panel even though CUSTOMER declares none. The field and the row
        // label become its two children, in source order.
        assertInstanceOf(TLPanelTO.class, out.getContent().getElement());
        TreeElementTO[] children = out.getContent().getChildren();
        assertEquals(2, children.length);
        assertEquals("name", ((TCFieldTO) children[0].getElement()).getField());
        assertEquals("${code} - ${name}", ((TCRowLabelTO) children[1].getElement()).getDataFormat());
        // A row label carries no children of its own.
        assertEquals(0, children[1].getChildren().length);
    }

    @Test
    void skipsTemplatesThatDoNotParse() throws Exception {
        // Each file fails during loading for its own reason: an unknown tag, mappings without
        // contextType, no mappings at all, an element placed where it cannot be inserted, and XML
        // that ends before its elements close.
        TemplatesManager<IFilesystemContext> manager = load(null, Map.of(
                "unknownTag.tmpl", "<t><mappings contextType='ROW'/><content><nonsense/></content></t>",
                "noContext.tmpl", "<t><mappings entity='customer'/><content/></t>",
                "noMappings.tmpl", "<t><content/></t>",
                "misplaced.tmpl", "<t><mappings contextType='ROW'/><content><splitMaster/></content></t>",
                "malformed.tmpl", "<t><mappings contextType='ROW'/>"));
        // All five paths are reported as skipped, so one failing file does not stop the others
        // from loading.
        assertEquals(Set.of("unknownTag.tmpl", "noContext.tmpl", "noMappings.tmpl", "misplaced.tmpl", "malformed.tmpl"),
                Set.copyOf(manager.getStateReport().getSkippedTemplates()));
        String errors = errors().toString();
        assertTrue(errors.contains("Missing bean creator for tag 'nonsense'"), errors);
        assertTrue(errors.contains("Missing contextType in mappings for template 'noContext.tmpl'"), errors);
        // Only a fragment is matched for the misplaced splitMaster element.
        assertTrue(errors.contains("cannot be inserted into"), errors);
        assertTrue(errors.contains("Error parsing template 'malformed.tmpl'"), errors);
    }

    @Test
    void slotMatchRanksEntityThenRelationAndFiltersContext() throws Exception {
        String plain = "<t><mappings entity='customer' contextType='ROW' slot='S'/><content/></t>";
        String owner = "<t><mappings entity='customer' contextType='ROW' slot='S' refRelation='owner'/><content/></t>";
        String client = "<t><mappings entity='client' contextType='ROW' slot='S' refRelation='billing'/><content/></t>";
        // The alias provider names client as an alias of customer, so customer's templates also
        // compete in requests for client. Other entities get no aliases.
        TemplatesManager<IFilesystemContext> manager = load(e -> e.equals("customer") ? List.of("client") : List.of(),
                Map.of("plain.tmpl", plain, "owner.tmpl", owner, "client.tmpl", client));
        // Both entities exist but have no fields, which is enough because these templates have
        // empty content.
        manager.validate(new DataModel(Map.of("customer", Set.of(), "client", Set.of())));

        // With no relation requested, owner.tmpl outranks plain.tmpl for customer.
        assertEquals("owner.tmpl", manager.resolveTemplateRequest(null, request("customer", "S", null)).getName());
        // A requested relation that owner.tmpl does not carry rules it out, leaving plain.tmpl.
        assertEquals("plain.tmpl", manager.resolveTemplateRequest(null, request("customer", "S", "other")).getName());
        // the alias copies of the customer templates (2000, 2500) lose against client.tmpl (3500) ...
        assertEquals("client.tmpl", manager.resolveTemplateRequest(null, request("client", "S", null)).getName());
        // ... until its relation does not fit
        TemplateModelPrototype alias = manager.resolveTemplateRequest(null, request("client", "S", "owner"));
        // The alias copy keeps the original template's name and carries the alias entity as its
        // alias name.
        assertEquals(List.of("owner.tmpl", "client"), List.of(alias.getName(), alias.getAliasName().get()));

        TemplateRequestConfigTO entityContext = request("customer", "S", null);
        entityContext.setContextType(TemplateContextType.ENTITY);
        // All three templates are mapped for ROW, so an ENTITY request matches none of them.
        assertNull(manager.resolveTemplateRequest(null, entityContext));
        // no built-in default exists for this context, so the fallback finds nothing either
        entityContext.setFallbackToDefault(true);
        assertNull(manager.resolveTemplateRequest(null, entityContext));
    }

    private TemplatesManager<IFilesystemContext> load(TemplatesManager.ITemplatesAliasesProvider aliases,
            Map<String, String> files) throws Exception {
        // aliases is null in the first two tests, which then run without any alias mapping.
        TemplatesManager<IFilesystemContext> manager = new TemplatesManager<>(new MemoryFilesystem(files), reporter, aliases);
        // An empty context suffices, because MemoryFilesystem never reads the context it is given.
        manager.initialize(new IFilesystemContext() {
        });
        return manager;
    }

    private static TemplateRequestConfigTO request(String entity, String slot, String refRelation) {
        TemplateRequestConfigTO request = new TemplateRequestConfigTO();
        request.setEntity(entity);
        request.setSlot(slot);
        request.setRefRelation(refRelation);
        // Every request built here asks for ROW context; the last test switches one to ENTITY
        // afterwards.
        request.setContextType(TemplateContextType.ROW);
        return request;
    }

    private List<String> errors() {
        // Keeps only ERROR messages and appends each cause in angle brackets when there is one, so
        // assertions can match on either part.
        return messages.getMessages().stream().filter(m -> m.getSeverity().name().equals("ERROR"))
                .map(m -> m.getMessage() + (m.getCause() == null ? "" : " <" + m.getCause() + ">")).collect(Collectors.toList());
    }

    /** Configuration files by path; a test's stand-in for the configuration file system. */
    private static final class MemoryFilesystem implements IFilesystem<IFilesystemContext> {

        private final Map<String, String> files;

        MemoryFilesystem(Map<String, String> files) {
            // Copied into a TreeMap, so listItems returns the paths in sorted order.
            this.files = new TreeMap<>(files);
        }

        @Override
        public IFile<IFilesystemContext> getItem(String path, IFilesystemContext context) {
            // A handle is made for any path; whether content exists is only checked when it is
            // opened.
            return new IFile<>() {
                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public ByteArrayInputStream open(IFilesystemContext c) {
                    String content = files.get(path);
                    // A path absent from the map opens as null instead of throwing.
                    return content == null ? null : new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
                }
            };
        }

        @Override
        public boolean hasItem(String path, IFilesystemContext context) {
            return files.containsKey(path);
        }

        @Override
        public Collection<String> listItems(FilenameFilter filter, IFilesystemContext context) {
            List<String> out = new ArrayList<>();
            for (String path : files.keySet()) {
                // The filter gets the whole relative path as the name and a null directory.
                if (filter.accept(null, path)) {
                    out.add(path);
                }
            }
            return out;
        }

        @Override
        public String combinePath(String directory, String name) {
            return FileSystemUtils.combine(directory, name);
        }
    }

    /** Entities and their field names; a test's stand-in for the RDM model behind validation. */
    private static final class DataModel implements ITemplateValidationContextDataProvider, IDescriptorProvider {

        private final Map<String, Set<String>> fields;

        DataModel(Map<String, Set<String>> fields) {
            this.fields = fields;
        }

        @Override
        public boolean hasTemplatableEntity(String entityName) {
            // An entity counts as templatable exactly when it is a key of the map.
            return fields.containsKey(entityName);
        }

        @Override
        public boolean hasEntityField(String entityName, String fieldName) {
            // An unknown entity is treated as having no fields rather than causing a failure.
            return fields.getOrDefault(entityName, Set.of()).contains(fieldName);
        }

        @Override
        public IDescriptorProvider getDescriptorProvider() {
            // The model serves as its own descriptor provider.
            return this;
        }

        @Override
        public IExpressionTypeResolver getTypeResolver() {
            return TemplateExpressionObject.typeResolver;
        }

        /** Only the name is asked for while validating templates without parts. */
        @Override
        @SuppressWarnings("unchecked")
        public IDataEntityDescriptor<String> findEntityDescriptor(String entity) {
            if (!fields.containsKey(entity)) {
                return null;
            }
            // The dynamic proxy answers getName with the entity. It throws
            // UnsupportedOperationException for every other method, so any use of the descriptor
            // beyond its name fails at once.
            return (IDataEntityDescriptor<String>) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IDataEntityDescriptor.class }, (p, m, a) -> {
                        if (m.getName().equals("getName")) {
                            return entity;
                        }
                        throw new UnsupportedOperationException(m.getName());
                    });
        }

        @Override
        public IDataFieldDescriptor<String> findFieldDescriptor(String entity, String field) {
            return null;
        }

        @Override
        public IDataRelationDescriptor<String> findRelationDescriptor(String entity, String relation) {
            return null;
        }
    }
}
