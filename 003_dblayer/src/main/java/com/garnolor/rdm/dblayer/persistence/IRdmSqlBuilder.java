/*
 * Declares a SQL text builder that takes strings, characters, ints, columns, tables, other
 * builders and templated SQL whose variables come from a provider. LONG_APPENDER plugs into the
 * generic append overload to write Long values. RdmSqlCombinedTemplateVariablesProvider merges
 * several variable sources into one flat map under name prefixes. createBuilder can take such a
 * combined provider.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.gwt.IGwtStringBuilder;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface IRdmSqlBuilder extends IGwtStringBuilder {
	/**
	 * A null Long is written as the text null, and any other value in its decimal form. For
	 * example, 42L becomes 42.
	 */
	public GwtIterableUtils.IRdmItemAppender<Long, IRdmSqlBuilder> LONG_APPENDER = new GwtIterableUtils.IRdmItemAppender<Long, IRdmSqlBuilder>() {
		@Override
		public void append(IRdmSqlBuilder b, Long i) {
			if (i == null) {
				b.append("null");
			} else {
				b.append(i.toString());
			}
		}
	};

	IRdmSqlBuilder append(String s);
	IRdmSqlBuilder append(CaseCapableString s);
	IRdmSqlBuilder appendExpression(String expression, IRdmTableNaturalColumn[] columnDefinitions, boolean adjustToLeft, boolean appendThis);
	IRdmSqlBuilder appendCommaSeparated(Collection<IRdmSqlBuilder> exprs);
	IRdmSqlBuilder at(String at);
	IRdmSqlBuilder append(String sql, IRdmSqlTemplateVariablesProvider variablesProvider);
	String getText(boolean adjustToLeft);
	String getText();
	IRdmSqlBuilder append(final char c);
	IRdmSqlBuilder append(IRdmTableNaturalColumn what);
	IRdmSqlBuilder append(int i);
	<T> IRdmSqlBuilder append(T x, GwtIterableUtils.IRdmItemAppender<T, IRdmSqlBuilder> appender);
	String toString();
	IRdmSqlBuilder append(IRdmSqlBuilder other);
	IRdmSqlBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable what);
	IRdmSqlBuilder append(RdmPhysicalTable what);
	IRdmSqlBuilder append(RdmIdsAuxiliaryTablesPool.IRdmTableHandle what);

	IRdmSqlBuilder createBuilder(RdmSqlCombinedTemplateVariablesProvider vars);
	IRdmSqlBuilder createBuilder();

	Collection<IRdmTableNaturalColumn> getExistingColumns();

	public static interface IRdmSqlTemplateVariablesProvider {
		Collection<String> variableNames();
		Object getValue(String vName);
	}

	public static interface IRdmSqlBuilderNamedItem {
		String getSqlName();
		void setSqlName(String sqlName);
	}

	public static class RdmSqlCombinedTemplateVariablesProvider implements IRdmSqlTemplateVariablesProvider {
		private Map<String, Object> vn2vs = new HashMap<String, Object>();

		/**
		 * Arguments alternate prefix, then provider. The body increments i to consume the
		 * provider, so each pass reads one pair. Example: ("t.", p, "x", 5) registers each
		 * variable of p as t.<name>, and x mapped to 5. An odd count throws
		 * ArrayIndexOutOfBoundsException on the final prefix.
		 */
		public RdmSqlCombinedTemplateVariablesProvider(Object... prefixAndProviders) {
			for (int i = 0; i < prefixAndProviders.length; ++i) {
				String prefix = (String)prefixAndProviders[i];
				Object provider = prefixAndProviders[++i];
				registerVariables(prefix, provider);
			}
		}

		/**
		 * A nested provider is flattened: its values are read now and stored under prefix plus
		 * variable name. Any other object is stored under the prefix alone. A repeated key
		 * overwrites the earlier value.
		 */
		private void registerVariables(String prefix, Object provider) {
			if (provider instanceof IRdmSqlTemplateVariablesProvider) {
				IRdmSqlTemplateVariablesProvider p = (IRdmSqlTemplateVariablesProvider)provider;
				for (String vn : p.variableNames()) {
					vn2vs.put(prefix + vn, p.getValue(vn));
				}
			} else {
				vn2vs.put(prefix, provider);
			}
		}

		/**
		 * Registers one more pair after construction, with the same flattening and overwrite
		 * rules.
		 */
		public void add(String prefix, Object provider) {
			registerVariables(prefix, provider);
		}

		@Override
		public Collection<String> variableNames() {
			// Returns the map's live key set, not a copy.
			return vn2vs.keySet();
		}

		@Override
		public Object getValue(String variable) {
			return vn2vs.get(variable);
		}
	}
}
