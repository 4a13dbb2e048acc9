/*
 * Runtime form of a diagram parameter: it adds its column names to a select list, registers its
 * columns on a select builder, and reads its value from a result row into a map keyed by parameter
 * name.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.util.Collection;
import java.util.Map;

public interface IRdmSqlDiagramParameterConfigInstance {

    void appendValue(IRdmRow row, RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, Map<String, IRdmParameterComponent> param2value);

    void appendSqlName(Collection<String> columnNames);

    void registerColumn(IRdmStatements.IRdmSqlSelectBuilder b, Map<String, IRdmTableNaturalColumn> registeredColumns);
}
