// Stand-in of the plan engine's IUrlResourceSupport: the named URL resources (address plus
// authentication) a model defines. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

/**
 * Named URL resources of a model.
 */
public interface IUrlResourceSupport {

    /**
     * @return the resource of that name, or null when there is none
     */
    IUrlResource getUrlByName(String name);
}
