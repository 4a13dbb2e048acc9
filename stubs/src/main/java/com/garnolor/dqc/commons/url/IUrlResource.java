// Replacement for the dqc-commons library type com.garnolor.dqc.commons.url.IUrlResource.
package com.garnolor.dqc.commons.url;

import java.net.MalformedURLException;

import com.garnolor.dqc.commons.auth.IAuthConfig;

/**
 * A URL with the authentication to call it with. Instances do not change: the modifying methods
 * give new resources.
 */
public interface IUrlResource {

    String getUrl();

    /**
     * @return a resource whose URL is this one with the suffix appended as is, with the same
     *         authentication
     */
    IUrlResource appendUrl(String suffix) throws MalformedURLException;

    /**
     * @return the authentication, or null for none
     */
    IAuthConfig getAuthConfig();

    /**
     * @return a resource with the same URL and the given authentication
     */
    IUrlResource changeAuthConfig(IAuthConfig authConfig);
}
