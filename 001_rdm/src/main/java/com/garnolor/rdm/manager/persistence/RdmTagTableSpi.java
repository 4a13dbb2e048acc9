/*
 * Maintains the tag table, which records which tags are attached to which rows of which entity
 * table. Each tag row holds a primary key, a history confirm number, a tag string and a table
 * name. The nested PhysicalTable registers these four columns and publishes them as template
 * variables, so the SQL text can say $tagTable$, $tagNameColumn$ and the like. The selects list
 * distinct tag names. Removal either builds one delete over a set of history ids or rebinds a
 * single prepared delete per primary key. ensureTables defers table creation to a startup step,
 * and getReservedNames reserves the table name.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.Set;

public class RdmTagTableSpi implements IRdmManagerSpi.IRdmTagTableSpi {
  /**
   * Physical table name; it is also reserved in getReservedNames and passed as the label to
   * maybeReportDiff.
   */
  private static final String TAG_TABLE_NAME = "actagtable"; //$NON-NLS-1$
  private final IRdmPersistenceLayer persistenceLayer;
  private final PhysicalTable tagTable;
  private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;

  /**
   * Table description built once in the outer constructor; its columns are shared by every
   * statement the outer class builds.
   */
  private class PhysicalTable extends RdmPhysicalTableVariablesProvider {
    private final IRdmTableNaturalColumn idColumn;
    private final IRdmTableNaturalColumn tableNameColumn;
    private final IRdmTableNaturalColumn hcnColumn;
    private final IRdmTableNaturalColumn tagNameColumn;

    public IRdmTableNaturalColumn getTableNameColumn() {
      return tableNameColumn;
    }

    public IRdmTableNaturalColumn getIdColumn() {
      return idColumn;
    }

    public IRdmTableNaturalColumn getHcnColumn() {
      return hcnColumn;
    }

    public IRdmTableNaturalColumn getTagNameColumn() {
      return tagNameColumn;
    }

    PhysicalTable(IRdmPersistenceLayer persistenceLayer, RdmPhysicalSharedColumns sharedColumns, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
      super(persistenceLayer, TAG_TABLE_NAME);
      // Id, hcn and table-name columns copy name, type and size from the shared column
      // descriptions, so they match the same columns elsewhere. Only the tag column is defined
      // locally, as a 500-wide string. All four are registered with the same two true flags.
      idColumn = getPhysicalTable().registerColumn(sharedColumns.getPrimaryKeyColumn().getName(), sharedColumns.getPrimaryKeyColumn().getType(), sharedColumns.getPrimaryKeyColumn().getDbSizeType(), true, true);
      hcnColumn = getPhysicalTable().registerColumn(sharedColumns.getHistoryConfirmNumberColumn().getName(), sharedColumns.getHistoryConfirmNumberColumn().getType(), sharedColumns.getHistoryConfirmNumberColumn().getDbSizeType(), true, true);
      tagNameColumn = getPhysicalTable().registerColumn("tag", RdmColumnType.STRING, 500, true, true); //$NON-NLS-1$
      tableNameColumn = getPhysicalTable().registerColumn(sharedColumns.getTableNameColumn().getName(), sharedColumns.getTableNameColumn().getType(), sharedColumns.getTableNameColumn().getDbSizeType(), true, true);
      // Binds each placeholder name to its object, so "$tagNameColumn$" in builder templates
      // resolves to the tag column and "$tagTable$" to this table. Renaming a variable here breaks
      // every template that uses it.
      addVariables("tagTable", this, "idColumn", idColumn, "hcnColumn", hcnColumn, "tagNameColumn", tagNameColumn, "tableNameColumn", tableNameColumn);
    }
  }

  /**
   * Create RdmTagTableSpi with given metadata
   *
   * @param sharedCols  shared column descriptions used for the tag table columns
   * @param layer       link to persistence layer
   * @param afterTableCreateSqlRunner runner passed to the table creation
   */
  public RdmTagTableSpi(RdmPhysicalSharedColumns sharedCols, IRdmPersistenceLayer layer, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
    this.persistenceLayer = layer;
    this.tagTable = new PhysicalTable(layer, sharedCols, afterTableCreateSqlRunner);
    // Kept so ensureTables can hand it to ensureTable when the table is created.
    this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
  }

  @Override
  public IRdmSelect createGetTagsSelect() {
    // Reads distinct tag names across all tables, with no filter on table name. The column array
    // tells the select how to read the single result column.
    return persistenceLayer.createSelect(persistenceLayer.createSqlBuilder(tagTable).at("select distinct $tagNameColumn$ as $tagNameColumn$ from $tagTable$"),  //$NON-NLS-1$
        new IRdmTableNaturalColumn[] {tagTable.getTagNameColumn()}, null);
  }

  @Override
  public IRdmExecute createRemoveTagsFromHistoryRows(IRdmTransaction tran, String tag, Set<IRdmEntity.RdmHistoryId> ids, String tableName) {
    IRdmSqlBuilder b = tran.createSqlBuilder(tagTable);
    // Parameter order is fixed: tag, then table name, then one (hcn, id) pair per history id. The
    // setValue calls below follow exactly this order.
    b.at("delete from $tagTable$ where $tagNameColumn$ = ? and $tableNameColumn$ = ? and (");  //$NON-NLS-1$
    // For two ids the condition becomes "( (hcn = ? and id = ?) or (hcn = ? and id = ?) )", giving
    // 2 + 2*2 = 6 parameters in all.
    for (int i = 0; i < ids.size(); i++) {
      if (i > 0) {
        b.append(" or "); //$NON-NLS-1$
      }
      b.at(" ($hcnColumn$ = ? and $idColumn$ = ? ) ");  //$NON-NLS-1$
    }
    // With an empty set the parentheses would enclose nothing and the SQL would be invalid. "1 =
    // 0" keeps it valid and makes the delete match no row.
    if (ids.isEmpty()) {
      b.append(" 1 = 0 "); //$NON-NLS-1$
    }
    b.append(") "); //$NON-NLS-1$

    // The statement is only built and bound here; running it is left to the caller.
    IRdmExecute execute = tran.createExecute(b);
    int i = 1;
    execute.setValue(i++, tag, tagTable.getTagNameColumn().getType());
    execute.setValue(i++, tableName, tagTable.getTableNameColumn().getType());
    // Iterates the same set as the placeholder loop, so exactly ids.size() pairs are bound, each
    // as hcn then id.
    for (IRdmEntity.RdmHistoryId id : ids) {
      execute.setValue(i++, id.getHcn(), tagTable.getHcnColumn().getType());
      execute.setValue(i++, id.getId(), tagTable.getIdColumn().getType());
    }

    return execute;
  }

  @Override
  public void removeTagsFromRows(IRdmTransaction tran, String tag, Set<Long> gpks, String tableName) {
    IRdmSqlBuilder b = tran.createSqlBuilder(tagTable);
    // Matches on id alone, without hcn, so every tag row with that id, tag and table name is
    // removed whatever its history confirm number.
    b.at("delete from $tagTable$  where $idColumn$ = ? and $tagNameColumn$ = ? and $tableNameColumn$ = ? ");  //$NON-NLS-1$
    // One prepared statement is reused for every id. finish() sits in the finally block, so it
    // runs even when a bind or execute throws.
    IRdmPreparedExecute execute = tran.createPreparedExecute(b, 10000);
    try {
      for (Long id : gpks) {
        // The index restarts at 1 for each id because the same three placeholders are rebound
        // every time.
        int i = 1;
        execute.setValue(i++, id, tagTable.getIdColumn().getType());
        execute.setValue(i++, tag, tagTable.getTagNameColumn().getType());
        execute.setValue(i++, tableName, tagTable.getTableNameColumn().getType());
        execute.execute();
      }
    } finally {
      execute.finish();
    }
  }

  @Override
  public void ensureTables(IRdmApplicationStartupContext ctx) {
    // The table check is wrapped as a named startup step with code SETUP_TAG_TABLE rather than run
    // at once, so the startup context controls when it executes.
    ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {
      @Override
      public void run(IRdmApplicationStartupContext context) throws Exception {
        // ensureTable receives the physical table and the after-create runner; its result goes to
        // maybeReportDiff under the table name.
        persistenceLayer.maybeReportDiff(TAG_TABLE_NAME, persistenceLayer.ensureTable(tagTable.getPhysicalTable(), afterTableCreateSqlRunner), context);
      }

      @Override
      public String getName() {
        return "Creating tag table"; //$NON-NLS-1$
      }

      @Override
      public StartupPhaseCode getCode() {
        return StartupPhaseCode.SETUP_TAG_TABLE;
      }
    });
  }

  @Override
  public IRdmPersistenceLayer.IRdmPhysicalTable getName() {
    return tagTable.getPhysicalTable();
  }

  @Override
  public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
    return tagTable.getHcnColumn();
  }

  @Override
  public IRdmTableNaturalColumn getPrimaryKeyColumn() {
    return tagTable.getIdColumn();
  }

  @Override
  public IRdmTableNaturalColumn getTableNameColumn() {
    return tagTable.getTableNameColumn();
  }

  @Override
  public IRdmTableNaturalColumn getTagNameColumn() {
    return tagTable.getTagNameColumn();
  }

  @Override
  public IRdmSelect createAllTagsSelect() {
    // Same query as createGetTagsSelect apart from the trailing space.
    return persistenceLayer.createSelect(persistenceLayer.createSqlBuilder(tagTable).at("select distinct $tagNameColumn$ as $tagNameColumn$ from $tagTable$ "),  //$NON-NLS-1$
        new IRdmTableNaturalColumn[] {tagTable.getTagNameColumn()}, null);
  }


  /**
   * Builds a fresh collection holding only TAG_TABLE_NAME as a reserved table name. The method is
   * static, so no instance is needed.
   */
  public static IRdmReservedNames getReservedNames() {
    RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
    rn.registerTableName(TAG_TABLE_NAME);
    return rn;
  }

}
