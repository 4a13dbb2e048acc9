package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmSaveField;

import java.util.Map;

/**
 * Column in data set.
 *
 */
public interface IRdmDataSetColumn {
    
    /**
     * The column type selects the serializer that createSerializer returns in RdmDataSetColumn.
     */
    RdmColumnType getType();
    
    /**
     * RdmEntityBase.getColumn matches this name with exact, case-sensitive equality.
     */
    String getName();
    
    String getLabel();
    
    String getFormat();
    
    IRdmValuePresenterConfig getValuePresenter();

    /**
     * Api for column display/edit model description.
     *
     * @see RdmDisplayMode
     */
    RdmDisplayMode getDisplayMode();

    /**
     * Api for client side column validation.
     *
     * @see IRdmColumnValidator.RdmClientValidatorParameters
     */
    IRdmColumnValidator.RdmClientValidatorParameters getClientValidationParameters();
    
    /**
     * Returns true if column is system column.
     */
    boolean isSystem();
    
    /**
     * Copies this column's value from the field into the row map. Implementations may refuse:
     * RdmDataSetColumn always throws.
     */
    void fillValues(RdmSaveField field, Map<IRdmTableNaturalColumn, Object> row);

    /**
     * Creates serializer for column's type for given context and format.
     */
    IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format);
    
    /**
     * Same as the map-based overload, but fills a values container instead.
     */
    void fillValues(RdmSaveField field, RdmNaturalColumnsValuesContainer row);
}
