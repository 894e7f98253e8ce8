/*
 * Builds an HSSF workbook with one sheet named after the title and a single bold, centred style.
 * Both the merged title block and the header cells use that style. The caller gets the workbook
 * back and adds the data rows itself.
 */
package com.e3.utils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Excel exports: one sheet with the title over rows 0-1, the column headers in row 2; the caller
 * writes the data from row 3 on.
 */
public class ExcelUtil {

	public static HSSFWorkbook createWorkBook(String title, String[] header) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet(title);

		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		// One style object serves both the title cell and every header cell, so changing it
		// changes both.
		HSSFCellStyle style = workbook.createCellStyle();
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		style.setFont(font);

		HSSFCell titleCell = sheet.createRow(0).createCell(0);
		titleCell.setCellValue(title);
		titleCell.setCellStyle(style);
		// The title spans rows 0-1 and columns 0 to header.length-1, so 4 headers merge columns
		// 0-3. With no headers, Math.max keeps the last column at 0 instead of -1.
		sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, Math.max(header.length - 1, 0)));

		HSSFRow headerRow = sheet.createRow(2);
		for (int i = 0; i < header.length; i++) {
			HSSFCell cell = headerRow.createCell(i);
			cell.setCellValue(header[i]);
			cell.setCellStyle(style);
			// Widths are in 1/256ths of a character, so each header column is 20 characters wide.
			sheet.setColumnWidth(i, 20 * 256);
		}
		return workbook;
	}
}
