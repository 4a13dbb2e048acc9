// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat.
package com.garnolor.dqc.commons.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A DateFormat with a SimpleDateFormat pattern that may be shared between threads: every thread
 * formats and parses with its own SimpleDateFormat.
 */
public class ThreadSafeSimpleDateFormat extends DateFormat {

    private static final long serialVersionUID = 1L;

    private final String pattern;
    private final transient ThreadLocal<SimpleDateFormat> formats;

    public ThreadSafeSimpleDateFormat(String pattern) {
        this.pattern = pattern;
        this.formats = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
        // DateFormat's own methods read these fields.
        this.calendar = formats.get().getCalendar();
        this.numberFormat = formats.get().getNumberFormat();
    }

    public String toPattern() {
        return pattern;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formats.get().format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return formats.get().parse(source, pos);
    }
}
