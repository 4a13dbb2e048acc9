// Replacement for the dqc-commons library's URL resource bean (com.garnolor.dqc.commons.url): a URL
// with the authentication to call it with.
package com.garnolor.dqc.commons.url;

import java.net.MalformedURLException;
import java.net.URL;

import com.garnolor.dqc.commons.auth.IAuthConfig;

/**
 * Immutable URL resource.
 */
public class UrlResource implements IUrlResource {

    private final String url;
    private final IAuthConfig authConfig;

    /**
     * @param authConfig the authentication, or null for none
     */
    public UrlResource(String url, IAuthConfig authConfig) {
        this.url = url;
        this.authConfig = authConfig;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * @throws MalformedURLException when the result is not a URL
     */
    @Override
    public IUrlResource appendUrl(String suffix) throws MalformedURLException {
        String appended = url + suffix;
        new URL(appended);
        return new UrlResource(appended, authConfig);
    }

    @Override
    public IAuthConfig getAuthConfig() {
        return authConfig;
    }

    @Override
    public IUrlResource changeAuthConfig(IAuthConfig authConfig) {
        return new UrlResource(url, authConfig);
    }

    @Override
    public String toString() {
        return url;
    }
}
