// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IFieldValuePresenterConfig.
package com.garnolor.mdm.shared.data;

import java.util.Map;

/**
 * Which presenter the client uses for a field's value, and its parameters.
 */
public interface IFieldValuePresenterConfig {

    String getId();

    Map<String, String> getParameters();
}
