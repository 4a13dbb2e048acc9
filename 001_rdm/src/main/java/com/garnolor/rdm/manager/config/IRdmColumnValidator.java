package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;

import java.util.List;

/**
 * Interface for column validator.
 * 
 */
public interface IRdmColumnValidator {

    /**
     * Validates passed value.
     * 
     * @param value
     *            values to validate
     * @return validation messages
     */
    List<RdmMessageTO> validate(Object value);

    /**
     * Provides parameters for validator. This parameters can be accessible on
     * the client side.
     * 
     * @return client params
     */
    RdmClientValidatorParameters validatorParameters();
    
    
    /**
     * Parameters handed to the client side for a column validator. All fields are boxed and stay
     * null until set, except required.
     */
    public static class RdmClientValidatorParameters {

        /**
         * Stored as given; this holder does not compile or check the pattern.
         */
        private String regex;
        private Integer size;
        private Double max;
        private Double min;
        private String customMessage;
        private Integer precision;
        
        /**
         * Primitive, so it defaults to false when setRequired is never called.
         */
        private boolean required;
        
        /**
         * @return the regex
         */
        public String getRegex() {
            return regex;
        }

        /**
         * @param regex
         *            the regex to set
         */
        public void setRegex(String regex) {
            this.regex = regex;
        }

        /**
         * @return the size
         */
        public Integer getSize() {
            return size;
        }

        /**
         * @param size
         *            the size to set
         */
        public void setSize(Integer size) {
            this.size = size;
        }

        /**
         * @return the max
         */
        public Double getMax() {
            return max;
        }

        /**
         * @param max
         *            the max to set
         */
        public void setMax(Double max) {
            this.max = max;
        }

        /**
         * @return the min
         */
        public Double getMin() {
            return min;
        }

        /**
         * @param min
         *            the min to set
         */
        public void setMin(Double min) {
            this.min = min;
        }

        public String getCustomMessage() {
            return customMessage;
        }

        public void setCustomMessage(String customMessage) {
            this.customMessage = customMessage;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }
        
        /**
         * Boxed like size, so null means no precision was set.
         */
        public Integer getPrecision() { return precision; }

        public void setPrecision(Integer precision ) { this.precision = precision; }

    }

}
