// Replacement for the dqc-io library type com.garnolor.dqc.io.parse.SchemaType; the XML Schema
// date and time forms are handled by the JDK's javax.xml.datatype.
package com.garnolor.dqc.io.parse;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * XML Schema simple types: values read from and written as their XML lexical forms.
 * <ul>
 * <li>XSD_STRING: String</li>
 * <li>XSD_INT: Integer</li>
 * <li>XSD_LONG: BigInteger (any integer number is written)</li>
 * <li>XSD_FLOAT: BigDecimal, read exactly from the decimal form (any number is written)</li>
 * <li>XSD_BOOL: Boolean ("true"/"false"/"1"/"0")</li>
 * <li>XSD_DATETIME: java.util.Date (a form without zone is read in the default zone; written
 * with the default zone's offset)</li>
 * <li>XSD_DATE: LocalDate (a java.util.Date is written as its day in the default zone)</li>
 * </ul>
 */
public enum SchemaType {
    XSD_STRING {
        @Override
        Object parse(String s) {
            return s;
        }

        @Override
        String format(Object o) {
            return o.toString();
        }
    },
    XSD_INT {
        @Override
        Object parse(String s) {
            return Integer.valueOf(s.trim());
        }

        @Override
        String format(Object o) {
            return String.valueOf(((Number) o).intValue());
        }
    },
    XSD_LONG {
        @Override
        Object parse(String s) {
            return new BigInteger(s.trim());
        }

        @Override
        String format(Object o) {
            if (o instanceof BigInteger) {
                return o.toString();
            }
            if (o instanceof BigDecimal) {
                return ((BigDecimal) o).toBigIntegerExact().toString();
            }
            return String.valueOf(((Number) o).longValue());
        }
    },
    XSD_FLOAT {
        @Override
        Object parse(String s) {
            String t = s.trim();
            switch (t) {
                case "INF":
                case "-INF":
                case "NaN":
                    throw new NumberFormatException("'" + t + "' has no decimal value");
                default:
                    return new BigDecimal(t);
            }
        }

        @Override
        String format(Object o) {
            if (o instanceof BigDecimal) {
                return ((BigDecimal) o).toPlainString();
            }
            if (o instanceof BigInteger) {
                return o.toString();
            }
            return new BigDecimal(o.toString()).toPlainString();
        }
    },
    XSD_BOOL {
        @Override
        Object parse(String s) {
            switch (s.trim()) {
                case "true":
                case "1":
                    return Boolean.TRUE;
                case "false":
                case "0":
                    return Boolean.FALSE;
                default:
                    throw new IllegalArgumentException("'" + s + "' is not an xsd:boolean");
            }
        }

        @Override
        String format(Object o) {
            return ((Boolean) o).toString();
        }
    },
    XSD_DATETIME {
        @Override
        Object parse(String s) {
            XMLGregorianCalendar c = factory().newXMLGregorianCalendar(s.trim());
            if (c.getXMLSchemaType() != DatatypeConstants.DATETIME) {
                throw new IllegalArgumentException("'" + s + "' is not an xsd:dateTime");
            }
            return c.toGregorianCalendar().getTime();
        }

        @Override
        String format(Object o) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime((Date) o);
            return factory().newXMLGregorianCalendar(c).toXMLFormat();
        }
    },
    XSD_DATE {
        @Override
        Object parse(String s) {
            XMLGregorianCalendar c = factory().newXMLGregorianCalendar(s.trim());
            if (c.getXMLSchemaType() != DatatypeConstants.DATE) {
                throw new IllegalArgumentException("'" + s + "' is not an xsd:date");
            }
            return LocalDate.of(c.getYear(), c.getMonth(), c.getDay());
        }

        @Override
        String format(Object o) {
            LocalDate d = o instanceof Date ? ((Date) o).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                    : (LocalDate) o;
            return d.toString();
        }
    };

    private static DatatypeFactory datatypeFactory;

    abstract Object parse(String s);

    abstract String format(Object o);

    /**
     * Reads a value from its lexical form.
     *
     * @return the value, null for null
     * @throws ParseException when the text is not of this type
     */
    public Object createInstance(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        try {
            return parse(text);
        } catch (RuntimeException e) {
            ParseException pe = new ParseException("Cannot read '" + text + "' as " + name() + ": " + e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * @return the value's lexical form, null for null
     * @throws ClassCastException when the value is of a class the type does not write
     */
    public String serializeToString(Object value) {
        return value == null ? null : format(value);
    }

    private static synchronized DatatypeFactory factory() {
        if (datatypeFactory == null) {
            try {
                datatypeFactory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        return datatypeFactory;
    }
}
