/*
 * Describes one exported column and reads or formats its value from a result row. Each of the
 * three constructors builds the column from a different source: a generated column name, a natural
 * table column, or an IRdmColumn. getValue tries those sources in that order, and serialize turns
 * the value into text with the serializer fixed at construction. The typed getters, getColumnType,
 * isString and the SQL builder helpers all go through computeNaturalColumn, which prefers the
 * IRdmColumn's alias natural column over the stored natural column.
 */
package com.garnolor.rdm.manager.data.export;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.IRdmColumn;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

public class RdmExportColumn implements IRdmExportColumn
{
    private final RdmStepColumnType type;

    private final IRdmColumn column;

    /**
     * Set only by the generated-column constructor. When it is non-null it takes precedence in
     * getName and getValue.
     */
    private final IRdmSelect.RdmGeneratedColumnNames generatedColumnName;

    private final IStringSerializer serializer;

    private final SerializerFormat format;
    
    /**
     * Not final: setNaturalColumn can replace it later. It is ignored whenever column is set,
     * because computeNaturalColumn then uses column.getAliasNaturalColumn().
     */
    private IRdmTableNaturalColumn naturalColumn;

    /**
     * Generated-column form. The serializer comes from the caller and no natural column is set, so
     * computeNaturalColumn returns null until setNaturalColumn is called. getColumnType and
     * isString need that call first.
     */
    public RdmExportColumn(IRdmSelect.RdmGeneratedColumnNames generatedColumnName, RdmStepColumnType type, IStringSerializer serializer, SerializerFormat format)
    {
        super();
        this.generatedColumnName = generatedColumnName;
        this.type = type;
        this.column = null;
        this.naturalColumn = null;
        this.serializer = serializer;
        this.format = format;
    }

    /**
     * Natural-column form: the TXT serializer is created here from the column and format, and the
     * step column type is taken from the caller.
     */
    public RdmExportColumn(IRdmTableNaturalColumn column, RdmStepColumnType type, SerializerFormat format)
    {
        super();
        this.type = type;
        this.column = null;
        this.naturalColumn = column;
        this.serializer = column.createSerializer(RdmSerializerType.TXT, format);
        this.generatedColumnName = null;
        this.format = format;
    }
    
    @Override
    public RdmColumnType getColumnType()
    {
        return computeNaturalColumn().getType();
    }
    
    /**
     * Returns the IRdmColumn's alias natural column when one was given, otherwise the stored
     * natural column, which may be null in the generated-column form.
     */
    private IRdmTableNaturalColumn computeNaturalColumn() {
    	return column == null ? naturalColumn : column.getAliasNaturalColumn();
    }

    @Override
    public String getName()
    {
        if (generatedColumnName != null)
        {
            return generatedColumnName.name();
        }
        return computeNaturalColumn().getName();
    }

    /**
     * IRdmColumn form: the type is fixed to NORMAL. naturalColumn is filled from asNaturalColumn,
     * yet computeNaturalColumn returns the alias natural column instead.
     */
    public RdmExportColumn(IRdmColumn column, IRdmPersistenceLayer persistenceLayer, SerializerFormat format)
    {
        super();
        this.serializer = column.createSerializer(RdmSerializerType.TXT, format);
        this.column = column;
        this.naturalColumn = column.asNaturalColumn();
        this.type = RdmStepColumnType.NORMAL;
        this.generatedColumnName = null;
        this.format = format;
    }

    /**
     * Source order matters. A generated name wins, then the IRdmColumn builds a field from the
     * row, passing false and null as shown, and only then is the natural column read directly.
     */
    public Object getValue(IRdmRow row)
    {
        if (getGeneratedColumnName() != null)
        {
            return row.getValue(getGeneratedColumnName());
        }
        if (column != null)
        {
            return column.createField(row, false, null).getValue();
        }
        return row.getValue(computeNaturalColumn());
    }

    public String serialize(IRdmRow row)
    {
        Object value = getValue(row);

        // A null value is exported as an empty string and never reaches the serializer.
        if (value == null)
        {
            return "";
        }

        return this.serializer.serialize(value);
    }

    public boolean isString()
    {
        RdmColumnType type = computeNaturalColumn().getType();
        // MNREFERENCES counts as text alongside STRING. Every other column type returns false.
        return type.equals(RdmColumnType.STRING) || type.equals(RdmColumnType.MNREFERENCES);

    }

    public RdmStepColumnType getType()
    {
        return type;
    }

    public IRdmSelect.RdmGeneratedColumnNames getGeneratedColumnName()
    {
        return generatedColumnName;
    }
    
    public void setNaturalColumn(IRdmTableNaturalColumn column) {
    	this.naturalColumn = column;
    }

    public Double getDouble(IRdmRow row)
    {
        return row.getDouble(computeNaturalColumn());
    }

    public Date getDatetime(IRdmRow row)
    {
        return row.getDatetime(computeNaturalColumn());
    }

    public LocalDate getDate(IRdmRow row)
    {
        return row.getDate(computeNaturalColumn());
    }

    public String getString(IRdmRow row)
    {
        // Turns each bare LF into CRLF and leaves existing CRLF pairs alone, because the
        // lookbehind skips any \n already preceded by \r. For example, "a\nb\r\nc" becomes
        // "a\r\nb\r\nc". The row must return a non-null string here.
        return row.getString(computeNaturalColumn()).replaceAll("(?<!\r)\n", "\r\n");
    }

    public CaseCapableString getCaseCapableString(IRdmRow row) {
    	return row.getCaseCapableString(computeNaturalColumn());
    }
    
    public Boolean getBoolean(IRdmRow row)
    {
        return row.getBoolean(computeNaturalColumn());
    }

    /**
     * Follows the same source order as getValue. Only a null value counts as empty, so an empty
     * string does not.
     */
    public boolean isEmpty(IRdmRow r)
    {
        return getValue(r) == null;
    }

    public void appendToSql(IRdmStatements.IRdmSqlSelectBuilder b)
    {
        b.append(computeNaturalColumn());
    }

    public void registerColumn(List<IRdmTableNaturalColumn> naturalColumns, IRdmStatements.IRdmSqlSelectBuilder b)
    {
        // Adds the column returned by the builder's registerColumn to the caller's list, not the
        // natural column that was passed in.
        naturalColumns.add(b.registerColumn(computeNaturalColumn()));
    }
}
