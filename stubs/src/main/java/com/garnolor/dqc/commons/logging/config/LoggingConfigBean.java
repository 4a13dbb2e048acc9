// Replacement for the dqc-commons library type com.garnolor.dqc.commons.logging.config.LoggingConfigBean.
package com.garnolor.dqc.commons.logging.config;

/**
 * Logging configuration read from a configuration file through BeanUtil. It has no properties of
 * its own that the tree reads; the file is only checked to be readable XML.
 */
public class LoggingConfigBean {

    public LoggingConfigBean() {
    }
}
