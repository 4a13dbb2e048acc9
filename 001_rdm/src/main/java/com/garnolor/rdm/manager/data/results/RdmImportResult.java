/*
 * Collects the outcome of one import: general errors, warnings, per-line parse errors keyed by
 * line number, and a count of imported rows. Results from further parts are folded in with merge,
 * and isError and isWarning summarize the state for callers.
 */
package com.garnolor.rdm.manager.data.results;

import com.garnolor.rdm.commons.utils.LimitedSizeArrayList;
import com.garnolor.rdm.commons.utils.LimitedSizeHashMap;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.data.RdmLineError;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class RdmImportResult extends RdmOperationsScheduler.RdmOperationResult {
    private final Map<Integer, RdmLineError> lineErrors = new LimitedSizeHashMap();
    private Collection<String> errors = new LimitedSizeArrayList();

    @Getter
    private Collection<String> warnings = new LimitedSizeArrayList();

    @Getter
    @Setter
    private int countImported;

    public RdmImportResult() {
        super();
    }

    public RdmImportResult(final String error) {
        this(Collections.singletonList(error), null);
    }

    /**
     * Null collections are skipped, so either argument may be omitted; non-null ones are copied
     * into this result's own collections.
     */
    public RdmImportResult(final Collection<String> errors, final Collection<String> warnings) {
        if (errors != null) {
            this.errors.addAll(errors);
        }
        if (warnings != null) {
            this.warnings.addAll(warnings);
        }
    }

    public void merge(final RdmImportResult oTableResult) {
        errors.addAll(oTableResult.getErrors());
        warnings.addAll(oTableResult.getWarnings());

        for (final RdmLineError le : oTableResult.getLineErrors()) {
            final RdmLineError cle = lineErrors.get(le.getLineNo());

            if (cle == null) {
                lineErrors.put(le.getLineNo(), le);
            } else {
                lineErrors.put(cle.getLineNo(), new RdmLineError(cle.getLineNo(), cle.getMsg() + " " + le.getMsg()));
            }
        }


        countImported = oTableResult.countImported;
    }


    /**
     * Unlike merge, this replaces any earlier message for the same line instead of joining them.
     */
    public void addParseError(final int lineNo, final String msg) {
        lineErrors.put(lineNo, new RdmLineError(lineNo, msg));
    }

    public Collection<RdmLineError> getLineErrors() {
        return lineErrors.values();
    }



    public Collection<String> getErrors() {
        return errors;
    }



    public void appendWarning(final String warning) {
        if (warning != null) {
            getWarnings().add(warning);
        }
    }

    public void appendError(final String error) {
        if (error != null) {
            errors.add(error);
        }
    }

    public boolean isError() {
        // Parse errors do not count here; only general errors or an exception recorded by the base
        // result make this true.
        return errors.size() > 0 || threwException();
    }

    public boolean isWarning() {
        // Line errors are reported through this flag, so a result with parse errors alone is a
        // warning, not an error.
        return warnings.size() > 0 || lineErrors.size() > 0;
    }

    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (final String error : errors) {
            b.append("Error:'").append(error).append("' ");
        }

        for (final String warning : getWarnings()) {
            b.append("Warning:'").append(warning).append("' ");
        }

        // Only the first 100 line errors are printed; with 150 of them the output holds 100 lines
        // followed by a single "...".
        int i = 0;
        for (final RdmLineError le : lineErrors.values()) {
            if (i < 100) {
                b.append(le).append("\n");
            } else if (i == 100) {
                b.append("...");
            }
            i++;
        }

        return b.toString();
    }


    public String[] getErrorsArray() {
        return getErrors().toArray(new String[] {});
    }

    public String[] getWarningsArray() {
        return getWarnings().toArray(new String[] {});
    }

}
