// Replacement for the dqc-commons library type com.garnolor.dqc.commons.serialize.ISerializer.
package com.garnolor.dqc.commons.serialize;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes objects of one type to a binary stream and reads them back (used by stores that spill
 * records to temporary files).
 *
 * @param <T> object type
 */
public interface ISerializer<T> {

    void serialize(T object, DataOutput out) throws IOException;

    T deserialize(DataInput in) throws IOException;
}
