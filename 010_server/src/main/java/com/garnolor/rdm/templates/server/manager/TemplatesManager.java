package com.garnolor.rdm.templates.server.manager;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.FileSystemUtils;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.TemplateConfigParser;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.TemplateModelPrototype;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.content.ITemplateContentElement;
import com.garnolor.rdm.templates.server.defaults.DefaultTemplatesContainer;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;
import com.garnolor.rdm.templates.server.validation.TemplateValidator;
import com.garnolor.rdm.templates.server.validation.TemplatesValidationContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * 
 * TemplatesManager is set of methods which abstracts
 * template processing and gives a nice simple API.
 * See the API to get overview of all operations which
 * are allowed for templating.
 * 
 *
 */
public class TemplatesManager<T extends IFilesystemContext> implements ITemplatesManager<T> {


	
	/** 
	 * Templates are considered to be files
	 * having configuration suffix.
	 *  
	 */
	private static final String TEMPLATE_SUFFIX = ".TMPL";
	private static final String CSS_SUFFIX = "css";
	
	/** 
	 * Access to FileSystem interface
	 *  
	 */
	private IFilesystem<T> fs;
	
	private ISimpleServerMessageReporter reporter;
	
	/**
	 * Store of all prototypes together with all
	 * variables overrides.
	 *  
	 */
	private final TemplateStore store = new TemplateStore();
	
	/**
	 * Dynamic templates are templates 
	 * without having an entity set.
	 * During request of template an entity will be set
	 * and new prototype will be created from model stored
	 * in this map.
	 *  
	 */
	private Map<String, TemplateModel> dynamicTemplateModels = new HashMap<String, TemplateModel>();
	
	/** 
	 * Keeps all currently used dynamic
	 * templates. Every template
	 * is checked for unused ones before
	 * finishes validation
	 *  
	 */
	private Set<String> usedDynamicTemplates = new HashSet<String>();
	
	/**
	 * Allows to ask for templates for given slot.
	 * Map (slot) -> Set(templateName)
	 *  
	 */
	private Map<String, Set<String>> slotToTemplates = new CaseInsensitiveKeyMap<Set<String>>();
	
	private ValidationEnvironment<T> vEnvironment;
	
	/** 
	 * During initialization any template might get
	 * disabled (if it is invalid) - this templates
	 * is added here
	 *  
	 */
	private Set<String> skippedTemplateNames = new HashSet<String>();
	private boolean initialized = false;
	private Date initializedDate = null;
	
	/**
	 * Map from file name to content of covered css definitions
	 * 
	 */
	private final Map<String, String> cssDefinitions = new TreeMap<>();
	
	/**
	 * Function to lookup entity aliases based on an entity name
	 */
	private final ITemplatesAliasesProvider entityToEntityAliasesProvider;
	
	public TemplatesManager(IFilesystem<T> fs, ISimpleServerMessageReporter reporter) {
		this(fs, reporter, null);
	}
	
	public TemplatesManager(IFilesystem<T> fs, ISimpleServerMessageReporter reporter, ITemplatesAliasesProvider entityToEntityAliasesProvider) {
		this.fs = fs;
		this.reporter = reporter;
		this.entityToEntityAliasesProvider = entityToEntityAliasesProvider;
	}
	
	@Override
	public void initialize(T fsContext) throws FilesystemException, IOException {
		// Re-initialization starts from empty state. cssDefinitions is not part of clear() and is
		// reset separately in loadConfigurationCss.
		clear();
		
		// get all files with correct suffix
		Collection<String> templateNames = fs.listItems(
				((dir, name) -> {
					String sName = StringUtil.trimToNull(name);
					if (sName == null)
						return false;
					// The suffix compare is case-insensitive, so ".tmpl" and ".Tmpl" match too.
					// Blank names are rejected.
					return sName.toUpperCase().endsWith(TEMPLATE_SUFFIX);
				}), fsContext);

		// With no listing, this returns before loading CSS, so earlier CSS definitions stay in
		// place.
		if (templateNames == null)
			return;
		
		for (String templateName: templateNames) {
			try {
				// Names are canonicalized before they are used as keys, skipped-name entries and
				// slot entries, so all of these refer to one spelling.
				templateName = FileSystemUtils.canonalize(templateName);
				reporter.info("Processing template configuration '" + templateName +"'");
				
				TemplateModel model = TemplateConfigParser.parse(
						templateName, // initial template name - needed to load additional files
						new ConfigurationContext<T>(templateName, fs, fsContext, reporter));
				
				if (model == null) {
					skippedTemplateNames.add(templateName);
					continue;
				}
				
				reporter.info("Post-processing template model for template '" + templateName +"'");
				postProcess(model, templateName);
	
				// init generic template prototype for later use
				if (model.isDynamic()) {
					dynamicTemplateModels.put(templateName, model);
				} else {
					// create model template prototype
					addPrototypeToStore(model,model.getBaseEntity(), Optional.empty());
					

					// if alias is available, we have to add it also
					if(this.entityToEntityAliasesProvider != null) {
						Collection<String> aliased = this.entityToEntityAliasesProvider.apply(model.getBaseEntity());
						for(String aliasName : aliased) {
							addPrototypeToStore(model,model.getBaseEntity(), Optional.of(aliasName));
						}
					}
				}
				
				// now register to the slots for mapping
				if (model.getMappings() != null) {
					insertToSlotToTemplatesMap(model.getMappings().getSlot(), templateName);
				}
				
			} catch (Exception e) {
				skippedTemplateNames.add(templateName);
				reporter.error("Error initializing template '" + templateName +"'", e);
			}
		}

		loadConfigurationCss(fsContext);
	}


	private void addPrototypeToStore(TemplateModel model, String baseEntity, Optional<String> aliasName) {
		// create model template prototype
		TemplateModelPrototype prototype = TemplateModelPrototype.createPrototype(baseEntity, null, model, aliasName);
		this.store.add(prototype);
	}
	
	
	
	/**
	 * Resets all internal state of this manager.
	 * After this call manager has to be re-initialized again
	 * by initialize method.
	 *  
	 */
	void clear() {
		this.initialized = false;
		this.initializedDate = null;
		this.store.clear();
		this.dynamicTemplateModels.clear();
		this.usedDynamicTemplates.clear();
		this.slotToTemplates.clear();
		this.skippedTemplateNames.clear();
	}
	
	/**
	 * Creates new prototype from generic template, sets entity which it has to work on
	 * and fills in its parameters.
	 * 
	 * @param templateName name of the model to get parameters from
	 * @param entity target entity to be set for the new prototype
	 * @param params Variable overrides to be set to created the new prototype 
	 */
	@Override
	public void createGenericTemplatePrototype(String templateName, String entity, TemplateParameterTO[] params) {
		// get model and bind it to the entity and parameters
		TemplateModel model = dynamicTemplateModels.get(templateName);
		// if model is null, it is caused by some other error, so ignore it
		assert model != null: "cannot find template '" + templateName +"'";
		
		// anyway remember that we used this template
		usedDynamicTemplates.add(templateName);
		
		TemplateModelPrototype prototype = TemplateModelPrototype.createPrototype(entity, params, model, Optional.empty());
		
		reporter.info("Creating instance of generic template '" + templateName +"' for entity '" + entity+"'");
		
		// vEnvironment exists only once validate has started, so this method is meant to be called
		// from within validation. A prototype that fails is not stored but is recorded as invalid.
		if (this.vEnvironment.validate(prototype)) {
			this.store.add(prototype);
		}
	}
	
	/**
	 * Validates all registered templates before they are used
	 * in templating
	 *  
	 */
	@Override
	public void validate(ITemplateValidationContextDataProvider contextDataProvider) {
		reporter.info("Initializing templates...");
		this.vEnvironment = new ValidationEnvironment<T>(contextDataProvider, this, reporter);
		// validate initial models
		List<TemplateModelPrototype> namedSet = this.store.getPrototypes();
		for (TemplateModelPrototype model : namedSet) {
			vEnvironment.validate(model);
		}

		// if prototype has inner-errors, drop them as well
		for (TemplateModelPrototype invalid : vEnvironment.getInvalidModels()) {
			String label = invalid.getName()+" bound to entity '" + invalid.getEntity()+"'";
			reporter.warning("Dropping template " + label + " because of errors listed above");
			this.store.drop(invalid);
		}

		// let's look for unused models
		Set<String> unusedDynamic = new HashSet<>(this.dynamicTemplateModels.keySet());
		unusedDynamic.removeAll(usedDynamicTemplates);
		if (unusedDynamic.size() > 0) {
			String unusedString = StringUtil.<String>join(unusedDynamic, ",");
			this.reporter.warning("following dynamic templates are not referenced: " + unusedString);
		}

		this.initialized = true;
		this.initializedDate = new Date();
	}
	
	private void insertToSlotToTemplatesMap(String slot, String templateName) {
		if (slot == null || templateName == null)
			return;
		
		// slotToTemplates has case-insensitive keys, while getTemplatesForSlot and
		// resolveTemplateRequest compare slots with case-sensitive equals.
		Set<String> set = slotToTemplates.computeIfAbsent(slot, (k)-> {return new HashSet<String>();});
		set.add(templateName);
	}

	private void ensureInitialized() {
		// Active only when the JVM runs with -ea. Otherwise the call does nothing.
		assert this.initialized : "TemplatesManager is not initialized yet, call initialize() first";
	}
	
	private void postProcess(TemplateModel model, String templateName) {
		postProcessPaths(model.getRoot(), templateName);
	}
	
	private void postProcessPaths(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element, String parentName) {
		if (element == null)
			return;
		
		parentName = StringUtil.trimToNull(parentName);

		
		if (element.getElement() instanceof ITemplateContentElement) {
			((ITemplateContentElement<? extends BaseTemplateConfigObjectTO>) element.getElement()).processPaths(this.fs, parentName);
		}
		
		// recurse
		for (TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> child: element.getChildren()) {
			postProcessPaths(child, parentName);
		}
	}
	
	/**
	 * Finds all templates having client-bound Web UI mapping 
	 * which is set to given slot and context
	 *  
	 *  @param contextType context of pre-defined elements
	 *  @param slot name of the slot  
	 *  @return List of prototypes, never null 
	 */
	@Override
	public List<TemplateModelPrototype> getTemplatesForSlot(TemplateContextType contextType, String slot) {
		return this.getTemplatesByFilter(prototype -> {
			TemplateModel.TemplateMappingsModel mappings = prototype.getModel().getMappings();
			return mappings.getSlot() != null && mappings.getContextType().equals(contextType) && mappings.getSlot().equals(slot); 
		});
	}
	
	private TemplateModel findTemplateByNameInternal(String entity, String name, TemplateContextType contextType, TemplateParameterTO[] params, boolean isGeneric) {
		// Combining with a null prefix brings the name into the same path form the store keys were
		// built from.
		String fullName = this.fs.combinePath(null, name);

		TemplateModelPrototype prototype = null;
		
		if (isGeneric) {
			return this.dynamicTemplateModels.get(fullName);
		} else {
			// entity is required even if we are looking for static template
			// and thus have entity unnecessarily set
			prototype = this.store.get(entity, fullName, params);

			if (prototype == null)
				return null;
			
			TemplateModel model = prototype.getModel();
			TemplateModel.TemplateMappingsModel mm = model.getMappings();
			// check contextType if was set
			if ((mm.getContextType() == null || contextType == null || contextType.equals(mm.getContextType()))
					&& (entity == null || model.getBaseEntity().equals(entity))) {
				return model;
			}
			
		}
		
		return null;
		
	}
	
	@Override
	public TemplateModelPrototype findTemplate(String entity, String name, TemplateContextType contextType, TemplateParameterTO[] params) {
		TemplateModelPrototype prototype = this.store.get(entity, name, params);

		if (prototype == null)
			return null;
		
		// A null request context matches any template. A template with no context type matches
		// only a null request context.
		if (contextType != null && !contextType.equals(prototype.getModel().getMappings().getContextType()))
			return null;
		
		return prototype;
	}
	
	/**
	 * Iterates through all registered templates
	 * and returns back list of those which matches
	 * given filter 
	 */
	@Override
	public List<TemplateModelPrototype> getTemplatesByFilter(ITemplateFilter filter) {
		List<TemplateModelPrototype> out = new ArrayList<>();
		for (TemplateModelPrototype model: this.store.getPrototypes()) {
			if (filter.accept(model)) {
				out.add(model);
			}
		}
		
		return out;
	}

	
	/**
	 * Finds suitable template for given config TO.
	 * This is either the template with the exact name
	 * or the best match among templates mapped to the
	 * requested slot.
	 */
	@Override
	public TemplateModelPrototype resolveTemplateRequest(String exactName, TemplateRequestConfigTO request) {
		if (exactName != null) {
			// find template and return
			return this.findTemplate(request.getEntity(), exactName, request.getContextType(), request.getParams());
		}
		
		// Without an exact name, the slot is the only entry point to the search, so a request with
		// no slot finds nothing.
		if (request.getSlot() == null) {
			// we can return directly
			return null;
		}
		
		List<TemplateModelPrototype> found = getTemplatesByFilter(prototype -> {
			TemplateModel.TemplateMappingsModel maps = prototype.getModel().getMappings();
			// search first by slot
			if (request.getSlot() != null) {
				if (!request.getSlot().equals(maps.getSlot()))
					return false;
			}

			// continue for other items
			if (!prototype.getModel().getContextType().equals(request.getContextType()))
				return false;

			// The entity filter here is isOnEntity; the ranking by exact versus alias entity
			// happens in findBestMatch.
			if (!prototype.isOnEntity(request.getEntity()))
				return false;
			
			if (maps.getRefRelation() != null) {
				// no reference relation requested, or same as mapped
				return request.getRefRelation() == null || request.getRefRelation().equals(maps.getRefRelation());				
			}
			
			
			return true;	
		});
		
		if (!found.isEmpty()) {
			return findBestMatch(found, request);
		} else if (request.isFallbackToDefault()){
			// search in default template container
			TemplateModel model = DefaultTemplatesContainer.get().findTemplate(request.getContextType(), request.getSlot());
			if (model == null)
				return null;
			// The fallback prototype is neither stored nor validated here.
			return TemplateModelPrototype.createPrototype(request.getEntity(), null, model, Optional.empty());
		}
		
		
		return null;
	}
	
	/**
	 * Finds best match for the given search request.
	 * Logic:
	 * - mapping entity (exact, then alias, then any)
	 * - then refRelation
	 * - mapping roles/modes 
	 */
	private TemplateModelPrototype findBestMatch(Collection<TemplateModelPrototype> templates, TemplateRequestConfigTO request) {
		// Scores rank entity match first (3000 exact, 2000 via alias, 1000 any other entity), then
		// reference relation (500), roles (50) and modes (10). For example, exact entity plus
		// roles gives 3050, which beats alias plus relation, roles and modes at 2560. The lower
		// criteria sum to at most 560, so they never outweigh a better entity match.
		TemplateModelPrototype best = null;
		int bestScore = 0;
		
		for (TemplateModelPrototype config: templates) {
			TemplateModel.TemplateMappingsModel map = config.getModel().getMappings();
			int score = 0;
			if (StringUtil.trimToNull(config.getEntity()) != null) {
				if (!config.getAliasName().isPresent() && request.getEntity().equals(config.getEntity()))
					score += 3000;
				else if (config.getAliasName().isPresent() && request.getEntity().equals(config.getAliasName().get()))
					score += 2000;
				else
					score += 1000;
			}
			
			if (StringUtil.trimToNull(map.getRefRelation()) != null) {
				score += 500;
			} 
			
			if (map.getRoles() != null && map.getRoles().size() > 0) {
				score += 50;
			}

			if (map.getModes() != null && map.getModes().size() > 0) {
				score += 10;
			}
			
			// ensure a candidate without any criteria can still be chosen
			if (score == 0)
				score++;
			
			if (bestScore < score) {
				bestScore = score;
				best = config; 
			}
		}
		
		return best;
	}
		
	/**
	 * Maps an entity name to the alias names under which its templates are also registered.
	 */
	public static interface ITemplatesAliasesProvider extends Function<String, Collection<String>> {}
	
	private static class ConfigurationContext<X extends IFilesystemContext> implements  ITemplateConfigurationProcessingContext {

		private final String templateName;
		private final String templatePathPrefix;
		private final IFilesystem<X> fs;
		private final ISimpleServerMessageReporter reporter;
		private boolean valid = true;
		private final X fsContext;
		
		ConfigurationContext(String templateName, IFilesystem<X> fs, X fsContext, ISimpleServerMessageReporter reporter) {
			this.fs = fs;
			this.fsContext = fsContext;
			this.reporter = reporter;
			this.templateName = templateName;
			this.templatePathPrefix = calculatePrefix(templateName);
		}
		
		/**
		 * Prefix is the directory part of the template name, for example "dir/sub/a.tmpl" gives
		 * "dir/sub". A name with no slash, or only a leading slash, gives "" so that referenced
		 * files resolve from the root.
		 */
		private String calculatePrefix(String templateName) {
			int idx = templateName.lastIndexOf('/');
			if (idx <= 0)
				return "";
			return templateName.substring(0, idx);
		}

		@Override
		public InputStream getContent(String fileName) {
			// The parser asks for the template itself by its full name, which must not get the prefix again.
			String path = fileName.equals(templateName) ? fileName : fs.combinePath(templatePathPrefix, fileName);
			IFile<X> file = fs.getItem(path, fsContext);
			if (file == null)
				return null;
			
			try {
				return file.open(fsContext);
			} catch (FilesystemException e) {
				// The checked exception is wrapped because the interface method declares none.
				throw new WrappingRuntimeException(e);
			}
		}

		@Override
		public void error(String message, Throwable t) {
			this.reporter.error(message, t);
			// Any reported error marks the whole configuration invalid. Warnings leave it valid.
			this.valid = false;
		}

		@Override
		public void warning(String message) {
			this.reporter.warning(message);
		}

		@Override
		public boolean isValid() {
			return valid;
		}
		
	}

	
	@Override
	public boolean hasTemplate(String entity, String templateName, TemplateContextType contextType, TemplateParameterTO[] params) {
		return findTemplate(entity, templateName, contextType, params) != null;
	}

	@Override
	public boolean hasGenericTemplate(String templateName, TemplateContextType contextType) {
		return findTemplateByNameInternal(null, templateName, contextType, null, true) != null;
	}
	
	/**
	 * Returns from template declared parameters
	 * @param templateName template / generic template name
	 */
	@Override
	public Set<String> getTemplateDeclaredParameters(String templateName) {
		// Only generic templates are searched. Returns null if none has this name.
		TemplateModel model = findTemplateByNameInternal(null, templateName, null, null, true);
		if (model == null)
			return null;
		
		TemplateModel.TemplateParameterDeclarations decls = model.getParameterDeclarations();
		
		return decls.getDeclaredParameters();
	}

	private static class ValidationEnvironment<X extends IFilesystemContext> {
		private final ITemplateValidationContextDataProvider dataContext;
		private final ISimpleServerMessageReporter reporter;
		private final ITemplatesManager<X> templateManager;
		private List<TemplateModelPrototype> invalidModels = new ArrayList<TemplateModelPrototype>();
		private TemplateValidator validator = new TemplateValidator();
		
		private ValidationEnvironment(ITemplateValidationContextDataProvider dataContext, 
				ITemplatesManager<X> templateManager,
				ISimpleServerMessageReporter reporter) {
			this.templateManager = templateManager;
			this.dataContext = dataContext;
			this.reporter = reporter;
		}
		
		/**
		 * Validates given model, stores it as invalid if has errors.
		 * 
		 * @param model
		 * @return true if the model has no errors
		 */
		public boolean validate(TemplateModelPrototype model) {
			TemplatesValidationContext<X> validationContext = new TemplatesValidationContext<>(model, templateManager, dataContext, reporter, new Path());
			validator.validateTemplate(model, validationContext);
			if (validationContext.hasErrors()) {
				this.invalidModels.add(model);
				return false;
			}
			return true;
		}
		
		List<TemplateModelPrototype> getInvalidModels() {
			return invalidModels;
		}
	}
	
	private static class TemplateStore {
		private Map<String, TemplateModelPrototype> models = new HashMap<>();
		
		/**
		 * Replacement rule for equal keys: a prototype without an alias always wins, and an
		 * aliased one replaces only another aliased one. So a template bound directly to an entity
		 * is never overwritten by an alias entry with the same key, whatever the order they are
		 * added in.
		 */
		public void add(TemplateModelPrototype prototype) {
			// Enforced only with -ea. Otherwise non-entity prototypes are accepted as well.
			assert prototype.isEntity() : "Only entity-based templates can be added to the store";
			
			TemplateModelPrototype oldTemplateModelPrototype = models.get(prototype.getKey());
			if(oldTemplateModelPrototype == null) {
				models.put(prototype.getKey(), prototype);
			} else {
				if(!prototype.getAliasName().isPresent()) {
					models.put(prototype.getKey(), prototype);
				} else {
					oldTemplateModelPrototype.getAliasName().ifPresent((aliasName) -> {
						
						models.put(prototype.getKey(), prototype);
					});
				}
			}
		}
		
		public TemplateModelPrototype get(String entity, String templateName, TemplateParameterTO[] params) {
			String key = TemplateModelPrototype.calculateKey(templateName, entity, params);
			return models.get(key);
		}
		
		public void clear() {
			models.clear();
		}
		
		public List<TemplateModelPrototype> getPrototypes() {
			return new ArrayList<TemplateModelPrototype>(models.values());
		}
		
		public void drop(TemplateModelPrototype model) {
			// Matching is by identity, not equals, and removes at most one entry. The break is
			// required because continuing to iterate after remove would throw
			// ConcurrentModificationException.
			for (Map.Entry<String, TemplateModelPrototype> entry: models.entrySet()) {
				if (entry.getValue() == model) {
					String key = entry.getKey();
					models.remove(key);
					break;
				}
			}
		}
		
	}
	
	private void loadConfigurationCss(T context) throws FilesystemException, IOException {
		// Cleared first so that a repeated initialize replaces the CSS set instead of adding to
		// it.
		getCssDefinitions().clear();
		Collection<String> cssFiles = fs.listItems(
				((dir, fileName) -> {
					// The suffix has no dot, so any name ending in "css" matches, regardless of
					// case.
					return fileName.toLowerCase().endsWith(CSS_SUFFIX);}), context);
		if (cssFiles == null)
			return;
		
		for (String name: cssFiles) {
			String css = StreamUtil.readToString(fs.getItem(name, context).open(context), "UTF-8", 1024);
			getCssDefinitions().put(name, css);
		}
	}
	
	@Override
	public Map<String, String> getCssDefinitions() {
		return cssDefinitions;
	}
	
	@Override
	public ITemplatesStateReport getStateReport() {
		return new ITemplatesStateReport() {
			
			@Override
			public State getState() {
				// Not initialized covers both the time before validate and the time after clear.
				if (!initialized) {
					return State.NOT_INITIALISED;
				}
				
				if (store.models.isEmpty()) {
					return State.EMPTY;
				}
				
				if (reporter.hasFatals() || vEnvironment.invalidModels.size() > 0) {
					return State.HAS_ERRORS;
				}
				
				return State.OK;
			}

			@Override
			public List<TemplateModelPrototype> getValidTemplates() {
				return new ArrayList<TemplateModelPrototype>(store.getPrototypes());
			}

			@Override
			public List<TemplateModelPrototype> getInvalidTemplates() {
				if (vEnvironment == null) {
					return new ArrayList<TemplateModelPrototype>();
				}
				return new ArrayList<TemplateModelPrototype>(vEnvironment.getInvalidModels());
			}

			@Override
			public List<String> getSkippedTemplates() {
				return new ArrayList<String>(skippedTemplateNames);
			}

			@Override
			public Date getInitializedDate() {
				return initializedDate;
			}
		};
		
	}
}
