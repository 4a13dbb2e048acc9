/*
 * Generic contract shared by entities over any data set column type C. It provides name, label,
 * description, doc link, columns, visibility in all entities and entity type, plus name-based
 * column lookup. It covers full export to an output stream under security and table filters, and
 * synchronization export to a step writer. createFilter builds the entity's filter from extra
 * filters.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;

public interface IRdmEntityBase<C extends IRdmDataSetColumn> extends IRdmExpressionCompiler{
    public String getName();

    public String getLabel();

    public String getDescription();

    public String getDocLink();

    public C[] getColumns();

    public boolean isShowInAllEntities();

    public RdmEntityType getEntityType();
	
	/**
	 * Looks up one column by its name.
	 */
	public C getColumn(String name);

	/**
	 * Row choice is bounded by both the security filter and the table filter, plus row selection
	 * info; the format, headers, id columns and history flag shape the output.
	 */
	public void export(OutputStream output, RdmSecurityFilter securityFilter, RdmTableFilter tableFilter, RdmSession session, RdmRowSelectionInfo rowSelectionInfo, String language, Long primarySystemId, RdmExportType exportType,
					   RdmExportHeadersType headersType, Collection<RdmExportIdColumn> exportIdColumns, boolean withHistory, SerializerFormat serializerFormat, String username) throws RdmException;
	
	/**
	 * Exports the rows at atDate, or the changes since incDate, to the writer. deduplicateIncrement
	 * keeps one version per row in an increment; ignoreBusinessDates stops atDate acting as the
	 * business date.
	 */
	public void synchronizeExport(RdmStepCommunicationWriter writer, RdmSecurityFilter securityFilter, RdmSession session, String system, Date atDate, Date incDate, boolean ignoreBusinessDates, boolean deduplicateIncrement, RdmTableFilter rowsFilter, SerializerFormat serializerFormat) throws RdmException;
	
	/**
	 * Combines the given extra filters into a filter for this entity.
	 */
	public RdmTableFilter createFilter(RdmTableFilter extraFilters);
}
