package com.garnolor.rdm.manager.config.alteration;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.model.alterer.AbstractModelAlterer;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;

import java.sql.SQLException;

/**
 * Alterer that carries the source and updated configuration containers alongside the table
 * alteration done by the base class.
 */
public class RdmModelAlterer extends AbstractModelAlterer<RdmFileSystemVersion, RdmColumnType> {

  /** Updated model. */
  private final IRdmConfigurationContainer newModel;

  /** Source model holder.*/
  private final IRdmConfigurationContainer sourceModel;

  public RdmModelAlterer(final AltererSetup<RdmFileSystemVersion, RdmColumnType> setup,
          IRdmConfigurationContainer sourceModel, IRdmConfigurationContainer newModel,
          ITableCreator<RdmColumnType> tableCreator, boolean setupTableStructureFromDb) throws SQLException {
    // The SQLException comes from the base constructor, which also receives
    // setupTableStructureFromDb.
    super(setup, tableCreator, setupTableStructureFromDb);
    this.newModel = newModel;
    this.sourceModel = sourceModel;
  }

  @Override
  public void aboutToDropSourceData() {
    // Dispose the new model, the tables will be dropped soon
    newModel.dispose();
  }

  /**
   * Get updated model.
   *
   * @return updated model
   */
  public IRdmConfigurationContainer getNewModel() {
    return newModel;
  }

  /**
   * Get source model.
   *
   * @return source model
   */
  public IRdmConfigurationContainer getSourceModel() {
    return sourceModel;
  }

  /**
   * Neither container is released here: newModel is disposed only in aboutToDropSourceData, and
   * sourceModel is never disposed by this class.
   */
  @Override
  public void dispose(){
    // Nothing to release here.
  }

}
