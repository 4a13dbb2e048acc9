/*
 * Declares the settings this node reads on top of the shared node properties: application identity
 * and URLs, model repository, license folder, context path, client credentials, and a separate
 * server URL with realm.
 */
package com.garnolor.rdm.main.configuration;

import com.garnolor.mdm.be.shared.IMdmNodeProperties;

public interface IRdmNodeProperties extends IMdmNodeProperties {

  String getApplicationId();

  String getModelRepo();

  String getApplicationUrl();

  String getLicenseFolder();

  String getContextPath();

  String getServerUrl();

  String getClientId();

  String getClientSecret();

  String getKeycloakServerUrl();

  String getKeycloakRealm();

}
