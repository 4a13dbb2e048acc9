package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

/**
 * Represents spi for imports table, table which stores information about
 * imported tables.
 */
public class RdmImportsTableSpi implements IRdmManagerSpi.IRdmImportsTableSpi {

	/**
	 * Name of table where are stored informations about imported tables.
	 */
	private static final String IMPORTS_TABLE_NAME = "acimportstable";

	private final RdmPhysicalSharedColumns sharedColumns;
	private final IRdmPersistenceLayer persistenceLayer;
	private final PhysicalTable importsTable;
	private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
	/**
	 * Creates new imports table spi.
	 * @param sharedColumns shared columns
	 * @param persistenceLayer persistence layer
	 * @param afterTableCreateSqlRunner runner executed after the table is created
	 */
	public RdmImportsTableSpi(RdmPhysicalSharedColumns sharedColumns, IRdmPersistenceLayer persistenceLayer, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
		this.sharedColumns = sharedColumns;
		this.persistenceLayer = persistenceLayer;
		// PhysicalTable reads sharedColumns in its constructor, so sharedColumns must be assigned
		// before this line.
		this.importsTable = new PhysicalTable(persistenceLayer);
		this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
	}

	/**
	 * @return username column
	 */
	@Override
	public IRdmTableNaturalColumn getUsernameColumn() {
		return importsTable.getUsernameColumn();
	}
	/**
	 * @return table name column
	 */
	@Override
	public IRdmTableNaturalColumn getTableNameColumn() {
		return importsTable.getTablenameColumn();
	}

	@Override
	public IRdmExecute createClear(IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(importsTable);
		// The username is the only bound parameter, so only that user's rows are removed.
		return tran.createExecute(b.at(""
				+ "delete from $importsTable$ where $usernameColumn$ = ? "));
	}

	@Override
	public IRdmInsertStmt createMerge(IRdmTransaction tran) {
		// Builds the column that receives count(*) from the "c" and LONG_INTEGER pair, passing the
		// table's own two columns alongside.
		IRdmTableNaturalColumn[] footerColumns = persistenceLayer.generateNonExistingColumns(new IRdmTableNaturalColumn[] {
			importsTable.getUsernameColumn(), importsTable.getTablenameColumn()
		}, new Object[] {"c", RdmColumnType.LONG_INTEGER});
		IRdmTableNaturalColumn countAllColumn = footerColumns[0];
		// Exposes the imports table variables together with $c$ for the count column used in the
		// template below.
		IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] {"", importsTable, "c", countAllColumn}));
		IRdmSelect select = tran.createSelect(b.at(""
				+ "select count(*) as $c$ from $importsTable$ "), new IRdmTableNaturalColumn[] {countAllColumn}, null);
		IRdmInsertStmt insert = createInsert(tran);
		// The count covers the rows of the inserted user and table, so a row is inserted only
		// when that user has no record of that table yet; otherwise nothing is inserted.
		return values -> {
			RdmFilterDefinition filter = select.createDirectSqlFilter();
			RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
			filter.setRootExpression(andOp);
			andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(importsTable.getUsernameColumn()),
					filter.createLiteralExpression(values.get(importsTable.getUsernameColumn()), importsTable.getUsernameColumn().getType())));
			andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(importsTable.getTablenameColumn()),
					filter.createLiteralExpression(values.get(importsTable.getTablenameColumn()), importsTable.getTablenameColumn().getType())));
			if (((IRdmRow) select.select().get(0)).getLong(countAllColumn) == 0) {
				// select is empty - > insert
				return insert.insert(values);
			}
			return 0;
		};
	}

	@Override
	public IRdmInsertStmt createInsert(IRdmTransaction tran) {
		return tran.createInsert(importsTable.getPhysicalTable(), new IRdmTableNaturalColumn[] {importsTable.getUsernameColumn(), importsTable.getTablenameColumn()});
	}

	@Override
	public IRdmSelect createImportedTablesSelect(IRdmTransaction tran, CaseCapableString username) {
		IRdmSqlBuilder b = tran.createSqlBuilder(importsTable);
		// Rows are limited to the given user by the filter below. The username is compared as a
		// literal of the username column's type.
		IRdmSelect select = tran.createSelect(b.at("select * from $importsTable$"),
				new IRdmTableNaturalColumn[] {importsTable.getUsernameColumn(),	importsTable.getTablenameColumn()},
				new IRdmTableNaturalColumn[] {importsTable.getTablenameColumn()});
		// ? does it need filter to set the username or can it go without it?
		RdmFilterDefinition filter = select.createFilter();
		filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(importsTable.getUsernameColumn()),
				filter.createLiteralExpression(username, importsTable.getUsernameColumn().getType())));
		return select;
	}


	@Override
	public void ensureTables(IRdmApplicationStartupContext ctx) {
		ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {

			@Override
			public void run(IRdmApplicationStartupContext context) throws Exception {
				// Creates or checks the table, then reports any schema difference under the
				// imports table name as part of this startup step.
				persistenceLayer.maybeReportDiff(IMPORTS_TABLE_NAME,
						persistenceLayer.ensureTable(importsTable.getPhysicalTable(), afterTableCreateSqlRunner), context);
			}

			@Override
			public String getName() {
				return "Creating imports table";
			}

			@Override
			public StartupPhaseCode getCode() {
				return StartupPhaseCode.SETUP_IMPORT_TABLE;
			}
		});
	}

	/**
	 * Physical table part necessary to describe properties and to generate all sql statements and other functionality around it.
	 * It defines only columns - names of columns are encoded in name of variables for sql templates.
	 * 
	 *
	 */
	private class PhysicalTable extends RdmPhysicalTableVariablesProvider {
		/**
		 * Column storing usernames.
		 */
		private final IRdmTableNaturalColumn usernameColumn;
		/**
		 * Column storing table names.
		 */
		private final IRdmTableNaturalColumn tablenameColumn;

		/**
		 * @return username column
		 */
		public IRdmTableNaturalColumn getUsernameColumn() {
			return usernameColumn;
		}

		/**
		 * @return table name column
		 */
		public IRdmTableNaturalColumn getTablenameColumn() {
			return tablenameColumn;
		}
		PhysicalTable(IRdmPersistenceLayer persistenceLayer) {
			super(persistenceLayer, IMPORTS_TABLE_NAME);
			// Name, type and size are copied from the shared columns, so these values match the
			// corresponding columns elsewhere.
			this.tablenameColumn = getPhysicalTable().registerColumn(
							sharedColumns.getTableNameColumn().getName(),
							sharedColumns.getTableNameColumn().getType(),
							sharedColumns.getTableNameColumn().getDbSizeType(), true, true);
			this.usernameColumn = getPhysicalTable().registerColumn(
						sharedColumns.getUsernameColumn().getName(),
						sharedColumns.getUsernameColumn().getType(),
						sharedColumns.getUsernameColumn().getDbSizeType(), true, true);
			// These variable names are the $...$ placeholders in the SQL templates above. Renaming
			// one means changing those templates too.
			addVariables("importsTable", this,
				"usernameColumn", usernameColumn,
				"tablenameColumn", tablenameColumn);
		}
	}

	/**
	 * Returns reserved names provided by Rdm impl.
	 *
	 * @return reserved names
	 */
	public static IRdmReservedNames getReservedNames() {
		RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
		// Reserves the imports table name so no entity table can take it.
		rn.registerTableName(IMPORTS_TABLE_NAME);
		return rn;
	}

}
