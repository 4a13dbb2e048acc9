// Replacement for the dqc-io library type com.garnolor.dqc.io.commons.IOConsumer.
package com.garnolor.dqc.io.commons;

import java.io.IOException;

/**
 * A consumer that may fail with an IOException.
 *
 * @param <T> type of the consumed value
 */
@FunctionalInterface
public interface IOConsumer<T> {

    void accept(T value) throws IOException;
}
