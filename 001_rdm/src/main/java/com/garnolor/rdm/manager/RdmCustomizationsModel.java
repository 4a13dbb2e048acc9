/*
 * Builds the screen customization settings once, in the constructor, from the main configuration.
 * It reads the welcome, help and custom header XML files through the RDM file system. Each file
 * goes through readRootElement and readAsElementsMap, and subelementsToString turns every child
 * element into a name-to-markup entry, which is merged into the matching field. Scalar options are
 * copied as given, and unset row limits and ID display fall back to model or built-in defaults.
 * Missing files and read or parse errors go to the message reporter, and the affected page is left
 * empty.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.HtmlWriter;
import com.garnolor.dqc.commons.util.xml.IMarkupWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.RdmMainConfig;
import com.garnolor.rdm.manager.config.customizations.RdmComponentCustomizationsModel;
import com.garnolor.rdm.manager.config.customizations.RdmComponentCustomizationsValidator;
import com.garnolor.rdm.manager.config.customizations.RdmCustomizationsConfig;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorsConfig;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RdmCustomizationsModel {

	private static final String WELCOME_PAGE_CFG_ROOT_NODE_NAME = "welcome-config";
	private static final String HELP_PAGE_CFG_ROOT_NODE_NAME = "help-config";
	private static final String HEADERS_PAGE_CFG_ROOT_NODE_NAME = "headers-config";
	
	private static final String ATTR_ENABLED = "enabled";
	private static final String ATTR_EXTERNAL_CONTENT = "externalContent";
	
	/**
	 * Created up front so the getters return an empty page or map when no customizations are
	 * configured or a file cannot be read.
	 */
	private RdmWelcomePageConfig welcomePage = new RdmWelcomePageConfig();
	private RdmElementsMap helpPage = new RdmElementsMap();
	private RdmElementsMap customHeaders = new RdmElementsMap();
	/**
	 * Boxed so that null can mean "not configured"; the constructor replaces null with the
	 * built-in default.
	 */
	private Boolean isShowGeneratedIdsInTables; 
	/**
	 * Zero or a negative value means unset and triggers the fallbacks in the constructor.
	 */
	private int maxRowsPerPage;
	private String guiLocale;
	private RdmComponentCustomizationsModel componentCustomizations;
	private boolean omitMoveToPublish;
	private boolean hideShowChildren;
	private boolean initialRecursiveInEdit = false;
	private RdmMenuContributorsConfig topHeaderLinks;
	
	/**
	 * The three pages are read before the scalar settings, and the defaults are applied only
	 * afterwards, so that values from the customizations block win.
	 */
	public RdmCustomizationsModel(final RdmMainConfig mainConfig, final IRdmFileSystem fileSystem, final RdmFsContext fsContext, final ISimpleServerMessageReporter msgReporter) throws Exception {
		
		if(mainConfig.getCustomizations() != null) {
			setupWelcomePage(mainConfig.getCustomizations().getWelcomePageConfigFile(), fileSystem, fsContext, msgReporter);
			setupHelpPage(mainConfig.getCustomizations().getHelpPageConfigFile(), fileSystem, fsContext, msgReporter);
			setupCustomHeaders(mainConfig.getCustomizations().getCustomHeadersFile(), fileSystem, fsContext, msgReporter);
			guiLocale = mainConfig.getCustomizations().getGuiLocale();
			isShowGeneratedIdsInTables = mainConfig.getCustomizations().isShowGeneratedIdsInTables();
			maxRowsPerPage = mainConfig.getCustomizations().getMaxPageSize();
			omitMoveToPublish = mainConfig.getCustomizations().isOmitMoveToPublish();
			hideShowChildren = mainConfig.getCustomizations().isHideShowChildren();
			initialRecursiveInEdit = mainConfig.getCustomizations().isInitialRecursiveInEdit();
			topHeaderLinks = mainConfig.getCustomizations().getMenuContributions();
		}
		
		// Covers both a missing customizations block and one that leaves this option unset.
		if(isShowGeneratedIdsInTables == null) {
			isShowGeneratedIdsInTables = RdmCustomizationsConfig.getDefaultIsShowGeneratedIdsInTables();
		}
		
		// Two-step fallback: a customizations value of 0 and a model value of 50 give 50; if both
		// are 0, the built-in default is used.
		if(maxRowsPerPage <= 0) {
			maxRowsPerPage = mainConfig.getModel().getMaxPageSize();
		}
		
		if(maxRowsPerPage <= 0) {
			maxRowsPerPage = RdmCustomizationsConfig.getDefaultMaxRowsPerPage();
		}
		
        final RdmCustomizationsConfig cc = mainConfig.getCustomizations();
        
        // Always created, so callers get an empty component model when there are no customizations
        // or validation fails.
        componentCustomizations = new RdmComponentCustomizationsModel();
        if (cc != null && RdmComponentCustomizationsValidator.validate(cc, msgReporter)) {
            componentCustomizations.init(cc.getComponents());
        }
	}
	
	/**
	 * Looks for the attribute first and then for a child element of the same name, trimming both
	 * to null when blank. For example, enabled=" " on the root falls through to a child element
	 * holding " true ", which gives "true". More than one such child is reported and yields null.
	 */
	private String readConfigValue(final Element root, final String name, final ISimpleServerMessageReporter reporter) {
		String value = StringUtil.trimToNull(root.getAttribute(name));
		if (value == null) {
			final Element[]  valueEl = XmlDomUtil.getChildElementsByTagName(root, name);
			if (valueEl != null) {
				if (valueEl.length > 1) {
					reporter.error("Multiple 'enabled' definitions");
					return null;
				} else if (valueEl.length == 1) {
					value = StringUtil.trimToNull(XmlDomUtil.getTextFromChilds(valueEl[0]));
				}
			}
		}
		return value;
	}

	private void setupWelcomePage(String fileName, final IRdmFileSystem fileSystem, final RdmFsContext context, final ISimpleServerMessageReporter reporter) throws Exception {
		// Set to disabled first so the page stays off when no file is named or the file cannot be
		// read.
		welcomePage.setEnabled(false);
		final Element root = readRootElement(fileName, fileSystem, context, reporter);
		if (root == null) {
			return;
		}
		
		final String enabled = readConfigValue(root, ATTR_ENABLED, reporter);
		// parseBoolean turns null or any text other than "true" (in any case) into false.
		welcomePage.setEnabled(Boolean.parseBoolean(enabled));
		final String externalContent = readConfigValue(root, ATTR_EXTERNAL_CONTENT, reporter);
		welcomePage.setExternalContent(externalContent);
		
		// Every child element of the root becomes an entry, including any child element that holds
		// enabled or externalContent.
		final RdmElementsMap map = readAsElementsMap(root, WELCOME_PAGE_CFG_ROOT_NODE_NAME, "Welcome config file", reporter);
		if (map != null) {
			welcomePage.addAll(map.getElements());
		}
	}
	
	/**
	 * A blank or null name returns null with no report, meaning the feature is simply not
	 * configured. A file that is missing, or that fails to read or parse, is reported and also
	 * returns null. Any other exception propagates to the constructor.
	 */
	private Element readRootElement(String fileName, final IRdmFileSystem fileSystem, final RdmFsContext context, final ISimpleServerMessageReporter reporter) throws Exception {
		fileName = StringUtil.trimToNull(fileName);
		if (fileName == null) {
			return null;
		}
		
		final IFile<RdmFsContext> iFile = fileSystem.getItem(fileName, context);
		if (iFile == null) {
			reporter.error("Help page configuration file does not exist or it cannot be read ('" + fileName + "')");
			return null;
		}
		try {
			return RdmUtil.createRootElement(iFile, context);
		} catch (final IOException e) {
			reporter.error("Error processing content of the file '" + fileName + "'");
			return null;
		} catch (final SAXException e) {
			reporter.error("Error parsing content of the file '" + fileName + "'", e);
			return null;
		}
	}
	
	/**
	 * File-based entry point that chains readRootElement with readAsElementsMap, so a null root
	 * falls through to a null map.
	 */
	private RdmElementsMap readAsElementMap(final String fileName, final IRdmFileSystem fileSystem, final RdmFsContext context, final String rootName,
			final String fileInfo, final ISimpleServerMessageReporter reporter) throws Exception
	{
		final Element root = readRootElement(fileName, fileSystem, context, reporter);
		return readAsElementsMap(root, rootName, fileInfo, reporter);
	}

	/**
	 * The root's node name must equal rootName exactly. Each child's tag name becomes a key, so a
	 * repeated tag keeps only the content of the last occurrence.
	 */
	private RdmElementsMap readAsElementsMap(Element root, String rootName, String fileInfo, ISimpleServerMessageReporter reporter) {
		if (root == null) {
			return null;
		}
		
		if (!rootName.equals(root.getNodeName())) {
			reporter.error(fileInfo + " : invalid config file, root element must be 'help-config'");
			return null;
		}
		
		final Element[] children = XmlDomUtil.getChildElements(root);
		final RdmElementsMap map = new RdmElementsMap();
		try {
			if (children != null) {
				for (Element el : children) {
					map.addElement(el.getNodeName(), subelementsToString(el));
				}
			}
			return map;
		} catch (IOException e) {
			reporter.error(fileInfo + " : Error building help page content", e);
			return null;
		}
	}

	private void setupHelpPage(String fileName, final IRdmFileSystem fileSystem, final RdmFsContext fsContext, final ISimpleServerMessageReporter reporter) throws Exception {
		final RdmElementsMap map = readAsElementMap(fileName, fileSystem, fsContext, HELP_PAGE_CFG_ROOT_NODE_NAME, "Help config file", reporter);
		if (map != null) {
			// Merges into the map created with the field, overwriting any entries that share a
			// key.
			helpPage.addAll(map.getElements());
		}
	}
	
	private void setupCustomHeaders(String fileName, final IRdmFileSystem fileSystem, final RdmFsContext fsContext, final ISimpleServerMessageReporter reporter) throws Exception {
		final RdmElementsMap map = readAsElementMap(fileName, fileSystem, fsContext, HEADERS_PAGE_CFG_ROOT_NODE_NAME, "Custom headers file", reporter);
		if (map != null) {
			customHeaders.addAll(map.getElements());
		}		
	}
	
	public RdmElementsMap getHelpPage() {
		return helpPage;
	}
	
	public RdmElementsMap getCustomHeaders() {
		return customHeaders;
	}
	
	public RdmWelcomePageConfig getWelcomePage() {
		return welcomePage;
	}

	public int getMaxRowsPerPage() {
		return maxRowsPerPage;
	}

	/**
	 * Unboxes safely because the constructor always replaces null.
	 */
	public boolean isShowGeneratedIdInTables() {
		return isShowGeneratedIdsInTables;
	}

	public String getGuiLocale() {
		return guiLocale;
	}
	
	/**
	 * Serializes the element's child nodes (text, elements and so on), but not the element's own
	 * tags. For example, an element holding "Hi " followed by a bold element yields that text with
	 * the bold markup as HTML.
	 */
	private static String subelementsToString(Element parent) throws IOException {
		final NodeList nl = parent.getChildNodes();
		final int length = nl.getLength();
		final StringWriter sw = new StringWriter();
		final IMarkupWriter writer = new HtmlWriter(sw);
		for (int i = 0; i < length; i++) {
			XmlPrinter.printXml(nl.item(i), writer);
		}
		return sw.toString();
	}

	public RdmComponentCustomizationsModel getComponentCustomizations() {
        return componentCustomizations;
    }

	public boolean omitMoveToPublish() {
		return omitMoveToPublish;
	}

	public boolean hideShowChildren() {
		return hideShowChildren;
	}

	public boolean isInitialRecursiveInEdit() {
		return initialRecursiveInEdit;
	}
	
	public RdmMenuContributorsConfig getTopHeadersLinks() {
	    return topHeaderLinks;
	}
}
