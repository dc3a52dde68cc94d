/*
 * Callback contract for writing one inspection indicator's result into an Excel export, receiving
 * the task result, indicator, export template and sheet, a report object, the streaming POI
 * workbook and sheet index.
 */
package com.prirarix.pctool.plugins.inspect.handle;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.ReportExportInfo;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface InspectHandle {

    void apply(TaskResult taskResult,
               CmdFeatureResult indicator,
               ReportExportInfo template,
               ReportExportInfo.Sheet sheet,
               Object report,
               SXSSFWorkbook workbook,
               int sheetIndex);
}
