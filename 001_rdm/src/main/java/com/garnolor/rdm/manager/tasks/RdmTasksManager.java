/*
 * Records each run of a configured task as a row in the processesruns table and reads those runs
 * back. The constructor builds the task map from the configuration and validates it. It then makes
 * sure the table exists and creates the id sequence, which createTask depends on. A run is opened
 * by createTask, which inserts a row with a new id and start date. tableGotData can then store
 * serialized per-table maximum values for it, and finishTask writes the error and finish date.
 * getLastOkTaskInstance and getTaskInstance rebuild an RdmTaskInstance from a stored row, while
 * getTasks and getTasksRuns list rows restricted to configured task names.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmTaskRunType;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.RdmTaskConfig;
import com.garnolor.rdm.manager.config.RdmTasksConfig;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class RdmTasksManager {

	private final IRdmPersistenceLayer persistenceLayer;
	
	private final IRdmConfigurationContainer configurationContainer;
	
	/**
	 * Not final because it is assigned in createSqlTables, which the constructor calls as its last
	 * step; createTask calls next() on it.
	 */
	private IRdmSequence sequence;
	
	/**
	 * Configured tasks keyed by their configured name; if two configurations share a name, the
	 * later one replaces the earlier in this map. The key set also limits which rows the list
	 * queries return.
	 */
	private final Map<String, RdmTask> tasks = new HashMap<>();
	
	private final PhysicalTable physicalTable; 
	
	/**
	 * Registers the columns of the runs table and exposes the table and columns as variables for
	 * the SQL builder. This is how the $table$, $id$, $name$ and similar tokens in the query texts
	 * below get resolved.
	 */
	private class PhysicalTable extends RdmPhysicalTableVariablesProvider {
		private static final String TABLE_NAME = "processesruns";
		private final IRdmTableNaturalColumn nameColumn = getPhysicalTable().registerColumn("name", RdmColumnType.STRING, null);
		private final IRdmTableNaturalColumn startColumn = getPhysicalTable().registerColumn("dstart", RdmColumnType.DATETIME, null);
		private final IRdmTableNaturalColumn finishColumn = getPhysicalTable().registerColumn("dfinish", RdmColumnType.DATETIME, null);
		private final IRdmTableNaturalColumn errorColumn = getPhysicalTable().registerColumn("error", RdmColumnType.STRING, null);
		private final IRdmTableNaturalColumn maxHcnsColumn = getPhysicalTable().registerColumn("maxhcns", RdmColumnType.STRING, null);
		private final IRdmTableNaturalColumn idColumn = getPhysicalTable().registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
		private final IRdmTableNaturalColumn usernameColumn;
		private final IRdmTableNaturalColumn typeColumn;
		private final IRdmTableNaturalColumn atDateColumn;
		/**
		 * @return the nameColumn
		 */
		public IRdmTableNaturalColumn getNameColumn() {
			return nameColumn;
		}
		/**
		 * @return the startColumn
		 */
		public IRdmTableNaturalColumn getStartColumn() {
			return startColumn;
		}
		/**
		 * @return the finishColumn
		 */
		public IRdmTableNaturalColumn getFinishColumn() {
			return finishColumn;
		}
		/**
		 * @return the errorColumn
		 */
		public IRdmTableNaturalColumn getErrorColumn() {
			return errorColumn;
		}
		/**
		 * @return the maxHcnsColumn
		 */
		public IRdmTableNaturalColumn getMaxHcnsColumn() {
			return maxHcnsColumn;
		}
		/**
		 * @return the idColumn
		 */
		public IRdmTableNaturalColumn getIdColumn() {
			return idColumn;
		}		
		/**
		 * @return the usernameColumn
		 */
		public IRdmTableNaturalColumn getUsernameColumn() {
			return usernameColumn;
		}
		/**
		 * @return the typeColumn
		 */
		public IRdmTableNaturalColumn getTypeColumn() {
			return typeColumn;
		}
		
		public IRdmTableNaturalColumn getAtDateColumn() {
			return atDateColumn;
		}
		/**
		 * Field initializers run right after the super call, so the six columns declared with
		 * initializers are registered before username, runtype and atdate. The username column is
		 * registered here because its SQL type comes from the provider passed to the constructor.
		 */
		PhysicalTable( IRdmPersistenceLayer persistenceLayer,
				UsernameValuesProvider usernameValuesProvider)
		{
			super(persistenceLayer, TABLE_NAME);
			usernameColumn = getPhysicalTable().registerColumn("username", usernameValuesProvider.createUsernameSqlType(), null);
			typeColumn = getPhysicalTable().registerColumn("runtype", RdmColumnType.STRING, null);
			atDateColumn = getPhysicalTable().registerColumn("atdate", RdmColumnType.DATETIME, null);
			
			// These keys are the tokens written between dollar signs in the queries of the outer
			// class, for example $maxhcns$ in tableGotData; renaming a key breaks every query that
			// uses it.
			addVariables("table", this,
					"name", nameColumn,
					"start", startColumn,
					"finish", finishColumn,
					"error", errorColumn,
					"maxhcns", maxHcnsColumn,
					"id", idColumn,
					"username", usernameColumn,
					"runtype", typeColumn,
					"atdate", atDateColumn
					);
		}
	}

	/**
	 * The order of steps matters. The task map is filled before tasksConfig.validate runs, and
	 * createSqlTables runs last, so the sequence exists before any createTask call.
	 */
	public RdmTasksManager(IRdmPersistenceLayer persistenceLayer, RdmManager dataManager,
							RdmTasksConfig tasksConfig, ISimpleServerMessageReporter context,
							IRdmServerMessages<RdmMessageTO> serverMessages, UsernameValuesProvider usernameValuesProvider) throws Exception {
		super();
		this.persistenceLayer = persistenceLayer;

		physicalTable = new PhysicalTable(persistenceLayer, usernameValuesProvider);
		
		configurationContainer =  dataManager.getConfigurationContainer();
		
		for( RdmTaskConfig taskConfig:tasksConfig.getTasks()) {
			tasks.put(taskConfig.getName(),new RdmTask(taskConfig, dataManager, persistenceLayer, this, serverMessages));
		}
		
		tasksConfig.validate(dataManager);
		
		createSqlTables(context);
	}
	
	/**
	 * Opens and always finishes its own transaction and returns the new run id. For example, if
	 * the sequence yields 42, a row with id 42 is inserted with the current start time and with
	 * error and finish left unset. A later finishTask(42, ...) completes it. The run type is
	 * stored as its toString text and read back with RdmTaskRunType.valueOf.
	 */
	public Long createTask(String name, RdmTaskRunType runType, RdmSession session, Date atDate ) {
		IRdmTransaction tran = persistenceLayer.createTransaction();		
		try {
			IRdmInsertStmt insert = tran.createInsert(physicalTable.getPhysicalTable(), new IRdmTableNaturalColumn[] {
					physicalTable.getNameColumn(),
					physicalTable.getIdColumn(),
					physicalTable.getStartColumn(),
					physicalTable.getUsernameColumn(),
					physicalTable.getAtDateColumn(),
					physicalTable.getTypeColumn(),
			});
			
			Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<IRdmTableNaturalColumn, Object>();
			long processId = sequence.next();
			col2values.put(physicalTable.getIdColumn(), processId);
			col2values.put(physicalTable.getNameColumn(),  name);
			col2values.put(physicalTable.getUsernameColumn(), session.getUsername());
			// The start column holds the server time of insertion, while atdate holds the date
			// supplied by the caller, which may be null.
			col2values.put(physicalTable.getStartColumn(), new Date());
			col2values.put(physicalTable.getAtDateColumn(), atDate);
			col2values.put(physicalTable.getTypeColumn(), runType.toString());
			
			
			insert.insert(col2values);
			
			return processId;
		} finally {
			tran.finish();
		}
	}

	/**
	 * Runs in the caller's transaction and leaves finishing it to the caller. It looks for the
	 * highest id among runs of this name whose error is null and whose finish date is set, which
	 * is exactly what finishTask writes for a successful run. It returns null when the select
	 * yields no rows.
	 */
	public RdmTaskInstance getLastOkTaskInstance(String name, IRdmTransaction tran, RdmSession session,
			IRdmServerMessages<RdmMessageTO> messages) throws RdmExecException {
		IRdmSelect maxIdSelect = tran.createSelect(
				tran.createSqlBuilder(physicalTable)
				.at("select max($id$) as $id$ from $table$"),				
				new IRdmTableNaturalColumn[] {physicalTable.getIdColumn()},
				null);

		// The condition is an AND of three parts: the name equals the argument, error is null and
		// finish is not null.
		RdmFilterDefinition filter = maxIdSelect.createDirectSqlFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
		andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(physicalTable.getNameColumn()), filter.createLiteralExpression(name, physicalTable.getNameColumn().getType())));
		andOp.addExpression(filter.createBinaryOperator("is ", filter.createColumnExpression(physicalTable.getErrorColumn()), filter.createNullExpression()));
		andOp.addExpression(filter.createBinaryOperator("is not", filter.createColumnExpression(physicalTable.getFinishColumn()), filter.createNullExpression()));	
		filter.setRootExpression(andOp);
		List<IRdmRow> rows = maxIdSelect.select();
		if (rows.size() == 0) {
			return null;
		}
		IRdmRow row = rows.get(0);
		return getTaskInstance(tran, row.getLong(physicalTable.getIdColumn()), session, messages);		
	}

	/**
	 * Returns null unless exactly one row has this id, and throws a processUnknown exception when
	 * the stored name is no longer a configured task. The maxhcns text is parsed as UTF-8 into a
	 * fresh bean; when the column is null, the bean keeps its empty array.
	 */
	private RdmTaskInstance getTaskInstance(IRdmTransaction tran, Long taskId,
			RdmSession session, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmExecException {
		IRdmSelect select = tran.createSelect(
				tran.createSqlBuilder(physicalTable).at("select * from $table$"),
				physicalTable.getPhysicalTable().getColumns(), null);
		
		RdmFilterDefinition filter = select.createFilter();
		filter.setRootExpression(
			filter.createBinaryOperator("=", 
					filter.createColumnExpression(physicalTable.getIdColumn()), 
					filter.createLiteralExpression(taskId, physicalTable.getIdColumn().getType())
			)
		);
		
		List<IRdmRow> rows = select.select();
		if (rows.size() != 1) {
			return null;
		}
		IRdmRow row = rows.get(0);
		String processName = row.getString(physicalTable.getNameColumn());
		Date atDate = row.getDatetime(physicalTable.getAtDateColumn());
		String runTypeString = row.getString(physicalTable.getTypeColumn());
		String maxHcnsSerialized = row.getString(physicalTable.getMaxHcnsColumn());
		RdmMaxHcnsBean maxHcnsBean = new RdmMaxHcnsBean();
		if (maxHcnsSerialized != null) {
			try {
				BeanUtil.setUpBean(maxHcnsBean, new ByteArrayInputStream(maxHcnsSerialized.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new RdmSqlException(e);
			}
		}
		
		// valueOf throws IllegalArgumentException if the stored text is not a constant name of
		// RdmTaskRunType.
		RdmTaskRunType runType = RdmTaskRunType.valueOf(runTypeString);
		RdmTask task = tasks.get(processName);
		
		if (task == null) {
			  throw new RdmExecException( (RdmMessageTO) serverMessages.processUnknown(processName));
		}
		
		return new RdmTaskInstance(task, session, taskId, runType, atDate, maxHcnsBean);
	}

	/**
	 * Sets the error text and the current time as the finish date for the run, in its own
	 * transaction. Passing a null error marks the run as successful for getLastOkTaskInstance.
	 */
	public void finishTask(Long taskId, String error) {
		IRdmTransaction tran = persistenceLayer.createTransaction();
		try {
			IRdmExecute updateProcess = tran.createExecute(
					tran.createSqlBuilder(physicalTable)
					.at("update $table$ set $error$ = ?, $finish$ = ? where $id$ = ?"));
			
			updateProcess.setValue(1, error, physicalTable.getErrorColumn().getType());
			updateProcess.setValue(2, new Date(), physicalTable.getFinishColumn().getType());
			updateProcess.setValue(3, taskId, physicalTable.getIdColumn().getType());
			
			updateProcess.execute();
		} finally {
			tran.finish();
		}
	}
	
	/**
	 * Returns the latest run of each task name, found as the maximum id per name and joined back
	 * to the full row. The rows are paged by offset and count, ordered by name and restricted to
	 * configured names. Afterwards an entry with only the name set is appended for each configured
	 * task not among the fetched rows. For example, with tasks A, B and C configured and fetched
	 * rows only for A and C, the result is A's row, C's row, then B with null id, dates, error and
	 * username.
	 */
	public List<RdmTaskInfo> getTasks(int offset, int count, long[] outCount,
			RdmTasksListFilter tasksFilter) {
		IRdmSelect processesSelect = persistenceLayer.createSelect(
				persistenceLayer.createSqlBuilder(physicalTable)
					.at("select r.* from $table$ r inner join " +
							"(select max($id$) as $id$ from $table$ group by $name$) ids " +
							"on ids.$id$ = r.$id$"),
				physicalTable.getPhysicalTable().getColumns(), null);
		
		RdmFilterDefinition filter = processesSelect.createFilter(offset, count);
		filter.addColumnOrderBy(physicalTable.getNameColumn(), true);
		appendValidTasksToFilter(filter);
		List<RdmTaskInfo> taskInfos = new ArrayList<RdmTaskInfo>();
		Set<String> runTasksNames = new HashSet<String>();
		for(IRdmRow row: processesSelect.select(outCount, new RdmNullMonitoring() )) {
			String name = getName(row);
			Long id = getId(row);
			String error = getError(row);
			Date finish = getFinish(row);
			Date start = getStart(row);
			CaseCapableString username  = getUsername(row);
			taskInfos.add(new RdmTaskInfo(id, name, error, start, finish, username));
			runTasksNames.add(name);
		}
		
		for (String taskName: tasks.keySet()) {
			if (!runTasksNames.contains(taskName)) {
				taskInfos.add(new RdmTaskInfo(null, taskName, null, null, null, null ));
			}
		}
		
		return taskInfos;
	}

	/**
	 * Restricts the filter to runs of the configured tasks.
	 */
	private void appendValidTasksToFilter(RdmFilterDefinition filter) {
		filter.setRootExpression(
			filter.createInOperator(
					filter.createColumnExpression(physicalTable.getNameColumn()),
					tasks.keySet(),
					physicalTable.getNameColumn().getType()));
	}

	/**
	 * Lists every stored run of configured tasks, paged by offset and count. Rows are ordered by
	 * start, then finish, then name, then id, so runs sharing a start time still come back in a
	 * fixed order.
	 */
	public List<RdmTaskRunInfo> getTasksRuns(int offset, int count,
			long[] outCount, RdmTasksListFilter tasksFilter) {
		IRdmSelect processesSelect = persistenceLayer.createSelect(
				persistenceLayer.createSqlBuilder(physicalTable).at("select * from $table$"),
				physicalTable.getPhysicalTable().getColumns(), null);
		
		RdmFilterDefinition filter = processesSelect.createFilter(offset, count);
		filter.addColumnOrderBy(physicalTable.getStartColumn(), true);
		filter.addColumnOrderBy(physicalTable.getFinishColumn(), true);
		filter.addColumnOrderBy(physicalTable.getNameColumn(), true);
		filter.addColumnOrderBy(physicalTable.getIdColumn(), true);
		appendValidTasksToFilter(filter);
		List<RdmTaskRunInfo> taskInfos = new ArrayList<RdmTaskRunInfo>();
		for( IRdmRow row: processesSelect.select( outCount, new RdmNullMonitoring())) {
			String name = getName(row);
			Long id = getId(row);
			String error = getError(row);
			Date finish = getFinish(row);
			Date start = getStart(row);
			CaseCapableString username = getUsername(row);
			taskInfos.add(new RdmTaskRunInfo(id, name, error, start, finish, username));
		}
		
		return taskInfos;
	}

	/**
	 * These readers pull single columns from a row of the runs table and are shared by getTasks
	 * and getTasksRuns, so both lists read the same columns.
	 */
	private CaseCapableString getUsername(IRdmRow row) {
		return row.getCaseCapableString(
				physicalTable.getUsernameColumn());
	}

	private Date getStart(IRdmRow row) {
		return row.getDatetime(physicalTable.getStartColumn());
	}

	private Date getFinish(IRdmRow row) {
		return row.getDatetime(physicalTable.getFinishColumn());
	}

	private String getError(IRdmRow row) {
		return row.getString(physicalTable.getErrorColumn());
	}

	private Long getId(IRdmRow row) {
		return row.getLong(physicalTable.getIdColumn());
	}

	private String getName(IRdmRow row) {
		return row.getString(physicalTable.getNameColumn());
	}

	/**
	 * ensureTable creates or checks the table using the configured after-creation runner, and
	 * maybeReportDiff reports any difference through the given reporter. Only then is the id
	 * sequence created on the id column.
	 */
	private void createSqlTables(ISimpleServerMessageReporter context) throws SQLException {
		persistenceLayer.maybeReportDiff(
				physicalTable.getPhysicalTable().getName(),
				persistenceLayer.ensureTable(physicalTable.getPhysicalTable(),
				configurationContainer.getAfterTableCreationRunner()), context);
		
		sequence = persistenceLayer.createSequence(
				new IRdmPersistenceLayer.RdmSequenceCreatorParameters(physicalTable.getPhysicalTable(), new IRdmPersistenceLayer.RdmTableColumn[]{
				new IRdmPersistenceLayer.RdmTableColumn(physicalTable.getIdColumn(), physicalTable.getPhysicalTable())
				}));
	}
	
	/**
	 * Returns null for a name that is not configured.
	 */
	public RdmTask getTask(String name) {
		return tasks.get(name);
	}

	/**
	 * Wraps the lookup in its own transaction and turns a missing row into a processUnknownId
	 * exception, so callers never receive null from this overload.
	 */
	public RdmTaskInstance getTaskInstance(Long taskId, RdmSession session, IRdmServerMessages<RdmMessageTO> messages) throws RdmExecException {
		IRdmTransaction tran = persistenceLayer.createTransaction(); 
		try {
			RdmTaskInstance taskInstance = getTaskInstance(tran, taskId, session, messages);
			if (taskInstance == null) {
				throw new RdmExecException((RdmMessageTO) messages.processUnknownId(taskId));
			}
			return taskInstance;
		} finally {
			tran.finish();	
		}		
	}
	
	/**
	 * One named maximum value. It has a no-argument constructor and getter/setter pairs, the shape
	 * that BeanUtil.serialize and BeanUtil.setUpBean work on in this class.
	 */
	public static class RdmHcnBean {
		private String name;
		private Long maxHcn;
		
		public RdmHcnBean() {
			super();
		}
		
		public RdmHcnBean(String name, Long maxHcn) {
			super();
			this.name = name;
			this.maxHcn = maxHcn;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the maxHcn
		 */
		public Long getMaxHcn() {
			return maxHcn;
		}

		/**
		 * @param maxHcn the maxHcn to set
		 */
		public void setMaxHcn(Long maxHcn) {
			this.maxHcn = maxHcn;
		}
		
		
		
	}
	
	public static class RdmMaxHcnsBean {
		/**
		 * Starts as an empty array, so getMaxHcn finds nothing and returns null for runs that
		 * stored no maxhcns text.
		 */
		private RdmHcnBean[] maxHcns = new RdmHcnBean[] {};

		/**
		 * @return the maxHcns
		 */
		public RdmHcnBean[] getMaxHcns() {
			return maxHcns;
		}
		
		/**
		 * @param maxHcns the maxHcns to set
		 */
		public void setMaxHcns(RdmHcnBean[] maxHcns) {
			this.maxHcns = maxHcns;
		}
		
		/**
		 * Scans the array linearly and returns the value of the first entry whose name equals the
		 * argument. It returns null for a null name or when no entry matches.
		 */
		public Long getMaxHcn(String name) {
			for (RdmHcnBean b: maxHcns) {
				if (name != null && name.equals(b.name)) {
					return b.maxHcn;
				}
			}
			return null;
		}
	}

	/**
	 * Replaces the whole maxhcns text of the run in the caller's transaction rather than merging
	 * with earlier values. For example, the map {t1=5, t2=9} becomes two RdmHcnBean entries in the
	 * map's iteration order. They are serialized under a root element named "a" and written as one
	 * XML string.
	 */
	public void tableGotData(IRdmTransaction tran, Long processId, Map<String, Long> table2MaxHcns) {
		RdmMaxHcnsBean maxHcnsBean = new RdmMaxHcnsBean();
		RdmHcnBean[] maxHcns = new RdmHcnBean[table2MaxHcns.size()];
		int i = 0;
		for (Map.Entry<String, Long> e: table2MaxHcns.entrySet()) {
			maxHcns[i] = new RdmHcnBean(e.getKey(), e.getValue());
			i++;
		}
		maxHcnsBean.setMaxHcns(maxHcns);
		// The XML produced here is what getTaskInstance later parses back with BeanUtil.setUpBean.
		Element root = XmlDomUtil.createSingleElementDocument("a");
		try {
			BeanUtil.serialize(root, maxHcnsBean);
		} catch (ReflectionException e1) {
			throw new RdmSqlException(e1);
		}
		String serialized = XmlDomUtil.xmlToString(root);
		
		IRdmExecute update = tran.createExecute(
			tran.createSqlBuilder(physicalTable).at("update $table$ set $maxhcns$ = ? where $id$ = ? ")
				);
		update.setValue(1, serialized, physicalTable.getMaxHcnsColumn().getType());
		update.setValue(2, processId, physicalTable.getIdColumn().getType());
		update.execute();
	}
	
	

	/**
	 * Keeps only the system tables that belong to the given system and asks each one for its error
	 * table instance for the run id. If none match, the returned list is empty.
	 */
	public List<RdmErrorsTableInstance> getErrorTables(Long id, List<RdmSystemTable> systemTables, String system) {
		List<RdmErrorsTableInstance> errorsTables = new ArrayList<RdmErrorsTableInstance>();
		for (RdmSystemTable st: systemTables) {
			if (st.isInSystem(system)) {
				errorsTables.add(st.getErrorTableInstance(id));
			}
		}
		
		return errorsTables;
	}
	
	/**
	 * Counts configured task definitions, not stored runs.
	 */
	public int getTaskDefinitionsCount() {
		return tasks.size();
	}

	/**
	 * Static, so the reserved name can be obtained without a persistence layer; the collection
	 * holds only this table's name.
	 */
	public static IRdmReservedNames getReservedNames() {
		RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
			rn.registerTableName(PhysicalTable.TABLE_NAME);
		return rn;
	}
}
