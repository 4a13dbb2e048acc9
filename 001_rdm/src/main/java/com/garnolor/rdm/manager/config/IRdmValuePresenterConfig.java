/*
 * Describes a value presenter: its name, client presenter id, column type and string parameters.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.util.Map;

public interface IRdmValuePresenterConfig {
    
    String getName();
    
    String getClientPresenterId();
    
    RdmColumnType getColumnType();
    
    Map<String, String> getParameters();

}
