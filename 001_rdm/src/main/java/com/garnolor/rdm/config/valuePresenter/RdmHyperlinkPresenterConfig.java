package com.garnolor.rdm.config.valuePresenter;

import com.garnolor.rdm.commons.shared.ValuePresenterIds;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Value presenter handled on the client as HYPERLINK_PRESENTER: the value is shown as a link. It
 * takes no parameters.
 */
public class RdmHyperlinkPresenterConfig implements IRdmValuePresenterConfig {

  private String name;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getClientPresenterId() {
    return ValuePresenterIds.HYPERLINK;
  }

  @Override
  public RdmColumnType getColumnType() {
    return null;
  }

  @Override
  public Map<String, String> getParameters() {
    return new HashMap<String, String>();
  }
}
