package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.serialize.StringSerializerFactory;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Date;

/**
 * Lists the data types a step column may declare. Each one is tied to a runtime data type, a
 * string serializer and a rule for compatibility with runtime column types. These three mappings
 * are kept in separate places. For example, BIG_INTEGER carries the LONG runtime type,
 * LONG_INTEGER is serialized through BigInteger, and FLOAT is serialized through BigDecimal.
 */
public enum RdmStepDataType {
    STRING(RuntimeDataType.valueOf(DataTypeEnum.STRING)),
    INTEGER(RuntimeDataType.valueOf(DataTypeEnum.INTEGER)),
    LONG_INTEGER(RuntimeDataType.valueOf(DataTypeEnum.LONG)),
    DATETIME(RuntimeDataType.valueOf(DataTypeEnum.DATETIME)),
    DATE(RuntimeDataType.valueOf(DataTypeEnum.DAY)),
    BOOLEAN(RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN)),
    BIG_INTEGER(RuntimeDataType.valueOf(DataTypeEnum.LONG)),
    MNREFERENCES(RuntimeDataType.valueOf(DataTypeEnum.STRING)),
    FLOAT(RuntimeDataType.valueOf(DataTypeEnum.FLOAT));

    private final RuntimeDataType type;

    RdmStepDataType(RuntimeDataType type) {
        this.type = type;
    }

    /**
     * Every current constant has its own case, so the default branch is reached by none of them. A
     * constant added without a case here would throw IllegalStateException on its first use.
     */
    public IStringSerializer getSerializer() {
        switch (this) {
            case STRING:
                return StringSerializerFactory.getSerializer(String.class);
            case BOOLEAN:
                return StringSerializerFactory.getSerializer(Boolean.class);
            case DATETIME:
                return StringSerializerFactory.getSerializer(Date.class);
            case DATE:
                return StringSerializerFactory.getSerializer(LocalDate.class);
            case BIG_INTEGER:
                return StringSerializerFactory.getSerializer(BigInteger.class);
            case FLOAT:
                return StringSerializerFactory.getSerializer(BigDecimal.class);
            case INTEGER:
                return StringSerializerFactory.getSerializer(Integer.class);
            case LONG_INTEGER:
                return StringSerializerFactory.getSerializer(BigInteger.class);
            case MNREFERENCES:
                return StringSerializerFactory.getSerializer(String.class);
            default:
                throw new IllegalStateException("Internal error.");
        }
    }

    /**
     * Returns true only when this constant is the one paired with the runtime type's enum; for
     * example, INTEGER.isCompatible on a LONG type is false. BIG_INTEGER and MNREFERENCES appear
     * in no branch, so they are never compatible. A runtime enum outside the seven listed throws
     * IllegalStateException.
     */
    public boolean isCompatible(RuntimeDataType type) {
        switch (type.toEnum()) {
            case BOOLEAN:
                return equals(RdmStepDataType.BOOLEAN);
            case DATETIME:
                return equals(RdmStepDataType.DATETIME);
            case DAY:
                return equals(RdmStepDataType.DATE);
            case FLOAT:
                return equals(RdmStepDataType.FLOAT);
            case INTEGER:
                return equals(RdmStepDataType.INTEGER);
            case LONG:
                return equals(RdmStepDataType.LONG_INTEGER);
            case STRING:
                return equals(RdmStepDataType.STRING);
            default:
                throw new IllegalStateException("Internal error.");
        }
    }

    public RuntimeDataType getType() {
        return type;
    }
}
