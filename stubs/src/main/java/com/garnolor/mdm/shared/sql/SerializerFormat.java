// Replacement for the mdm-shared library type com.garnolor.mdm.shared.sql.SerializerFormat.
package com.garnolor.mdm.shared.sql;

/**
 * Date and datetime patterns for serializing values; null means the serializer's default.
 */
public class SerializerFormat {

    private String datetimeFormat;

    private String dateFormat;

    public SerializerFormat datetimeFormat(String format) {
        this.datetimeFormat = format;
        return this;
    }

    public SerializerFormat dateFormat(String format) {
        this.dateFormat = format;
        return this;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
