package com.garnolor.rdm.dblayer.persistence.sql;

import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlValueAdapter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SQL text as it goes to JDBC. Compiled expressions (IRdmStatements.compile) return text, so
 * their values travel inside it as marked parameters: a '?' followed by a comment that carries
 * the value, e.g. ?&#47;*rdmv:S:SmFuZQ*&#47;. parse turns every marked '?' into a plain one and
 * keeps its value; the other '?'s take the caller's parameters in order.
 */
public final class RdmSqlText {
    private static final String VALUE_MARK = "/*rdmv:";
    private static final String PLACEHOLDER_MARK = "/*rdmp:";

    private final String sql;

    /**
     * One entry per '?' of sql: an Integer (0-based index into the caller's parameters) or the
     * RdmSelectParameter carried by a marker.
     */
    private final List<Object> slots;

    private final int callerParameterCount;

    private RdmSqlText(String sql, List<Object> slots, int callerParameterCount) {
        this.sql = sql;
        this.slots = slots;
        this.callerParameterCount = callerParameterCount;
    }

    /**
     * Reads the '?'s outside quotes and comments.
     */
    public static RdmSqlText parse(String text) {
        StringBuilder out = new StringBuilder(text.length());
        List<Object> slots = new ArrayList<>();
        int callerIndex = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (text.charAt(end) == c) {
                        if (end + 1 < n && text.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end + 1, n);
                out.append(text, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(text, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(text, i, end);
                i = end;
            } else if (c == '?') {
                out.append('?');
                i++;
                if (text.startsWith(VALUE_MARK, i)) {
                    int end = text.indexOf("*/", i);
                    slots.add(decodeValue(text.substring(i + VALUE_MARK.length(), end)));
                    i = end + 2;
                } else if (text.startsWith(PLACEHOLDER_MARK, i)) {
                    throw new IllegalStateException("Placeholder $" + placeholderNameOf(text.substring(i)) + "$ has no value.");
                } else {
                    slots.add(Integer.valueOf(callerIndex++));
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return new RdmSqlText(out.toString(), slots, callerIndex);
    }

    public String getSql() {
        return sql;
    }

    /**
     * Number of plain '?'s, i.e. of parameters the caller must give.
     */
    public int getCallerParameterCount() {
        return callerParameterCount;
    }

    /**
     * All parameters in the order of the '?'s of getSql. A missing caller parameter is bound as
     * an untyped null.
     */
    public List<RdmSelectParameter> merge(Collection<RdmSelectParameter> callerParameters) {
        List<RdmSelectParameter> caller = callerParameters == null ? new ArrayList<>() : new ArrayList<>(callerParameters);
        List<RdmSelectParameter> result = new ArrayList<>(slots.size());
        for (Object slot : slots) {
            if (slot instanceof Integer) {
                int index = (Integer) slot;
                result.add(index < caller.size() ? caller.get(index) : new RdmSelectParameter(null, null));
            } else {
                result.add((RdmSelectParameter) slot);
            }
        }
        return result;
    }

    /**
     * Binds the parameters from JDBC index firstIndex on; a parameter of RdmAdaptedParameter is
     * bound through its adapter.
     */
    public static int bind(PreparedStatement ps, int firstIndex, Collection<RdmSelectParameter> parameters,
            IRdmDataSource.IRdmAccessStrategyOverrider overrider) throws SQLException {
        int index = firstIndex;
        for (RdmSelectParameter p : parameters) {
            IRdmSqlValueAdapter adapter = p instanceof RdmAdaptedParameter ? ((RdmAdaptedParameter) p).getAdapter()
                    : IRdmSqlValueAdapter.DEFAULT_VALUE_ADAPTER;
            if (p.getType() == null) {
                if (p.getValue() == null) {
                    ps.setNull(index, Types.NULL);
                } else {
                    ps.setObject(index, toJdbc(p.getValue()));
                }
            } else {
                adapter.toSqlStatement(index, ps, p.getType(), adapt(p.getType(), p.getType().normalizeValue(p.getValue())), overrider);
            }
            index++;
        }
        return index;
    }

    /**
     * Gives the value the class the type's access strategy binds: case-capable strings for the
     * case-capable types, plain strings and the exact number class otherwise.
     */
    public static Object adapt(RdmColumnType type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
        case CASE_SENSITIVE_STRING:
        case CASE_INSENSITIVE_STRING:
            return value instanceof CaseCapableString ? value : new CaseCapableString(value.toString(), type == RdmColumnType.CASE_INSENSITIVE_STRING);
        case INTEGER:
            return value instanceof Number && !(value instanceof Integer) ? Integer.valueOf(((Number) value).intValue()) : value;
        case LONG_INTEGER:
            return value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : value;
        case FLOAT:
            return value instanceof Number && !(value instanceof Double) ? Double.valueOf(((Number) value).doubleValue()) : value;
        default:
            return value instanceof CaseCapableString ? ((CaseCapableString) value).getCanonicalValue() : value;
        }
    }

    private static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof CaseCapableString) {
            return ((CaseCapableString) value).getCanonicalValue();
        }
        return value;
    }

    /**
     * A '?' that carries the value (null stays an untyped null).
     */
    public static String marker(Object value) {
        String kind;
        String payload;
        if (value == null) {
            kind = "Z";
            payload = "";
        } else if (value instanceof Integer) {
            kind = "I";
            payload = value.toString();
        } else if (value instanceof Long) {
            kind = "L";
            payload = value.toString();
        } else if (value instanceof BigInteger) {
            kind = "N";
            payload = value.toString();
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            kind = "F";
            payload = value.toString();
        } else if (value instanceof Boolean) {
            kind = "B";
            payload = value.toString();
        } else if (value instanceof LocalDate) {
            kind = "T";
            payload = value.toString();
        } else if (value instanceof Date) {
            kind = "D";
            payload = Long.toString(((Date) value).getTime());
        } else {
            String s = value instanceof CaseCapableString ? ((CaseCapableString) value).getCanonicalValue() : value.toString();
            kind = "S";
            payload = Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
        }
        return "?" + VALUE_MARK + kind + ":" + payload + "*/";
    }

    /**
     * A '?' standing for the placeholder $name$ of a native expression; RdmFilterDefinition
     * replaces it by the expression given for the name.
     */
    public static String placeholderMarker(String name) {
        return "?" + PLACEHOLDER_MARK + Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "*/";
    }

    /**
     * The name of the placeholder marker at the start of text (which begins after the '?').
     */
    public static String placeholderNameOf(String text) {
        int end = text.indexOf("*/");
        return new String(Base64.getUrlDecoder().decode(text.substring(PLACEHOLDER_MARK.length(), end)), StandardCharsets.UTF_8);
    }

    public static boolean startsWithPlaceholder(String text, int index) {
        return text.startsWith("?" + PLACEHOLDER_MARK, index);
    }

    private static RdmSelectParameter decodeValue(String s) {
        int colon = s.indexOf(':');
        String kind = s.substring(0, colon);
        String payload = s.substring(colon + 1);
        switch (kind) {
        case "Z":
            return new RdmSelectParameter(null, null);
        case "I":
            return new RdmSelectParameter(RdmColumnType.INTEGER, Integer.valueOf(payload));
        case "L":
            return new RdmSelectParameter(RdmColumnType.LONG_INTEGER, Long.valueOf(payload));
        case "N":
            return new RdmSelectParameter(RdmColumnType.BIG_INTEGER, new BigInteger(payload));
        case "F":
            return new RdmSelectParameter(RdmColumnType.FLOAT, Double.valueOf(payload));
        case "B":
            return new RdmSelectParameter(RdmColumnType.BOOLEAN, Boolean.valueOf(payload));
        case "T":
            return new RdmSelectParameter(RdmColumnType.DATE, LocalDate.parse(payload));
        case "D":
            return new RdmSelectParameter(RdmColumnType.DATETIME, new Date(Long.parseLong(payload)));
        default:
            return new RdmSelectParameter(RdmColumnType.STRING,
                    new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        }
    }

    /**
     * A parameter bound by an adapter of its own (e.g. an operator that wraps the value).
     */
    public static class RdmAdaptedParameter extends RdmSelectParameter {
        private final IRdmSqlValueAdapter adapter;

        public RdmAdaptedParameter(RdmColumnType type, Object value, IRdmSqlValueAdapter adapter) {
            super(type, value);
            this.adapter = adapter;
        }

        public IRdmSqlValueAdapter getAdapter() {
            return adapter;
        }
    }
}
