/*
 * Tests the export writers on rows from an in-memory result set. ExcelWriter writes a header row
 * and typed cells to an .xls workbook, which Apache POI reads back to check the values.
 * CsvExportDataProvider feeds a CsvWriter, and the tests check that its guard flag quotes
 * formula-like text in string columns only. Both writers reject columns whose label count does not
 * match.
 */
package com.garnolor.rdm.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.mdm.be.shared.sql.CSVUtils;

import java.io.StringWriter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

class ExportTest {

    /**
     * A column known only by its name. isString is true unless overridden, as the CSV test does
     * for its number column.
     */
    private static class Column implements IExportColumn {
        private final String name;

        Column(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isString() {
            return true;
        }
    }

    /** Rows held as maps from column name to value. */
    private static IExportResultSet resultSet(List<Map<String, Object>> rows) {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new IExportResultSet() {
            @Override
            @SuppressWarnings("unchecked")
            public <C extends IExportColumn> IExportRow<C> next() {
                if (!it.hasNext()) {
                    return null;
                }
                Map<String, Object> row = it.next();
                // The unchecked cast is needed because the anonymous row is an IExportRow of
                // IExportColumn, while the caller asks for its own column type C.
                return (IExportRow<C>) new IExportRow<IExportColumn>() {
                    public Object getValue(IExportColumn c) { return row.get(c.getName()); }
                    public Double getDouble(IExportColumn c) { return ((Number) getValue(c)).doubleValue(); }
                    public Date getDatetime(IExportColumn c) { return (Date) getValue(c); }
                    public LocalDate getDate(IExportColumn c) { return (LocalDate) getValue(c); }
                    public Boolean getBoolean(IExportColumn c) { return (Boolean) getValue(c); }
                    public String getString(IExportColumn c) { return (String) getValue(c); }
                    public boolean isEmpty(IExportColumn c) { return getValue(c) == null; }
                    public String serialize(IExportColumn c) { return String.valueOf(getValue(c)); }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    void writesHeaderAndTypedRowsWithFormulaGuard() throws Exception {
        Column name = new Column("NAME");
        Column amount = new Column("AMOUNT");
        Column valid = new Column("VALID");
        Column since = new Column("SINCE");
        Map<Column, ExcelWriter.ExcelColumnType> types = Map.of(name, ExcelWriter.ExcelColumnType.STRING,
                amount, ExcelWriter.ExcelColumnType.DOUBLE, valid, ExcelWriter.ExcelColumnType.BOOLEAN,
                since, ExcelWriter.ExcelColumnType.DATE);
        // Column types come from the map through types::get, so a column missing from the map
        // would get a null type.
        ExcelWriter writer = new ExcelWriter(new Column[] {name, amount, valid, since},
                new String[] {"Name", "Amount", "Valid", "Since"}, types::get);

        // A HashMap is used because Map.of rejects null values, and this row needs null amount and
        // date.
        Map<String, Object> second = new java.util.HashMap<>();
        second.put("NAME", "=SUM(A1:A9)");
        second.put("AMOUNT", null);
        second.put("VALID", false);
        second.put("SINCE", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The final true turns the formula guard on.
        writer.write(out, resultSet(List.of(
                Map.of("NAME", "Prague", "AMOUNT", 12.5, "VALID", true, "SINCE", LocalDate.of(2020, 3, 1)),
                second)), true);

        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            // One header row plus two data rows.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("Amount", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Prague", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(12.5, sheet.getRow(1).getCell(1).getNumericCellValue());
            assertEquals(true, sheet.getRow(1).getCell(2).getBooleanCellValue());
            // The date cell is read back as a date-time, and only its date part is compared.
            assertEquals(LocalDate.of(2020, 3, 1), sheet.getRow(1).getCell(3).getLocalDateTimeCellValue().toLocalDate());
            // The guard prefixes text starting with '=' with a quote, so the cell holds text, not
            // a formula.
            assertEquals("'=SUM(A1:A9)", sheet.getRow(2).getCell(0).getStringCellValue());
            // A null value in a double column leaves a blank cell instead of a zero.
            assertEquals(CellType.BLANK, sheet.getRow(2).getCell(1).getCellType());
        }
    }

    @Test
    void rejectsColumnsAndLabelsThatDoNotMatch() {
        Column[] columns = {new Column("A"), new Column("B")};
        // Two columns but one label are rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new ExcelWriter(columns, new String[] {"A"}, c -> ExcelWriter.ExcelColumnType.STRING));
        // Null columns and labels give an empty column array instead of an error.
        assertEquals(0, ExcelWriter.createExcelColumns(null, null, c -> null).length);
        assertThrows(IllegalArgumentException.class,
                () -> new ExcelWriter(new ExcelWriter.IExcelColumn[257]));
    }

    @Test
    void writesCsvWithFormulaGuardOnStringColumnsOnly() throws Exception {
        Column name = new Column("NAME");
        Column amount = new Column("AMOUNT") {
            @Override
            public boolean isString() {
                return false;
            }
        };
        List<Map<String, Object>> rows = List.of(Map.of("NAME", "=HYPERLINK(\"x\")", "AMOUNT", -5),
                Map.of("NAME", "plain", "AMOUNT", 3));
        CsvWriter csv = CSVUtils.createCSVWriter(true, "\n");

        StringWriter guarded = new StringWriter();
        // The final true turns the guard on for this provider.
        csv.write(new CsvExportDataProvider(resultSet(rows), new IExportColumn[] {name, amount},
                new String[] {"Name", "Amount"}, true), guarded);
        // The header plus two data rows, split on the writer's "\n" line ending.
        String[] lines = guarded.toString().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("Name") && lines[0].contains("Amount"));
        // The string column gets the quote; the number column keeps its leading minus.
        assertTrue(lines[1].contains("'=HYPERLINK(") && lines[1].endsWith(",-5"), lines[1]);
        assertTrue(lines[2].contains("plain"));

        StringWriter raw = new StringWriter();
        // resultSet(rows) is called again because the first result set's iterator is used up.
        csv.write(new CsvExportDataProvider(resultSet(rows), new IExportColumn[] {name, amount},
                new String[] {"Name", "Amount"}, false), raw);
        assertFalse(raw.toString().contains("'="));
        assertThrows(IllegalArgumentException.class,
                () -> new CsvExportDataProvider(resultSet(rows), new IExportColumn[] {name}, new String[0], true));
    }
}
