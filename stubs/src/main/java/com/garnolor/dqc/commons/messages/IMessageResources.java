// Replacement for the dqc-commons library type com.garnolor.dqc.commons.messages.IMessageResources.
package com.garnolor.dqc.commons.messages;

/**
 * Texts of messages by key.
 */
public interface IMessageResources {

    /**
     * @return the text of the message with the arguments filled in (MessageFormat style, {0}...)
     */
    String getMessage(String key, Object... args);
}
