/*
 * Unchecked exception type, an IllegalArgumentException subclass, that carries only a message
 * string.
 */
package com.garnolor.rdm.manager.data;

public class RdmDeserializeException extends IllegalArgumentException {

    private static final long serialVersionUID = 8612379163444507694L;

    public RdmDeserializeException(String msg) {
        super(msg);
    }

}
