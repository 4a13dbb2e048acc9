/*
 * Lets an RdmSqlDataSet be counted, searched and exported through the generic entity proxy base.
 * The constructor gives the base a column accessor and the data set itself. Each read first checks
 * view permission and builds a security filter through the base, then hands the work to the data
 * set with the user's session. A search wraps its rows in an RdmResultSetProxy and fires a find
 * event. The allowed view modes depend on whether the data set supports incremental mode.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetColumn;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetRowsResult;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Data set proxy.
 *
 */
public class RdmDataSetProxy extends RdmEntityBaseProxy<RdmDataSetColumn> {

    /** Wrapped data set. */
    private final RdmSqlDataSet dataSet;

    /**
     * Main constructor.
     *
     * @param dataSet wrapped data set, must not be <code>null</code>
     * @param securityManager user's security manager, must not be <code>null</code>
     * @param ctx operation context
     */
    public RdmDataSetProxy(final RdmSqlDataSet dataSet, RdmSecurityUserInstance securityManager, RdmOperationContext ctx) {
        // The anonymous accessor uses the constructor parameter dataSet, not the field, because
        // the field cannot be referenced inside the super() arguments.
        super(securityManager, ctx, null, new IRdmColumnProxyAccessor<RdmDataSetColumn>() {
            @Override
            public String getName(RdmDataSetColumn c) {
                return c.getName();
            }
            @Override
            public String getEntityName(RdmDataSetColumn c) {
                // Each column reports the data set's own name as its entity name, whatever the
                // column.
                return dataSet.getName();
            }
        }, dataSet, ctx.getServerMessages(), ctx.getEventBus());
        // The field is only set after super() returns, so it is still null while the superclass
        // constructor runs.
        this.dataSet = dataSet;
    }

    public String getName() {
        return dataSet.getName();
    }

    public String getLabel() {
        return dataSet.getLabel();
    }

    /**
     * {@inheritDoc}
     */
    public RdmTableFilter createFilter() {
        return dataSet.createFilter();
    }

    /**
     * {@inheritDoc}
     */
    public RdmEntityType getEntityType() {
        // This is a fixed constant rather than a value read from the wrapped data set.
        return RdmEntityType.DATASET;
    }

    /**
     * {@inheritDoc}
     */
    public String getEntityLabel() {
        return dataSet.getLabel();
    }

    /**
     * {@inheritDoc}
     */
    public String getEntityName() {
        return dataSet.getName();
    }

    /**
     * {@inheritDoc}
     */
    protected IRdmExpressionCompiler getExpressionCompiler() {
        // The wrapped data set serves as its own expression compiler.
        return dataSet;
    }

    /**
     * {@inheritDoc}
     */
    protected IRdmColumnProxy createProxyColumn(RdmDataSetColumn c, boolean readOnly, RdmSecurityUserInstance userInstance) {
        // The readOnly and userInstance arguments do not affect the result; every column proxy is
        // bound to the data set's name.
        return new RdmDataSetColumnProxy(c, dataSet.getName());
    }

    /**
     * {@inheritDoc}
     */
    protected Collection<RdmDataSetColumn> getColumns() {
        // The array is copied into a new ArrayList, so the result can be resized without touching
        // what dataSet.getColumns() returned; Arrays.asList alone would be fixed-size.
        Collection<RdmDataSetColumn> columns = new ArrayList<RdmDataSetColumn>();
        columns.addAll(Arrays.asList(dataSet.getColumns()));
        return columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long countRows(RdmRowSelectionInfo si, RdmTableFilter filter, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException {
        // The permission check runs before the security filter is built or any rows are counted.
        checkViewEntityPermission();
        RdmSecurityFilter securityFilter = createSecurityFilter(false);
        return dataSet.countRows(filter, si, securityFilter, getSession());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return dataSet.getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RdmResultSetProxy findRows(int offset, int count, RdmTableFilter filter,
                                      RdmRowSelectionInfo rsi, long[] outCount, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException {
        // A search follows the same order as countRows: check permission, build the security
        // filter, then query.
        checkViewEntityPermission();
        RdmSecurityFilter allowableColumns = createSecurityFilter(false);
        RdmDataSetRowsResult rows = dataSet.findRows(offset, count, filter, rsi, allowableColumns, getSession());
        // outCount is an optional one-element out parameter; when it is given, slot 0 receives
        // rows.getCount(), and when it is null the count is simply not reported.
        if (outCount != null) {
            outCount[0] = rows.getCount();
        }
        // The event fires only after dataSet.findRows returns, so a failed query raises no event.
        // The filter is turned into filter info for the event map.
        fireFindEvent("FIND_ROWS",  RdmUtil.asMap("Offset", offset, "Count", count, "Filter", RdmTableFilter.asFilterInfo(filter)));
        return new RdmResultSetProxy(rows, getEntityName(), userSecurity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RdmDataSetDescription createEntityDescription() {
        return new RdmDataSetDescription(dataSet);
    }

    /**
     * Exports the data set rows into the writer, optionally restricted by a native SQL filter.
     */
    protected void synchronizeExportInjection(RdmStepCommunicationWriter writer, String system, Date atDate, Date incDate, boolean ignoreBusinessDates, boolean deduplicateIncrement, String sqlFilter, RdmInfiniteDate businessDate) throws RdmException {
        // A fresh filter is built for each export; the native SQL condition is ANDed on only when
        // sqlFilter is non-null, so an empty string is still added.
        RdmTableFilter filter = dataSet.createFilter(null);
        if (sqlFilter != null) {
            filter.addNativeSqlAndCondition(sqlFilter);
        }
        // The export format is taken from the writer itself, and the rows are limited by the same
        // kind of security filter used for reads.
        dataSet.synchronizeExport(writer, createSecurityFilter(false), getUserSecurity().getSession(), system, atDate, incDate, ignoreBusinessDates, deduplicateIncrement, filter, writer.getFormat());
}

    /**
     * {@inheritDoc}
     */
    @Override
    public RdmRowSelectionInfo.RdmViewMode[] getAllowedModes() {
        // Data sets that support incremental mode get ALL_HISTORY on top of CONFIRMED, EDIT and
        // HISTORY; all others get just those three.
        if (dataSet.supportsIncrementalMode()) {
            return new RdmRowSelectionInfo.RdmViewMode[]{RdmRowSelectionInfo.RdmViewMode.CONFIRMED, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmRowSelectionInfo.RdmViewMode.HISTORY, RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY};    
        } else {
            return new RdmRowSelectionInfo.RdmViewMode[]{RdmRowSelectionInfo.RdmViewMode.CONFIRMED, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmRowSelectionInfo.RdmViewMode.HISTORY};
        }
    }
}
