package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.RdmColumn;

import java.util.Map;

/**
 * Interface for record enricher configuration. It allows to create an enricher.
 * 
 */
public interface IRdmRecordEnricherConfig {
    
	/**
	 * Builds an IRdmEnricher for the given columns and token auth settings. Failure surfaces as
	 * RdmException.
	 */
	IRdmEnricher createValidator(RdmColumn[] columns, RdmTokenAuthConfig tokenAuthConfig) throws RdmException;

    /**
     * Interface for enricher. It allows to enrich record values.
     * 
     */
    public static interface IRdmEnricher {

    	/**
    	 * Return enriched values to be set on record or null and set error to be returned as warning if enricher failed.
    	 * 
    	 * @param values record values
    	 * @return enricher result
    	 * @throws RdmException if enrichment fails
    	 */
        public IRdmEnricherResult enrich(Map<String, Object> values) throws RdmException;
    }
    
    /**
     * Interface for enricher result.
     * 
     */
    public static interface IRdmEnricherResult {
        
        /**
         * Values to set on the record. Null when enrichment failed, in which case getError holds
         * the message.
         */
        public Map<String, Object> getValues();
        
        /**
         * Message returned as a warning when the enricher failed.
         */
        public String getError();
    }
}
