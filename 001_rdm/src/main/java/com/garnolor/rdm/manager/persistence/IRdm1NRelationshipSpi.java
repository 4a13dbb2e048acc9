package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;

import java.util.Collection;
import java.util.List;

/**
 * Methods returning void append SQL to the IRdmSqlBuilder passed in. The others return an
 * IRdmExecute for the caller to run inside the given transaction.
 */
public interface IRdm1NRelationshipSpi {

    /**
     * update of child rows whose parent reference has no generated pk counterpart
     */
    IRdmExecute createUpdateChildRowsWithoutGeneratedPkRef(IRdmTransaction transaction, CaseCapableString username, List<IRdmTableNaturalColumn> parentExplicitColumns, List<IRdmTableNaturalColumn> childExplicitColumns, IRdmTableNaturalColumn parentPkColumn);

    /**
     * for  child field in  parent table
     */
    void appendJoinCondition(IRdmSqlBuilder sqlBuilder, String parentAlias, String childAlias, boolean considerGpk);

    /**
     * create  parent and child alias
     * @param sqlBuilder
     * @param onlyActiveWithParent
     * @param sqlSelectParameters
     * @param localExpandPinKey
     * @param column
     * @param cpkColumn
     */
    void appendChildToSql(IRdmSqlBuilder sqlBuilder, boolean onlyActiveWithParent, Collection<IRdmSelect.RdmSelectParameter> sqlSelectParameters, Long localExpandPinKey, IRdmTableNaturalColumn column, Long cpkColumn);

    /**
     * @param sqlBuilder
     * @param considerGpk
     * @param considerCompletedChild for true in child aliasa can be parent with px state = completed; if false just not completed parents are included in child aliasa
     * @param sqlParameters
     */
    void appendParentToSql(IRdmSqlBuilder sqlBuilder, boolean considerGpk, boolean considerCompletedChild, Collection<IRdmSelect.RdmSelectParameter> sqlParameters);

    /**
     * update which clear validations of children table (set null to VALIDATION_ROW_KEY) where the parse id is in  GPKs_ids table
     */
    IRdmExecute clearChildValidationsByIds(IRdmTransaction transaction, String parentGpkColumnName, Collection<String> children, IRdmAuxiliaryGpksTableHandle gpksTable);

    /**
     * update which clear validations of children table (set null to VALIDATION_ROW_KEY) where the parse id is in  GPKs_ids table
     * @param transaction
     * @param parentGpkAliasName
     * @param tableAliasName
     * @param parentId
     * @param gpksCountColumn
     * @param gpksTable
     */
    IRdmExecute clearChildValidationsByParentIds(IRdmTransaction transaction, String parentGpkAliasName, String tableAliasName, Long parentId, IRdmTableNaturalColumn gpksCountColumn, IRdmAuxiliaryGpksTableHandle gpksTable);

    /**
     * update which clear validations of children table (set null to VALIDATION_ROW_KEY) where the parse id is the given id
     * @param transaction
     * @param parentGpkColumnName
     * @param children
     * @param gpkId
     */
    IRdmExecute clearChildValidationsById(IRdmTransaction transaction, String parentGpkColumnName, Collection<String> children, Long gpkId);

    /**
     * append instruction to use specific select mode
     * @param sqlBuilder
     * @param aliases
     */
    void appendSelectUseHashHint(IRdmSqlBuilder sqlBuilder, String... aliases);

    /**
     * The overloads differ only in how aliases are given: as plain alias strings, or as IRdmAlias
     * objects that write column references themselves.
     */
    void appendIntersectsIntervals(IRdmSqlBuilder sqlBuilder, String leftDatesTableAlias, String rightDatesTableAlias);

    void appendIntersectsIntervals(IRdmSqlBuilder sqlBuilder, IRdmBusinessDatesSpi.IRdmAlias leftAlias, IRdmBusinessDatesSpi.IRdmAlias rightAlias);

    /**
     * As with appendIntersectsIntervals, the IRdmAlias overload lets the caller decide how each
     * column reference is written.
     */
    void appendChildTableFromColumnIntersectsParentTable(IRdmSqlBuilder sqlBuilder, IRdmBusinessDatesSpi.IRdmAlias childAlias, IRdmBusinessDatesSpi.IRdmAlias parentAlias);

    void appendChildTableFromColumnIntersectsParentTable(IRdmSqlBuilder sqlBuilder, String childTableAlias, String parentTableAlias);

}
