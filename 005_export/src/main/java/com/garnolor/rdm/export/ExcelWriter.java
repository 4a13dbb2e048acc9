/*
 * Writes export rows into a single-sheet XLS workbook and streams it to an OutputStream. Columns
 * are described by IExcelColumn, either supplied directly or built by createExcelColumns, which
 * pairs each export column with its label and a type chosen by a caller function. For each cell,
 * write asks the column for its type and reads the value through the matching typed getter. The
 * XLS limits of 256 columns and 65536 rows are enforced in the constructor and in the row loop.
 */
package com.garnolor.rdm.export;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Function;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelWriter {

	public enum ExcelColumnType {
		DOUBLE,
		STRING,
		BOOLEAN,
		DATETIME,
		DATE
	}

	public interface IExcelColumn {

		Double getDouble(IExportResultSet.IExportRow<IExportColumn> row);
		String getString(IExportResultSet.IExportRow<IExportColumn> row);
		Boolean getBoolean(IExportResultSet.IExportRow<IExportColumn> row);
		Date getDatetime(IExportResultSet.IExportRow<IExportColumn> row);
		LocalDate getDate(IExportResultSet.IExportRow<IExportColumn> row);

		ExcelColumnType getType();

		String getName();

		boolean isEmpty(IExportResultSet.IExportRow<IExportColumn> row);

	}

	/**
	 * Returned when both columns and labels are null, giving a writer whose rows have no cells.
	 */
	private static final IExcelColumn[] EMPTY_COLUMNS = new IExcelColumn[0];
	private static final String DATETIME_FMT = "d.m.yyyy hh:mm";
	private static final String DATE_FMT = "d.m.yyyy";
	/**
	 * Counts sheet rows with the header included: with a header, at most 65535 data rows are
	 * written, and further rows are dropped without error.
	 */
	private static final int MAX_ROWS_LIMIT = 65536;
	private static final int MAX_COLUMNS_LIMIT = 256;

	private final IExcelColumn[] columns;

	public ExcelWriter(IExcelColumn[] columns) {
		// Wider input throws at construction, before any workbook exists; a null array fails here
		// with NullPointerException.
		if (columns.length > MAX_COLUMNS_LIMIT) {
			throw new IllegalArgumentException("More columns than XLS limit - " + columns.length + "/"
					+ MAX_COLUMNS_LIMIT);
		}
		this.columns = columns;
	}

	public <C extends IExportColumn> ExcelWriter(C[] columns, String[] labels,
												 Function<? super C, ? extends ExcelColumnType> typesProvider) {
		this(createExcelColumns(columns, labels, typesProvider));
	}

	public static <C extends IExportColumn> IExcelColumn[] createExcelColumns(C[] columns, String[] labels,
																			  Function<? super C, ? extends ExcelColumnType> typesProvider) {
		// Both null gives no columns; exactly one null or differing lengths throws, because column
		// i is paired with label i.
		if (columns == null && labels == null) {
			return EMPTY_COLUMNS;
		} else if (columns == null || labels == null || columns.length != labels.length) {
			throw new IllegalArgumentException("Invalid parameters, columns : " + Arrays.toString(columns) + ", labels: " + Arrays.toString(labels));
		}
		IExcelColumn[] excelColumns = new IExcelColumn[columns.length];
		for (int i = 0; i < excelColumns.length; i++) {
			final C exportColumn = columns[i];
			final String label = labels[i];

			excelColumns[i] = new IExcelColumn() {
				@Override
				public ExcelColumnType getType() {
					// The type is recomputed on every call, so write invokes typesProvider once
					// per non-empty cell.
					return typesProvider.apply(exportColumn);
				}

				@Override
				public String getString(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.getString(exportColumn);
				}

				@Override
				public String getName() {
					return label;
				}

				@Override
				public Double getDouble(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.getDouble(exportColumn);
				}

				@Override
				public Date getDatetime(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.getDatetime(exportColumn);
				}

				@Override
				public LocalDate getDate(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.getDate(exportColumn);
				}

				@Override
				public Boolean getBoolean(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.getBoolean(exportColumn);
				}

				@Override
				public boolean isEmpty(IExportResultSet.IExportRow<IExportColumn> row) {
					return row.isEmpty(exportColumn);
				}
			};
		}
		return excelColumns;
	}

	public void write(OutputStream os, IExportResultSet rs, boolean writeHeader) throws IOException {
		// The workbook is closed after it is written; neither os nor rs is closed here.
		try (Workbook w = new HSSFWorkbook()) {
			CreationHelper createHelper = w.getCreationHelper();
			Sheet s = w.createSheet();
			int i = 0;
			if (writeHeader) {
				Row sr = s.createRow(i);
				for (int j = 0; j < columns.length; j++) {
					Cell cell = sr.createCell(j);
					cell.setCellValue(columns[j].getName());
				}
				i++;
			}

			// Styles are created once per workbook and shared by every date cell.
			CellStyle datetimeStyle = w.createCellStyle();
			datetimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATETIME_FMT));

			CellStyle dateStyle = w.createCellStyle();
			dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_FMT));

			IExportResultSet.IExportRow<IExportColumn> r;
			// Ends at the end of the data or once MAX_ROWS_LIMIT sheet rows exist, whichever comes
			// first.
			while ((r = rs.next()) != null && i < MAX_ROWS_LIMIT) {
				Row sr = s.createRow(i);
				for (int j = 0; j < columns.length; j++) {
					Cell cell = sr.createCell(j);
					IExcelColumn ec = columns[j];
					// Empty values become blank cells whatever the column type, so the typed
					// getters below only see non-empty values.
					if (ec.isEmpty(r)) {
						cell.setCellType(CellType.BLANK);
					} else {
						switch (ec.getType()) {
							case BOOLEAN:
								cell.setCellType(CellType.BOOLEAN);
								cell.setCellValue(ec.getBoolean(r));
								break;
							case DATETIME:
								Date datetime = ec.getDatetime(r);
								cell.setCellValue(datetime);
								cell.setCellStyle(datetimeStyle);
								break;
							case DATE:
								LocalDate d = ec.getDate(r);
								cell.setCellValue(d);
								cell.setCellStyle(dateStyle);
								break;
							case DOUBLE:
								cell.setCellType(CellType.NUMERIC);
								cell.setCellValue(ec.getDouble(r));
								break;
							case STRING:
								cell.setCellType(CellType.STRING);
								// Strings are always passed through CsvInjectionAdapter here,
								// unlike the CSV provider, where a flag decides.
								cell.setCellValue(CsvInjectionAdapter.adapt(ec.getString(r)));
								break;
							default:
								// do nothing
						}
					}
				}
				i++;
			}
			w.write(os);
		}
	}

}
