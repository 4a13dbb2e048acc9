/*
 * Turns a template XML document into a TemplateModel. parse reads the stream supplied by the
 * processing context and hashes it with MD5 as it reads, then fills the mappings and setup beans,
 * builds the element tree from the content element, and collects slot options and parameters.
 * processElement finds each tag in three static registries, which are filled at class load from
 * the TemplateBeanDescriptor annotations of ELEMENTS. Layout elements get their attributes written
 * onto their config bean and recurse into their children, while content elements go to their tag's
 * parser. Most problems are reported to the context, and parse returns null once the context is
 * invalid after the tree is built.
 */
package com.garnolor.rdm.templates.server.config;

import com.garnolor.dqc.commons.beanwriter.PropertyException;
import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.mdm.shared.to.templates.BaseContentContainerTO;
import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;
import com.garnolor.mdm.shared.to.templates.TemplateMappingsModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateParameterDeclarationTO;
import com.garnolor.mdm.shared.to.templates.TemplateSetupTO;
import com.garnolor.mdm.shared.to.templates.TemplateSlotOptionTO;
import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.content.AbstractContentElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldConfirmedValueElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldDescriptionElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldGridElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldLabelElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldValidityElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCFieldValueElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCImageElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCLabelElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCRelationRowLabelElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCRowGridElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCRowIteratorElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCRowLabelElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCStringTemplateElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCSwitchPanelElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCSwitchPanelOptionElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCSystemFieldElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCTabElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCTabPanelElement;
import com.garnolor.rdm.templates.server.config.elements.layout.AbstractLayoutElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLHorizontalPanelElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLPanelElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLSplitDetailElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLSplitMasterElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLSplitPanelElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLTableCellElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLTablePanelElement;
import com.garnolor.rdm.templates.server.config.elements.layout.TLTableRowElement;
import com.garnolor.rdm.templates.server.parser.IElementParser;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.TemplateElementRestriction;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All state lives in the static registry fields, shared by every caller of the static methods.
 */
public class TemplateConfigParser {

    /**
     * Bean creation interface
     *
     * @param <T> target bean instance subclass
     */
    private interface IBeanCreator<T> {

        /**
         * Each call must return a new instance, because parseChildArray and createObjectElement
         * fill every returned bean independently.
         */
        public T createBean();
    }

    /**
     * These are the names of child elements of the template root; parse passes true to
     * getSingleChild only for mappings and content, and handles a null result for the others.
     */
    private static final String EL_T_SETUP = "setup";

    private static final String EL_T_MAPPINGS = "mappings";

    private static final String EL_T_CONTENT = "content";

    private static final String EL_T_PARAMETERS = "parameters";

    private static final String EL_T_OPTIONS = "slotOptions";

    /**
     * Maps a tag to its element class; createObjectElement reads it to instantiate the element
     * that wraps a new config bean.
     */
    private static final Map<String, Class<?>> modelElements = new HashMap<>();

    /**
     * Maps a tag to the factory for its element's config bean, with one creator per registered
     * class.
     */
    private static final Map<String, IBeanCreator<BaseTemplateConfigObjectTO>> beanCreators = new CaseInsensitiveKeyMap<>();

    /**
     * Maps a tag to the parser used for content elements; there is one instance per registered
     * class, shared by all of its tags.
     */
    private static final Map<String, IElementParser> beanParsers = new CaseInsensitiveKeyMap<>();

    /**
     * These are the built-in element classes, registered by initialize at class load in array
     * order, so if two classes shared a tag the later one would win.
     */
    private static final Class<?>[] ELEMENTS =
        new Class<?>[] { TCFieldConfirmedValueElement.class, TCFieldDescriptionElement.class, TCFieldElement.class,
            TCFieldGridElement.class, TCFieldLabelElement.class, TCFieldValidityElement.class,
            TCFieldValueElement.class, TCImageElement.class, TCLabelElement.class, TCRelationRowLabelElement.class,
            TCRowGridElement.class, TCRowIteratorElement.class, TCRowLabelElement.class, TCSwitchPanelElement.class,
            TCSwitchPanelOptionElement.class, TCTabPanelElement.class, TCTabElement.class, TCSystemFieldElement.class,
            TCStringTemplateElement.class,

            TLHorizontalPanelElement.class, TLPanelElement.class,
            TLSplitPanelElement.class, TLSplitDetailElement.class, TLSplitMasterElement.class,
            TLTableCellElement.class, TLTableRowElement.class, TLTablePanelElement.class
        };

    static {
        // statically register known model element classes
        initialize();
    }

    /**
     * Registers {@link ITemplateElement} implementor to be used in
     * elements config parsing. Method expects that passed <code>clazz</code>
     * annotated with {@link TemplateBeanDescriptor} carrying following data:
     * <ul>
     * <li>tag - unique tag name of particular technical element that must be also found (literal and case sensitive) in
     * configuration xml. When value is
     * missing, elements cannot be recognized</li>
     * <li>config bean - {@link BaseTemplateConfigObjectTO} subclass to be initialized by xml configuration. Attributes
     * of specified config bean are used
     * as attributes of technical element and matched literally and case sensitive. If found type is transformed /
     * converted
     * to configuration bean's attribute type. When some xml attribute is not matched to any bean property, it's stored
     * in field of xml attributes collection
     * of configuration bean</li>
     * <li>element parser - optional parser instance implementing {@link IElementParser} that takes responsibility for
     * XML element configuration to
     * config bean instantiation. By default is used {@link DefaultElementParser}. &nbsp;</li>
     * </ul>
     *
     * @param clazz implementor class of {@link ITemplateElement}
     */
    public static void registerElementClass(Class<? extends ITemplateElement<? extends BaseTemplateConfigObjectTO>> clazz) {
        // Takes the same internal path as the built-in classes; the generic bound limits callers
        // to ITemplateElement implementations at compile time.
        registerElementClassInternal(clazz);
    }

    /**
     * Internal registration of class and initialized bean is instantiated but not charged with configuration params.
     *
     * @param clazz element class
     */
    private static void registerElementClassInternal(Class<?> clazz) {

        // A class without the annotation aborts registration; during the static initializer such
        // an exception surfaces as ExceptionInInitializerError.
        TemplateBeanDescriptor cc = clazz.getAnnotation(TemplateBeanDescriptor.class);
        if (cc == null) {
            throw new IllegalStateException("Missing BeanConfig annotation in class " + clazz.getName());
        }

        String[] tag = cc.tag();
        // An empty tag array is rejected, since the class could never be matched from XML.
        if (tag == null || tag.length == 0) {
            throw new IllegalStateException("Element class " + clazz.getName() + " does not define tag name");
        }

        Class<?> configBean = cc.bean();
        // The creator reflects on configBean on every call, so each parsed element gets its own
        // fresh config bean.
        final IBeanCreator<BaseTemplateConfigObjectTO> creator =
            () -> ((BaseTemplateConfigObjectTO) ReflectionUtil.createClassInstance(configBean, null));

        Class<? extends IElementParser> parser = cc.parser();
        // The parser is instantiated once here and the same instance is stored for every tag of
        // this class, so it is shared across all parses.
        IElementParser pInstance = (IElementParser) ReflectionUtil.createClassInstance(parser, null);

        // Tags are trimmed before use; a blank entry throws, but by then any earlier tags in the
        // array are already in all three maps.
        for (String tagName : tag) {
            String fTag = StringUtil.trimToNull(tagName);
            if (fTag == null) {
                throw new IllegalStateException("Element class " + clazz.getName() + " defines empty tag name");
            }

            // All three registries are keyed by the same trimmed tag; putting a tag that another
            // class already registered replaces that class's entries.
            modelElements.put(fTag, clazz);
            beanCreators.put(fTag, creator);
            beanParsers.put(fTag, pInstance);

        }
    }

    /**
     * Runs once from the static initializer and registers every class in ELEMENTS in array order.
     */
    private static void initialize() {
        for (Class<?> clz : ELEMENTS) {
            registerElementClassInternal(clz);
        }
    }

    /**
     * Attempts to parse XML configured instance of {@link TemplateModel}.
     * Parsing context is passed in <code>context</code> - in case
     * of any errors, context has invalid state and resulting {@link TemplateModel}
     * may be null or invalid (at least partially damaged).
     *
     * @param templateName template path
     * @param context context of processing
     * @return configured model instance
     * @throws IOException when I/O related error occurs
     */
    public static TemplateModel parse(String templateName, ITemplateConfigurationProcessingContext context) throws IOException {

        // A null stream from the context is turned into FileNotFoundException rather than reported
        // to the context.
        InputStream is = context.getContent(templateName);
        if (is == null) {
            throw new FileNotFoundException("Cannot locate template '" + templateName + "'");
        }

        Element el = null;

        MessageDigest md = null;
        try {
            // MD5 is requested by name; if the JVM lacks it, parse throws WrappingRuntimeException
            // instead of reporting to the context.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new WrappingRuntimeException("unknown digest", e);
        }
        // Wrapping the stream lets the digest accumulate over the bytes the XML parser reads, with
        // no second pass over the content.
        DigestInputStream dis = new DigestInputStream(is, md);
        String inputChecksum = "";
        try {
            // A SAXException is reported and parse returns null; an IOException from reading
            // propagates to the caller after the finally block runs.
            el = XmlDomUtil.createRootElementFromStream(dis);
        } catch (SAXException e) {
            context.error("Error parsing template '" + templateName + "'", e);
            return null;
        } finally {
            // Done in finally, so the checksum is taken even when parsing fails; it is taken
            // before the stream is closed, and digest() also resets md.
            inputChecksum = StringUtil.toHex(md.digest());
            safeStreamClose(dis);
        }

        Element elMappings = XmlDomUtil.getSingleChild(el, EL_T_MAPPINGS, true);
        TemplateMappingsModelTO mMappings = new TemplateMappingsModelTO();
        try {
            // The mappings bean is filled from the mappings element through BeanUtil; a
            // ReflectionException is reported and ends parsing with null.
            BeanUtil.setUpBean(mMappings, elMappings);
        } catch (ReflectionException e) {
            context.error("Error template mapping element for '" + templateName + "'", e);
            return null;
        }

        // Setup is optional: with no setup element, the default-constructed TemplateSetupTO goes
        // into the model unchanged.
        Element elSetup = XmlDomUtil.getSingleChild(el, EL_T_SETUP, false);
        TemplateSetupTO setup = new TemplateSetupTO();
        if (elSetup != null) {
            try {
                BeanUtil.setUpBean(setup, elSetup);
            } catch (ReflectionException e) {
                context.error("Error parsing template setup element for " + "'" + templateName + "'", e);
                return null;
            }
        }

        Element elContent = XmlDomUtil.getSingleChild(el, EL_T_CONTENT, true);
        // The root content element is built with no layout id, and errors anywhere in its subtree
        // are recorded in the context rather than thrown.
        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeRootElement = processElement(elContent, null, context);
        // Any error recorded so far, including ones raised deep in the element tree, makes parse
        // return null here.
        if (!context.isValid()) {
            return null;
        }

        //parsing slot definitions, if any
        Element elOptions = XmlDomUtil.getSingleChild(el, EL_T_OPTIONS, false);
        // Slot options and parameters are parsed after the validity check, so their errors are
        // recorded but do not stop the model from being built; an absent element yields an empty
        // array.
        List<TemplateSlotOptionTO> options = parseChildArray(elOptions, TemplateSlotOptionTO::new,
            "Parsing slot options", context);
        TemplateSlotOptionTO[] mOptions = options.toArray(new TemplateSlotOptionTO[0]);

        //parsing parameters, if any
        Element elParams = XmlDomUtil.getSingleChild(el, EL_T_PARAMETERS, false);
        List<TemplateParameterDeclarationTO> pars = parseChildArray(elParams, TemplateParameterDeclarationTO::new,
            "Parsing template parameters", context);
        TemplateParameterDeclarationTO[] mParameters = pars.toArray(new TemplateParameterDeclarationTO[0]);

        // The model receives the context together with the hex MD5 checksum of the source.
        TemplateModel model =
            new TemplateModel(templateName, treeRootElement, setup, mMappings, mOptions, mParameters, inputChecksum, context);

        return model;
    }

    /**
     * Parses the child elements of some element into beans; returns an empty list if nothing is found.
     *
     * @param parent parent element
     * @param creator array values creator
     * @param label error label
     * @param context context of processing
     * @return collected beans, empty if there is nothing found
     */
    private static <T> List<T> parseChildArray(Element parent, IBeanCreator<T> creator,
                                               String label, ITemplateConfigurationProcessingContext context) {
        List<T> out = new ArrayList<>();

        // A missing section element is normal and yields an empty list.
        if (parent == null) {
            return out;
        }

        NodeList nodes = parent.getChildNodes();
        int nodesSize = nodes.getLength();
        for (int i = 0; i < nodesSize; i++) {
            Node n = nodes.item(i);
            // Only element children become beans; text, comments and other node types between them
            // are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                T to = creator.createBean();
                Element pEl = (Element) nodes.item(i);
                // Each child is independent: one whose setup fails is reported under label and
                // left out, while the rest are kept. For example, three children where the second
                // fails give a list of the first and third.
                try {
                    BeanUtil.setUpBean(to, pEl);
                    out.add(to);
                } catch (Exception e) {
                    context.error(label, e);
                }
            }
        }

        return out;
    }

    public static TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> processElement(Element el, String parentId,
                                                                                                     ITemplateConfigurationProcessingContext context) {
        // The element's local name selects the registry entry, so any registered tag may appear at
        // this position.
        String celName = el.getLocalName();

        // An unregistered tag makes createObjectElement throw IllegalStateException, which is
        // caught neither here nor in parse; the null branch below covers an instance creation that
        // returns null.
        ITemplateElement<? extends BaseTemplateConfigObjectTO> lElement = createObjectElement(celName);
        if (lElement == null) {
            context.error("No element is associated with tag '" + celName + "'", null);
            return null;
        }
        
        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement = new TreeElement<>(lElement);

        // Layout elements get their attributes applied and their children recursed into, while
        // content elements go to their registered parser; an element of neither kind stays a bare
        // node with an unconfigured bean.
        if (lElement instanceof AbstractLayoutElement) {
            processLayoutElement(el, treeElement, context);
        } else if (lElement instanceof AbstractContentElement) {
            processContentElement(celName, el, lElement, treeElement, parentId, context);
        }

        return treeElement;
    }

    /**
     * Processes element for content tag.
     * 
     * @param celName - tag name of element
     * @param el - xml element
     * @param lElement - template element
     * @param treeElement - current tree element
     * @param parentId - parentId
     * @param context - context
     */
    public static void processContentElement(
            String celName,
            Element el,
            ITemplateElement<? extends BaseTemplateConfigObjectTO> lElement,
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement,
            String parentId,
            ITemplateConfigurationProcessingContext context) {
        // parentId is the uniqueId of the enclosing layout container; it is null at the root or
        // under a layout whose bean is not a BaseContentContainerTO, and only a non-null value is
        // written.
        BaseTemplateConfigObjectTO bContent = lElement.getConfigBean();
        if (parentId != null) {
            // The cast requires a content element's config bean to be a BaseContentObjectTO,
            // otherwise ClassCastException is thrown here.
            BaseContentObjectTO parentTo = (BaseContentObjectTO) bContent;
            parentTo.setLayoutId(parentId);
        }

        // The layout id is set before this call, so it is already on the bean when the tag's
        // parser processes the tree element.
        parseBean(celName, el, treeElement, context);
    }

    private static void parseBean(String celName, Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> bContent,
                                  ITemplateConfigurationProcessingContext context) {
        // The parser is found by the same tag that created the element, and registration always
        // puts creator and parser together.
        beanParsers.get(celName).parse(el, bContent, celName, context);
    }

    public static void processLayoutElement(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement,
                                            ITemplateConfigurationProcessingContext context) {

        // Only ReflectionException is reported here; the node stays in the tree with whatever
        // attributes were applied before the failure, and unchecked exceptions from attribute
        // setting propagate.
        try {
            processLayoutElementInternal(el, treeElement, context);
        } catch (ReflectionException e) {
            context.error("Error setting up label bean for element '" + el.getNodeName() + "'", e);
        }
    }

    private static void processLayoutElementInternal(Element el, TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> parentTree,
                                                     ITemplateConfigurationProcessingContext context) throws ReflectionException {

        // A layout element must carry a BaseLayoutObjectTO config bean; its attributes are applied
        // before its children are read.
        BaseLayoutObjectTO container = (BaseLayoutObjectTO)parentTree.getElement().getConfigBean();
        setupBeanAttributes(container, el);

        // uniqueId is read after the attributes are set, so a value set from the XML attributes is
        // the one passed down as the children's layout id.
        String uniqueId = null;
        if (container instanceof BaseContentContainerTO) {
            uniqueId = ((BaseContentContainerTO) container).getUniqueId();
        }

        NodeList nl = el.getChildNodes();
        int count = nl.getLength();

        for (int i = 0; i < count; i++) {
            Node n = nl.item(i);
            switch (n.getNodeType()) {
                // Only element nodes are processed; whitespace text and comments fall into the
                // empty default branch.
                case Node.ELEMENT_NODE -> processLayoutElementNode(parentTree, (Element)n, uniqueId, context);
                default -> {}
            }
        }


    }

    private static void processLayoutElementNode(
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> parentTree,
            Element el,
            String uniqueId,
            ITemplateConfigurationProcessingContext context) {

        // The child subtree is built completely, reporting its own errors, before the parent
        // checks whether it may hold it.
        TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> childTree = processElement(el, uniqueId, context);
        // A null child, whose error is already reported, or a rejected child is dropped, and the
        // recorded error still makes parse return null.
        if (childTree != null && checkCanAddChild(parentTree.getElement(), childTree.getElement(), context)) {
            parentTree.addChild(childTree);
        }
    }

    private static boolean checkCanAddChild(ITemplateElement<? extends BaseTemplateConfigObjectTO> parent,
                                            ITemplateElement<? extends BaseTemplateConfigObjectTO> child,
                                            ITemplateConfigurationProcessingContext context) {

        // A parent restriction on the child's class accepts any parent whose class is the named
        // class or a subclass of it.
        TemplateParentRestriction pRes =
            child.getClass().getAnnotation(TemplateParentRestriction.class);

        if (pRes != null) {
            Class<? extends ITemplateElement<? extends BaseTemplateConfigObjectTO>> pClass = pRes.value();
            if (!pClass.isAssignableFrom(parent.getClass())) {
                context.error("Element of type " + child.getClass().getName() + " cannot be inserted into "
                    + parent.getClass().getName(), null);
                return false;
            }
        }

        // An element restriction on the parent's class accepts only children whose class exactly
        // equals one listed there.
        TemplateElementRestriction cRes =
            (TemplateElementRestriction)parent.getClass().getAnnotation(TemplateElementRestriction.class);

        if (cRes != null) {
            @SuppressWarnings("unchecked")
            Class<? extends ITemplateElement<? extends BaseTemplateConfigObjectTO>>[] allowed = cRes.allowed();
            // Both checks must pass; the first failure reports one error and returns false without
            // running the second.
            if (!checkAllowed(allowed, child.getClass())) {
                context.error("Parent element of type " + parent.getClass() + " does not accepts child element of type "
                    + child.getClass(), null);
                return false;
            }
        }

        return true;
    }

    private static boolean checkAllowed(Class<?>[] allowed, Class<?> current) {
        // A null or empty list accepts any child; otherwise classes must be equal, so if allowed
        // listed only TLTableRowElement, a subclass of it would be refused.
        if (allowed == null || allowed.length == 0) {
            return true;
        }

        for (Class<?> a : allowed) {
            if (a.equals(current)) {
                return true;
            }
        }

        return false;
    }

    private static void setupBeanAttributes(BaseLayoutObjectTO object, Element el) throws ReflectionException {
        // Each entry of attrs is a name and value pair, read below as attr[0] and attr[1].
        String[][] attrs = XmlDomUtil.getAttributesNs(el, null);
        Class<?> beanClass = object.getClass();

        Set<String> propertySet = new HashSet<>();
        ReflectionPropertyAccessor rpa = new ReflectionPropertyAccessor();

        try {
            for (String[] attr : attrs) {
                String propName = attr[0];
                String propVal = attr[1];

                // Attributes that name no bean property are kept on the bean through addAttribute
                // instead of being rejected.
                if (!ReflectionUtil.hasProperty(beanClass, propName)) {
                    object.addAttribute(propName, propVal);
                    continue;
                }

                // propertySet stops one property from being set twice within this element's
                // attribute list.
                AssertUtil.assertFalse(propertySet.contains(propName), "property '" + propName + "' already set");

                // The string is converted to the property's declared type before it is set; for
                // example, the value "10" for an int property goes through convertToType with int
                // as the target.
                Class<?> propType = ReflectionUtil.getPropertyDescriptor(beanClass, propName).getPropertyType();
                propertySet.add(propName);
                rpa.setPropertyValue(object, propName, ReflectionUtil.convertToType(propVal, propType));
            }
        } catch (PropertyException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    public static ITemplateElement<? extends BaseTemplateConfigObjectTO> createObjectElement(String tag) {
        // A failed lookup throws rather than returning null, so an unknown tag aborts parsing.
        IBeanCreator<?> bc = beanCreators.get(tag);
        if (bc == null) {
            throw new IllegalStateException("Missing bean creator for tag '" + tag + "'");
        }

        // A new config bean is made on each call and then handed to the element's constructor.
        BaseTemplateConfigObjectTO bean = (BaseTemplateConfigObjectTO) bc.createBean();

        Class<?> clz = modelElements.get(tag);
        // The element class is instantiated with the bean's runtime class as the constructor
        // parameter type and the bean as the argument.
        @SuppressWarnings("unchecked")
        ITemplateElement<? extends BaseTemplateConfigObjectTO> el =
            (ITemplateElement<? extends BaseTemplateConfigObjectTO>)ReflectionUtil.createClassInstance(clz,
                 new Class<?>[] { bean.getClass() }, new Object[] { bean }, null);

        return el;
    }

    /**
     * A null stream is ignored and close failures are swallowed, so the cleanup in parse's finally
     * block cannot replace its result or its exception.
     */
    private static void safeStreamClose(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // suppressed
        }
    }
}
