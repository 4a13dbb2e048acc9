/*
 * PostgreSQL variant of the default table SPI that keeps the base behaviour and changes only two
 * SQL fragments. It wraps the source id clause in a cast to text, and it casts text values inside
 * a union to varchar through the persistence layer's appendCast helper.
 */
package com.garnolor.rdm.manager.persistence.postgressql;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public class RdmPostgresTableSpi extends RdmDefaultTableSpi {

    /**
     * Constructor.
     *
     * @param persistenceLayer  persistence layer
     * @param table             physical description of table
     * @param confirmStrategy   confirm strategy
     */
    public RdmPostgresTableSpi(IRdmPersistenceLayer persistenceLayer, RdmPhysicalDescriptionsForEntity table,
                               IRdmConfirmStrategySpi confirmStrategy) {
        super(persistenceLayer, table, confirmStrategy);
    }

    @Override
    protected String getSourceIdClause(String sourceId) {
        // Wraps whatever the base class returns, so a base clause X becomes cast(X as text).
        return "cast(" + super.getSourceIdClause(sourceId) + " as text)";
    }


    @Override
    protected IRdmSqlBuilder convertTextInUnion(IRdmSqlBuilder value, IRdmTableNaturalColumn column, IRdmSqlBuilder builder) {
        // text values in a union are cast to varchar
        return persistenceLayer.appendCast(value, builder, "varchar");
    }

}
