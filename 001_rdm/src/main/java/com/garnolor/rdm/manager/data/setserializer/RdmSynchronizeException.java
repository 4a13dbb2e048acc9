/*
 * Lets an RdmException pass where checked exceptions cannot; the sole constructor makes it the
 * cause, which getRdmException casts back.
 */
package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.rdm.commons.exceptions.RdmException;

/** Unchecked wrapper for RDM exception. */
public class RdmSynchronizeException extends RuntimeException {  

    public RdmSynchronizeException(final RdmException e) {
        super(e);
    }
    
    public RdmException getRdmException() {
        return (RdmException) getCause();
    }
}
