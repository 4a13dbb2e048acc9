/*
 * Declares operations on a many-to-many relationship's auxiliary tables and child validations.
 * Every method except createMNAuxTable takes an IRdmTransaction. The validation and edit-update
 * builders return an IRdmSelect or IRdmPreparedExecute instead of void.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

import java.util.Collection;

public interface IRdmMNRelationshipSpi
{

  /**
   * Of all the methods here, only refreshAuxTable takes this type, passing one of its three
   * values.
   */
  public enum RdmMNRelationshipAuxTableType
  {
    EDIT, PUBLISHED, BOTH;
  }

  public void createMNAuxTable(Collection<IRdmTableNaturalColumn> columns1, IRdmTableNaturalColumn ggidColumn);

  public void refreshAuxTable(IRdmTransaction tx, IRdmAuxiliaryGpksTableHandle gpkTableHandle, RdmMNRelationshipAuxTableType type);

  /**
   * Unlike refreshAuxTable, this variant takes a single boxed gpk and a values provider instead of
   * a gpks table handle and an enum value.
   */
  public void refreshAuxEditTable(IRdmTransaction tx, Long gpk, IRdmNaturalColumnsValuesProvider providerResult);

  public void deleteMNEditAuxTable(IRdmTransaction tx, IRdmAuxiliaryGpksTableHandle gpks);

  public IRdmSelect createValidateChildrenKeysSelect(IRdmTransaction newTx, boolean edit);

  public IRdmSelect createValidateChildrenNamesSelect(IRdmTransaction newTx, boolean edit);

  public void clearChildrenValidations(IRdmTransaction newTx);

  public void setChildrenValidations(IRdmTransaction newTx, Long gpk, String nameCase);

  public IRdmSelect createUpdateableRowsSelect(IRdmTransaction newTx, CaseCapableString wf);

  public IRdmPreparedExecute createEditUpdate(IRdmTransaction tx);

}
