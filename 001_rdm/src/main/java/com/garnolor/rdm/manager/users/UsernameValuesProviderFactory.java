/*
 * Registers a Spring bean that builds the username values provider, passing it the static
 * configuration's flag for whether usernames are compared case-insensitively.
 */
package com.garnolor.rdm.manager.users;

import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.staticconfig.RdmMainStaticConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UsernameValuesProviderFactory {
    
    @Bean
    public UsernameValuesProvider createProvider(RdmMainStaticConfig config) {
        return new UsernameValuesProvider(config.isUsernameCaseInsensitive());
    }
    
}
