/*
 * Holds one result row as a map from column to raw value and converts values when they are asked
 * for. The typed getters accept the value in whatever form the access strategy produced it: the
 * target type itself, a Number, or text. getValue, and getLong, getInteger and getNumber, which
 * build on it, return null for a 0 in a column the context reports as a primary key; the other
 * getters read the map directly. Generated columns are found through a second map that points at
 * columns of the same value map.
 */
package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row read by RdmSelect: the value of every column, as its type's access strategy read it.
 */
public class RdmRow implements IRdmRow {
    private final IRdmSqlContext context;
    /**
     * Kept as passed in, not copied; getValues hands out this same map.
     */
    private final Map<IRdmTableNaturalColumn, Object> values;
    /**
     * May be null, in which case every lookup of a generated column yields null.
     */
    private final Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns;

    public RdmRow(IRdmSqlContext context, Map<IRdmTableNaturalColumn, Object> values,
            Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns) {
        this.context = context;
        this.values = values;
        this.generatedColumns = generatedColumns;
    }

    @Override
    public Map<IRdmTableNaturalColumn, Object> getValues() {
        return values;
    }

    /**
     * Keyed by column name.
     */
    @Override
    public Map<String, String> getSerializedValues(RdmSerializerType serializerType) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<IRdmTableNaturalColumn, Object> e : values.entrySet()) {
            // A serializer is chosen for each column's type, so every value is written in the form
            // of its own type; the LinkedHashMap keeps the value map's iteration order.
            IStringSerializer serializer = e.getKey().getType().getSerializer(serializerType, null);
            result.put(e.getKey().getName(), serializer.serialize(e.getValue()));
        }
        return result;
    }

    @Override
    public Object getValue(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        // e.g. a primary-key value of 0L or a BigDecimal zero reads as null, while 0 in any other
        // column stays 0.
        if (v instanceof Number && ((Number) v).longValue() == 0 && context.isPrimaryKey(natural)) {
            return null;
        }
        return v;
    }

    @Override
    public Object getValue(RdmGeneratedColumnNames generatedColumn) {
        IRdmTableNaturalColumn c = generatedColumns == null ? null : generatedColumns.get(generatedColumn);
        return c == null ? null : values.get(c);
    }

    @Override
    public Long getLong(IRdmTableNaturalColumn natural) {
        Object v = getValue(natural);
        if (v == null) {
            return null;
        }
        // Text is trimmed and parsed, e.g. " 42 " gives 42; text that does not parse throws
        // NumberFormatException.
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    @Override
    public Integer getInteger(IRdmTableNaturalColumn natural) {
        Object v = getValue(natural);
        if (v == null) {
            return null;
        }
        // intValue narrows the number, so a value above Integer.MAX_VALUE wraps around instead of
        // failing.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    @Override
    public Number getNumber(IRdmTableNaturalColumn natural) {
        Object v = getValue(natural);
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        // Text becomes a BigDecimal, which keeps its exact decimal digits.
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public Date getDatetime(IRdmTableNaturalColumn natural) {
        // Reads the raw value, so the primary-key zero rule does not apply here.
        Object v = values.get(natural);
        if (v instanceof LocalDate) {
            // A LocalDate becomes midnight of that day in the JVM's default time zone.
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        // A Date subclass is copied into a plain Date with the same millisecond time. Any other
        // type fails the cast below with ClassCastException.
        if (v instanceof Date && !(v.getClass() == Date.class)) {
            return new Date(((Date) v).getTime());
        }
        return (Date) v;
    }

    @Override
    public LocalDate getDate(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v instanceof Date) {
            return ((Date) v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return (LocalDate) v;
    }

    @Override
    public String getString(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v == null) {
            return null;
        }
        // A CaseCapableString is given as its canonical value rather than as its toString.
        return v instanceof CaseCapableString ? ((CaseCapableString) v).getCanonicalValue() : v.toString();
    }

    @Override
    public Double getDouble(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
    }

    @Override
    public Boolean getBoolean(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // e.g. 2 gives true and 0 gives false, judged by intValue.
            return Boolean.valueOf(((Number) v).intValue() != 0);
        }
        String s = v.toString().trim();
        // Only "1" or "true", in any letter case, count as true; for example "yes" and "0" both
        // give false.
        return Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
    }

    /**
     * Text values are read as ';'-separated ids.
     */
    @Override
    public RdmMNReferencesType getMNValue(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v == null || v instanceof RdmMNReferencesType) {
            return (RdmMNReferencesType) v;
        }
        String s = v.toString();
        // Empty text means there are no references.
        if (s.isEmpty()) {
            return null;
        }
        Collection<Long> ids = new ArrayList<>();
        // e.g. "3; 5;7" gives ids 3, 5 and 7; an empty piece, as in "3;;5", throws
        // NumberFormatException.
        for (String id : s.split(";")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return new RdmMNReferencesType(ids);
    }

    @Override
    public CaseCapableString getCaseCapableString(IRdmTableNaturalColumn natural) {
        Object v = values.get(natural);
        if (v == null || v instanceof CaseCapableString) {
            return (CaseCapableString) v;
        }
        // Plain text is wrapped; the second argument is false only for CASE_SENSITIVE_STRING
        // columns and true for every other type.
        return new CaseCapableString(v.toString(), natural.getType() != RdmColumnType.CASE_SENSITIVE_STRING);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
