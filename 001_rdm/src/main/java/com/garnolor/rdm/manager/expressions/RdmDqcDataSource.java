/*
 * Exposes two input sources to the DQC expression engine and fills records for them. The unnamed
 * default source has one attribute per RDM column, and the "meta" source has a single string
 * attribute, username. Each source wraps a Format whose attributes come from the column names,
 * with RDM column types mapped to DQC types. createNewObject fills one record per source from a
 * values provider and a username. It returns them in the same order, default then meta, that
 * getSources and getSourceOrder report.
 */
package com.garnolor.rdm.manager.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectFormat;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmColumn;

import java.math.BigInteger;

/** DQC expression DataSource from getColumns in entity */
public class RdmDqcDataSource implements IObjectSourceProvider {
    private final Source defaultSource;
    /**
     * Kept so createNewObject can read a value for each column the default format was built from.
     */
    private final IRdmColumn[] defaultDbColumns;

    private final Source metaSource;

    /**
     * Synthetic STRING column named username that gives the meta source its only attribute.
     */
    private RdmColumn dummyUsernameColumn;

    public RdmDqcDataSource(IRdmColumn[] dbColumns) {
        this.defaultDbColumns = dbColumns;
        // A null name marks the default source, which getSource and getSourceOrder select with a
        // null argument.
        this.defaultSource = new Source(dbColumns, null);

        // On RdmSqlException the stack trace is printed and construction continues with
        // dummyUsernameColumn still null.
        try {
            dummyUsernameColumn = new RdmColumn(
                    null,
                    new RdmTableNaturalColumn("username", RdmColumnType.STRING, null),
                    null, null, null, false, null, null, true, null, null, null, null, null, null, null, null);
        } catch (RdmSqlException e) {
            // should not happen
            e.printStackTrace();
        }
        this.metaSource = new Source(new RdmColumn[]{dummyUsernameColumn}, "meta");
    }

    public IObject[] createNewObject(IRdmNaturalColumnsValuesProvider col2Values, String username) {
        IObject def = defaultSource.getFmt().createNewObject();
        IObject meta = metaSource.getFmt().createNewObject();
        for (IRdmColumn c : defaultDbColumns) {
            // Each value is read through its column from the provider and converted by castValue.
            // It is then bound by column name, with the binding looked up again for every column
            // on each call.
            Object value = castValue(c.getValue(col2Values), c.getType());
            defaultSource.getFmt().createBinding(c.getName()).set(def, value);
        }

        // special dummy value for username, available to rules through the "meta" source
        metaSource.getFmt().createBinding(dummyUsernameColumn.getName()).set(meta, username);

        // Index 0 is the default record and index 1 is meta, matching getSourceOrder.
        return new IObject[] {def, meta};
    }

    /**
     * A LONG_INTEGER value arrives as a Long and becomes a BigInteger; for example, 42L becomes
     * BigInteger 42. Null and every other type pass unchanged. The cast throws ClassCastException
     * if a LONG_INTEGER value is not a Long.
     */
    private static Object castValue(Object value, RdmColumnType type) {
        if (value == null) {
            return null;
        }
        if (RdmColumnType.LONG_INTEGER.equals(type)) {
            return BigInteger.valueOf((Long)value);
        }
        return value;
    }

    @Override
    public IObjectSource getDefaultSource() {
        return defaultSource;
    }

    @Override
    public IObjectSource getSource(String name) {
        // Only null and "meta" are known names; any other name yields null.
        if (name == null) {
            return defaultSource;
        }

        if (name.equals("meta")) {
            return metaSource;
        }

        return null;
    }

    @Override
    public int getSourceOrder(String name) {
        // Positions match getSources; unknown names get -1.
        if (name == null) {
            return 0;
        }

        if (name.equals("meta")) {
            return 1;
        }

        return -1;
    }

    @Override
    public IObjectSource[] getSources() {
        return new IObjectSource[] {defaultSource, metaSource};
    }

    /**
     * Pairs a column format with the name that getSource matches against.
     */
    private static class Source implements IObjectSource {
        private final Format fmt;
        private final String name;

        Source(IRdmColumn[] columns, String name) {
            fmt = new Format(columns);
            this.name = name;
        }

        @Override
        public String getSourceIdentificationName() {
            return name;
        }

        @Override
        public IObjectFormat getRecordFormat() {
            return getFmt();
        }

        @Override
        public boolean isInput() {
            return true;
        }

        public Format getFmt() {
            return fmt;
        }

        private static class Format extends SimpleObjectFormat {
            Format(IRdmColumn[] dbColumns) {
                super(createInfos(dbColumns));
            }

            private static ObjectAttributeInfo[] createInfos(IRdmColumn[] dbColumns) {
                ObjectAttributeInfo[] columns = new ObjectAttributeInfo[dbColumns.length];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = new ObjectAttributeInfo(dbColumns[i].getName(), createDataType(dbColumns[i].getType()));
                }
                return columns;
            }

            /**
             * BIG_INTEGER and LONG_INTEGER both map to LONG, DATE maps to DAY, and MNREFERENCES is
             * exposed as STRING. Any type outside these cases throws IllegalStateException.
             */
            private static RuntimeDataType createDataType(RdmColumnType type) {
                switch (type) {
                    case BIG_INTEGER:
                        return RuntimeDataType.valueOf(DataTypeEnum.LONG);
                    case BOOLEAN:
                        return RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN);
                    case DATE:
                        return RuntimeDataType.valueOf(DataTypeEnum.DAY);
                    case DATETIME:
                        return RuntimeDataType.valueOf(DataTypeEnum.DATETIME);
                    case FLOAT:
                        return RuntimeDataType.valueOf(DataTypeEnum.FLOAT);
                    case INTEGER:
                        return RuntimeDataType.valueOf(DataTypeEnum.INTEGER);
                    case STRING:
                        return RuntimeDataType.valueOf(DataTypeEnum.STRING);
                    case LONG_INTEGER:
                        return RuntimeDataType.valueOf(DataTypeEnum.LONG);
                    case MNREFERENCES:
                        return RuntimeDataType.valueOf(DataTypeEnum.STRING);
                    default:
                        throw new IllegalStateException("Internal error.");
                }
            }
        }
    }
}
