/*
 * Links a parent and a child entity table in a one-to-many relationship and builds the SQL pieces
 * that involve both. Join conditions compare the child's foreign key column with the parent's
 * generated key, and can add a business-date interval intersection when both tables have dates.
 * Child and parent table SQL, validation clearing and hash hints are delegated to the two table
 * SPIs and the persistence layer. createUpdateChildRowsWithoutGeneratedPkRef builds an update that
 * fills in a child's missing generated parent key from matching parent natural columns.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base database representation of parent table of other table.
 *
 */
public class RdmDefault1NRelationshipSpi implements IRdm1NRelationshipSpi {
	protected final IRdmTableSpi parentTableSpi;
	protected final IRdmTableSpi childTableSpi;
	protected final RdmPhysicalDescriptionsForEntity parentTable;
	protected final RdmPhysicalDescriptionsForEntity childTable;
	private final IRdmTableNaturalColumn fkNaturalGeneratedColumn;
	/**
	 * Taken from the table SPIs at construction, and either may be null; appendJoinCondition
	 * checks both, but the interval and column-between methods use them directly, so callers
	 * should use those only when both tables have business dates.
	 */
	private final IRdmBusinessDatesSpi parentBusinessDates;
	private final IRdmBusinessDatesSpi childBusinessDates;
	protected final IRdmPersistenceLayer persistenceLayer;


	/**
	 * Default constructor
	 */
	public RdmDefault1NRelationshipSpi(
			RdmPhysicalDescriptionsForEntity parentTable, IRdmTableSpi parentTableSpi,
			RdmPhysicalDescriptionsForEntity childTable, IRdmTableSpi childTableSpi,
			IRdmTableNaturalColumn fkNaturalGeneratedColumn,
			IRdmPersistenceLayer persistenceLayer) {
		this.parentTable = parentTable;
		this.parentTableSpi = parentTableSpi;
		this.childTable = childTable;
		this.childTableSpi = childTableSpi;
		this.fkNaturalGeneratedColumn = fkNaturalGeneratedColumn;
		this.persistenceLayer = persistenceLayer;

		this.parentBusinessDates = parentTableSpi.getBusinessDatesSpi();
		this.childBusinessDates = childTableSpi.getBusinessDatesSpi();
	}



	/**
	 * Builds an update that sets the generated parent key on this user's child edit rows still
	 * lacking one, taking the key from the parent row whose natural columns equal the child's.
	 */
	@Override
	public IRdmExecute createUpdateChildRowsWithoutGeneratedPkRef(IRdmTransaction tran, CaseCapableString username,
			List<IRdmTableNaturalColumn> childColumns, List<IRdmTableNaturalColumn> parentColumns,
			IRdmTableNaturalColumn fkGeneratedKey) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity childEditTable = childTable.getEditTable();
		// Source subquery: one row per distinct combination of parent natural columns, carrying
		// the largest ggid of that group. For example, parent rows (code A, ggid 5) and (code A,
		// ggid 7) give one row (7, A).
		b.append("(select max(t.");
		b.append(parentTable.getGgidColumn());
		b.append(") as ").append(parentTable.getGgidColumn())
				.append(" ");
		for (IRdmTableNaturalColumn c : parentColumns) {
			b.append(",t.").append(c);
		}
		b.append(" from ");
		parentTableSpi.appendTableToSql(b, false, true);
		b.append(" t group by ");
		boolean first = true;
		for (IRdmTableNaturalColumn c : parentColumns) {
			if (first) {
				first = false;
			} else {
				b.append(", t.");
			}
			b.append(c);
		}
		b.append(')');
		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<>();
		// Sets the child's generated key column from the ggid column of the source row.
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(fkGeneratedKey, parentTable.getGgidColumn()));
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(b);
		b = tran.createSqlBuilder();
		// Restricts the update to the given user's edit rows whose generated key is still null, so
		// rows that are already linked are left untouched.
		b.append(childEditTable.getPhysicalTable()).append(".").append(childTable.getUsernameColumn()).append(" = ? and ");
		b.append(childEditTable.getPhysicalTable()).append(".").append(fkGeneratedKey).append(" is null ");
		// Columns pair by index, so childColumns.get(i) must correspond to parentColumns.get(i);
		// parentColumns needs at least as many entries as childColumns, or get(i) throws.
		for (int i = 0; i < childColumns.size(); i++) {
			IRdmTableNaturalColumn cc = childColumns.get(i);
			IRdmTableNaturalColumn pc = parentColumns.get(i);
			b.append(" and ").append(childEditTable.getPhysicalTable()).append(".");
			// Matches against the source rows through the alias n.
			b.append(cc).append(" = n.").append(pc);
		}
		// The only bound parameter is the username, for the single ? above.
		Collection<IRdmSelect.RdmSelectParameter> parameters = Collections
				.singletonList(new IRdmSelect.RdmSelectParameter((childTable.getUsernameColumn().getType()), username));
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, parameters);
		return tran.createUpdate(childEditTable.getPhysicalTable(), srcSql, whereClause, setColumns,
				new IRdmTableNaturalColumn[]{childTable.getGpkColumn()});
	}

	/**
	 * Emits childAlias.fk = parentAlias.<generated pk>, and adds the interval intersection only
	 * when it is requested and both sides have business dates; the surrounding spaces let the
	 * result be spliced into larger SQL.
	 */
	@Override
	public void appendJoinCondition(IRdmSqlBuilder b, String parentAlias, String childAlias, boolean addBusinessDatesIntersections) {
		b.append(" ").append(childAlias).append('.').append(fkNaturalGeneratedColumn).append(" = ").append(parentAlias)
				.append(".");
		parentTable.appendGPk(b);
		if (addBusinessDatesIntersections && parentBusinessDates != null && childBusinessDates != null) {
			b.append(" and ");
			appendIntersectsIntervals(b, parentAlias, childAlias);
		}
		b.append(" ");
	}

	@Override
	public void appendIntersectsIntervals(IRdmSqlBuilder b, String parentAlias, String childAlias) {
		parentBusinessDates.appendIntersectsIntervals(childBusinessDates, b, parentAlias, childAlias);
	}

	@Override
	public void appendIntersectsIntervals(IRdmSqlBuilder b, IRdmBusinessDatesSpi.IRdmAlias parentAlias, IRdmBusinessDatesSpi.IRdmAlias childAlias) {
		parentBusinessDates.appendIntersectsIntervals(childBusinessDates, b, parentAlias, childAlias);
	}

	@Override
	public void appendChildToSql(IRdmSqlBuilder b, boolean confirmedOnly, Collection<IRdmSelect.RdmSelectParameter> parameters, Long childId,
			IRdmTableNaturalColumn fkColumn, Long fkId) {
		// With neither an fk id nor a child id, the child table SQL is emitted as is. Otherwise it
		// is wrapped as a subquery aliased c and filtered by whichever ids are given, with
		// appendAndOp supplying the connector between conditions.
		if (fkId != null || childId != null) {
			b.append("(select c.* from ");
		}
		childTableSpi.appendTableToSql(b, confirmedOnly, false);
		if (fkId != null || childId != null) {
			b.append(" c ");
			boolean first = true;
			if (fkId != null) {
				first = persistenceLayer.appendAndOp(b, first);
				b.append(" c.").append(fkColumn).append(" = ? ");
				// Parameters are added in the same order as their ? markers, fk first and then
				// child id, so the caller's collection must be mutable and must already hold any
				// earlier parameters in order.
				parameters.add(new IRdmSelect.RdmSelectParameter(fkColumn.getType(), fkId));
			}
			if (childId != null) {
				first = persistenceLayer.appendAndOp(b, first);
				b.append(" c.");
				childTable.appendPk(b);
				b.append(" = ? ");
				parameters.add(new IRdmSelect.RdmSelectParameter(childTable.getGpkColumn().getType(), childId));
			}
			b.append(" ) ");
		}
	}

	@Override
	public void appendParentToSql(IRdmSqlBuilder b, boolean confirmedOnly, boolean completeWithNonExistingIntervals, Collection<IRdmSelect.RdmSelectParameter> parameters) {
		parentTableSpi.appendToSql(b, confirmedOnly, completeWithNonExistingIntervals, parameters);
	}

	@Override
	public IRdmExecute clearChildValidationsByIds(IRdmTransaction tran, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle idsTable) {
		return childTableSpi.clearValidationsByIds(tran, validationType, names, idsTable);
	}

	@Override
	public IRdmExecute clearChildValidationsByParentIds(IRdmTransaction tran, String fkValidationType, String name, Long parentGId, IRdmTableNaturalColumn fkNaturalColumn, IRdmAuxiliaryGpksTableHandle parentIdsTable) {
		return childTableSpi.clearValidationsByParentIds(tran, fkValidationType, name, parentGId, parentTableSpi, fkNaturalColumn, parentIdsTable);
	}

	@Override
	public IRdmExecute clearChildValidationsById(IRdmTransaction tran, String validationType, Collection<String> names, Long id) {
		return childTableSpi.clearValidationsById(tran, validationType, names, id);
	}

	@Override
	public void appendSelectUseHashHint(IRdmSqlBuilder b, String... tableAliases) {
		persistenceLayer.appendSelectUseHashHint(b, tableAliases);
	}

	@Override
	public void appendChildTableFromColumnIntersectsParentTable(IRdmSqlBuilder joinCondition, IRdmBusinessDatesSpi.IRdmAlias parentAlias, IRdmBusinessDatesSpi.IRdmAlias childAlias) {
		// Compares the child's from-date column against the parent's interval, passing along the
		// child's from-infinity value.
		parentBusinessDates.appendColumnBetween(joinCondition, childBusinessDates.getFromColumn(),
				childAlias, parentAlias, childBusinessDates.getFromInfinity());
	}

	@Override
	public void appendChildTableFromColumnIntersectsParentTable(IRdmSqlBuilder joinCondition, String parentAlias, String childAlias) {
		parentBusinessDates.appendColumnBetween(joinCondition, childBusinessDates.getFromColumn(), childAlias,
				parentAlias, childBusinessDates.getFromInfinity());
	}
}
