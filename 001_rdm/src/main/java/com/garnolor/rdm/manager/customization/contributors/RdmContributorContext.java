/*
 * Holds the values that menu templates may reference. The constructor stores the username's
 * canonical value, then compiles each derived variable expression against a one-attribute object
 * source exposing only username, evaluates it on a fresh object carrying that username, and stores
 * the result under the variable's name. evaluate later replaces placeholders in a template with
 * the username or a stored variable.
 */
package com.garnolor.rdm.manager.customization.contributors;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectFormat;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IVariableData;
import com.garnolor.dqc.model.expressions.ADqcExpressionExecutionContext;
import com.garnolor.mdm.be.shared.match.RegexMatcher;
import com.garnolor.mdm.shared.IMatcher;
import com.garnolor.mdm.shared.IReplacementsProvider;
import com.garnolor.mdm.shared.ReplacementProcessor;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorConfig;

import java.util.HashMap;
import java.util.Map;

public class RdmContributorContext  {
	/**
	 * Serves both as the placeholder key and as the only attribute derived expressions can read.
	 */
	private static final String V_USERNAME = "username";
	
	private final SimpleObjectSource source;
	private final IGeneralExpressionCompiler compiler;

	/**
	 * A derived variable named username would overwrite this entry, but evaluate reads the
	 * username field for that key, so it still resolves to the real username.
	 */
	private final Map<String,String> variables = new HashMap<String,String>();
	/**
	 * Placeholders are written as ${name}.
	 */
	private final ReplacementProcessor rp = new ReplacementProcessor("${", "}");
	private final CaseCapableString username;
	
	public RdmContributorContext(RdmMenuContributorConfig.DerivedVariableConfig[] derivedVariablesConfig, CaseCapableString username) {
		this.variables.put(V_USERNAME, username.getCanonicalValue());
		source = new SimpleObjectSource(new SimpleObjectFormat(new ObjectAttributeInfo[]{
				new ObjectAttributeInfo(V_USERNAME, RuntimeDataType.valueOf(DataTypeEnum.STRING))
		}));
		
		this.username = username;
		IObjectSourceProvider sourceProvider = new SimpleObjectSourceProvider(
				new IObjectSource[]{source});
		compiler = GeneralExpressionCompiler.createCompiler(sourceProvider);
		
		// The config array must not be null. Variables are processed in array order and a repeated
		// name keeps the last result; expressions cannot read other derived variables, since only
		// username is in the source.
		for (RdmMenuContributorConfig.DerivedVariableConfig dv : derivedVariablesConfig) {
			// The result is cast to String, so an expression yielding another type throws
			// ClassCastException. The execution and evaluation contexts return null from every
			// callback, so expressions can rely only on the username attribute.
			this.variables.put(dv.getName(),(String) compiler.compile(dv.getExpression(), false).getExpression().createInstance(new ADqcExpressionExecutionContext() {
				@Override
				public Object getAttribute(Class<?> objectClass, Object identification) {
					//not used
					return null;
				}
			}).evaluate( createObjects(username.getCanonicalValue()), new IExpressionEvaluationContext() {
				
				@Override
				public <T> T adapt(Class<T> cls) {
					//not used
					return null;
				}

				@Override
				public IVariableData getVariableData() {
					//not used
					return null;
				}

				@Override
				public IExpressionEvaluationContext getParentScope() {
					//not used
					return null;
				}
			}));
		}
	}

	/**
	 * Builds a new object from the source's record format with its username attribute bound,
	 * wrapped in the one-element array the evaluator takes.
	 */
	private IObject[] createObjects(String username) {
		IObject o = source.getRecordFormat().createNewObject();
		source.getRecordFormat().createBinding(V_USERNAME).set(o, username);
		return new IObject[]{o};
	}
	
	/**
	 * A new matcher and provider are made on each call. For example, with variable region stored
	 * as EU, the template Menu ${region} becomes Menu EU.
	 */
	public String evaluate(String input) {
		IMatcher m = new RegexMatcher();
		IReplacementsProvider provider = new IReplacementsProvider() {
			
			@Override
			public Object getValue(String key) {
				if (V_USERNAME.equals(key)) {
					return username.getCanonicalValue();
				} else {
					return variables.get(key);
				}
			}
		};
		return rp.evaluate(input, m, provider);
	}


}
