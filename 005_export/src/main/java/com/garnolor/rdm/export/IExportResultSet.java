/*
 * Defines a closable cursor over exported rows, with typed per-column accessors for each row.
 */
package com.garnolor.rdm.export;

import java.time.LocalDate;
import java.util.Date;

public interface IExportResultSet extends AutoCloseable {

    <C extends IExportColumn> IExportRow<C> next();
    void close();

    interface IExportRow<C extends IExportColumn> {

        Object getValue(C column);
        Double getDouble(C column);
        Date getDatetime(C column);
        LocalDate getDate(C column);
        Boolean getBoolean(C column);
        String getString(C column);
        boolean isEmpty(C column);
        String serialize(C column);
    }

}
