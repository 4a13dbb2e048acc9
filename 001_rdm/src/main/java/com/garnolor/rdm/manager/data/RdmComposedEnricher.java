/*
 * Combines several enrichers into one. Every enricher receives the same original input map, not
 * the output of earlier enrichers. Their value maps are merged, with later enrichers overwriting
 * earlier keys, and their error texts are joined without a separator.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;

import java.util.HashMap;
import java.util.Map;

public class RdmComposedEnricher implements IRdmRecordEnricherConfig.IRdmEnricher {

    private final IRdmRecordEnricherConfig.IRdmEnricher[] enrichers;

    public RdmComposedEnricher(IRdmRecordEnricherConfig.IRdmEnricher[] enrichers) {
        this.enrichers = enrichers;
    }

    @Override
    public IRdmRecordEnricherConfig.IRdmEnricherResult enrich(Map<String, Object> col2ValuesOrig) throws RdmException {
        final Map<String, Object> col2Values = new HashMap<String, Object>();
        final StringBuilder error = new StringBuilder();
        for (IRdmRecordEnricherConfig.IRdmEnricher enricher : enrichers) {
            // Each enricher gets the unmodified input, so the enrichers cannot build on each
            // other's results.
            IRdmRecordEnricherConfig.IRdmEnricherResult r = enricher.enrich(col2ValuesOrig);
            // When two enrichers return the same key, the enricher later in the array wins.
            col2Values.putAll(r.getValues());
            if (r.getError() != null) {
                error.append(r.getError());
            }
        }
        return new IRdmRecordEnricherConfig.IRdmEnricherResult() {

            @Override
            public String getError() {
                // An error text that is empty or blank becomes null, so the result reports no
                // error when no enricher gave one.
                return StringUtil.trimToNull(error.toString());
            }

            @Override
            public Map<String, Object> getValues() {
                return col2Values;
            }
        };
    }

}
