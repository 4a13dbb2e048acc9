package com.garnolor.rdm.templates.server.types;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.mdm.shared.codec.ControlValueType;

/**
 * Resolves expression types from control value types
 *
 */
public interface IExpressionTypeResolver {

    /**
     * Throws IllegalArgumentException for a control type with no matching expression type.
     */
    DataTypeEnum toExpressionType(ControlValueType type) throws IllegalArgumentException;
}
