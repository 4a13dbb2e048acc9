/*
 * Declares a grouper that is first given the representants target with its SQL, then has source
 * input tables registered, and then runs the group and createRepresentants steps, each with a
 * transaction and a message collector. The nested RdmGrouperInputTableParameters holds everything
 * about one registered input table: its physical table and data columns, those columns translated
 * into representant columns through a column mapper, and its key, gpk, ggid and username columns.
 * It also writes the table reference into a SQL builder, limiting the rows to one user when a
 * username column is set. IRdmGrouperColumnMapper is the translation between source and
 * representant columns that this holder consults.
 */
package com.garnolor.rdm.manager.data.inputs;

import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.util.Collection;

public interface IRdmGrouper {

    void setRepresentantsSql(
            IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmTableNaturalColumn[] nonGeneratedDataColumns, IRdmTableNaturalColumn gpkColumn, IRdmTableNaturalColumn ggidColumn, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn editStateColumn, Long nextPkValue, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity physicalRepresentantsTable);

    void addSourceSql(RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput sourceTable, IRdmTableNaturalColumn[] columns, IRdmGrouperColumnMapper columnMapper, RdmTableInput.IRdmTableInputMappingsUpdater mappingsUpdater, IRdmTableNaturalColumn usernameColumnGrouper, String tableInputName);

    boolean group(IRdmTransaction transaction, boolean flag, RdmSession session, IRdmServerMessages<RdmMessageTO> messages);

    void createRepresentants(IRdmTransaction transaction, boolean flag, CaseCapableString username, IRdmServerMessages<RdmMessageTO> messages);

    public static class RdmGrouperInputTableParameters {

        private final IRdmGrouperColumnMapper columnMapper;
        private final RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput physicalInputTable;
        private final IRdmTableNaturalColumn[] columns;
        /**
         * Parallel to columns: entry i is the representant column for columns[i], or columns[i]
         * itself when the mapper returns none.
         */
        private final IRdmTableNaturalColumn[] asMappedColumns;
        private final IRdmTableNaturalColumn gpkColumn;
        private final IRdmTableNaturalColumn orderColumn;
        private final RdmTableInput.IRdmTableInputMappingsUpdater mappingsUpdater;
        private final IRdmTableNaturalColumn ggidColumn;
        private final IRdmTableNaturalColumn usernameColumn;
        private final String name;

        public IRdmGrouperColumnMapper getColumnMapper() {
            return this.columnMapper;
        }

        public String getName() {
            return this.name;
        }

        public RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput getPhysicalInputTable() {
            return this.physicalInputTable;
        }

        /**
         * A placeholder and its parameter are added together, so parameters must be the collection
         * whose order matches the placeholders already in builder; without a username column no
         * parameter is added.
         */
        public void appendSqlQuery(IRdmSqlBuilder builder,  Collection<IRdmSelect.RdmSelectParameter> parameters, CaseCapableString username) {
            builder.append(" ");
            //if no usernameColumn, we should use only physical input table
            if (this.usernameColumn == null) {
                builder.append(physicalInputTable);
            } else {
                //use query with parameters and fill it with username
                builder.append("(select a.* from ").append(getPhysicalInputTable()).append(" a where ").append("a.").append(this.usernameColumn).append(" = ").append("?").append(")");
                parameters.add(new IRdmSelect.RdmSelectParameter(usernameColumn.getType(), username));
            }
            builder.append(" ");
        }

        public IRdmTableNaturalColumn[] getColumns(IRdmTableNaturalColumn... additionalColumns) {
            // With no extra columns the stored array itself is returned, so changes to it change
            // this holder; otherwise ArrayUtil.joinArrays combines the extra columns with the
            // stored ones.
            return (additionalColumns == null) || (additionalColumns.length == 0) ? this.columns : (IRdmTableNaturalColumn[]) ArrayUtil.joinArrays(additionalColumns, this.columns);
        }


        public IRdmTableNaturalColumn getGpkColumn() {
            return this.gpkColumn;
        }

        public RdmGrouperInputTableParameters(RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput physicalInputTable, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn gpkColumn, IRdmTableNaturalColumn orderColumn, IRdmTableNaturalColumn ggidColumn, IRdmGrouperColumnMapper columnMapper, RdmTableInput.IRdmTableInputMappingsUpdater mappingsUpdater, IRdmTableNaturalColumn usernameColumn, String name) {
            this.physicalInputTable = physicalInputTable;
            this.columns = columns;
            this.ggidColumn = ggidColumn;
            this.usernameColumn = usernameColumn;
            this.name = name;
            // columns and columnMapper must not be null, since the loop reads columns.length and
            // calls the mapper for each entry. For example, columns {a, b} with a mapper that maps
            // a to ra and returns null for b gives asMappedColumns {ra, b}.
            this.asMappedColumns = new IRdmTableNaturalColumn[columns.length];

            for (int i = 0; i < columns.length; ++i) {
                IRdmTableNaturalColumn representantColumn = columnMapper.getRepresentantColumn(columns[i]);
                this.asMappedColumns[i] = representantColumn == null ? columns[i] : representantColumn;
            }

            this.gpkColumn = gpkColumn;
            this.orderColumn = orderColumn;
            this.columnMapper = columnMapper;
            this.mappingsUpdater = mappingsUpdater;
        }

        public IRdmTableNaturalColumn getOrderColumn() {
            return this.orderColumn;
        }

        public RdmTableInput.IRdmTableInputMappingsUpdater getMappingsUpdater() {
            return this.mappingsUpdater;
        }


        public IRdmTableNaturalColumn[] getAsMappedColumns(IRdmTableNaturalColumn... additionalColumns) {
            // Mirrors getColumns over the mapped columns, so with no extra columns both results
            // line up index by index.
            return (additionalColumns == null) || (additionalColumns.length == 0) ? this.asMappedColumns : (IRdmTableNaturalColumn[]) ArrayUtil.joinArrays(additionalColumns, this.asMappedColumns);
        }

        public IRdmTableNaturalColumn[] getKeyColumns() {
            // Builds a new one-element array on every call; its element is null when no order
            // column was given.
            return new IRdmTableNaturalColumn[]{this.orderColumn};
        }

        public IRdmTableNaturalColumn getGgidColumn() {
            return this.ggidColumn;
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            return this.usernameColumn;
        }
    }

    public interface IRdmGrouperColumnMapper {

        IRdmTableNaturalColumn getSourceColumn(IRdmTableNaturalColumn c);

        IRdmTableNaturalColumn getRepresentantColumn(IRdmTableNaturalColumn c);
    }
}
