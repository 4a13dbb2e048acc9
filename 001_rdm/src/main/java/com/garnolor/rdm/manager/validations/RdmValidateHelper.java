/*
 * Adapts single-row validators to the batch form and back. validate runs a validator over each
 * given row in turn and keeps only the invalid results, tagged with their row ids, and
 * createBatchSession wraps that loop in a session bound to one transaction and view mode.
 * validateUsingBatchSession goes the other way: it pushes one row through the validator's own
 * batch session and turns the batch answer back into one result. constantGlobalMessageIterator
 * lazily maps each input row to a result that carries the same fixed global message.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RdmValidateHelper {
	public static Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validate(
			Collection<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> values
			, IRdmTransaction tran, IRdmRowValidator validator, RdmRowSelectionInfo.RdmViewMode mode) 
	{
		// All rows are validated before the iterator is returned, so any exception from the
		// validator is thrown here and not during iteration.
		List<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> results = new ArrayList<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>>();
		for (IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider> row : values) {
			IRdmRowValidator.IRdmRowValidatorResult result = validator.validate(row.getData(), tran, mode);
			// Valid rows are dropped, so an empty iterator means every row passed; e.g. three rows
			// where only the second fails give one entry with the second row's id.
			if (!result.isValid()) {
				results.add(new IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>(row.getId(), result));
			}
		}
		return results.iterator();
	}
	
	public static IRdmRowValidator.IRdmValidatorBatchSession createBatchSession(
			final IRdmTransaction tran, final IRdmRowValidator validator, final RdmRowSelectionInfo.RdmViewMode mode) {
		// The session keeps tran, validator and mode, so callers only pass the rows for each call.
		return new IRdmRowValidator.IRdmValidatorBatchSession() {
			public Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validate(
					Collection<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
				return RdmValidateHelper.validate(values, tran, validator, mode);
			}
		};
	}
	
	
	public static IRdmRowValidator.IRdmRowValidatorResult validateUsingBatchSession(
			IRdmNaturalColumnsValuesProvider values
			, IRdmTransaction tran, IRdmRowValidator validator, RdmRowSelectionInfo.RdmViewMode mode) {
		IRdmRowValidator.IRdmValidatorBatchSession session = validator.createBatchSession(tran, mode);
		Collection<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> rows = new ArrayList<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>>();
		// The id 0 is a placeholder; only the result data is returned below, so the id is never
		// read back.
		rows.add(new IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>(0L, values));
		Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validate = session.validate(rows);
		// An empty answer is read as valid because sessions report only invalid rows, as validate
		// above does; if several entries come back, only the first is used.
		if (validate.hasNext()) {
			IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> next = validate.next();
			return next.getData();
		} else {
			// This fallback result is valid and adds no column or global messages.
			return new IRdmRowValidator.IRdmRowValidatorResult() {
				public boolean isValid() {
					return true;
				}
				public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs,	String colName) {
					// Ignore.
				}
				public void getGlobalMsg(List<RdmMessageTO> msgs) {
					// Ignore.
				}
			};
		}
	}

	public static Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> constantGlobalMessageIterator(Collection<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> values, final RdmMessageTO message) {
		// Nothing is copied: each next() takes one input row, and hasNext simply mirrors the input
		// iterator.
		final Iterator<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> iterator = values.iterator();
		return new Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>>() {
			public boolean hasNext() {
				return iterator.hasNext();
			}
			public IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> next() {
				IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider> origValue = iterator.next();
				return new IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>(origValue.getId(), new IRdmRowValidator.IRdmRowValidatorResult() {
					public void getGlobalMsg(List<RdmMessageTO> msgs) {
						// With a null message every row is reported valid and adds nothing; with a
						// non-null one every row is invalid and gets that same message.
						if (message != null) {
							msgs.add(message);
						}
					}
					public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
						// Ignore.
					}
					public boolean isValid() {
						return message == null;
					}
				});
			}
			// Removal is not supported, and calling it always throws.
			public void remove() {
				throw new IllegalStateException("Internal error.");
			}
		};
	}
	
}
