package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;

/**
 * Exception thrown when desired operation (read, write, ...) is not allowed for given user.
 */
public class RdmSecurityException extends RdmException {

    /**
     * A fixed id keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = -7038270321877562853L;

    public RdmSecurityException(RdmMessageTO msgTO) {
        super(msgTO);
    }

}
