/*
 * Gathers per-table import results under one operation result, keyed by table name. Parts for the
 * same table can arrive more than once and are merged into one entry. The overall error and
 * warning flags are derived from all table entries plus a separate import-level error flag.
 */
package com.garnolor.rdm.manager.data.results;

import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.data.RdmLineError;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

public class RdmTablesImportResult extends RdmOperationsScheduler.RdmOperationResult {

    @Getter
    private String importErrorDescription;
    private boolean importError;

    /**
     * A HashMap, so the order of tables in getTablesResults and toString is unspecified.
     */
    private final Map<String, RdmTableImportResult> tablesResults = new HashMap<>();

    /**
     * Replaces any entry already held under the same name rather than merging.
     */
    public void addTableImportResult(final RdmTableImportResult result) {
        tablesResults.put(result.getName(), result);
    }

    public void addTableImportResult(final RdmImportResult importTableResult, final String tableName) {
        final RdmTableImportResult currentImportResult = tablesResults.get(tableName);

        if (currentImportResult == null) {
            // First part for this table: its errors, warnings, count and line errors are copied
            // into a new named table result.
            final RdmTableImportResult result = new RdmTableImportResult(
                    importTableResult.getErrors(),
                    importTableResult.getWarnings(),
                    tableName);
            
            result.setCountImported(importTableResult.getCountImported());

            for (final RdmLineError le : importTableResult.getLineErrors()) {
                result.addParseError(le.getLineNo(), le.getMsg());
            }

            tablesResults.put(tableName, result);
        } else {
            // Later parts are folded in through RdmImportResult.merge, which joins messages for
            // repeated line numbers.
            currentImportResult.merge(importTableResult);
        }
    }

    
    @Getter
    public static class RdmTableImportResult extends RdmImportResult {
        private final String name;
        
        public RdmTableImportResult(final String error, final String warning, final String name) {
            // A null error or warning becomes a null collection, which the base constructor skips,
            // so no null entry is stored.
            this(error == null? null : Collections.singletonList(error), 
                 warning == null? null : Collections.singletonList(warning), 
                 name);
        }
        
        public RdmTableImportResult(final String error, final String name) {
            this(error, null, name);
        }

        public RdmTableImportResult(final Collection<String> errors, final Collection<String> warnings, final String name) {
            super(errors, warnings);
            this.name = name;
        }

        public RdmTableImportResult(final String name) {
            // The casts pick the collection constructor; a bare null would match the String
            // overload too and would not compile.
            this((Collection<String>)null, (Collection<String>)null, name);
        }

        
    }
    
    public Collection<RdmTableImportResult> getTablesResults() {
        return tablesResults.values();
    }
    
    public boolean isWarning() {
        for (final RdmTableImportResult r : tablesResults.values()) {
            if (r.isWarning()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isError() {
        for (final RdmTableImportResult r : tablesResults.values()) {
            if (r.isError()) {
                return true;
            }
        }
        // With no table in error, the outcome rests on the import-level flag set by
        // setImportError; an exception recorded by the base result is not consulted here.
        return importError;
    }
    
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        
        // An exception takes precedence; otherwise only tables in error are printed, and the
        // import-level description is left out, so the text is empty when no table reports an
        // error.
        if (threwException()) {
            b.append(getExceptionStack());
        } else if (isError()) {
            for (final RdmTableImportResult r : tablesResults.values()) {
                if (r.isError()) {
                    b.append(r.toString());
                }
            }
        }
        
        return b.toString();
    }

    public RdmTableImportResult getTableResult(final String tableName) {
        return tablesResults.get(tableName);
    }

    public void setImportError(final boolean importError, final String importErrorDescription) {
        this.importErrorDescription = importErrorDescription;
        this.importError = importError;
    }
}
