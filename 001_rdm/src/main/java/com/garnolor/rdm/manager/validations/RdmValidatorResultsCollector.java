/*
 * Combines the results of several validation providers into one. validate asks each provider for
 * its single result and wraps them in a ComposedResult, which is invalid if any part is invalid
 * and forwards each message request to every part in provider order. validateBatch drains every
 * provider's batch iterator and merges the entries by row id, so each id appears once in the
 * output.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects error messages from several validators and validates them as a whole.
 */
public class RdmValidatorResultsCollector {
	
	/**
	 * The array is kept as given, not copied, so later changes by the caller are seen here.
	 */
	private final IRdmValidatorResultsProvider[] validators;
	
	public RdmValidatorResultsCollector(IRdmValidatorResultsProvider[] validators) {
		this.validators = validators;
	}
	
	public IRdmRowValidator.IRdmRowValidatorResult validate() {
		ComposedResult composedResult = new ComposedResult();
		for (IRdmValidatorResultsProvider v : validators) {
			composedResult.addResult(v.validate());
		}
		return composedResult;
	}
	
	private static class ComposedResult implements IRdmRowValidator.IRdmRowValidatorResult {
		private final List<IRdmRowValidator.IRdmRowValidatorResult> results = new ArrayList<IRdmRowValidator.IRdmRowValidatorResult>();
		/**
		 * Starts true, so a composition with no parts is valid; once an invalid part is added it
		 * stays false.
		 */
		private boolean valid = true;
			
		public void addResult(IRdmRowValidator.IRdmRowValidatorResult result) {
			if (!result.isValid()) {
				valid = false;
			}
			results.add(result);
		}
		
		public void getGlobalMsg(List<RdmMessageTO> msgs) {
			for (IRdmRowValidator.IRdmRowValidatorResult r : results) {
				r.getGlobalMsg(msgs);
			}
		}

		public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
			for (IRdmRowValidator.IRdmRowValidatorResult r : results) {
				r.getValidationMsg(msgs, colName);
			}
		}

		public boolean isValid() {
			return valid;
		}
	}
	
	public static interface IRdmValidatorResultsProvider {
		Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validateBatch();

		IRdmRowValidator.IRdmRowValidatorResult validate();
	}

	public Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validateBatch() {
		// A single provider's iterator is handed back unchanged and stays lazy; with zero
		// providers the loop below runs zero times and yields an empty iterator.
		if (validators.length == 1) {
			return validators[0].validateBatch();
		}
		
		Map<Long, IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> results = new HashMap<Long, IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>>();
		for (IRdmValidatorResultsProvider validator : validators) {
			Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> resultsIt = validator.validateBatch();
			while (resultsIt.hasNext()) {
				IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> result = resultsIt.next();
				// Example: if providers A and B both report row 5, row 5 becomes a ComposedResult
				// of both, and a third report nests that inside a new one.
				IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> storedResult = results.get(result.getId());
				if (storedResult == null) {
					storedResult = result;
				} else {
					ComposedResult mergedResult = new ComposedResult();
					mergedResult.addResult(storedResult.getData());
					mergedResult.addResult(result.getData());
					storedResult = new IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>(result.getId(), mergedResult);
				}
				results.put(result.getId(), storedResult);
			}
		}
		// Order comes from the HashMap, not from the providers, and every provider has been fully
		// consumed before this returns.
		return results.values().iterator();
	}
}
