/*
 * Read-only column of a data set that takes its name, label, format, type, description and source
 * name from a column config, paired with a value presenter config supplied separately. Display
 * mode, client validation parameters and the system flag are fixed and not read from the config.
 * Serializers come from the configured column type. Both value-filling methods throw, so saved
 * fields cannot be filled with natural-column values through this class.
 */
package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetColumnConfig;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmSaveField;

import java.util.Map;

public class RdmDataSetColumn implements IRdmDataSetColumn  {

    private final RdmDataSetColumnConfig columnConfig;

    /**
     * Kept apart from the config and returned as is by getValuePresenter; the constructor does not
     * check it, so it is whatever the caller passed, null included.
     */
    private final IRdmValuePresenterConfig valuePresenterConfig;

    public RdmDataSetColumn(
        RdmDataSetColumnConfig columnConfig,
        IRdmValuePresenterConfig valuePresenterConfig) {
        this.columnConfig = columnConfig;
        this.valuePresenterConfig = valuePresenterConfig;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return columnConfig.getName();
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        return columnConfig.getLabel();
    }

    /** {@inheritDoc} */
    @Override
    public String getFormat() {
        return this.columnConfig.getFormat();
    }

    /** {@inheritDoc} */
    @Override
    public IRdmValuePresenterConfig getValuePresenter() {
        return valuePresenterConfig;
    }

    /** {@inheritDoc} */
    @Override
    public RdmColumnType getType() {
        return columnConfig.getType();
    }
    
    public String getDescription() {
        return columnConfig.getDescription();
    }

    /** {@inheritDoc} */
    @Override
    public RdmDisplayMode getDisplayMode() {
        // Every column of this class reports NORMAL, whatever its config holds.
        return RdmDisplayMode.NORMAL;
    }

    /** {@inheritDoc} */
    @Override
    public IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters() {
        // A new parameter object from the no-argument constructor is built on each call, so
        // changes one caller makes to it are not seen by later calls.
        return new IRdmColumnValidator.RdmClientValidatorParameters();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSystem() {
        // Never a system column, whatever the config says.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void fillValues(RdmSaveField field, Map<IRdmTableNaturalColumn, Object> row) {
        // Both fillValues overloads throw IllegalStateException on any call, so code that writes
        // saved fields must not be handed this column class.
        throw new IllegalStateException("Internal error.");
    }

    /** {@inheritDoc} */
    @Override
    public void fillValues(RdmSaveField field, RdmNaturalColumnsValuesContainer row) {
        throw new IllegalStateException("Internal error.");
    }

    /** {@inheritDoc} */
    @Override
    public IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format) {
        // Delegates to the column type only, so getFormat is not used here: two columns of the
        // same type with different format strings get serializers from the same type call.
        return columnConfig.getType().getSerializer(type, format);
    }

    public String getSourceName() {
        return columnConfig.getSourceName();
    }
}
