// Stand-in of the plan engine's IValidationContext: where a step's validation reports its
// messages. The engine itself is not part of this project.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

/**
 * Receives the messages of a validation.
 */
public interface IValidationContext {

    /**
     * @param key  message key
     * @param args message arguments
     * @param path property the message is about
     */
    void addMessage(Severity severity, String key, Object[] args, PathContext path);

    /**
     * @param path property the message is about, as PathContext.toString() prints it
     */
    void addMessage(Severity severity, String key, Object[] args, String path);

    /**
     * @return this context seen as the given kind of context, or null when it is not one
     */
    <T> T getAdapter(Class<T> adapterClass);

    IValidateContext getValidateContext();
}
