/*
 * Specialises the default persistence factory for Derby. It returns Derby table and input-table
 * SPIs and a view SPI whose lowest and highest dates are written as Derby timestamp literals. It
 * also returns a grouper SPI that assigns group ids row by row in Java. That update reads
 * representant rows whose primary key lies below a bound, optionally limited to one username. It
 * walks the rows in the order the select returns them and gives each run of equal key values a
 * new, decreasing negative group id. The ids are written through one reused prepared update.
 */
package com.garnolor.rdm.manager.persistence.derby;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.model.view.IRdmViewSpi;
import com.garnolor.rdm.manager.model.view.RdmDefaultViewSpi;
import com.garnolor.rdm.manager.persistence.IRdmGrouperSpi;
import com.garnolor.rdm.manager.persistence.IRdmInputTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultGrouperSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultPersistenceFactory;
import com.garnolor.rdm.manager.persistence.mssql.RdmDerbyInputTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class holding basics aspects of derby sql dilect customization
 */
public class RdmDerbyPersistenceFactory extends RdmDefaultPersistenceFactory {
  public RdmDerbyPersistenceFactory(IRdmPersistenceLayer persistenceLayer, IRdmPersistenceLayer securityPersistenceLayer, IRdmUsersProviderConfig usersProvider, IRdmDbInfo dbInfo,
      IRdmConfirmStrategy confirmStrategy, IRdmRolesDefinitionsProvider rolesDefinitionsProvider, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, UsernameValuesProvider usernameValuesProvider, IRdmServerMessages<RdmMessageTO> serverMessages) {
    super(persistenceLayer, securityPersistenceLayer, usersProvider, dbInfo, confirmStrategy, rolesDefinitionsProvider, afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRdmTableSpi createTableSpi(RdmPhysicalDescriptionsForEntity t) {
    // The table SPI receives the strategy SPI that the confirm strategy builds for this entity's
    // description.
    return new RdmDerbyTableSpi(getPersistenceLayer(), t, confirmStrategy.createTableStrategy(t).createStrategySpi());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRdmViewSpi createViewSpi() {
    return new RdmDefaultViewSpi(persistenceLayer) {
      /**
       * {@inheritDoc}
       */
      @Override
      protected String veryLowDateToString() {
        // These methods return SQL text, not dates; the view SPI embeds the literal as its lowest
        // and highest date bound.
        return "timestamp('19000101000000')"; //$NON-NLS-1$
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected String veryHighDateToString() {
        return "timestamp('22991231000000')"; //$NON-NLS-1$
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRdmInputTableSpi createInputTableSpi(List<RdmInputColumn> inputColumns, boolean addUsernameColumn,
      RdmPhysicalDescriptionsForInput physicalInputTable) {
    // Passes sharedColumnsDescription, inherited from the default factory, alongside the caller's
    // input description.
    return new RdmDerbyInputTableSpi(persistenceLayer, inputColumns, sharedColumnsDescription, addUsernameColumn, physicalInputTable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRdmGrouperSpi createGrouperSpi() {
    return new RdmDefaultGrouperSpi(sharedColumnsDescription, persistenceLayer) {
      /**
       * {@inheritDoc}
       */
      @Override
      protected IRdmExecute addUpdateGroupId2(final IRdmTableNaturalColumn[] keyColumns, final IRdmTransaction tran, final Long minPk,
          final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, final IRdmTableNaturalColumn pk, final IRdmTableNaturalColumn gpk,
          final IRdmTableNaturalColumn userRepresentantColumn, final CaseCapableString username) {
        // The returned execute ignores bound values; setValue does nothing. All inputs come from
        // the captured method parameters, and the real work happens in execute().
        return new IRdmExecute() {

          /**
           * {@inheritDoc}
           */
          @Override
          public void setValue(int index, Object val, RdmColumnType type) {
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public long execute() {
            // Result columns are the key columns followed by pk and gpk; getKeyValues and getId
            // read from these.
            List<IRdmTableNaturalColumn> columns = new ArrayList<>();
            columns.addAll(Arrays.asList(keyColumns));
            columns.add(pk);
            columns.add(gpk);

            IRdmSqlBuilder b = tran.createSqlBuilder();
            Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

            // Only rows with pk below minPk are read. When a user representant column is given,
            // rows are further limited to the username. Parameters are collected in the same order
            // as the placeholders.
            b.append("select * from ").append(representantsTable).append(" where ").append(pk).append(" < ? "); //$NON-NLS-1$ //$NON-NLS-2$
            parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getPrimaryKeyColumn().getType(), minPk));
            if (userRepresentantColumn != null) {
              b.append(" and ").append(userRepresentantColumn).append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
              parameters.add(new IRdmSelect.RdmSelectParameter(userRepresentantColumn.getType(), username));
            }
            // The key columns are passed to createSelect as their own argument in addition to the
            // full column list.
            IRdmSelect select = tran.createSelect(b, columns.toArray(new IRdmTableNaturalColumn[0]), keyColumns, parameters);

            // A fresh builder is created for the representants table, and the $...$ placeholders
            // in the update text are resolved through it.
            b = tran.createSqlBuilder(representantsTable);
            b.at("update $representantsTable$ set $gpk$ = ? where $pk$ = ? "); //$NON-NLS-1$
            if (userRepresentantColumn != null) {
              // With a user column the update is also restricted to the username, which adds a
              // third placeholder that process binds last.
              b.at(" and ").append(userRepresentantColumn).append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A single prepared update is reused for every row. finish() is in the finally block,
            // so it runs even if the select or an update throws.
            IRdmPreparedExecute updateExecute = tran.createPreparedExecute(b, 5000);
            try {

              select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {

                // gid starts at -1 and only decreases, so every assigned group id is negative. For
                // key values A, A, B, A arriving in that order, the rows get -1, -1, -2, -3. Equal
                // keys share an id only when their rows are adjacent.
                private long gid = -1;
                private List<Object> prevKeyValues = null;

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean process(IRdmRow r) {
                  List<Object> keyValues = getKeyValues(r);
                  // The first row has no previous keys and keeps -1. The comparison uses
                  // List.equals, so each key value is compared with equals.
                  if (prevKeyValues != null && !prevKeyValues.equals(keyValues)) {
                    gid--;
                  }

                  Long id = getId(r);
                  // The values are bound in the order gid, id, then username, matching the gpk, pk
                  // and username placeholders of the update.
                  List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
                  parameters.add(new IRdmSelect.RdmSelectParameter(gpk.getType(), Long.valueOf(gid)));
                  parameters.add(new IRdmSelect.RdmSelectParameter(pk.getType(), id));

                  if (userRepresentantColumn != null) {
                    parameters.add(new IRdmSelect.RdmSelectParameter(userRepresentantColumn.getType(), username));
                  }

                  int j = 1;
                  for (IRdmSelect.RdmSelectParameter p : parameters) {
                    updateExecute.setValue(j++, p.getValue(), p.getType());
                  }
                  updateExecute.execute();

                  prevKeyValues = keyValues;
                  return true;
                }

                private Long getId(IRdmRow r) {
                  return r.getLong(pk);
                }

                private List<Object> getKeyValues(IRdmRow r) {
                  List<Object> values = new ArrayList<>();
                  for (IRdmTableNaturalColumn c : keyColumns) {
                    values.add(r.getValue(c));
                  }
                  return values;
                }

              });
            } finally {
              updateExecute.finish();
            }

            // Always returns 0 rather than a count of updated rows.
            return 0L;
          }
        };
      }

    };
  }
}
