/*
 * Defines a step that asks the RDM server for the contents of a named table and emits the rows on
 * its single "out" endpoint. At design time it holds the table and input names and a column list,
 * plus the names of parameter columns for the at-date, the increment date, an SQL filter and two
 * boolean flags. Setting the columns rebuilds the output record format. At run time the inner
 * instance reads those parameters from one parameter record and compiles the optional filter
 * against the configured columns. It then writes one export-parameters bean to the request and
 * feeds the returned table to a data reader, which batches rows into the out queue.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.DateTimeBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmSynchronizeExportParametersTO;
import com.garnolor.rdm.manager.steps.sql.StepSqlCompilerContext;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmFENodeFactory;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;
import com.garnolor.rdm.sql.parser.RdmSqlInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@DisplayName(value = "rdm.extendedReader")
@Algorithm(largeIcon = "icons/RDMExtendedReader.png", category = @AlgorithmCategory(value = "rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmSynchronizeStep extends RdmAbstractWithParametersStep {
	// Its record format is replaced whenever setColumns runs, so it always reflects the latest
	// column list.
	protected final EndPoint out = new EndPoint(this, "out", false, false, 1);
	private String tablename;
	private String atDate;
	private String incDate;
	private String input;
	private String ignoreBusinessDates;
	private String deduplicateIncrement;
	// Null means no filter. The instance then creates neither a filter binding nor a SQL compiler,
	// and it sends a null filter.
	private String sqlFilter = null;
	private RdmStepColumn[] columns;

	@Required
	@DisplayPriority(priority = 50)
	@DisplayName(value = "rdm.tablename_property")
	@PropertyCategory("propertyCategory.parameters")
	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	@DisplayPriority(priority = 60)
	@DisplayName(value = "rdm.inputTablename_property")
	@PropertyCategory("propertyCategory.parameters")
	public String getInput() {
		return input;
	}

	// The value is stored as the input name passed to the server alongside the table name.
	public void setInput(String system) {
		this.input = system;
	}

	public RdmSynchronizeStep() {
		super("SEN0Tufqt", "synchronizeExport", true);
	}

	@Override
	protected void validateStep(final IValidationContext validationContext) {
		super.validateStep(validationContext);

		// Set.add returns false for a repeated name, so only later duplicates are flagged. For
		// columns A, B, A, one error is reported at index 2. A HashSet also accepts null, so a
		// second null-named column is flagged too.
		Set<String> columnNames = new HashSet<String>();
		int i = 0;
		if (this.columns != null) {
			for (RdmStepColumn c : this.columns) {
				if (!columnNames.add(c.getName())) {
					validationContext.addMessage(Severity.ERROR, "rdm.unique_error", new Object[0], new PathContext().addProperty("columns").addIndex(i).toString());
				}
				i++;
			}
		}
	}

	// Columns missing a type or a name are skipped, and the rest keep their order. The format is
	// locked before it goes on the endpoint. A null column array gives an empty format.
	private void computeOutRecordFormat() {
		StandardRecordFormat fmt = new StandardRecordFormat();
		if (this.columns != null) {
			for (RdmStepColumn c : this.columns) {
				if (c.getType() != null && c.getName() != null) {
					fmt.addColumn(new ColumnInfo(c.getType().getType(), c.getName(), AccessMode.RW));
				}
			}
		}
		fmt.lock();
		this.out.setRecordFormat(fmt);
	}

	@Override
	public EndPoint[] getEndpoints() {
		return getEndpointsArr(out);
	}

	public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) {
		return new TheInstance(findOutParametersQueue(epm), findInQueue(out, epm, true), context.getProcessContext());
	}

	@Required
	@PropertyTab("rdm.tab.columns")
	@Expanded
	@DisplayPriority(priority = 30)
	public RdmStepColumn[] getColumns() {
		return columns;
	}

	public void setColumns(RdmStepColumn[] columns) {
		this.columns = columns;
		// The output format is recomputed on every assignment, so the column list and the out
		// endpoint format cannot drift apart.
		computeOutRecordFormat();
	}

	// Holds the name of a datetime column in the parameters record rather than a date value. This
	// property is required, and the instance binds it unconditionally.
	@Required
	@Column(expectedColumnTypes = DataTypeEnum.DATETIME, sourceName = "parameters")
	@DisplayPriority(priority = 40)
	@DisplayName(value = "rdm.atDate_property")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	public String getAtDate() {
		return atDate;
	}

	public void setAtDate(String atDate) {
		this.atDate = atDate;
	}

	@Column(expectedColumnTypes = DataTypeEnum.DATETIME, sourceName = "parameters")
	@DisplayPriority(priority = 40)
	@DisplayName(value = "rdm.incDate_property")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	public String getIncDate() {
		return incDate;
	}

	public void setIncDate(String incDate) {
		this.incDate = incDate;
	}

	@Column(expectedColumnTypes = DataTypeEnum.STRING, sourceName = "parameters")
	@DisplayPriority(priority = 50)
	@DisplayName(value = "rdm.sqlFilter_property")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	public String getSqlFilter() {
		return sqlFilter;
	}

	public void setSqlFilter(String sqlFilter) {
		this.sqlFilter = sqlFilter;
	}


	@Column(expectedColumnTypes = DataTypeEnum.BOOLEAN, sourceName = "parameters")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	public String getIgnoreBusinessDates() {
		return ignoreBusinessDates;
	}

	public void setIgnoreBusinessDates(String ignoreBusinessDates) {
		this.ignoreBusinessDates = ignoreBusinessDates;
	}

	@Column(expectedColumnTypes = DataTypeEnum.BOOLEAN, sourceName = "parameters")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	public String getDeduplicateIncrement() {
		return deduplicateIncrement;
	}

	public void setDeduplicateIncrement(String deduplicateIncrement) {
		this.deduplicateIncrement = deduplicateIncrement;
	}

	// Runtime side of the step. It resolves all parameter-column bindings once in the constructor,
	// and each run reads them from the single parameter record.
	private class TheInstance extends RdmStepInstanceBase {
		private final QueueBatcher outBatcher;
		private final DateTimeBinding atDateBinding;
		private final DateTimeBinding incDateBinding;
		private final StringBinding sqlFilterBinding;
		private final BooleanBinding ignoreBusinessDatesBinding;
		private final BooleanBinding deduplicateIncrementBinding;
		private final RdmSqlCompiler compilerFactory;

		TheInstance(final IQueueOutputEndpoint parametersQ, final IQueueInputEndpoint outQ, final IProcessContext processContext) {
			super(processContext, getInstance(), parametersQ, parameters.getRecordFormat(), RdmSynchronizeStep.this.stepUrlName);
			// Output rows reach the out queue through a batcher that groups them in batches of 25.
			this.outBatcher = new QueueBatcher(outQ, 25);
			this.atDateBinding = parameters.getRecordFormat().createBinding(atDate, AccessMode.READ);

			if (RdmSynchronizeStep.this.incDate != null) {
				// The optional parameters get a binding only when their column name is set.
				// Otherwise the binding is null, and internalRun treats it as absent.
				this.incDateBinding = parameters.getRecordFormat().createBinding(incDate, AccessMode.READ);
			} else {
				this.incDateBinding = null;
			}

			if (RdmSynchronizeStep.this.sqlFilter != null) {
				this.sqlFilterBinding = parameters.getRecordFormat().createStringBinding(sqlFilter, AccessMode.READ);
				// compilerFactory is still unassigned at this point, so getCompilerFactory always
				// builds a new compiler here.
				this.compilerFactory = this.getCompilerFactory();
			} else {
				this.sqlFilterBinding = null;
				this.compilerFactory = null;
			}

			if (RdmSynchronizeStep.this.ignoreBusinessDates != null) {
				this.ignoreBusinessDatesBinding = parameters.getRecordFormat().createBooleanBinding(ignoreBusinessDates, AccessMode.READ);
			} else {
				this.ignoreBusinessDatesBinding = null;
			}

			if (RdmSynchronizeStep.this.deduplicateIncrement != null) {
				this.deduplicateIncrementBinding = parameters.getRecordFormat().createBooleanBinding(deduplicateIncrement, AccessMode.READ);
			} else {
				this.deduplicateIncrementBinding = null;
			}
		}

		@Override
		protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception {
			RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);

			// The at-date binding always exists. The increment date is null unless its column was
			// configured.
			Date atDate = this.atDateBinding.getDateTime(parameterRecord);
			Date incDate = this.incDateBinding != null ? this.incDateBinding.getDateTime(parameterRecord) : null;
			RdmSynchronizeExportParametersTO.SqlFilterParametersTO sqlFilter = null;

			if (this.sqlFilterBinding != null) {
				String expression = this.sqlFilterBinding.getString(parameterRecord);
				// The filter text comes from the current parameter record, so it can differ per
				// run, but it is always compiled against the configured step columns.
				RdmSqlCompiler.Result sqlCompileResult = compileSql(expression, this.compilerFactory);
				if (sqlCompileResult.isError()) {
					String messages = sqlCompileResult.getMessages().stream().map(RdmSqlCompiler.RdmParserError::toString).collect(Collectors.joining("\n"));
					// On a parse error, execution is aborted with the joined messages, and the
					// expression and the produced native SQL are reported as INFO. The method then
					// returns without writing the body or sending the request.
					errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.sql.parse.error", messages, new Object[0]);
					errorSupport.reportError(RuntimeErrorSeverity.INFO, expression, "rdm.sql.parse.expression", new Object[0]);
					errorSupport.reportError(RuntimeErrorSeverity.INFO, sqlCompileResult.getNativeSql(), "rdm.sql.parse.result", new Object[0]);
					return;

				}
				sqlFilter = convertSql(sqlCompileResult);
			}

			// A flag without a configured binding is false. With a binding, the record's boolean
			// value decides.
			Boolean ignoreBusinessDatesValue = ignoreBusinessDatesBinding != null && this.ignoreBusinessDatesBinding.getBoolean(parameterRecord);
			Boolean deduplicateIncrementValue = deduplicateIncrementBinding != null && this.deduplicateIncrementBinding.getBoolean(parameterRecord);

			writer.writeBean(new RdmSynchronizeExportParametersTO(tablename, input, username, atDate, incDate, ignoreBusinessDatesValue, deduplicateIncrementValue, sqlFilter));
			// The writer is closed before callReturnReader sends the request, so the bean is
			// complete in the body when the request goes out.
			writer.close();

			RdmStepCommunicationReader reader = callReturnReader(client, request);
			// Maps the returned table onto the out format and the column definitions, pushing rows
			// through the batcher.
			RdmStepDataReader dataReader = new RdmStepDataReader(out.getRecordFormat(), columns, outBatcher);
			dataReader.read(reader.readTable());

		}

		private RdmSqlCompiler getCompilerFactory() {
			if (this.compilerFactory != null) {
				return this.compilerFactory;
			}
			return new RdmSqlCompiler(new RdmFENodeFactory(new StepSqlCompilerContext()));
		}

		private RdmSqlCompiler.Result compileSql(String expression, RdmSqlCompiler compiler) {
			RdmSqlInput input = new RdmSqlInput(expression, true);
			// Each configured column is registered under its name with its own object and
			// converted type. Compiled values that refer to a column therefore come back as that
			// RdmStepColumn. A column with a null type fails in convertType.
			for (RdmStepColumn column : columns) {
				input.addColumn(column, column.getName(), convertType(column.getType()));
			}
			IRdmParserValueParser parser = IRdmParserValueParser.SIMPLE_EXPR_PARSER;
			return compiler.compile(input, parser);
		}

		/**
		 * Parameters keep the compiler's value order so they line up with the native SQL. A column
		 * reference becomes a parameter carrying only the column name, and a literal keeps its
		 * value and the name of its type constant. A filter comparing column X with a literal
		 * yields two parameters: first X by name, then the literal.
		 */
		private RdmSynchronizeExportParametersTO.SqlFilterParametersTO convertSql(RdmSqlCompiler.Result result) {
			String sql = result.getNativeSql();
			Collection<RdmSynchronizeExportParametersTO.SqlParamTO> params = new ArrayList<>();
			for (RdmParserValue value : result.getValues()) {
				Object val = value.getValue();
				if (val instanceof RdmStepColumn) {
					RdmStepColumn col = (RdmStepColumn) val;
					params.add(new RdmSynchronizeExportParametersTO.SqlParamTO(col.getName()));
					continue;
				}
				params.add(new RdmSynchronizeExportParametersTO.SqlParamTO(val, value.getType().name()));
			}

			return new RdmSynchronizeExportParametersTO.SqlFilterParametersTO(sql, params.toArray(new RdmSynchronizeExportParametersTO.SqlParamTO[]{}));
		}
	}

	// Maps each step data type to the expression type constant of the same name. Any constant
	// without a case throws IllegalStateException, and a null type fails when the switch evaluates
	// it.
	private RdmExprType convertType(RdmStepDataType type) {
		switch (type) {
			case STRING:
				return RdmExprType.STRING;
			case INTEGER:
				return RdmExprType.INTEGER;
			case LONG_INTEGER:
				return RdmExprType.LONG_INTEGER;
			case DATETIME:
				return RdmExprType.DATETIME;
			case DATE:
				return RdmExprType.DATE;
			case BOOLEAN:
				return RdmExprType.BOOLEAN;
			case BIG_INTEGER:
				return RdmExprType.BIG_INTEGER;
			case MNREFERENCES:
				return RdmExprType.MNREFERENCES;
			case FLOAT:
				return RdmExprType.FLOAT;
			default:
				throw new IllegalStateException("Unknown type: " + type.toString());
		}
	}
}
