/*
 * Adapts an event session description for auditing and attaches an operation name. It can work
 * without a session: then it supplies a username from the username provider and an empty remote
 * address.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.rdm.manager.UsernameValuesProvider;

public class RdmRequestSourceAdapter implements IEventSessionDescription {

    private final IEventSessionDescription sessionDescription;
    private final String operation;
    private final UsernameValuesProvider usernameValuesProvider;

    public RdmRequestSourceAdapter(IEventSessionDescription sessionDescription, String operation, UsernameValuesProvider usernameValuesProvider) {
        this.sessionDescription = sessionDescription;
        this.operation = operation;
        this.usernameValuesProvider = usernameValuesProvider;
    }

    @Override
    public String getUsername() {
        // With no session, the username is built from the provider called with an empty string.
        if(sessionDescription == null){
            return usernameValuesProvider.createUsername("").toString();
        }
        return sessionDescription.getUsername();
    }

    @Override
    public String getRemoteAddress() {
        // Gives an empty string, not null, when there is no session.
        if(sessionDescription == null){
            return "";
        }
        return sessionDescription.getRemoteAddress();
    }

    public String getOperation() {
        return operation;
    }
}
