/*
 * Builds and holds the physical table layout for one entity. From a base physical name it derives
 * nine table names by suffix, asks the persistence layer for one table set, and registers shared,
 * key and data columns on chosen tables or subsets. Data columns added through registerColumn or
 * registerBusinessDateColumn go onto six data tables at once, and each is paired with a generated
 * hidden column kept at the same index in a parallel array. Inner table classes wrap single
 * physical tables and read the outer instance's column fields, so the constructor must assign
 * those fields before it builds them. The tables publish their columns as named variables through
 * addVariables, and the representants classes write their table reference into SQL builders.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTablesSet;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTablesSubset;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Data definition model
 */
public class RdmPhysicalDescriptionsForEntity {
	
	/**
	 * Base physical name; each sibling table name is this plus one suffix, and
	 * RdmPhysicalTableForEntity reports it as its SQL name.
	 */
	private String name;

	/**
	 * Single-letter suffixes appended to the base name, one per sibling table. The constructor and
	 * getCreatedTableNames must use the same set so the returned names match the tables requested
	 * from the persistence layer.
	 */
	private static final String USER_REPRESENTANTS_SUFFIX = "u";

	private static final String TMP_REPRESENTANTS_SUFFIX = "q";

	private static final String REPRESENTANTS_SUFFIX = "r";

	private static final String TMP_INPUT_SUFFIX = "t";

	private static final String INPUT_SUFFIX = "i";

	private static final String VALIDATION_SUFFIX = "v";

	private static final String HISTORY_SUFFIX = "h";


	private static final String EDIT_SUFFIX = "e";
	
	public static final RdmColumnType PK_COLUMN_TYPE = RdmColumnType.LONG_INTEGER;

	/**
	 * Registered on the edit table only, so it is not among the data columns and has no hidden
	 * counterpart.
	 */
	private final IRdmTableNaturalColumn expiryDateColumn;
	
	private final IRdmTableNaturalColumn usernameColumn;

	private final IRdmTableNaturalColumn gpkColumn;

	private final IRdmTableNaturalColumn ggidColumn;

	private final IRdmTableNaturalColumn historyConfirmNumberColumn;

	private final IRdmTableNaturalColumn toHistoryConfirmNumberColumn;

	/**
	 * These history columns are registered on the history table only; the shared descriptions
	 * supply just their name, type and size.
	 */
	private final IRdmTableNaturalColumn fromHistoryColumn1;

	private final IRdmTableNaturalColumn toHistoryColumn1;

	private final IRdmTableNaturalColumn editStateColumn;

	private final IRdmTableNaturalColumn workflowStateColumn;

	private final IRdmTableNaturalColumn deleteColumn;

	private final IRdmTableNaturalColumn statementsColumn;

	private final IRdmTableNaturalColumn validationResultColumn1;

	private final IRdmTableNaturalColumn validationTypeColumn1;

	private final IRdmTableNaturalColumn validationNameColumn1;

	/**
	 * Null until registerBusinessDateColumn is called with fromColumn true; hasBusinessDates needs
	 * both business columns set.
	 */
	private IRdmTableNaturalColumn businessFromColumn;

	private IRdmTableNaturalColumn businessToColumn;

	private final RdmPhysicalDescriptionsForInput importInputTable;

	private final String historyName;
	
	public RdmPhysicalValidationTableForEntity getValidationTable() {
		return validationTable;
	}

	public RdmPhysicalHistoryTableForEntity getHistoryTable() {
		return historyTable;
	}

	public RdmPhysicalEditTableForEntity getEditTable() {
		return editTable;
	}

	public RdmPhysicalTableForEntity getTable() {
		return table;
	}

	public IRdmTableNaturalColumn getBusinessFromColumn() {
		return businessFromColumn;
	}

	public IRdmTableNaturalColumn getBusinessToColumn() {
		return businessToColumn;
	}

	/**
	 * Parallel to hiddenColumns1: the hidden column for columns[i] is hiddenColumns1[i], and
	 * getHiddenColumn relies on this. Both arrays are replaced, not changed in place, on each
	 * registration.
	 */
	private IRdmTableNaturalColumn[] columns = IRdmTableNaturalColumn.EMPTY_ARRAY;
	
	/**
	 * Subset of columns registered with dataNonGenerated true, in registration order;
	 * isNonGenerated searches it.
	 */
	private IRdmTableNaturalColumn[] nonGeneratedDataColumns = IRdmTableNaturalColumn.EMPTY_ARRAY;
	
	private IRdmTableNaturalColumn[] hiddenColumns1 = IRdmTableNaturalColumn.EMPTY_ARRAY;

	private final RdmPhysicalSharedColumns sharedColumnsDescription;

	/**
	 * Null until setToFromDifferenceSecs is called; nothing in this class derives it.
	 */
	private RdmDateTimeUnit toFromDifferenceUnit;

	private final RdmPhysicalValidationTableForEntity validationTable;

	private final RdmPhysicalHistoryTableForEntity historyTable;

	private final RdmPhysicalEditTableForEntity editTable;

	private final RdmPhysicalTableForEntity table;

	private final RdmPhysicalRepresentantsTableForEntity representantsTable;

	private final RdmPhysicalRepresentantsTableForEntity tmpRepresentantsTable;

	private final RdmPhysicalUserRepresentantsTableForEntity userRepresentantsTable;


	private final IRdmPersistenceLayer persistenceLayer;

	/**
	 * Bound dates for the business to and from columns, stored by registerBusinessDateColumn and
	 * null until then.
	 */
	private Date toInfinity;

	private Date fromInfinity;
	
	/**
	 * Subset made of the main, edit, history and three representants tables; every column
	 * registered through the registerColumn overloads that take a subset lands on all six.
	 */
	private IRdmPhysicalTablesSubset physicalDataColumnsSet;

	public IRdmTableNaturalColumn getValidationNameColumn() {
		return validationNameColumn1;
	}

	/**
	 * Builds all sibling tables and registers the fixed columns in a set order. gpk goes first
	 * because the inner table constructors read it. ggid is registered, like gpk, through the data
	 * subset, so it too gets a hidden column and is not marked as non-generated data.
	 */
	public RdmPhysicalDescriptionsForEntity(IRdmPersistenceLayer persistenceLayer, String physicalName,
											IRdmTableNaturalColumn workflowStateColumn, IRdmTableNaturalColumn deleteColumn,
											IRdmTableNaturalColumn rowidColumn, IRdmTableNaturalColumn statementsColumn, IRdmTableNaturalColumn validationResultColumn, IRdmTableNaturalColumn validationNameColumn, IRdmTableNaturalColumn validationTypeColumn, IRdmTableNaturalColumn expiryDateColumn, RdmPhysicalSharedColumns sharedColumnsDescription) {
		this.persistenceLayer = persistenceLayer;
		
		// For a base name "cust" these become "custe", "custh", "custv", "custi", "custt",
		// "custr", "custq" and "custu".
		String editTableName = physicalName + EDIT_SUFFIX;
		String historyTableName = physicalName + HISTORY_SUFFIX;
		String validationTableName = physicalName + VALIDATION_SUFFIX;
		String importInputTableName = physicalName + INPUT_SUFFIX;
		String importInputTableTmpName = physicalName + TMP_INPUT_SUFFIX;
		String inputRepresentantsTableName = physicalName + REPRESENTANTS_SUFFIX;
		String inputTmpRepresentantsTableName = physicalName + TMP_REPRESENTANTS_SUFFIX;
		String userRepresentantsTableName = physicalName + USER_REPRESENTANTS_SUFFIX;
		
		this.sharedColumnsDescription = sharedColumnsDescription;
		this.name = physicalName;
		this.historyName = historyTableName;

		IRdmTableNaturalColumn fromHistoryColumn = sharedColumnsDescription.getFromHistoryColumn();
		IRdmTableNaturalColumn toHistoryColumn = sharedColumnsDescription.getToHistoryColumn();

		IRdmTableNaturalColumn  toHistoryConfirmNumberColumn = sharedColumnsDescription.getToHistoryConfirmNumberColumn();
		
		// One set holds all nine tables; the individual tables and the subsets below are taken
		// from it by name.
		IRdmPhysicalTablesSet tablesSet = persistenceLayer.createTablesSet(physicalName, editTableName, historyTableName, importInputTableName,
				importInputTableTmpName, inputRepresentantsTableName, inputTmpRepresentantsTableName, userRepresentantsTableName, validationTableName);
		
		// Create new tables
		IRdmPhysicalTable physicalTable = tablesSet.getTable(physicalName);
		IRdmPhysicalTable physicalEditTable = tablesSet.getTable(editTableName);
		IRdmPhysicalTable physicalHistoryTable = tablesSet.getTable(historyTableName);

		IRdmPhysicalTable physicalRepresentantsTable = tablesSet.getTable(inputRepresentantsTableName);

		IRdmPhysicalTable physicalTmpRepresentantsTable = tablesSet.getTable(inputTmpRepresentantsTableName);

		IRdmPhysicalTable physicalUserRepresentantsTable = tablesSet.getTable(userRepresentantsTableName);

		IRdmPhysicalTable physicalValidationTable = tablesSet.getTable(validationTableName);
	
		// The validation and input tables are left out, so data columns registered later never
		// reach them.
		this.physicalDataColumnsSet = tablesSet
				.get(physicalEditTable, physicalTable, physicalHistoryTable,
						physicalRepresentantsTable, physicalTmpRepresentantsTable, 
						physicalUserRepresentantsTable);


		// Username lives on edit, history and user representants tables only; it goes through
		// createCommonColumn, so it is not in columns and getHiddenColumn cannot find it.
		this.usernameColumn = createCommonColumn(tablesSet, 
				sharedColumnsDescription.getUsernameColumn(), physicalEditTable, physicalHistoryTable, physicalUserRepresentantsTable);
		// Index 0 of the returned pair is the column itself; index 1 is its hidden counterpart,
		// kept in hiddenColumns1.
		this.gpkColumn = registerCopyColumn(tablesSet, sharedColumnsDescription.getPrimaryKeyColumn(), false)[0];
		
		this.editStateColumn = createCommonColumn(tablesSet, sharedColumnsDescription.getEditStateColumn(), physicalEditTable, physicalHistoryTable,
				physicalUserRepresentantsTable, physicalRepresentantsTable, physicalTmpRepresentantsTable);
		// Delete, workflow and statements columns exist only on the edit and history tables.
		this.deleteColumn = createCommonColumn(tablesSet, deleteColumn, physicalEditTable, physicalHistoryTable);
		this.workflowStateColumn = createCommonColumn(tablesSet, workflowStateColumn, physicalEditTable, physicalHistoryTable);
		this.statementsColumn = createCommonColumn(tablesSet, statementsColumn, physicalEditTable, physicalHistoryTable);
		

		// The table-level registerColumn call takes no notNull or pk flags, unlike the four-flag
		// form used for the validation table.
		this.expiryDateColumn = physicalEditTable.registerColumn(expiryDateColumn.getName(), expiryDateColumn.getType(), expiryDateColumn.getDbSizeType());
		
		// The history bounds and confirm numbers are registered directly on the history table,
		// outside the data subset, so they get no hidden columns.
		this.fromHistoryColumn1 = physicalHistoryTable.registerColumn(fromHistoryColumn.getName(), fromHistoryColumn.getType(),
				fromHistoryColumn.getDbSizeType());
		this.toHistoryColumn1 = physicalHistoryTable.registerColumn(toHistoryColumn.getName(), toHistoryColumn.getType(),
				toHistoryColumn.getDbSizeType());
		this.historyConfirmNumberColumn = physicalHistoryTable.registerColumn(sharedColumnsDescription.getHistoryConfirmNumberColumn().getName(),
				sharedColumnsDescription.getHistoryConfirmNumberColumn().getType(), sharedColumnsDescription.getHistoryConfirmNumberColumn().getDbSizeType());
		this.toHistoryConfirmNumberColumn = physicalHistoryTable.registerColumn(toHistoryConfirmNumberColumn.getName(),
				toHistoryConfirmNumberColumn.getType(), toHistoryConfirmNumberColumn.getDbSizeType());

		// primary keys
		physicalTable.setColumnPk(true, gpkColumn);
		// gpk alone keys the main and edit tables.
		physicalEditTable.setColumnPk(true, gpkColumn);
		physicalHistoryTable.setColumnPk(true, gpkColumn);

		// History rows are keyed by gpk plus confirm number, the same pair
		// getHistoryTableKeyColumns returns, so one gpk can have many history rows.
		physicalHistoryTable.setColumnPk(true, historyConfirmNumberColumn);

		physicalRepresentantsTable.setColumnPk(true, gpkColumn);

		// User representants are keyed per gpk and username, so each user can hold their own row
		// for the same gpk.
		physicalUserRepresentantsTable.setColumnPk(true, gpkColumn);
		physicalUserRepresentantsTable.setColumnPk(true, usernameColumn);

		physicalTmpRepresentantsTable.setColumnPk(true, gpkColumn);

		// register validation table to db engine
		this.validationNameColumn1 = registerColumn(validationNameColumn, physicalValidationTable, true, true);
		this.validationTypeColumn1 = registerColumn(validationTypeColumn, physicalValidationTable, true, true);
		// The result column is nullable and not part of the key, while name and type above are
		// both not-null key columns.
		this.validationResultColumn1 = registerColumn(validationResultColumn, physicalValidationTable, false, false);
		// With gpk added, the validation key is gpk plus validation name and type.
		physicalValidationTable.setColumnPk(true, gpkColumn);
		physicalEditTable.setColumnPk(true, gpkColumn);

		// register group pk
		this.ggidColumn = registerColumn(sharedColumnsDescription.getGroupPrimaryKeyColumn().getName(),
				sharedColumnsDescription.getGroupPrimaryKeyColumn().getType(), sharedColumnsDescription.getGroupPrimaryKeyColumn().getDbSizeType(), false)[0];

		// These wrappers must be built after gpkColumn is assigned, because
		// RdmPhysicalIdTableForEntity reads it in its constructor to bind "pk"; built earlier they
		// would bind null.
		this.table = new RdmPhysicalTableForEntity(physicalTable);
		this.editTable = new RdmPhysicalEditTableForEntity(physicalEditTable);
		this.historyTable = new RdmPhysicalHistoryTableForEntity(physicalHistoryTable);
		this.validationTable = new RdmPhysicalValidationTableForEntity(physicalValidationTable, validationTableName);
		this.representantsTable = new RdmPhysicalRepresentantsTableForEntity(physicalRepresentantsTable, inputRepresentantsTableName);
		this.tmpRepresentantsTable = new RdmPhysicalRepresentantsTableForEntity(physicalTmpRepresentantsTable, inputTmpRepresentantsTableName);
		this.userRepresentantsTable = new RdmPhysicalUserRepresentantsTableForEntity(physicalUserRepresentantsTable, userRepresentantsTableName);
		
		// The input tables are described by a separate object built from the shared columns and
		// the two input names.
		this.importInputTable = new RdmPhysicalDescriptionsForUserInput(sharedColumnsDescription, importInputTableName, importInputTableTmpName, persistenceLayer);
	}


	/**
	 * Registers a copy of c across only the given tables. It does not add to columns or
	 * hiddenColumns1, so such columns have no hidden counterpart.
	 */
	private IRdmTableNaturalColumn createCommonColumn(IRdmPhysicalTablesSet tablesSet, IRdmTableNaturalColumn c, IRdmPhysicalTable... commonTables) {
		return tablesSet.get(commonTables).registerCopyCommonColumn(c);
	}
	
	
	/**
	 * Registers a copy of the given column in the given table.
	 */
	private static IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn c, IRdmPhysicalTable tablesSet, boolean notNull, boolean pk) {
		// The new column takes only name, type and size from c; nullability and key status come
		// from the caller's flags.
		return tablesSet.registerColumn(c.getName(), c.getType(), c.getDbSizeType(), notNull, pk);
	}

	public IRdmTableNaturalColumn getUsernameColumn() {
		return usernameColumn;
	}

	/**
	 * Writes the gpk column into the builder and returns the builder so calls can chain.
	 */
	public IRdmSqlBuilder appendPk(IRdmSqlBuilder b) {
		return b.append(getGpkColumn());
	}

	/**
	 * Same as appendPk but writes the ggid column.
	 */
	public IRdmSqlBuilder appendGPk(IRdmSqlBuilder b) {
		return b.append(getGgidColumn());
	}

	public IRdmTableNaturalColumn getEditStateColumn() {
		return editStateColumn;
	}

	public IRdmTableNaturalColumn getWorkflowStateColumn() {
		return workflowStateColumn;
	}

	public IRdmTableNaturalColumn getDeleteColumn() {
		return deleteColumn;
	}

	public IRdmTableNaturalColumn getStatementsColumn() {
		return statementsColumn;
	}

	public IRdmTableNaturalColumn getValidationResultColumn() {
		return validationResultColumn1;
	}

	public IRdmTableNaturalColumn getValidationTypeColumn() {
		return validationTypeColumn1;
	}

	public Date getToInfinity() {
		return toInfinity;
	}

	public Date getFromInfinity() {
		return fromInfinity;
	}

	/**
	 * Registers the column on all six data tables as non-generated data, with a hidden
	 * counterpart, and records its bound date. Calling twice with the same flag replaces the
	 * field, but the earlier column stays in the column arrays.
	 */
	public void registerBusinessDateColumn(String name, RdmColumnType type, Integer dbSizeType, boolean fromColumn, Date infinity) {
		IRdmTableNaturalColumn column = registerColumn(name, type, dbSizeType, true)[0];
		if (fromColumn) {
			this.businessFromColumn = column;
			this.fromInfinity = infinity;
		} else {
			this.businessToColumn = column;
			this.toInfinity = infinity;
		}
	}

	/**
	 * Public entry for data columns; it always targets the six-table data subset.
	 */
	public IRdmTableNaturalColumn[] registerColumn(String name, RdmColumnType type, Integer dbSizeType, boolean dataNonGenerated) {
		return registerColumn(physicalDataColumnsSet, name, type, dbSizeType, dataNonGenerated);
	}

	/**
	 * Copies an existing shared column definition onto every table of the subset, then records it
	 * like a newly named column.
	 */
	private IRdmTableNaturalColumn[] registerCopyColumn(IRdmPhysicalTablesSubset tablesSet, IRdmTableNaturalColumn sharedColumn, boolean dataNonGenerated) {
		IRdmTableNaturalColumn column = tablesSet.registerCopyCommonColumn(sharedColumn);
		return registerColumn(tablesSet, column, dataNonGenerated);
	}

	/**
	 * Creates a fresh column from name, type and size on every table of the subset, then records
	 * it.
	 */
	private IRdmTableNaturalColumn[] registerColumn(IRdmPhysicalTablesSubset tablesSet, String name, RdmColumnType type, Integer dbSizeType, boolean dataNonGenerated) {
		IRdmTableNaturalColumn column = tablesSet.registerCommonColumn(name, type, dbSizeType);
		return registerColumn(tablesSet, column, dataNonGenerated);
	}
	
	/**
	 * Central bookkeeping step: appends the column and its generated hidden column at the same
	 * index of the two parallel arrays, and also to nonGeneratedDataColumns when the flag is set.
	 */
	private IRdmTableNaturalColumn[] registerColumn(IRdmPhysicalTablesSubset tablesSet, IRdmTableNaturalColumn column, boolean dataNonGenerated) {
		// The hidden column is derived from the new column's name and type by the subset itself;
		// this class does not choose its name.
		IRdmTableNaturalColumn hiddenColumn = tablesSet.generateNonExistingColumns(column.getName(), column.getType());
		columns = registerColumn(columns, column);
		hiddenColumns1 = registerColumn(hiddenColumns1, hiddenColumn);
		if (dataNonGenerated) {
			nonGeneratedDataColumns = registerColumn(nonGeneratedDataColumns, column);
		}
		// Callers take [0] for the data column and [1] for its hidden column.
		return new IRdmTableNaturalColumn[] { column, hiddenColumn};
	}
	
	/**
	 * Copy-on-grow append: an array of length 2 becomes a new array of length 3 with the column at
	 * index 2. Arrays handed out earlier keep their old contents.
	 */
	private static IRdmTableNaturalColumn[] registerColumn(IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn column) {
		IRdmTableNaturalColumn[] newColumns = new IRdmTableNaturalColumn[columns.length + 1];
		System.arraycopy(columns, 0, newColumns, 0, columns.length);
		newColumns[columns.length] = column;
		return newColumns;
	}

	/**
	 * Reads the gpk value from a row as a Long.
	 */
	public Long getGpk(IRdmRow r) {
		return r.getLong(gpkColumn);
	}

	public Long getGId(IRdmRow r) {
		return r.getLong(ggidColumn);
	}

	public IRdmTableNaturalColumn getExpiryDateColumn() {
		return expiryDateColumn;
	}

	/**
	 * Linear search by exact, case-sensitive name over the registered data columns; the first
	 * match wins. Columns added only through createCommonColumn or registered directly on one
	 * table are not searched, and a miss throws IllegalStateException.
	 */
	public IRdmTableNaturalColumn getColumn(String name) {
		for (IRdmTableNaturalColumn c : columns) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		throw new IllegalStateException("Internal error.");
	}
	
	/**
	 * Matches by equals and returns the hidden column at the same index; for example, with gpk at
	 * index 0 and ggid at index 1, asking for ggid returns hiddenColumns1[1]. A column that was
	 * never registered through the data subset throws IllegalStateException.
	 */
	public IRdmTableNaturalColumn getHiddenColumn(IRdmTableNaturalColumn searchedColumn) {
		int i = 0;
		for (IRdmTableNaturalColumn c : columns) {
			if (c.equals(searchedColumn)) {
				return hiddenColumns1[i];
			}
			i++;
		}
		throw new IllegalStateException("Internal error.");
	}

	/**
	 * Validation table wrapper whose SQL name is the base name plus the validation suffix, passed
	 * in by the constructor.
	 */
	public class RdmPhysicalValidationTableForEntity extends RdmPhysicalIdTableForEntity {
	
		private final String validationName;

		public RdmPhysicalValidationTableForEntity(IRdmPhysicalTable physicalTable, String validationName) {
			super(physicalTable);
			this.validationName = validationName;
		}
	
		public String getSqlName() {
			return validationName;
		}
	
		public IRdmTableNaturalColumn getValidationNameColumn() {
			return validationNameColumn1;
		}
	
		public IRdmTableNaturalColumn getValidationResultColumn() {
			return validationResultColumn1;
		}
	
		public IRdmTableNaturalColumn getValidationTypeColumn() {
			return validationTypeColumn1;
		}
	
		@Override
		protected void ensureVariablesInject() {
			// Publishes the table and its three validation columns under fixed variable names;
			// "pk" is already bound by the superclass constructor.
			addVariables("validationTable", this, "validationNameColumn", getValidationNameColumn(),
					"validationResultColumn", getValidationResultColumn(), "validationTypeColumn",
					getValidationTypeColumn());
		}
	
	}

	/**
	 * Returns a new one-element array holding gpk on each call.
	 */
	public IRdmTableNaturalColumn[] getKeyColumn() {
		return new IRdmTableNaturalColumn[] { gpkColumn };
	}

	/**
	 * Linear search by equals; a column registered with dataNonGenerated false, such as gpk or
	 * ggid, returns false.
	 */
	public boolean isNonGenerated(IRdmTableNaturalColumn sc) {
		for (IRdmTableNaturalColumn c : nonGeneratedDataColumns) {
			if (c.equals(sc)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Reads the validation result column from a row as a String.
	 */
	public String getValidationResult(IRdmRow r) {
		return r.getString(validationResultColumn1);
	}


	/**
	 * Wrapper shared by the plain and temporary representants tables; each instance carries its
	 * own SQL name.
	 */
	public class RdmPhysicalRepresentantsTableForEntity extends RdmPhysicalDataTableForEntity {
		private final String name;

		public RdmPhysicalRepresentantsTableForEntity(IRdmPhysicalTable physicalTable, String name) {
			super(physicalTable);
			this.name = name;
		}
	
		public String getSqlName() {
			return name;
		}
	
		public IRdmTableNaturalColumn getEditStateColumn() {
			return RdmPhysicalDescriptionsForEntity.this.getEditStateColumn();
		}
	
		public IRdmTableNaturalColumn getUsernameColumn() {
			return RdmPhysicalDescriptionsForEntity.this.getUsernameColumn();
		}
	
		@Override
		protected void ensureVariablesInject() {
			// Runs the data-table variables first, then adds the representants-specific ones.
			super.ensureVariablesInject();
			addVariables("representantsTable", this, "usernameColumn", getUsernameColumn(), "editStateColumn",
					getEditStateColumn());
		}
	
		/**
		 * The username and parameters are unused here; the whole table is written. The user
		 * subclass overrides this to filter by username.
		 */
		public void appendToSql(CaseCapableString username, IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
			b.append(this);
		}
	
	}

	/**
	 * True only when both from and to business columns have been registered.
	 */
	public boolean hasBusinessDates() {
		return businessFromColumn != null && businessToColumn != null;
	}

	public RdmDateTimeUnit getToFromDifferenceUnit() {
		return toFromDifferenceUnit;
	}

	/**
	 * Stores the given unit as is; getToFromDifferenceUnit returns it.
	 */
	public void setToFromDifferenceSecs(RdmDateTimeUnit toFromDifferenceSecs) {
		this.toFromDifferenceUnit = toFromDifferenceSecs;
	}

	/**
	 * User-scoped representants table whose SQL reference narrows rows to one username.
	 */
	public class RdmPhysicalUserRepresentantsTableForEntity extends RdmPhysicalRepresentantsTableForEntity {
		public RdmPhysicalUserRepresentantsTableForEntity(IRdmPhysicalTable physicalTable, String name) {
			super(physicalTable, name);
		}
	
		@Override
		public IRdmTableNaturalColumn getUsernameColumn() {
			// Returns the outer username column directly, the same column the parent class reaches
			// through the outer getter.
			return usernameColumn;
		}
	
		@Override
		protected void ensureVariablesInject() {
			super.ensureVariablesInject();
			// Runs the inherited variable bindings first, then binds "representantsTable" to this
			// instance again.
			addVariables("representantsTable", this);
		}
	
		@Override
		public void appendToSql(CaseCapableString username, IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
			b.append("(select * from ");
			b.append(this);
			b.append(" where ").append(getUsernameColumn()).append(" = ? ");
			// The username is added as a bound parameter typed by the username column, in the same
			// position as the "?" just written, so callers must keep parameters in placeholder
			// order.
			parameters.add(new RdmSelectParameter(getUsernameColumn().getType(), username));
			b.append(") ");
		}
	
	}

	/**
	 * Base for the main, edit and history tables, which also expose the hidden columns.
	 */
	public abstract class RdmPhysicalDataWithHiddenTableForEntity extends RdmPhysicalDataTableForEntity {
	
		protected RdmPhysicalDataWithHiddenTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
		}
	
		@Override
		public IRdmTableNaturalColumn getGroupPrimaryKeyColumn() {
			return ggidColumn;
		}
	
		/**
		 * Returns the outer parallel hidden array, aligned by index with getColumns.
		 */
		public IRdmTableNaturalColumn[] getHiddenColumns() {
			return RdmPhysicalDescriptionsForEntity.this.getHiddenColumns1();
		}
	
		@Override
		protected void ensureVariablesInject() {
			// Does not call the superclass version; it binds the same data variables itself and
			// adds "hiddenColumns".
			addVariables("columns", getColumns(), "nonGeneratedDataColumns", getNonGeneratedDataColumns(), "gpk",
					getGroupPrimaryKeyColumn(), "hiddenColumns", getHiddenColumns());
		}
	
	}
	
	/**
	 * Root wrapper that binds "pk" to the outer gpk column as soon as it is constructed.
	 */
	public abstract class RdmPhysicalIdTableForEntity extends RdmPhysicalTableVariablesProvider {
		protected RdmPhysicalIdTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
			// Runs inside the constructor, so gpkColumn must already be assigned on the outer
			// instance.
			addVariables("pk", getPrimaryKeyColumn());
		}
	
		public IRdmTableNaturalColumn getPrimaryKeyColumn() {
			return gpkColumn;
		}
	
	
	}

	public IRdmTableNaturalColumn[] getColumns() {
		return columns;
	}

	public IRdmTableNaturalColumn[] getHiddenColumns1() {
		return hiddenColumns1;
	}

	public IRdmTableNaturalColumn[] getNonGeneratedDataColumns() {
		return nonGeneratedDataColumns;
	}

	public IRdmTableNaturalColumn getGpkColumn() {
		return gpkColumn;
	}

	public IRdmTableNaturalColumn getGgidColumn() {
		return ggidColumn;
	}

	/**
	 * Data table wrapper that exposes the outer shared column arrays; every data table therefore
	 * sees the same column lists.
	 */
	public abstract class RdmPhysicalDataTableForEntity extends RdmPhysicalIdTableForEntity {
	
		protected RdmPhysicalDataTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
		}
	
		public IRdmTableNaturalColumn[] getColumns() {
			return RdmPhysicalDescriptionsForEntity.this.getColumns();
		}
	
		public IRdmTableNaturalColumn[] getNonGeneratedDataColumns() {
			return RdmPhysicalDescriptionsForEntity.this.getNonGeneratedDataColumns();
		}
	
		public IRdmTableNaturalColumn getGroupPrimaryKeyColumn() {
			return ggidColumn;
		}
	
	
	
		@Override
		protected void ensureVariablesInject() {
			// "gpk" is bound to the ggid column here, while "pk" from the superclass holds the gpk
			// column.
			addVariables("columns", getColumns(), "nonGeneratedDataColumns", getNonGeneratedDataColumns(), "gpk",
					getGroupPrimaryKeyColumn());
		}
	
	}

	public String getName1() {
		return name;
	}

	/**
	 * Wrapper for the main table, named by the bare base name.
	 */
	public class RdmPhysicalTableForEntity extends RdmPhysicalDataWithHiddenTableForEntity {
		public RdmPhysicalTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
		}
	
		public String getSqlName() {
			return RdmPhysicalDescriptionsForEntity.this.name;
		}
	
		@Override
		protected void ensureVariablesInject() {
			super.ensureVariablesInject();
			addVariables("table", this);
		}
	
	}

	/**
	 * Wrapper for the edit table, adding the editing columns that exist only on the edit and
	 * history tables, plus the edit-only expiry column.
	 */
	public class RdmPhysicalEditTableForEntity extends RdmPhysicalDataWithHiddenTableForEntity {

		public RdmPhysicalEditTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
		}
	
		public IRdmTableNaturalColumn getUsernameColumn() {
			return usernameColumn;
		}
	
		public IRdmTableNaturalColumn getEditStateColumn() {
			return editStateColumn;
		}
	
		public IRdmTableNaturalColumn getWorkflowStateColumn() {
			return workflowStateColumn;
		}
	
		public IRdmTableNaturalColumn getDeleteColumn() {
			return deleteColumn;
		}
	
		public IRdmTableNaturalColumn getStatementsColumn() {
			return statementsColumn;
		}
	
		public IRdmTableNaturalColumn getExpiryDateColumn() {
			return expiryDateColumn;
		}
	
		@Override
		protected void ensureVariablesInject() {
			// Inherited bindings come first, so columns, hiddenColumns and the keys are already
			// set before the edit-specific names are added.
			super.ensureVariablesInject();
			addVariables("editTable", this, "usernameColumn", getUsernameColumn(), "editStateColumn",
					getEditStateColumn(), "workflowStateColumn", getWorkflowStateColumn(), "deleteColumn",
					getDeleteColumn(), "statementsColumn", getStatementsColumn(), "expiryDateColumn",
					getExpiryDateColumn());
		}
	
	}

	/**
	 * Wrapper for the history table, exposing the validity and confirm-number columns registered
	 * only on it.
	 */
	public class RdmPhysicalHistoryTableForEntity extends RdmPhysicalDataWithHiddenTableForEntity {
	
		public RdmPhysicalHistoryTableForEntity(IRdmPhysicalTable physicalTable) {
			super(physicalTable);
		}
	
		public String getSqlName() {
			return historyName;
		}
	
		public IRdmTableNaturalColumn getFromHistoryColumn() {
			return fromHistoryColumn1;
		}
	
		public IRdmTableNaturalColumn getToHistoryColumn() {
			return toHistoryColumn1;
		}
	
		public IRdmTableNaturalColumn getUsernameColumn() {
			return RdmPhysicalDescriptionsForEntity.this.usernameColumn;
		}
	
		public IRdmTableNaturalColumn getStatementsColumn() {
			return statementsColumn;
		}
	
		public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
			return historyConfirmNumberColumn;
		}
	
		public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
			return toHistoryConfirmNumberColumn;
		}
	
		@Override
		protected void ensureVariablesInject() {
			super.ensureVariablesInject();
			addVariables("historyTable", this, "fromHistoryColumn", getFromHistoryColumn(), "toHistoryColumn",
					getToHistoryColumn(), "usernameColumn", getUsernameColumn(), "statementsColumn",
					getStatementsColumn(), "historyConfirmNumberColumn", getHistoryConfirmNumberColumn(),
					"toHistoryConfirmNumberColumn", getToHistoryConfirmNumberColumn());
		}
	
		/**
		 * gpk plus confirm number, matching the two key columns set on the history table in the
		 * constructor.
		 */
		public IRdmTableNaturalColumn[] getHistoryTableKeyColumns() {
			return new IRdmTableNaturalColumn[] { getPrimaryKeyColumn(), getHistoryConfirmNumberColumn() }; 
		}
	
	}

	public RdmPhysicalRepresentantsTableForEntity getRepresentantsTable() {
		return representantsTable;
	}

	public RdmPhysicalUserRepresentantsTableForEntity getUserRepresentantsTable() {
		return userRepresentantsTable;
	}

	public RdmPhysicalRepresentantsTableForEntity getTmpRepresentantsTable() {
		return tmpRepresentantsTable;
	}

	/**
	 * Compares by equals against ggid; a null argument throws NullPointerException.
	 */
	public boolean isGroupPrimaryKey(IRdmTableNaturalColumn nc) {
		return nc.equals(getGgidColumn());
	}

	public boolean isGpk(IRdmTableNaturalColumn nc) {
		return nc.equals(getGpkColumn());
	}

	public IRdmTableNaturalColumn[] getHistoryTableKeyColumns() {
		return getHistoryTable().getHistoryTableKeyColumns();
	}

	public RdmPhysicalDescriptionsForInput getImportInputTable() {
		return importInputTable;
	}
	
	/**
	 * Builds a fresh input description outside the constructor's table set; its temporary table
	 * name is the given name plus the temporary-input suffix, so "x" gives "xt".
	 */
	public RdmPhysicalDescriptionsForInput createInputTable(String name) {
		return new RdmPhysicalDescriptionsForInput(sharedColumnsDescription, name, 
				name + TMP_INPUT_SUFFIX, persistenceLayer);
	}


	/**
	 * Returns matches in registration order, not in the order of columnNames; unknown names are
	 * skipped without error, unlike getColumn.
	 */
	public Collection<IRdmTableNaturalColumn> getColumns(Collection<String> columnNames) {
		Collection<IRdmTableNaturalColumn> namedColumns = new ArrayList<IRdmTableNaturalColumn>();
		for (IRdmTableNaturalColumn c : columns) {
			if (columnNames.contains(c.getName())) {
				namedColumns.add(c);
			}
		}
		return namedColumns;
	}

	/**
	 * Lists the nine names the constructor requests for a base name, without creating anything.
	 * The suffixes are distinct, so the set always holds nine entries.
	 */
	public static Collection<String> getCreatedTableNames(String physicalName) {
		Collection<String> tableNames = new HashSet<String>();
		tableNames.add(physicalName);
		tableNames.add(physicalName + USER_REPRESENTANTS_SUFFIX);
		tableNames.add(physicalName + TMP_REPRESENTANTS_SUFFIX);
		tableNames.add(physicalName + REPRESENTANTS_SUFFIX);
		tableNames.add(physicalName + TMP_INPUT_SUFFIX);
		tableNames.add(physicalName + INPUT_SUFFIX);
		tableNames.add(physicalName + VALIDATION_SUFFIX);
		tableNames.add(physicalName + HISTORY_SUFFIX);
		tableNames.add(physicalName + EDIT_SUFFIX);
		return tableNames;
	}

	/**
	 * Delegates to the six-table data subset, which holds the hidden columns generated during
	 * registration.
	 */
	public void generateHiddenColumns() {
		physicalDataColumnsSet.updateGeneratedColumns();
	}


}
