package com.garnolor.rdm.manager.validations;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.stringtemplate.v4.ST;

/**
 * Configuration for a validator checking values using a custom sql select. The result table of the sql select must
 * have the following columns.
 * <ol>
 * <li>the id of the invalid row</li>
 * <li>message - the validation message</li>
 * <li>name - name of the invalid column; if null then a global error message will be set, otherwise column validation message
 * will be shown next to the column</li>
 * </ol>
 * The SQL template can use the identifiers listed in tablesInSql as place holders; each of them is replaced
 * by the select of the corresponding table.
 */
public class RdmSqlSelectValidator extends RdmTableValidatorConfig
{
	/**
	 * Holds the template placeholders, with no duplicates; they are filled in the order in which
	 * they were given.
	 */
	private String sqlTemplate;

	private String[] tablesInSql;
	private IRdmTableNaturalColumn messageColumn;
	private IRdmTableNaturalColumn nameColumn;

	@Override
	public IRdmTablesValidator createValidator(
			final IRdmTablesSqlSelectProvider sqlProvider, IRdmPersistenceLayer persistenceLayer, final IRdmServerMessages<RdmMessageTO> serverMessages)
	{
		// Overwritten on every createValidator call. Result rows are read through these columns,
		// together with idColumn, in the order id, message, name.
		messageColumn = persistenceLayer.createNaturalColumn1("message", RdmColumnType.STRING, null);
		nameColumn = persistenceLayer.createNaturalColumn1("name", RdmColumnType.STRING, null);
		return new IRdmTablesValidator() {
			
			@Override
			public Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validate(IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode, RdmWorkflowEditActionTypeConfig editType, IRdmTableNaturalColumn idColumn) 
			{
				ST template = RdmUtil.createST(getSqlTemplate());
				Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
				// Every table appends its bind parameters to the one list that is handed to the
				// select.
				for (String tn : getTablesInSql()) {
					template.add(tn, sqlProvider.createSql(tn, false, mode, parameters));
				}
				String sql = template.render();
				IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
				final IRdmSelect.IRdmResultSet rows = tran.createSelect(b.append(sql)
						, new IRdmTableNaturalColumn[] {idColumn, messageColumn, nameColumn}
						, null, parameters).selectBig();
				return new Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>>() {
					// Starts as true so that the first hasNext or next fetches a row.
					private boolean nexted = true;
					private IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> rowData;
					
					public void remove() {
						// Ignore.
					}	
					
					public IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> next() {
						ensure();
						nexted = true;
						return rowData;
					}
					
					public boolean hasNext() {
						ensure();
						return rowData != null;
					}

					// Fetches the next row once the previous one has been consumed.
					private void ensure() {
						// Fetches only after the current row was handed out by next, so repeated
						// hasNext calls never skip a row.
						if (nexted) {
							try {
								IRdmRow row = rows.next();
								// A null row marks the end. The result set is closed, hasNext then
								// returns false and next returns null.
								if (row == null) {
									rows.close();
									rowData = null;
								} else {
									final String message = row.getString(messageColumn);
									final String columnName = row.getString(nameColumn);
									// Every row the select returns is an error, so the result is
									// never valid.
									rowData = new IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>(row.getLong(idColumn), new IRdmRowValidator.IRdmRowValidatorResult() {
										public boolean isValid() {
											return false;
										}
										public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
											// A null columnName never matches here, so that
											// message appears only as a global message. colName
											// must not be null.
											if (colName.equals(columnName)) {
												msgs.add(new RdmValidationColumnMessageBean(
														serverMessages.raw(message), RdmValidationColumnMessageType.SERVER));
											}
										}
										public void getGlobalMsg(List<RdmMessageTO> msgs) {
											if (columnName == null) {
												msgs.add(serverMessages.raw(message));
											}
										}
									});
								}
								nexted = false;
							} catch (RdmSqlException e) {
								nexted = true;
								rowData = null;
								try {
									rows.close();
								} catch (Exception closeFailure) {
									// The fetch failure below is the one reported.
								}
								throw e;
							}
						}
					}
				};
			}
		};
	}

	@Override
	protected void validateInjection(ISimpleServerMessageReporter reporter) {
		// Both settings are read unchecked by the validator, so a missing value is reported here.
		if (getSqlTemplate() == null) {
			reporter.error("sqlTemplate must not be null.");
		}
		if (getTablesInSql() == null) {
			reporter.error("tablesInSql must not be null.");
		}
	}

	public String[] getTablesInSql() {
		return tablesInSql;
	}

	public void setTablesInSql(String[] tablesInSql) {
		if (tablesInSql == null) {
			this.tablesInSql = null;
		} else {
			// Adding the same attribute twice to an ST template would make it multi-valued, so
			// duplicates are removed. A LinkedHashSet keeps the given order.
			Set<String> uniqueTablesInSql = new LinkedHashSet<String>();
			uniqueTablesInSql.addAll(Arrays.asList(tablesInSql));
			this.tablesInSql = uniqueTablesInSql.toArray(new String[0]);
		}
	}

	public String getSqlTemplate() {
		return sqlTemplate;
	}

	public void setSqlTemplate(String sqlTemplate) {
		this.sqlTemplate = sqlTemplate;
	}

}
