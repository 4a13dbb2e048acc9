/*
 * Declares the persistence calls of a grouper step. Three of its four methods build and return an
 * IRdmExecute, while updateNonUniqueKey returns void. Every method takes the IRdmTransaction
 * first. The representants-table methods share the nested RdmPhysicalRepresentantsTableForEntity
 * type and a collection of RdmGrouperInputTableParameters.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.Collection;

public interface IRdmGrouperSpi
{
  /**
   * The C-style declaration targetUkColumns[] has the same type as IRdmTableNaturalColumn[]. The
   * SQL builder, business-dates SPI, master time and header all come in as arguments from the
   * caller.
   */
  public IRdmExecute createUpdate(IRdmTransaction tx, IRdmTableNaturalColumn targetGpkColumn, IRdmTableNaturalColumn targetUkColumns[],
      IRdmSqlBuilder end, Collection<IRdmSelect.RdmSelectParameter> columns, IRdmGrouper.RdmGrouperInputTableParameters inputTableParameters,
      IRdmBusinessDatesSpi businessDatesSpi, RdmInfiniteDate masterTime, CaseCapableString publicatedHeader);

  /**
   * Unlike the other three methods it returns void, so its effect happens during the call on tx
   * instead of through a returned IRdmExecute.
   */
  public void updateNonUniqueKey(IRdmTransaction tx, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
      IRdmTableNaturalColumn idColumn, Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTableParametersSet, CaseCapableString originSourceHeader);

  /**
   * The booleans businessDatesEnabled and groupInRelationships are adjacent and positional, so
   * swapping them at a call site still compiles.
   */
  public IRdmExecute createInsertRepresentants(IRdmTransaction tx, Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTableParametersSet, IRdmTableNaturalColumn[] ukColumns,
      RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn deleteColumnRepresentant,
      IRdmTableNaturalColumn sourceColumnsDest[], boolean businessDatesEnabled, boolean groupInRelationships, IRdmSqlBuilder groupInFilter, Collection<IRdmSelect.RdmSelectParameter> params,
      IRdmTableNaturalColumn identifierRepSource, IRdmBusinessDatesSpi representantsBusinessDates, RdmInfiniteDate masterDate, CaseCapableString originSourceHeader, IRdmTableNaturalColumn sourceRowNumberColumn);

  /**
   * It has no public modifier, but interface methods are implicitly public, so it is as visible as
   * the others.
   */
  IRdmExecute createNoKeyInsertRepresentants(IRdmTransaction tx,
      Collection<IRdmGrouper.RdmGrouperInputTableParameters> paramSet,
      RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
      IRdmTableNaturalColumn deleteColumnRep, IRdmTableNaturalColumn sourceDestColumns[], IRdmSqlBuilder groupingFilterSqlBuilder,
      IRdmTableNaturalColumn entityRowIdSourceColumn, CaseCapableString originSourceValue, IRdmTableNaturalColumn identifierRepSource, Collection<IRdmSelect.RdmSelectParameter> params
      );
}
