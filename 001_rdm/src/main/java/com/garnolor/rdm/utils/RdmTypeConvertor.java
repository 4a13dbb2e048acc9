/*
 * Maps an RDM column type to the matching control value type. Null input returns null, and a type
 * with no mapping throws IllegalStateException.
 */
package com.garnolor.rdm.utils;

import com.garnolor.mdm.shared.codec.ControlValueType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

public class RdmTypeConvertor {  
  public static ControlValueType toControlValueType(RdmColumnType type){
    if (type == null) {
      return null;
    }
    switch (type) {
      case BOOLEAN:
        return ControlValueType.BOOLEAN;
      case DATETIME:
        return ControlValueType.DATETIME;
      case INTEGER:
        return ControlValueType.INTEGER;
      case BIG_INTEGER:
        return ControlValueType.BIG_INTEGER;
      case LONG_INTEGER:
        return ControlValueType.LONG;
      case FLOAT:
        // FLOAT is carried as BIG_DECIMAL, not as a floating-point type.
        return ControlValueType.BIG_DECIMAL;
      case CASE_SENSITIVE_STRING:
      // All string-like column types and both reference-list types become STRING.
      case CASE_INSENSITIVE_STRING:
      case STRING:
      case LONGTEXT:
      case MNREFERENCES:
        case IDS_MNREFERENCES:
      {
        return ControlValueType.STRING;
      }
      // Any column type not listed above fails here instead of falling back to a default.
      default:
    	  throw new IllegalStateException("Cannot convert RdmColumnType's '"+type+"' to control value type");
    }
  }
}
