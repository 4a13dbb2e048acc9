// Replacement for the dqc-commons library type com.garnolor.dqc.commons.serialize.StringSerializerFactory.
package com.garnolor.dqc.commons.serialize;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Text serializers for the plain value types: String, Integer, Long, Short, Byte, BigInteger,
 * BigDecimal, Double, Float, Boolean, Date and LocalDate. Null serializes to null and null
 * deserializes to null. Numbers use their toString form (BigDecimal the plain form), Boolean
 * "true"/"false", Date the local time "yyyy-MM-dd HH:mm:ss" (the RDM steps' wire form, their only
 * user) and LocalDate "yyyy-MM-dd".
 * Text that does not fit the type fails with IllegalArgumentException.
 */
public final class StringSerializerFactory {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Map<Class<?>, IStringSerializer> SERIALIZERS = new HashMap<>();

    static {
        register(String.class, s -> s, Object::toString);
        register(Integer.class, Integer::valueOf, Object::toString);
        register(Long.class, Long::valueOf, Object::toString);
        register(Short.class, Short::valueOf, Object::toString);
        register(Byte.class, Byte::valueOf, Object::toString);
        register(BigInteger.class, BigInteger::new, Object::toString);
        register(BigDecimal.class, BigDecimal::new, o -> ((BigDecimal) o).toPlainString());
        register(Double.class, Double::valueOf, Object::toString);
        register(Float.class, Float::valueOf, Object::toString);
        register(Boolean.class, StringSerializerFactory::parseBoolean, Object::toString);
        register(LocalDate.class, LocalDate::parse, Object::toString);
        register(Date.class, s -> Date.from(LocalDateTime.parse(s, DATE_TIME).atZone(ZoneId.systemDefault()).toInstant()),
                o -> DATE_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) o).getTime()), ZoneId.systemDefault())));
    }

    private StringSerializerFactory() {
    }

    private static Boolean parseBoolean(String s) {
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean: '" + s + "'");
    }

    private static void register(Class<?> type, Function<String, Object> reader, Function<Object, String> writer) {
        SERIALIZERS.put(type, new IStringSerializer() {
            @Override
            public String serialize(Object object) {
                return object == null ? null : writer.apply(object);
            }

            @Override
            public Object deserialize(String text) {
                if (text == null) {
                    return null;
                }
                try {
                    return reader.apply(text);
                } catch (DateTimeParseException e) {
                    throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": '" + text + "'", e);
                }
            }
        });
    }

    /**
     * @throws IllegalArgumentException for a type without serializer
     */
    public static IStringSerializer getSerializer(Class<?> type) {
        IStringSerializer s = SERIALIZERS.get(type);
        if (s == null) {
            throw new IllegalArgumentException("No string serializer for " + type);
        }
        return s;
    }
}
