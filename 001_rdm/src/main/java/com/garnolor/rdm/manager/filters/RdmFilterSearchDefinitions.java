/*
 * Builds, once at construction, an index of column filter definitions per entity from the filter
 * configuration, and answers lookups by entity name. For each configured entity it resolves the
 * entity through the configuration container, then resolves each filter column on it and turns the
 * configured value text into an object through that column's own TXT serializer. A filter is
 * stored only if every one of its columns resolved. Each problem is reported as a warning and
 * processing moves on. Lookups never return null.
 */
package com.garnolor.rdm.manager.filters;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.config.filters.RdmFilterColumnConfig;
import com.garnolor.rdm.manager.config.filters.RdmFilterDefinitionConfig;
import com.garnolor.rdm.manager.config.filters.RdmFilterEntityConfig;
import com.garnolor.rdm.manager.config.filters.RdmFilterSearchDefinitionsConfig;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for all available search definitions from the configuration.
 *
 */
public class RdmFilterSearchDefinitions {
    /**
     * One entity name can map to several definitions, and get returns all of them as a list.
     */
    private final MultiHashMap<String, RdmFilterSearchDefinition> filters = new MultiHashMap<>();

    /**
     * The unchecked cast below types the entity by its column type C, so getColumn returns columns
     * that can create serializers.
     */
    @SuppressWarnings("unchecked")
    public <C extends IRdmDataSetColumn> RdmFilterSearchDefinitions(RdmFilterSearchDefinitionsConfig filtersConfig, IRdmConfigurationContainer configurationContainer, ISimpleServerMessageReporter reporter) {
        if (filtersConfig != null) {
            for (RdmFilterEntityConfig entity : filtersConfig.getEntities()) {
                // An RdmException or RdmSqlException from lookup or deserialization ends work on
                // this entity only: filters stored before it stay, and its remaining filters are
                // skipped.
                try {
                    IRdmEntityBase<C> entityBase = (IRdmEntityBase<C>) configurationContainer.getEntityBase(entity.getName(), false);
                    // A null entity base means the configured entity is unknown, so all of its
                    // filters are dropped with one warning that gives their count.
                    if (entityBase != null) {
                        for (RdmFilterDefinitionConfig filter : entity.getFilters()) {
                            List<RdmFilterSearchColumnDefinition> list = new ArrayList<>();
                            for (RdmFilterColumnConfig column : filter.getColumns()) {
                                C rdmColumn = entityBase.getColumn(column.getName());
                                if (rdmColumn != null) {
                                    // The value is parsed by the column's text serializer rather
                                    // than kept as raw text, so later matching works with what
                                    // that serializer produced.
                                    IStringSerializer serializer = rdmColumn.createSerializer(RdmSerializerType.TXT, null);
                                    Object deserialize = serializer.deserialize(column.getValue());
                                    RdmFilterSearchColumnDefinition fcd = new RdmFilterSearchColumnDefinition(rdmColumn, deserialize, column.getOperator(), column.isCaseSensitive());
                                    list.add(fcd);
                                } else {
                                    reporter.warning("Ignoring filter configuration '" + filter.getName() + "', missing column '" + column.getName() + "' in entity '" + entityBase.getName() + "'.");
                                }
                            }
                            // Keeps the filter only if no column was dropped. For example, a
                            // filter with 3 columns where one is missing gives a list of size 2,
                            // and 2 ≠ 3 drops it. A filter with no columns passes (0 == 0) and
                            // keeps only its SQL condition and join flag.
                            if (filter.getColumns().length == list.size()) {
                                RdmFilterSearchDefinition sfd = new RdmFilterSearchDefinition(entityBase.getName(),
                                        filter.getName(), list, filter.isJoinByOr(), filter.getSqlCondition());
                                // The key is the name reported by the resolved entity base, which
                                // is the same value stored as the definition's table name, so
                                // getFilters must be called with that name.
                                filters.put(entityBase.getName(), sfd);
                            }
                        }
                    } else {
                        reporter.warning("Ignoring " + entity.getFilters().length + " filter configurations, missing entity '" + entity.getName() + "'.");
                    }
                } catch (RdmException | RdmSqlException e) {
                    // ignore search configuration
                    reporter.warning("Ignoring remaining filter configurations of entity '" + entity.getName() + "': " + e.getMessage());
                }
            }
        }
    }

    public List<RdmFilterSearchDefinition> getFilters(String tableName) {
        List<RdmFilterSearchDefinition> list = filters.get(tableName);
        // An unknown name, or no configuration at all, gives an empty list instead of null.
        return list == null ? Collections.<RdmFilterSearchDefinition>emptyList() : list;
    }
}
