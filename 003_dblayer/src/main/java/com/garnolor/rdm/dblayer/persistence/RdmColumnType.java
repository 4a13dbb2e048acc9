/*
 * Maps each column type to a Java value class, an optional size and a JDBC read/write strategy,
 * and supplies text serializers for two exchange styles. Constants built from a
 * PersistenceColumnType take their class and strategy from it. Constants built from a bare class
 * override getAccessStrategy and return one of the static strategy instances below, which convert
 * between JDBC strings or dates and CaseCapableString, RdmMNReferencesType or LocalDate. The
 * numeric constants also support increment arithmetic and conversion to Long or Double.
 * getSerializer hands out a shared static serializer, or builds a new one per call for dates and
 * case-capable strings.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;
import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.serialize.StringSerializerFactory;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.parse.SchemaType;
import com.garnolor.mdm.shared.codec.ITypedValueCodec;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.function.Function;

/**
 * List of all column types supported by RDM.
 *
 */
public enum RdmColumnType {
    /**
     * Read back as CaseCapableString flagged case-sensitive; persistenceType stays null, so
     * normalizeValue never maps "" to null for it.
     */
    CASE_SENSITIVE_STRING(String.class) {
        @Override
        public IJdbcIOStrategy getAccessStrategy() {
            return CASE_SENSITIVE_STRING_ACCESS_STRATEGY;
        }
    },

    CASE_INSENSITIVE_STRING(String.class) {
        @Override
        public IJdbcIOStrategy getAccessStrategy() {
            return CASE_INSENSITIVE_STRING_ACCESS_STRATEGY;
        }
    },

    /**
     * Takes its class and JDBC strategy from the matching PersistenceColumnType.
     */
    STRING( PersistenceColumnType.STRING, null),

    INTEGER( PersistenceColumnType.INTEGER, null),

    LONG_INTEGER( PersistenceColumnType.LONG_INTEGER, null),

    DATETIME( PersistenceColumnType.DATETIME, null),

    DATE(LocalDate.class) {
        @Override
        public IJdbcIOStrategy getAccessStrategy() {
            return DATE_ACCESS_STRATEGY;
        }
    },

    BOOLEAN( PersistenceColumnType.BOOLEAN, null),

    /**
     * Stored like STRING but is the only constant with a non-null size, -1, as returned by
     * getTypeSize.
     */
    LONGTEXT( PersistenceColumnType.STRING, Integer.valueOf(-1)),

    BIG_INTEGER( PersistenceColumnType.BIG_INTEGER, null),

    /**
     * Kept as a plain string; unlike IDS_MNREFERENCES, it is never parsed into ids.
     */
    MNREFERENCES( PersistenceColumnType.STRING, null),

    /**
     * Stored as a ';'-joined id string and read back as RdmMNReferencesType through
     * MN_ACCESS_STRATEGY.
     */
    IDS_MNREFERENCES(String.class) {
        @Override
        public IJdbcIOStrategy getAccessStrategy() {
            return MN_ACCESS_STRATEGY;
        }
    },

    FLOAT( PersistenceColumnType.FLOAT, null),

    BLOB( PersistenceColumnType.BLOB, null);
    /**
     * Exactly one of typeClass and persistenceType is non-null, depending on which constructor
     * built the constant.
     */
    private final Class<?> typeClass;
    private final Integer typeSize;
    private final PersistenceColumnType persistenceType;

    /**
     * These statics are initialized after the constants, but the constant bodies read them only
     * when getAccessStrategy is called, so they are set by then.
     */
    private static RdmMNReferencesTypeAccessStrategy  MN_ACCESS_STRATEGY = new RdmMNReferencesTypeAccessStrategy();
    private static RdmStringTypeAccessStrategy CASE_INSENSITIVE_STRING_ACCESS_STRATEGY = new RdmStringTypeAccessStrategy(false);
    private static RdmStringTypeAccessStrategy CASE_SENSITIVE_STRING_ACCESS_STRATEGY = new RdmStringTypeAccessStrategy(true);
    private static RdmDateTypeAccessStrategy DATE_ACCESS_STRATEGY = new RdmDateTypeAccessStrategy();

    private RdmColumnType(PersistenceColumnType persistenceType, Integer typeSize) {
        this.persistenceType = persistenceType;
        this.typeClass = null;
        this.typeSize = typeSize;
    }

    /**
     * Example: DATE gives LocalDate.class from typeClass, while INTEGER gives whatever
     * PersistenceColumnType.INTEGER reports.
     */
    public Class<?> getPersistenceType() {
        if (typeClass != null) {
            return typeClass;
        } else {
            return persistenceType.getTypeClass();
        }
    }

    public Integer getTypeSize() {
        return typeSize;
    }

    /**
     * Reached only by constants built with a PersistenceColumnType, because every class-built
     * constant overrides this method.
     */
    public IJdbcIOStrategy getAccessStrategy() {
        return persistenceType.getAccessStrategy();
    }

    private RdmColumnType(final Class<?> typeClass) {
        this.typeClass = typeClass;
        this.persistenceType = null;
        this.typeSize = null;
    }

    /**
     * Gets typeClass. Returns null for types backed by a {@link PersistenceColumnType}.
     *
     * @return value of typeClass
     */
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * Wraps the plain string strategy: JDBC sees a String, callers see a CaseCapableString. The
     * second CaseCapableString argument is true for the case-insensitive variant, which matches
     * createCaseCapableSerializer.
     */
    private static class RdmStringTypeAccessStrategy implements IJdbcIOStrategy {
        private final boolean caseSensitive;

        RdmStringTypeAccessStrategy(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }
        /**
         * Each instance fetches the delegate STRING strategy when it is constructed.
         */
        private final IJdbcIOStrategy stringjdbcStrategy = PersistenceColumnType.STRING.getAccessStrategy();

        @Override
        public int getSqlType() {
            return stringjdbcStrategy.getSqlType();
        }

        @Override
        public Object fromResultSet(int index, ResultSet rs) throws SQLException {
            final String stringObject = (String) stringjdbcStrategy.fromResultSet(index, rs);
            if (stringObject == null) {
                return null;
            }
            // A database NULL stays null instead of being wrapped.
            return new CaseCapableString(stringObject, !caseSensitive);
        }

        @Override
        public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
            // Writes the canonical value; any non-null value that is not a CaseCapableString fails
            // the cast.
            stringjdbcStrategy.toSqlStatement(index, value == null ? null : ((CaseCapableString) value).getCanonicalValue(), statement);
        }

        @Override
        public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
            final String stringObject = (String) stringjdbcStrategy.fromSqlStatement(index, statement);
            if (stringObject == null) {
                return null;
            }
            return new CaseCapableString(stringObject, !caseSensitive);
        }
    }

    /**
     * Stores a collection of ids in one string column, separated by ';'.
     */
    private static class RdmMNReferencesTypeAccessStrategy implements IJdbcIOStrategy {

        public int getSqlType() {
            return JdbcStringStrategy.INSTANCE.getSqlType();
        }

        public Object fromResultSet(final int index, final ResultSet rs) throws SQLException {
            return deserialize((String) JdbcStringStrategy.INSTANCE.fromResultSet(index, rs));
        }

        private Object deserialize(final String referencesStr) {
            // Both NULL and an empty column read as no references.
            if ("".equals(referencesStr) || referencesStr == null) {
                return null;
            }
            final Collection<Long> ids = new ArrayList<>();
            try {
                // Example: "3;17;42" gives [3, 17, 42], keeping order and duplicates. One
                // non-numeric part makes the whole result null rather than a partial list.
                for (final String idStr : StringUtil.split(referencesStr, ';')) {
                    ids.add(Long.parseLong(idStr));
                }
            } catch (final NumberFormatException e) {
                return null;
            }

            return new RdmMNReferencesType(ids);
        }

        public void toSqlStatement(final int index, final Object value, final PreparedStatement statement) throws SQLException {
            // Rejects any value that is neither null nor RdmMNReferencesType before anything is
            // bound.
            AssertUtil.assertTrue(value == null || value instanceof RdmMNReferencesType, "Internal error.");

            final String refsStr;
            if (value == null) {
                refsStr = null;
            } else {
                refsStr = serialize((RdmMNReferencesType) value);
            }
            JdbcStringStrategy.INSTANCE.toSqlStatement(index, refsStr, statement);
        }

        /**
         * Joins the ids with ';' and no trailing separator, e.g. [3, 17] gives "3;17". An empty
         * collection gives "", which deserialize turns back into null.
         */
        private String serialize(final RdmMNReferencesType references) {
            final StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (final Long id : references.getIds()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(';');
                }
                builder.append(id);
            }

            return builder.toString();
        }

        public Object fromSqlStatement(final int index, final CallableStatement statement) throws SQLException {
            return deserialize((String) JdbcStringStrategy.INSTANCE.fromSqlStatement(index, statement));
        }
    }

    /**
     * Binds and reads java.sql.Date with Types.DATE and converts to and from LocalDate.
     */
    private static class RdmDateTypeAccessStrategy implements IJdbcIOStrategy {
        public int getSqlType() {
            return Types.DATE;
        }

        public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
            final java.sql.Date date = statement.getDate(index);
            // wasNull is checked together with the null date, so a NULL column maps to null either
            // way.
            if (statement.wasNull() || date == null) {
                return null;
            } else
                return date.toLocalDate();
        }

        public void toSqlStatement(int index, Object value, PreparedStatement statement) throws SQLException {
            if (value == null) {
                statement.setNull(index, Types.DATE);
            } else {
                // The value must be a LocalDate; other types fail the cast.
                java.sql.Date date = java.sql.Date.valueOf((LocalDate) value);
                statement.setObject(index, date);
            }
        }

        public Object fromResultSet(int index, ResultSet rs) throws SQLException {
            java.sql.Date date = rs.getDate(index);
            if (rs.wasNull() || date == null) {
                return null;
            } else {
                return date.toLocalDate();
            }
        }
    }

    /**
     * Only constants backed by PersistenceColumnType.STRING (STRING, LONGTEXT, MNREFERENCES) turn
     * "" into null; all other values and constants pass through unchanged.
     */
    public Object normalizeValue(final Object value) {
        if (PersistenceColumnType.STRING.equals(persistenceType) && "".equals(value)) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Exactly these four constants accept next, sum and convertToDouble.
     */
    public boolean isNumber() {
        switch (this) {
            case BIG_INTEGER:
            case FLOAT:
            case INTEGER:
            case LONG_INTEGER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns null if the type is a different type than number.
     */
    public Number next(final Number value, Number increment) {

        // Non-numeric constants return null whatever the arguments are.
        if (!isNumber()) {
            return null;
        }

        // Both operands are first coerced to this constant's Java class, so the casts in sum hold.
        // Example: INTEGER.next(5L, 2) converts 5L to 5 and returns 7. A null value returns the
        // converted increment, and a null increment returns the converted value.
        increment = convertNumber(increment);

        final Number v = convertNumber(value);
        if (v == null) {
            return increment;
        } else if (increment == null) {
            return v;
        } else {
            return sum(v, increment);
        }
    }

    /**
     * Callers must pass operands already converted by convertNumber. Integer and Long additions
     * wrap on overflow, as Java arithmetic does.
     */
    private Number sum(final Number a, final Number b) {
        if (a == null || b == null) {
            return null;
        }
        switch (this) {
        case BIG_INTEGER: {
            final BigInteger ca = (BigInteger) a;
            final BigInteger cb = (BigInteger) b;
            return ca.add(cb);
        }
        case FLOAT: {
            final BigDecimal ca = (BigDecimal) a;
            final BigDecimal cb = (BigDecimal) b;
            return ca.add(cb);
        }
        case INTEGER: {
            final Integer ca = (Integer) a;
            final Integer cb = (Integer) b;
            return ca + cb;
        }
        case LONG_INTEGER: {
            final Long ca = (Long) a;
            final Long cb = (Long) b;
            return ca + cb;
        }
        default:
            return null;
        }
    }

    /**
     * null gives null. Only INTEGER and LONG_INTEGER are accepted, and the value must already be
     * of that constant's class; every other constant throws IllegalStateException.
     */
    public Long convertToLong(final Object value) {
        if (value == null) {
            return null;
        }
        switch (this) {
        case INTEGER: {
            Integer i = (Integer) value;
            return (long) i;
        }
        case LONG_INTEGER: {
            return (Long) value;
        }
        default:
            throw new IllegalStateException("Internal error.");
        }
    }

    /**
     * Accepts the four numeric constants, each expecting its own boxed class; any other constant
     * throws IllegalStateException.
     */
    public Double convertToDouble(final Object value) {
        if (value == null) {
            return null;
        }
        switch (this) {
        case BIG_INTEGER: {
            BigInteger i = (BigInteger) value;
            return i.doubleValue();
        }
        case FLOAT: {
            BigDecimal decimal = (BigDecimal) value;
            return decimal.doubleValue();
        }
        case INTEGER: {
            Integer integer = (Integer) value;
            return integer.doubleValue();
        }
        case LONG_INTEGER: {
            Long l = (Long) value;
            return l.doubleValue();
        }
        default:
            throw new IllegalStateException("Internal error.");
        }
    }

    /**
     * Coerces to the constant's class, narrowing as Java does. Example: BIG_INTEGER from Double
     * 2.7 gives 2 through longValue, FLOAT from Integer 3 gives BigDecimal.valueOf(3.0), and
     * INTEGER from a Long outside the int range keeps only its low 32 bits.
     */
    private Number convertNumber(final Number number) {
        if (number == null) {
            return null;
        }
        switch (this) {
        case BIG_INTEGER:
            if (number instanceof BigInteger) {
                return number;
            } else {
                return BigInteger.valueOf(number.longValue());
            }
        case FLOAT:
            if (number instanceof BigDecimal) {
                return number;
            } else {
                return BigDecimal.valueOf(number.doubleValue());
            }
        case INTEGER:
            if (number instanceof Integer) {
                return number;
            } else {
                return number.intValue();
            }
        case LONG_INTEGER:
            if (number instanceof Long) {
                return number;
            } else {
                return number.longValue();
            }
        default:
            return null;
        }
    }

    /**
     * A blank or null pattern uses the DateUtil US-date helpers. Any other pattern builds one
     * ThreadSafeSimpleDateFormat for both directions, where blank input decodes to null and parse
     * errors are rethrown as WrappingRuntimeException.
     */
    private static class DateCodec implements ITypedValueCodec<Date, String> {
        final Function<Date, String> serializer;
        final Function<String, Date> deserializer;

        private DateCodec(final String format) {
            if (StringUtil.trimToNull(format) == null) {
                serializer = DateUtil::formatUsDate;
                deserializer = DateUtil::parseUsDate;
            } else {
                final DateFormat dateFormat = new ThreadSafeSimpleDateFormat(format);
                deserializer = value -> {
                    if (StringUtil.trimToNull(value) == null) {
                        return null;
                    }
                    try {
                        return dateFormat.parse(value);
                    } catch (final ParseException e) {
                        throw new WrappingRuntimeException(e);
                    }
                };
                serializer = dateFormat::format;
            }
        }

        @Override
        public String encode(final Date value) {
            return serializer.apply(value);
        }

        @Override
        public Date decode(final String value) {
            return deserializer.apply(value);
        }
    }

    /**
     * Only a null pattern selects ISO_DATE; unlike DateCodec, a blank non-null pattern is passed
     * straight to ofPattern.
     */
    private static class LocalDateCodec implements ITypedValueCodec<LocalDate, String> {
        private final DateTimeFormatter formatter;

        public LocalDateCodec(final String dateFormat) {
            this.formatter = dateFormat != null ? DateTimeFormatter.ofPattern(dateFormat) : DateTimeFormatter.ISO_DATE;
        }

        @Override
        public String encode(LocalDate value) {
            if (value == null) {
                return null;
            } else {
                return value.format(formatter);
            }
        }

        @Override
        public LocalDate decode(String s) {
            // null and "" decode to null; unparsable text makes LocalDate.parse throw
            // DateTimeParseException.
            if (s == null || "".equals(s)) {
                return null;
            }
            return LocalDate.parse(s, formatter);
        }
    }

    /**
     * @param serializerType RDM rest service style
     */
    public IStringSerializer getSerializer(final RdmSerializerType serializerType, final SerializerFormat format) {
        // TXT selects the StringSerializerFactory-based serializers; any other serializerType,
        // including null, takes the schema-typed branch. format is read only for DATETIME and DATE
        // in the TXT branch, and a null format falls back to the codecs' default patterns.
        if (RdmSerializerType.TXT.equals(serializerType)) {
            switch (this) {
            case BIG_INTEGER:
                return BIG_INTEGER_SERIALIZER;
            case FLOAT:
                return FLOAT_SERIALIZER;
            case INTEGER:
                return INTEGER_SERIALIZER;
            case LONG_INTEGER:
                return LONG_SERIALIZER;
            case CASE_INSENSITIVE_STRING:
            case CASE_SENSITIVE_STRING:
                // Builds a new serializer on each call, with its case flag taken from this
                // constant.
                return createCaseCapableSerializer(this);
            case STRING:
            case LONGTEXT:
                return StringSerializerFactory.getSerializer(String.class);
            case IDS_MNREFERENCES:
                return IDS_MNREFERENCE_SERIALIZER;
            case BOOLEAN:
                return BOOLEAN_SERIALIZER;
            case DATETIME:
                // Built per call because the datetime pattern comes from the caller's format.
                return new IStringSerializer() {
                    final ITypedValueCodec<Date, String> codec = new DateCodec(format != null ? format.getDatetimeFormat() : null);
                    @Override
                    public Object deserialize(String input) {
                        return codec.decode(input);
                    }

                    @Override
                    public String serialize(Object object) {
                        return codec.encode((Date) object);
                    }
                };
            case DATE:
                return new IStringSerializer() {
                    final ITypedValueCodec<LocalDate, String> codec = new LocalDateCodec(format != null
                            ? format.getDateFormat() : null);
                    @Override
                    public Object deserialize(String input) {
                        return codec.decode(input);
                    }

                    @Override
                    public String serialize(Object object) {
                            return codec.encode((LocalDate) object);
                    }
                };
            // Plain string in both branches, like STRING.
            case MNREFERENCES:
                return StringSerializerFactory.getSerializer(String.class);
            default:
                throw new IllegalStateException("Unkown type '" + this + "'. Internal error.");
            }
        } else {
            // Schema-typed serializers, shared static instances except for the case-capable
            // strings.
            switch (this) {
            case BIG_INTEGER:
                return SOAP_BIG_INTEGER_SERIALIZER;
            case FLOAT:
                return SOAP_FLOAT_SERIALIZER;
            case INTEGER:
                return SOAP_INTEGER_SERIALIZER;
            case LONG_INTEGER:
                return SOAP_LONG_SERIALIZER;
            case CASE_INSENSITIVE_STRING:
            case CASE_SENSITIVE_STRING:
                return createCaseCapableSerializer(this);
            case STRING:
            case LONGTEXT:
                return SOAP_STRING_SERIALIZER;
            case IDS_MNREFERENCES:
                // Both branches use the same id serializer.
                return IDS_MNREFERENCE_SERIALIZER;
            case BOOLEAN:
                return SOAP_BOOLEAN_SERIALIZER;
            case DATETIME:
                return SOAP_DATETIME_SERIALIZER;
            case DATE:
                return SOAP_DATE_SERIALIZER;
            case MNREFERENCES:
                return SOAP_STRING_SERIALIZER;
            default:
                throw new IllegalStateException("Unkown type '" + this + "'. Internal error.");
            }
        }
    }

    /**
     * serialize writes the canonical value; deserialize maps null or "" to null and otherwise
     * wraps the input, flagged insensitive only for CASE_INSENSITIVE_STRING.
     */
    private static IStringSerializer createCaseCapableSerializer(final RdmColumnType type) {
        return new IStringSerializer() {
            @Override
            public String serialize(final Object object) {
                if (object == null) {
                    return null;
                }
                return ((CaseCapableString) object).getCanonicalValue();
            }

            @Override
            public Object deserialize(final String input) {
                if (input == null || "".equals(input)) {
                    return null;
                }
                return new CaseCapableString(input, CASE_INSENSITIVE_STRING.equals(type));
            }
        };
    }

    /**
     * Static fields initialize in textual order; createSerializer is a static method, so calling
     * it here works before the class declarations below.
     */
    private static final IStringSerializer SOAP_FLOAT_SERIALIZER = createSerializer(SchemaType.XSD_FLOAT);

    /**
     * Writes null as "" and reads "" as null, so an absent value survives a round trip through
     * text. Every other value, including null input to deserialize, goes to the delegate.
     */
    private static class NullAwareStringSerializer implements IStringSerializer {
        private final IStringSerializer delegate;

        NullAwareStringSerializer(final IStringSerializer delegate) {
            this.delegate = delegate;
        }

        @Override
        public String serialize(final Object object) {
            if (object == null) {
                return "";
            }
            return delegate.serialize(object);
        }

        @Override
        public Object deserialize(final String input) {
            if ("".equals(input)) {
                return null;
            }
            return delegate.deserialize(input);
        }
    }

    /**
     * Wraps a SchemaType in NullAwareStringSerializer; a ParseException from createInstance is
     * rethrown as an unchecked RuntimeException.
     */
    private static IStringSerializer createSerializer(final SchemaType type) {
        return new NullAwareStringSerializer(new IStringSerializer() {
            @Override
            public String serialize(final Object object) {
                return type.serializeToString(object);
            }

            @Override
            public Object deserialize(final String input) {
                try {
                    return type.createInstance(input);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static final IStringSerializer SOAP_BOOLEAN_SERIALIZER = createSerializer(SchemaType.XSD_BOOL);

    private static final IStringSerializer SOAP_DATETIME_SERIALIZER = createSerializer(SchemaType.XSD_DATETIME);

    private static final IStringSerializer SOAP_DATE_SERIALIZER = createSerializer(SchemaType.XSD_DATE);

    /**
     * Routes Long values through the XSD_LONG serializer as BigInteger and converts the parsed
     * BigInteger back with longValue. Values outside the long range keep only their low 64 bits.
     */
    private static final IStringSerializer SOAP_LONG_SERIALIZER = new IStringSerializer() {
        private final IStringSerializer bigIntegerSerializer = createSerializer(SchemaType.XSD_LONG);

        @Override
        public String serialize(final Object object) {
            final BigInteger convertedToLong = object == null ? null : BigInteger.valueOf((Long) object);
            return bigIntegerSerializer.serialize(convertedToLong);
        }

        @Override
        public Object deserialize(final String input) {
            final Object deserializedToBigInteger = bigIntegerSerializer.deserialize(input);
            if (deserializedToBigInteger == null) {
                return null;
            } else {
                return ((BigInteger) deserializedToBigInteger).longValue();
            }
        }
    };

    /**
     * BIG_INTEGER uses the same XSD_LONG schema type as LONG_INTEGER, but without conversion to
     * Long.
     */
    private static final IStringSerializer SOAP_BIG_INTEGER_SERIALIZER = createSerializer(SchemaType.XSD_LONG);

    private static final IStringSerializer SOAP_STRING_SERIALIZER = createSerializer(SchemaType.XSD_STRING);

    private static final IStringSerializer SOAP_INTEGER_SERIALIZER = createSerializer(SchemaType.XSD_INT);

    private static final IStringSerializer INTEGER_SERIALIZER = new NullAwareStringSerializer(
            StringSerializerFactory.getSerializer(Integer.class));

    private static final IStringSerializer BIG_INTEGER_SERIALIZER = new NullAwareStringSerializer(
            StringSerializerFactory.getSerializer(BigInteger.class));

    private static final IStringSerializer FLOAT_SERIALIZER = new NullAwareStringSerializer(
            StringSerializerFactory.getSerializer(BigDecimal.class));

    private static final IStringSerializer BOOLEAN_SERIALIZER = new NullAwareStringSerializer(
            StringSerializerFactory.getSerializer(Boolean.class));

    private static final IStringSerializer LONG_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory.getSerializer(Long.class));

    /**
     * Writes whatever the object's toString returns. Reading splits on ';' into a HashSet,
     * dropping duplicates and order, and silently skips non-numeric parts; e.g. "4;x;4;9" gives
     * {4, 9}. The JDBC strategy instead rejects the whole value when one part is non-numeric.
     */
    private static final IStringSerializer IDS_MNREFERENCE_SERIALIZER = new NullAwareStringSerializer(new IStringSerializer() {
        @Override
        public String serialize(final Object object) {
            return object.toString();
        }

        @Override
        public Object deserialize(final String input) {
            final Collection<Long> ids = new HashSet<>();

            for (final String id : input.split(";")) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (final NumberFormatException e) {
                    // ignore
                }
            }

            return new RdmMNReferencesType(ids);
        }
    });
    
    /**
     * LONGTEXT and IDS_MNREFERENCES return false here even though both are stored as strings.
     */
    public boolean isString() {
        switch (this) {
        case CASE_INSENSITIVE_STRING:
        case CASE_SENSITIVE_STRING:
        case STRING:
        case MNREFERENCES:
            return true;
        default:
            return false;
        }
    }
}
