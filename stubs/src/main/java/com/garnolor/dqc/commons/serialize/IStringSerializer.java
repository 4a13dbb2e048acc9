// Replacement for the dqc-commons library type com.garnolor.dqc.commons.serialize.IStringSerializer.
package com.garnolor.dqc.commons.serialize;

/**
 * Turns values of one type into text and back.
 */
public interface IStringSerializer {

    String serialize(Object object);

    Object deserialize(String text);
}
