/*
 * Supplies the Oracle variant of the persistence factory. It resets the shared technical column
 * names and hands out table, input-table, 1:N relationship, view and grouper SPIs that emit Oracle
 * SQL, such as MERGE statements keyed on rowid. Each create method wires its SPI with the
 * persistence layer, confirm strategy and username provider read from the base factory. The view
 * SPI swaps in Oracle GREATEST/LEAST helpers and TO_DATE literals for open date bounds. The
 * grouper SPI writes one MERGE that fills the input table's group key, and table and column names
 * are checked against regexes that admit '#'.
 */
package com.garnolor.rdm.manager.persistence.oracle;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.model.view.IRdmViewSpi;
import com.garnolor.rdm.manager.model.view.RdmDefaultViewSpi;
import com.garnolor.rdm.manager.persistence.IRdm1NRelationshipSpi;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmGrouperSpi;
import com.garnolor.rdm.manager.persistence.IRdmInputTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultGrouperSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultPersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmOraclePhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmOraclePersistenceFactory  extends RdmDefaultPersistenceFactory {

    static {
        // These static fields are assigned here, not declared here, so once this class is
        // initialized every reader of them sees these names; the '#' they contain is why the name
        // regexes at the end accept '#'.
        AC_ROWID_CN=  "AC#ROWID";
        DELETED_CN = "DELETED";
        AC_STATE_CN = "AC#STATE";
        AC_STATEMENTS_CN = "AC#STATEMENTS";
        AC_VALIDATION_RESULT_CN = "AC#VALIDATION_RESULT";
        AC_VALIDATION_TYPE_RESULT_CN = "AC#VALIDATION_UK_RESULT";
    }

    /**
     * Passes every collaborator unchanged to the base factory; the create methods below read
     * persistenceLayer, confirmStrategy, usernameValuesProvider and sharedColumnsDescription from
     * it.
     */
    public RdmOraclePersistenceFactory(final IRdmPersistenceLayer persistenceLayer,  final IRdmPersistenceLayer securityPersistenceLayer, final IRdmUsersProviderConfig usersProvider,
                                       final IRdmDbInfo dbInfo, final IRdmConfirmStrategy confirmStrategy,  IRdmRolesDefinitionsProvider rolesDefinitionsProvider, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
                                       UsernameValuesProvider usernameValuesProvider, IRdmServerMessages<RdmMessageTO> serverMessages) {
        super(persistenceLayer, securityPersistenceLayer, usersProvider, dbInfo, confirmStrategy, rolesDefinitionsProvider, afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
    }

    @Override
    protected RdmPhysicalSharedColumns createSharedColumnDescription() {
        // Oracle subclass of the shared columns, built from the same persistence layer and
        // username provider the factory holds.
        return new RdmOraclePhysicalSharedColumns(persistenceLayer, usernameValuesProvider);
    }

    @Override
    public IRdm1NRelationshipSpi create1NRelationshipSpi(RdmPhysicalDescriptionsForEntity parentTableDescription, RdmPhysicalDescriptionsForEntity childTableDescription, IRdmTableNaturalColumn fkNaturalGeneratedColumn) {
        // Builds a separate table SPI for each side through createTableSpi, so parent and child
        // each get their own confirm strategy SPI.
        return new RdmOracle1NRelationshipSpi(parentTableDescription, createTableSpi(parentTableDescription),childTableDescription, createTableSpi(childTableDescription),  fkNaturalGeneratedColumn, persistenceLayer);
    }

    @Override
    public IRdmTableSpi createTableSpi(final RdmPhysicalDescriptionsForEntity table) {
        // A new confirm strategy SPI is created from the table's own strategy on every call;
        // nothing is cached, so two calls for one table give two SPIs.
        return new RdmOracleTableSpi(getPersistenceLayer(), table , confirmStrategy.createTableStrategy(table).createStrategySpi());
    }

    @Override
    public IRdmInputTableSpi createInputTableSpi(List<RdmInputColumn> inputColumns, boolean addUsernameColumn, RdmPhysicalDescriptionsForInput physicalInputTable) {
        // The factory's shared column description is passed in, and addUsernameColumn is handed
        // through unchanged.
        return new RdmOracleInputTableSpi(persistenceLayer, inputColumns, getSharedColumnsDescription(), addUsernameColumn, physicalInputTable);
    }

    @Override
    public IRdmViewSpi createViewSpi() {
        // Anonymous view SPI that keeps the default SQL generation and overrides only the dialect
        // pieces: GREATEST/LEAST expressions and the literals used for open-ended dates.
        return new RdmDefaultViewSpi(persistenceLayer) {

            @Override
            protected String greatestFunction(List<String> cols, boolean includeNull,
                                              String nullReplacement, IRdmSqlBuilder builder) {
                // The builder argument is not used; the Oracle helper receives only the column
                // list and the null-handling options.
                return RdmSqlUtil.greatestOracleFunction(cols, includeNull, nullReplacement);
            }

            @Override
            protected String leastFunction(List<String> cols, boolean includeNull, String nullReplacement,
                                           IRdmSqlBuilder builder) {
                return RdmSqlUtil.leastOracleFunction(cols, includeNull, nullReplacement);
            }

            @Override
            protected String veryHighDateToString() {
                // The literal is parsed with the mask YYYYDDMM, so the two digits after the year
                // are the day and the last two the month; the leading and trailing spaces let it
                // sit between SQL tokens.
                return " TO_DATE('22993112','YYYYDDMM') ";
            }

            @Override
            protected String veryLowDateToString() {
                // Uses the same mask as the high bound, so this literal must keep the
                // year-day-month digit order too.
                return " TO_DATE('19000101', 'YYYYDDMM') ";
            }

        };
    }

    @Override
    public IRdmGrouperSpi createGrouperSpi() {
        return new RdmDefaultGrouperSpi(sharedColumnsDescription, persistenceLayer) {

            @Override
            public IRdmExecute createUpdate(IRdmTransaction tran,
                                            IRdmTableNaturalColumn gpkColumn,
                                            IRdmTableNaturalColumn[] keyColumns,
                                            IRdmSqlBuilder matchingTable,
                                            Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters,
                                            IRdmGrouper.RdmGrouperInputTableParameters inputTable,
                                            IRdmBusinessDatesSpi businessDatesSpi,
                                            RdmInfiniteDate businessDate,
                                            CaseCapableString username){
                // With no key columns the GROUP BY list would be empty, so null is returned to
                // mean there is no statement to run.
                if (keyColumns.length == 0) {
                    return null;
                }

                // The grouping columns, not the raw key columns, drive the select list, the GROUP
                // BY and the join below; they are built with the business dates SPI and the
                // business date.
                IRdmTableNaturalColumn[] groupingColumns = createGroupingColumns(keyColumns, businessDatesSpi, businessDate);

                IRdmGrouper.IRdmGrouperColumnMapper columnMapper = inputTable.getColumnMapper();
                RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput physicalInputTable = inputTable.getPhysicalInputTable();
                // spk is the input table's group key column that the MERGE fills; gpkColumn is the
                // matching table's key, whose minimum per group becomes the value written.
                IRdmTableNaturalColumn spk = inputTable.getGpkColumn();

                checkKeyColumns(inputTable, keyColumns);

                IRdmSqlBuilder b = tran.createSqlBuilder();
                // Inner query r keeps the smallest gpk for each group of matching rows and joins
                // to input rows sr by the group values. Example: matching rows with gpk 5 and 7
                // that share key value 'x' form group gpk 5, and every input row with a null spk
                // and source column 'x' gets spk 5.
                b.append("merge into ").append(physicalInputTable).append(" o using (")
                        .append("select sr.rowid as r, r.").append(gpkColumn);
                b.append(" from (select min(ri.").append(gpkColumn).append(") as ").append(gpkColumn);
                for (IRdmTableNaturalColumn keyColumn : groupingColumns) {
                    b.append(",ri.").append(keyColumn);
                }
                b.append(" from (select b.* from ").append(matchingTable);
                // Copied so the username value can be appended without changing the caller's
                // collection; the matching-table values come first because the matching table's
                // SQL precedes the username placeholder.
                List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>(matchingTableParameters);
                b.append(" b) ri group by ");
                // The first flag puts commas only between grouping columns in the GROUP BY list.
                boolean first = true;
                for (IRdmTableNaturalColumn keyColumn : groupingColumns) {
                    if (first) {
                        first = false;
                    } else {
                        b.append(",");
                    }
                    b.append("ri.").append(keyColumn);
                }
                // The condition 'sr.spk is null' limits the update to input rows that have no
                // group key yet, so rows already grouped are left alone.
                b.append(") r inner join ").append(physicalInputTable).append(" sr on sr.").append(spk).append(" is null ");
                for (IRdmTableNaturalColumn keyColumn : groupingColumns) {
                    b.append(" and ");
                    // The input table may name a key differently, so the column mapper supplies
                    // the source column that is compared against the group value.
                    b.append("r.").append(keyColumn).append("=sr.").append(columnMapper.getSourceColumn(keyColumn));
                }
                // The MERGE matches on Oracle rowid, so each selected input row updates itself and
                // no business key is needed for the match.
                b.append(") n on (n.r = o.rowid");
                // When the input table has a username column, only the given user's rows are
                // updated; that bind value is added after the matching-table values, following
                // placeholder order.
                if (inputTable.getUsernameColumn() != null) {
                    b.append(" and o.").append(inputTable.getUsernameColumn()).append(" = ? ");
                    parameters.add(new IRdmSelect.RdmSelectParameter(inputTable.getUsernameColumn().getType(), username));
                }
                b.append(") when matched then update ");
                b.append(" set ").append(spk).append(" = n.").append(gpkColumn);

                IRdmExecute execute = tran.createExecute(b);
                // Bind indexes start at 1 and follow the list order, which is the order of the '?'
                // markers in the SQL.
                int i = 1;
                for (IRdmSelect.RdmSelectParameter p : parameters) {
                    execute.setValue(i++, p.getValue(), p.getType());
                }
                return execute;
            }
        };
    }

    @Override
    public String getTableNameRegex() {
        // Accepts one or more ASCII letters, digits, '_' or '#'; 'AC#STATE' matches, while a name
        // containing a space or '-' does not.
        return REGEX_TABLE_NAME;
    }

    @Override
    public String getColumnNameRegex() {
        return REGEX_COLUMN_NAME;
    }

    private final String REGEX_TABLE_NAME = "[A-Za-z0-9_#]+";
    private final String REGEX_COLUMN_NAME = "[A-Za-z0-9_#]+";
}
