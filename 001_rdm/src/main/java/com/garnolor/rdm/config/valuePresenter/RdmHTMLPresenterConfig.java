/*
 * Value presenter config that tells the client to use HTML_PRESENTER, passing the template as the
 * only parameter under the key "template".
 */
package com.garnolor.rdm.config.valuePresenter;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;

import java.util.HashMap;
import java.util.Map;

public class RdmHTMLPresenterConfig implements IRdmValuePresenterConfig {

  private static final String PAR_KEY_TEMPLATE = "template";

  private String name;

  private String template;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getClientPresenterId() {
    return "HTML_PRESENTER";
  }

  @Override
  public RdmColumnType getColumnType() {
    // Returns no column type for this presenter.
    return null;
  }

  @Override
  public Map<String, String> getParameters() {
    // A new map is built on each call, so a caller changing it does not alter this config. A null
    // template is stored as a null value, which HashMap allows.
    Map<String, String> pars = new HashMap<String, String>();
    pars.put(PAR_KEY_TEMPLATE, template);
    return pars;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }
}
