/*
 * Spring component holding static RDM settings. It has three flags injected from
 * garnolor.one.rdm.static-config properties and the users-provider configuration passed to the
 * constructor. The setters let code override the injected flags after the bean is created.
 * validate takes the static config file and a message storage.
 */
package com.garnolor.rdm.manager.config.staticconfig;

import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RdmMainStaticConfig {
    /**
     * The initialiser values are replaced when Spring injects the property values, so the
     * effective settings come from the property source and not from these literals.
     */
    @Value("${garnolor.one.rdm.static-config.username-case-insensitive}")
    private boolean usernameCaseInsensitive = false;

    @Value("${garnolor.one.rdm.static-config.use-watchdog}")
    private boolean useWatchDog = false;

    @Value("${garnolor.one.rdm.static-config.start-empty}")
    private boolean startEmpty = true;

    /**
     * Set once in the constructor and exposed through getUsersProvider; it has no setter.
     */
    private final IRdmUsersProviderConfig usersProviderConfig;


    public RdmMainStaticConfig(IRdmUsersProviderConfig usersProviderConfig) {
        this.usersProviderConfig = usersProviderConfig;
    }

    public void validate(File staticConfigFile, ServerMessageStorage context) {
    }
    
    public boolean isUsernameCaseInsensitive() {
        return usernameCaseInsensitive;
    }

    public void setUsernameCaseInsensitive(boolean usernameCaseInsensitive) {
        this.usernameCaseInsensitive = usernameCaseInsensitive;
    }

    public boolean isUseWatchDog() {
        return useWatchDog;
    }

    public void setUseWatchDog(boolean useWatchDog) {
        this.useWatchDog = useWatchDog;
    }

    public IRdmUsersProviderConfig getUsersProvider() {
        return usersProviderConfig;
    }

    public boolean isStartEmpty() {
        return startEmpty;
    }

    public void setStartEmpty(boolean startEmpty) {
        this.startEmpty = startEmpty;
    }
}
