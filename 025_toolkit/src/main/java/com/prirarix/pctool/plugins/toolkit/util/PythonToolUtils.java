/*
 * Prepares Jython interpreters that run TextFSM-based Python code, picks a text file's charset
 * from its byte-order mark, and builds HSSF (.xls) fonts, cell styles, rows and string cells.
 * setJython extends the module path and imports TextFSM before running the caller's script, so the
 * script can use it directly. createHeaderStyle starts from createBodyStyle and changes only the
 * fill, and createDefaultFont supplies a bold font either style can take. No state is kept between
 * calls.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.python.util.PythonInterpreter;

public class PythonToolUtils {
    private PythonToolUtils() {
    }

    public static PythonInterpreter setJython(String model) {
        PythonInterpreter interpreter = new PythonInterpreter();
        // Paths resolve against the working directory. Backslashes become forward slashes so the
        // path can sit inside a Python string literal without being read as escapes; for example,
        // "\t" in a Windows folder name would otherwise turn into a tab.
        String path1 = Paths.get("./bin", "jython", "Lib").toAbsolutePath().toString().replace('\\', '/');
        String path2 = Paths.get("./bin", "jython", "Lib", "site-packages").toAbsolutePath().toString().replace('\\', '/');
        interpreter.exec("import sys");
        interpreter.exec(String.format("sys.path.append('%s')", path1));
        interpreter.exec(String.format("sys.path.append('%s')", path2));
        interpreter.exec("import builtins");
        // Imported before the model runs, so the model can use TextFSM without its own import;
        // this needs textfsm under one of the appended folders.
        interpreter.exec("from textfsm import TextFSM");
        // Runs last so it sees the extended sys.path and the imported names; its variables stay in
        // the returned interpreter.
        interpreter.exec(model);
        return interpreter;
    }

    /**
     * 判断文本的编码<br>
     *
     * @param file 需要判断编码的文件
     */
    public static Charset getSimpleEncoding(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bom = new byte[3];

            // For files shorter than three bytes, the rest of the buffer stays zero, so a lone
            // 0xFF byte fails every check below.
            int read = input.read(bom, 0, bom.length);
            if (read <= 0) {
                return StandardCharsets.UTF_8;
            }
            // Example: a file starting FF FE 41 00 gives UTF-16LE.
            if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
                return StandardCharsets.UTF_16LE;
            }
            if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
                return StandardCharsets.UTF_16BE;
            }
            if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
                return StandardCharsets.UTF_8;
            }
            // Anything but a UTF-16 mark, including no mark, is treated as UTF-8, as is a file
            // that cannot be opened or read.
            return StandardCharsets.UTF_8;
        } catch (IOException ignored) {
            return StandardCharsets.UTF_8;
        }
    }

    public static HSSFFont createDefaultFont(HSSFWorkbook workbook) {
        HSSFFont font = workbook.createFont();
        font.setBold(true);
        font.setColor((short) 32767);
        font.setItalic(false);
        font.setFontName("等线");
        // Height is in twentieths of a point, so 220 gives 11 pt.
        font.setFontHeight((short) 220);
        return font;
    }

    public static HSSFCellStyle createHeaderStyle(HSSFWorkbook workbook, HSSFFont font, short color) {
        // The green passed here is replaced just below by the caller's color, so headers keep the
        // body's centering, wrapping, thin borders and font.
        HSSFCellStyle cellStyle = createBodyStyle(workbook, font, IndexedColors.LIGHT_GREEN.getIndex());
        cellStyle.setFillForegroundColor(color);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }

    public static HSSFCellStyle createBodyStyle(HSSFWorkbook workbook, HSSFFont font, short color) {
        // Each call adds a new style to the workbook rather than reusing one.
        HSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setWrapText(true);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setFont(font);
        cellStyle.setFillForegroundColor(color);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }

    /**
     * 方法描述 获取或创建row对象
     *
     * @param sheet sheet对象
     * @param num   num
     */
    public static HSSFRow getOrCreateRow(HSSFSheet sheet, int num) {
        // Row indexes are zero-based; an existing row is returned as is, so cells already written
        // to it are kept.
        HSSFRow row = sheet.getRow(num);
        if (row == null) {
            row = sheet.createRow(num);
        }
        return row;
    }

    /**
     * 方法描述 修改cell单元的值
     *
     * @param cell  需要替换的cell
     * @param value 值
     */
    public static void setCellValue(HSSFCell cell, String value) {
        cell.setCellValue(new HSSFRichTextString(value));
    }
}
