/*
 * Configures and runs a step that sends records from one or more named inputs to a server over
 * HTTP, together with import options. The configured table array drives a map of input endpoints
 * that computeInputs rebuilds whenever the tables or properties change. At run time
 * createComplexStep builds one writer per table: a lone table streams straight from its queue,
 * while several tables are first drained in parallel into temporary object stores. The instance
 * then writes the options, the table names and each table's rows in that order, and reads a result
 * whose error aborts execution and whose line errors become warnings.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IDotSource;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointDotSource;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.validation.IStepValidationContext;
import com.garnolor.lib.threadutil.contextaware.AppContextAwareRunnable;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.communication.to.RdmImportTablesColumnsTO;
import com.garnolor.rdm.commons.steps.to.RdmImportDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmImportDataResultTO;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@DisplayName("rdm.importTablesStep")
@Algorithm(largeIcon = "icons/RDMImporter.png", category = @AlgorithmCategory("rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK })
public class RdmImportDataStep extends RdmAbstractWithParametersStep {
	
	// Configured tables; null until setData is called, and each element may still have a null name
	// while being edited.
	private RdmImportDataStepData[] data;
	// Input endpoints keyed by table name; entries survive recomputation, so an unchanged name
	// keeps the same EndPoint object.
	private Map<String, EndPoint> dataEps = new HashMap<String, EndPoint>();
	// Defaults to every edit state, and is sent to the server as-is.
	private RdmEditedState[] allowedEditStates = RdmEditedState.values();
    private RdmMoveToEditActionType moveToEditAction = RdmMoveToEditActionType.EDIT;
	
	private boolean incremental = true;
	
	// At construction data is still null, so computeInputs only clears the endpoint map.
	public RdmImportDataStep() {
		super("SEN0Tufqt", "importTablesStepServlet", false);
		computeInputs();
	}

	// Reports a table named like the parameters input and duplicate table names, then delegates
	// column checks to each table.
	@Override
	protected void validateStep(IValidationContext vma) {
		super.validateStep(vma);
		if (data == null || data.length == 0) {
			return;
		}
		Set<String> names = new HashSet<String>();
		PathContext pc = new PathContext();
		pc = pc.addProperty("data");
		// The index advances even for skipped entries, so each message points at the element's
		// real position.
		int i = 0;
		for (RdmImportDataStepData t : this.data) {
			PathContext pcData = pc.addIndex(i++);
			if (t.getName() == null) { // new, not filled in data, will be validated elsewhere
				continue;
			}
			if (t.getName().equals(parameters.getName())) {
				vma.addMessage(Severity.ERROR, "rdm.input_cant_have_name_parameters", new String[] {t.getName()}, pcData);
			} else {
				// A duplicate is reported at its second occurrence: names A, B, A give one error
				// at data[2].
				if (!names.add(t.getName())) {
					vma.addMessage(Severity.ERROR, "rdm.non_unique_data", new String[] {t.getName()}, pcData);
				}
				t.validate(vma, pcData);
			}
		}
	}
	
	// Expects data to be non-null. A single table gets a streaming writer, and two or more get
	// object-store writers that are cached before writing.
	public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) {
		DataWriter[] writers;
		writers = new DataWriter[data.length];
		if (data.length == 1) {
			writers[0] = new StepDataWriter(data[0], epm);
		} else {
			for (int i = 0; i < writers.length; ++i) {
				RdmImportDataStepData d = data[i];
				writers[i] = new ObjectStoreDataWriter(d, epm, context.getLogger());
			}
		}
		return new TheInstance(writers, findOutParametersQueue(epm), context.getProcessContext());
	}
	
	// One table to import: its name, which selects the input endpoint, and its column mappings.
	@DisplayExpression("${name}")
	public static class RdmImportDataStepData implements IValidatedConfigElement {
		private String name;
		private RdmStepColumnMapping[] columns;
		
		@Required
		@DisplayPriority(priority=20)
		@Expanded
		public RdmStepColumnMapping[] getColumns() {
			return columns;
		}
		
		public void setColumns(RdmStepColumnMapping[] columns) {
			this.columns = columns;
		}

		/**
		 * Uses the same index-per-element path scheme as the step, here under "columns".
		 */
		public void validate(IValidationContext vma, PathContext pc) {
			if (columns == null) { //column validation elements underneath separately
				return;
			}
			Set<String> names = new HashSet<String>();
			int i = 0;
			for (RdmStepColumnMapping c : columns) {
				PathContext columnPath = pc.addProperty("columns").addIndex(i++);
				if (c.getName() == null) {// new, not filled in data, will be validated elsewhere
					continue;
				}
				if (!names.add(c.getName())) {
					vma.addMessage(Severity.ERROR, "rdm.non_unique_column_names", new String[] {c.getName()}, columnPath);
				}
				// Each column is checked against the record format of the endpoint that has this
				// table's name, so the validation context must supply an IStepValidationContext
				// adapter.
				IStepValidationContext stepCtx = vma.getAdapter(IStepValidationContext.class);
				c.validate(vma, columnPath, stepCtx.getEndPointFormat(name));
			}
		}

		@DisplayName("rdm.getName_property")
		@Required
		@DisplayPriority(priority=10)
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
	}
	
	@Required
	@PropertyTab("rdm.tab.tables")
	@DisplayName("rdm.tables")
	@DisplayPriority(priority=20)
	@Expanded
	public RdmImportDataStepData[] getData() {
		return data;
	}
	
	public void setData(RdmImportDataStepData[] data) {
		this.data = data;
		computeInputs();
	}
	
	// Reconciles dataEps with data: every current key starts as a removal candidate, each
	// still-configured name is struck off and gets an endpoint if missing, and the leftovers are
	// dropped.
	private void computeInputs() {
		if (data == null || data.length == 0) {
			dataEps.clear();
		}
		if (data == null || data.length == 0) {
			return;
		}
		Collection<String> epsToRemove = new ArrayList<String>(dataEps.keySet());
		for (RdmImportDataStepData t : data) {
			// Entries named like the parameters input, or not yet named, get no endpoint; e.g.
			// with dataEps {A, B} and data [B, C], B is kept, C is created and A is removed.
			if (parameters.getName().equals(t.getName()) || t.getName() == null) {// rdm.input_cant_have_name_parameters or new
				continue;
			}
			epsToRemove.remove(t.getName());
			EndPoint ep = dataEps.get(t.getName());
			if (ep == null) {
				ep = new EndPoint(this, t.getName(), true, false, 1);
				dataEps.put(t.getName(), ep);
			}
		}
		for (String n : epsToRemove) {
			dataEps.remove(n);
		}
	}
	
	// Names can change inside existing elements without setData being called, so the endpoints are
	// rebuilt here too.
	@Override
	public void onPropertiesChanged() {
		super.onPropertiesChanged();
		computeInputs();
	}

	@Override
	public EndPoint[] getEndpoints() {
		return getEndpoints(dataEps.values());
	}
		
	// Per-table writer, holding the table name captured when it was created.
	private abstract class DataWriter {
		private final String name;
		
		DataWriter(RdmImportDataStepData importDataStepData) {
			this.name = importDataStepData.getName();
		}
		
		/**
		 * Linear search by name; it throws when the table has no endpoint, e.g. when it is named
		 * like the parameters input.
		 */
		EndPoint getEp(String name) {
			for (EndPoint ep : dataEps.values()) {
				if (ep.getName().equals(name)) {
					return ep;
				}
			}
			throw new IllegalStateException("Internal error.");
		}
		
		String getName() {
			return this.name;
		}
		
		/**
		 * Does nothing by default; only the object-store writer fills a cache before writing.
		 */
		void cache() throws InterruptedException, IOException {
			
		}
		
		abstract void write(IRdmTableDataWriter writer) throws IOException;

	}
	
	// Reads rows from the input queue while the table is being written, without caching them.
	private class StepDataWriter extends DataWriter {
		private final RdmStepDataWriter dataWriter;
		
		StepDataWriter(RdmImportDataStepData stepData, EndPointMapping[] endPointMappings) {
			super(stepData);
			EndPoint endPoint = getEp(getName());
			IQueueOutputEndpoint queueIn = findOutQueue(endPoint, endPointMappings);
			dataWriter = new RdmStepDataWriter(stepData.getColumns(), queueIn, endPoint.getRecordFormat());
		}
		
		@Override
		void write(IRdmTableDataWriter writer) throws IOException {
			writer.writeTable(dataWriter);
			// Resets the wrapped writer after each table is sent.
			dataWriter.reset();
		}
	}
	
	// Buffers one input into a temporary on-disk object store so several inputs can be drained at
	// once and sent one after another.
	private class ObjectStoreDataWriter extends DataWriter {
		private final IQueueOutputEndpoint queueIn;
		private ObjectStore<IRecord> objectStore;
		private File tmpFolder;
		private RdmStepColumnWriter[] columnReaders;
		private String[] columnNames;
		private ILogger logger;
		
		ObjectStoreDataWriter(RdmImportDataStepData stepData, EndPointMapping[] endPointMappings, ILogger logger) {
			super(stepData);
			this.logger = logger;
			EndPoint endPoint = getEp(getName());
			queueIn = findOutQueue(endPoint, endPointMappings);
			RdmStepColumnMapping[] columnMappings = stepData.getColumns();
			int colCount = columnMappings.length;
			columnReaders = new RdmStepColumnWriter[colCount];
			columnNames = new String[colCount];
			// Both arrays follow the column-mapping order, so index i refers to the same column in
			// each.
			for (int i = 0; i < colCount; ++i) {
				columnReaders[i] = new RdmStepColumnWriter(endPoint.getRecordFormat(), columnMappings[i]); 
				columnNames[i] = columnMappings[i].getName(); 
			}
		}
		
		/**
		 * Drains the input queue until getBatch returns null, storing every record in order.
		 */
		@Override
		void cache() throws InterruptedException, IOException {
			initCache();
			IRecord[] batch = queueIn.getBatch();
			while (batch != null) {
				for (IRecord record : batch) {
					objectStore.write(record);
				}
				batch = queueIn.getBatch();
			}
		}
		
		/**
		 * Replays the cached records as a table, and removes the cache whether or not writing
		 * succeeds.
		 */
		@Override
		void write(IRdmTableDataWriter writer) throws IOException {
			try {
				// Rewinds so reading starts from the first cached record rather than the end left
				// by cache.
				objectStore.rewind();
				writer.writeTable(new IDataTableProvider() {
					private IRecord nextRecord;
					int rows = 0;
					@Override
					public boolean nextRow() {
						try {
							nextRecord = objectStore.read();
						} catch (IOException e) {
							logger.fatal("Failed to read row from object store at index "+rows, e);
							// The interface method cannot throw IOException, so it is wrapped
							// unchecked after logging.
							throw new UncheckedIOException(e);
						}
						++rows;
						return nextRecord != null;
					}
					
					@Override
					public String[] getColumnNames() {
						return columnNames;
					}
					
					@Override
					public int getColumnCount() {
						return columnReaders.length;
					}
					
					@Override
					public String getColumnValue(int i) {
						// Reads from the record loaded by the most recent nextRow call.
						return columnReaders[i].getValue(nextRecord);
					}
					
					@Override
					public boolean isColumnString(int i) {
						return columnReaders[i].isColumnString();
					}
				});
			} finally {
				destroyCache();
			}
		}
		
		/**
		 * Discards any earlier store first, then creates a fresh folder named with a nanoTime
		 * suffix, relative to the working directory, and a store that serializes records with the
		 * endpoint's record format.
		 */
		private void initCache() throws IOException{
			destroyCache();
			EndPoint endPoint = getEp(getName());
			ISerializer<IRecord> serializer = endPoint.getRecordFormat().serializer();
			tmpFolder = new File("rdmImport"+System.nanoTime());
			tmpFolder.mkdirs();
			ITemporaryFileProvider fileProvider = new DefaultTemporaryFileProvider(new File[] {tmpFolder});
			objectStore = new ObjectStore<IRecord>(1000, serializer, fileProvider);
		}
		
		/**
		 * The folder is deleted in the finally block, so it is removed even when closing the store
		 * throws.
		 */
		private void destroyCache() throws IOException {
			try {
				if (objectStore != null) {
					objectStore.close();
				}
			} finally {
				if (tmpFolder != null && tmpFolder.exists()) {
					FilesystemUtils.delete(tmpFolder);
				}
			}
		}
		
	}
	
	// Runs one import request using the writers built for this execution.
	private class TheInstance extends RdmStepInstanceBase {
		private final DataWriter[] writers;
		
		TheInstance(DataWriter[] writers, IQueueOutputEndpoint parametersQ, IProcessContext processContext) {
			super(processContext, getInstance(), parametersQ, parameters.getRecordFormat(), stepUrlName);
			this.writers = writers;
		}

		/**
		 * Writes the request in a fixed order: options, table names, then each table in the same
		 * order as the names, and only then reads the response.
		 */
		@Override
		protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception {
			try (RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);) {
				RdmImportDataParametersTO importParameters = new RdmImportDataParametersTO();
				importParameters.setUsername(username);
				importParameters.setEditStates(allowedEditStates);
				importParameters.setMoveToEditActionType(moveToEditAction);
				importParameters.setIncremental(incremental);
				writer.writeBean(importParameters);
				
				RdmImportTablesColumnsTO tableNamesTO = new RdmImportTablesColumnsTO();
				List<String> tableNames = new ArrayList<String>();
				for (DataWriter w : writers) {
					tableNames.add(w.getName());
				}
				tableNamesTO.setTableNames(tableNames);
				writer.writeBean(tableNamesTO);
				// Parallel caching happens only with several writers, matching createComplexStep,
				// which uses object-store writers only then; one thread per writer lets every
				// input queue be drained at once.
				if (writers.length > 1) {
					ExecutorService threadPool = Executors.newFixedThreadPool(writers.length);
					for (final DataWriter dataWriter : writers) {
						threadPool.execute(new AppContextAwareRunnable(() -> {
							try {
								dataWriter.cache();
							} catch (InterruptedException e) {
								// Aborts the run and restores the thread's interrupt flag so the
								// pool thread still sees the interruption.
								errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.error", e, e.getMessage());
								Thread.currentThread().interrupt();
							} catch (IOException e) {
								errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.error", e, e.getMessage());
							}
						}));
					}
					threadPool.shutdown();
					// Blocks without a practical time limit until every caching task has finished,
					// so writing never starts on a half-filled store.
					threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
				}
				// Counts the writers whose write has begun; each of those removes its own cache,
				// so the finally block only clears the rest.
				int started = 0;
				try {
					for (DataWriter w : writers) {
						started++;
						w.write(writer);
					}
				} finally {
					// E.g. with three writers where the second write throws, started is 2 and only
					// the third writer's cache is destroyed here.
					for (int i = started; i < writers.length; ++i) {
						if (writers[i] instanceof ObjectStoreDataWriter) {
							((ObjectStoreDataWriter) writers[i]).destroyCache();
						}
					}
				}
			}
			// The try-with-resources has already closed the request writer, so the full request is
			// complete before the response is read.
			final RdmStepCommunicationReader reader = callReturnReader(client, request);
			RdmImportDataResultTO resultTO = (RdmImportDataResultTO) reader.readBean(new RdmImportDataResultTO());
			// A server-side error aborts the run; otherwise each per-line error is reported as a
			// warning with its line number, message and table name.
			if (resultTO.getError() != null) {
				errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.error", resultTO.getError(), resultTO.getError());
			}
			for (RdmImportDataResultTO.RdmImportTableTO r : resultTO.getTables()) {
				for (RdmImportDataResultTO.RdmErrorLineTO le : r.getLineErrors()) {
					errorSupport.reportError(RuntimeErrorSeverity.WARNING, "", "rdm.line_parse_error", le.getLineNo(), le.getError(), r.getName());
				}
			}
		}
	}

	@Required
	@DisplayPriority(priority=30)
	public RdmEditedState[] getAllowedEditStates() {
		return allowedEditStates;
	}
	
	public void setAllowedEditStates(RdmEditedState[] allowedEditStates) {
		this.allowedEditStates = allowedEditStates;
	}

    @DisplayPriority(priority = 40)
    public RdmMoveToEditActionType getMoveToEditAction() {
        return moveToEditAction;
    }

    public void setMoveToEditAction(RdmMoveToEditActionType moveToEditAction) {
        this.moveToEditAction = moveToEditAction;
    }

	@Required
	@DisplayPriority(priority=50)
	public boolean isIncremental() {
		return incremental;
	}
	
	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}
	
	// Lets expressions under a table entry refer to that table's input fields.
	@Override
	public IExpressionCompiler getCompilerFor(String propertyPath) {
		if (propertyPath.startsWith("/data[")) {
			String indexOfPlusRest = propertyPath.substring("/data[".length());
			// Takes the index between "/data[" and the next "]": for "/data[2]/columns[0]" the
			// rest is "2]/columns[0]", so data[2] is used.
			RdmImportDataStep.RdmImportDataStepData dataProperty = data[Integer.valueOf(indexOfPlusRest.substring(0,indexOfPlusRest.indexOf(']')))];
			EndPoint endPoint = dataEps.get(dataProperty.getName());
			// Tables without an endpoint, such as unnamed ones or ones named like the parameters
			// input, fall back to the base compiler.
			if (endPoint == null) {
				return super.getCompilerFor(propertyPath);
			}
			IDotSourceProvider dsp = new DotSourceProvider(new IDotSource[] {new EndPointDotSource(endPoint)});
			return new ExpressionCompiler(dsp);
		}
		return super.getCompilerFor(propertyPath);
	}
}
