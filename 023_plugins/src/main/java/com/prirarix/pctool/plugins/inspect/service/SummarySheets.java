package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.util.StrUtil;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Comparator;
import java.util.Objects;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import java.util.LinkedHashMap;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.google.common.collect.Sets;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import com.prirarix.pctool.plugins.inspect.enums.DeviceVersionInfoHeader;
import com.prirarix.pctool.plugins.inspect.enums.CheckSyslogHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigProblemSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHeader;

/**
 * 问题汇总、配置问题、配置异常、设备异常与 syslog 汇总工作表
 */
final class SummarySheets {
    private static final Logger LOGGER = LoggerFactory.getLogger(SummarySheets.class);

    private SummarySheets() {
    }


    /**
     * 设置设备版本信息的Sheet样式并插入Header数据
     *
     * @param sheet
     * @param values
     */
    static void createDeviceVersionInfoHeader(SXSSFSheet sheet, DeviceVersionInfoHeader[] values) {
        // Row 0 holds the sheet title, which is merged across every column, and row 1 holds the
        // column headers.
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_VERSION_INFO);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        // 创建第2行
        for (int i = 0; i < values.length; i++) {
            DeviceVersionInfoHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is measured in 1/256 of a character, so a header width of 20 gives 5120
            // units, about 20 characters.
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        // The title is merged over columns 0 to values.length-1, so an empty header array would
        // give an invalid range ending at -1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last cell of the merged title is created and styled as well, so the fill and
        // alignment cover the whole span.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    /**
     * 组装行数据
     *
     * @param deviceVersionInfo 待组装的版本信息
     * @return 数据行
     */
    static LinkedHashMap<String, String> getDeviceVersionInfoRowData(DeviceVersionInfo deviceVersionInfo) {
        // A LinkedHashMap keeps the insertion order, so the keys follow the same order as the
        // header columns.
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(DeviceVersionInfoHeader.DEVICE_TYPE.getAlias(), deviceVersionInfo.getDeviceType());
        rowData.put(DeviceVersionInfoHeader.DEVICE_NAME.getAlias(), deviceVersionInfo.getDeviceName());
        rowData.put(DeviceVersionInfoHeader.DEVICE_MODEL.getAlias(), deviceVersionInfo.getDeviceModel());
        rowData.put(DeviceVersionInfoHeader.HARDWARE_VERSION.getAlias(), deviceVersionInfo.getHardwareVersion());
        rowData.put(DeviceVersionInfoHeader.SOFTWARE_VERSION.getAlias(), deviceVersionInfo.getSoftwareVersion());
        rowData.put(DeviceVersionInfoHeader.PATCH_VERSION.getAlias(), deviceVersionInfo.getPatchVersion());
        rowData.put(DeviceVersionInfoHeader.DEVICE_IP.getAlias(), deviceVersionInfo.getDeviceIp());
        rowData.put(DeviceVersionInfoHeader.SERIAL_NUMBER.getAlias(), deviceVersionInfo.getSerialNumber());
        rowData.put(DeviceVersionInfoHeader.DEVICE_START_TIME.getAlias(), deviceVersionInfo.getDeviceStartTime());
        rowData.put(DeviceVersionInfoHeader.TEMPLATE_NAME.getAlias(), deviceVersionInfo.getTemplateName());
        rowData.put(DeviceVersionInfoHeader.INSPECT_SCORE.getAlias(), deviceVersionInfo.getInspectScore());
        rowData.put(DeviceVersionInfoHeader.COLLECT_TIME.getAlias(), deviceVersionInfo.getCollectTime());
        return rowData;
    }

    static void generateConfigProblemSummaryReport(SXSSFWorkbook worksheets) {
        try {
            // The merge ranges are built before the empty check because building them sorts the
            // container and rewrites each entry's serial number, and the data writer later relies
            // on that order.
            List<Map<String, Integer>> rowMergeMap = getConfigProblemSummaryRowMergeMapList();
            if (EngineerReportDataContainer.configProblemSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(worksheets, EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            ConfigProblemSummaryHeader[] values = ConfigProblemSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            // After flushRows the title and header rows are written out of memory and can no
            // longer be read or changed, so every header cell and merge has to be finished before
            // this call.
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(ConfigProblemSummaryHeader.DEVICE_NAME.getColNum(),
                ConfigProblemSummaryHeader.DESCRIPTION.getColNum(), ConfigProblemSummaryHeader.ADVICE.getColNum());
            SummarySheetRowsAndStyles.writeOutConfigProblemSummaryExcelData(sheet, columnIndexList, cellStyleCenter, cellStyleLeft);
            // Merging runs after the data rows are written, using sheet row numbers that count the
            // two header rows (the first data item sits on row 2).
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_configuration_issues_sheet_generation_failed, e);
        }
    }

    static void configExceptionSummaryReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = SummarySheetRowsAndStyles.getConfigExceptionSummaryRowMergeMapList();
            if (EngineerReportDataContainer.configExceptionSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(worksheets, EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
            ConfigExceptionSummaryHeader[] values = ConfigExceptionSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(ConfigExceptionSummaryHeader.DESCRIPTION.getColNum());
            // These column sets pick which columns use the left-aligned style and which use the
            // red style in the writer.
            Set<Integer> columnRedList = Sets.newHashSet(DeviceExceptionSummaryHeader.DEVICE.getColNum());
            ExceptionSummarySheetRows.writeOutConfigExceptionSummaryExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter,
                cellStyleLeft);
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_configuration_exceptions_sheet_generation_failed, e);
        }
    }

    static void deviceExceptionSummaryReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = SummarySheetRowsAndStyles.getDeviceExceptionSummaryRowMergeMapList();
            if (EngineerReportDataContainer.deviceExceptionSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(worksheets, EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            DeviceExceptionSummaryHeader[] values = DeviceExceptionSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(DeviceExceptionSummaryHeader.DESCRIPTION.getColNum());
            Set<Integer> columnRedList = Sets.newHashSet(DeviceExceptionSummaryHeader.DEVICE.getColNum());
            ExceptionSummarySheetRows.writeOutDeviceExceptionSummaryExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter,
                cellStyleLeft);
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_exception_summary_sheet_generation_failed, e);
        }
    }

    static void checkSyslogContainerReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = SummarySheetRowsAndStyles.checkSyslogContainerRowMergeMapList();
            // Returning here leaves the workbook without this sheet when there is no data.
            if (EngineerReportDataContainer.checkSyslogContainerContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(worksheets, EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
            CheckSyslogHeader[] values = CheckSyslogHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            CellStyle cellStyleFile = SummarySheetRowsAndStyles.getHyperLinkCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(CheckSyslogHeader.DEVICE_NUM.getColNum());
            Set<Integer> columnRedList = Sets.newHashSet(CheckSyslogHeader.DEVICE.getColNum());
            // The device column is in both the red set and the file set, so the writer sees both
            // flags for that column.
            Set<Integer> columnFileList = Sets.newHashSet(CheckSyslogHeader.DEVICE.getColNum());
            ExceptionSummarySheetRows.writeCheckSyslogExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter, cellStyleLeft,
                columnFileList, cellStyleFile);
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_syslog_risk_issues_sheet_generation_failed, e);
        }
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ConfigProblemSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length + 3; i++) {
            SXSSFCell cell = headerRow.createCell(i);
            if (i < 2) {
                ConfigProblemSummaryHeader headerCell = values[i];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                sheet.setColumnWidth(i, headerCell.getWidth() * 256);
            } else if (i <= 5) {
                ConfigProblemSummaryHeader headerCell = values[2];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                // The four columns that share header 2 use a factor of 150 instead of 256, so each
                // one is narrower than its nominal width. A width of 40 gives 6000 units, about 23
                // characters.
                sheet.setColumnWidth(i, headerCell.getWidth() * 150);
                if (i == 5) {
                    // Header 2 is merged over columns 2 to 5 once the last of them has been
                    // created, so all four cells already exist when the region is added.
                    sheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 5));
                    cell.setCellValue(headerCell.getAlias());
                }
            } else {
                ConfigProblemSummaryHeader headerCell = values[i - 3];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                sheet.setColumnWidth(i, headerCell.getWidth() * 256);
            }
        }
        // The title merge spans all values.length + 3 columns to match the widened header row.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length + 3 - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last title cell that gets styled here is column values.length - 1, not the final
        // column of the widened merge.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ConfigExceptionSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            ConfigExceptionSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, CheckSyslogHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            CheckSyslogHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, DeviceExceptionSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            DeviceExceptionSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    /**
     * 问题汇总
     * @param worksheets workbook
     */
    static void generateProblemSummaryReport(SXSSFWorkbook worksheets) {
        try {
            // Sorting must come before the merge ranges are computed, because those ranges are row
            // positions in the sorted order.
            ExceptionSummarySheetRows.problemSummarySortProcessor();
            List<Map<String, Integer>> rowMergeMap = SummarySheetRowsAndStyles.getProblemSummaryRowMergeMapList();
            // Unlike the other summaries, this sheet is created even when there is no data,
            // leaving only the title and header rows.
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(worksheets, EngineerReportConstants.PROBLEM_SUMMARY);
            ProblemSummaryHeader[] values = ProblemSummaryHeader.values();
            ExceptionSummarySheetRows.createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = SummarySheetRowsAndStyles.getHyperLinkCellStyle(sheet);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();

            Set<Integer> columnIndexList = Sets.newHashSet(ProblemSummaryHeader.TITLE.getColNum(),
                ProblemSummaryHeader.DESCRIPTION.getColNum(), ProblemSummaryHeader.ADVICE.getColNum());
            Integer messageLinkColIndex = ProblemSummaryHeader.MESSAGE_LINK.getColNum();
            SummarySheetRowsAndStyles.writeOutProblemSummaryExcelData(sheet, columnIndexList, messageLinkColIndex, cellStyleCenter, cellStyleLeft,
                hyperlinkStyle, creationHelper);
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_summary_sheet_generation_failed, e);
        }
    }

    // 计算需要合并单元格的行区间
    private static List<Map<String, Integer>> getConfigProblemSummaryRowMergeMapList() {
        // Each map holds a "startRow" and an "endRow" as sheet rows, plus optional
        // "isDescriptionExceed" and "isAdviceExceed" keys that give the column to merge. When
        // those keys are absent, bigTextRowMerge receives only the row range.
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        // 排序
        Collections.sort(EngineerReportDataContainer.configProblemSummaryDataContainer,
            Comparator.comparing(ConfigProblemSummary::getDeviceModel, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getDeviceIp, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getSerialNum, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getRuleType)
                .thenComparing(ConfigProblemSummary::getTitle, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getModuleName, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(s -> StrUtil.emptyToDefault(s.getParentCmd(), s.getCmd()),
                    Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < EngineerReportDataContainer.configProblemSummaryDataContainer.size(); i++) {
            ConfigProblemSummary problemSummary = EngineerReportDataContainer.configProblemSummaryDataContainer.get(i);
            // 排序后为每一行设置序号
            problemSummary.setSerialNum(String.valueOf(i + 1));
            // A group opened by a splitSort of 0 ends when the next entry has a splitSort of null
            // or 0. The group's last row is the previous item, which sits on sheet row (i-1)+2 =
            // i+1.
            if (flag && (problemSummary.getSplitSort() == null || problemSummary.getSplitSort().equals(0))) {
                ConfigProblemSummary problemSummaryLast =
                    EngineerReportDataContainer.configProblemSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                // The exceed flags are read from the last item of the group only.
                if (problemSummaryLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ProblemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (problemSummaryLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);
                rowMergeMap.add(map);
            }
            // A splitSort of 0 opens a new group that starts on this item's sheet row, i+2. For
            // example, items 3, 4, 5 with splitSort 0, 1, 2 followed by item 6 with 0 give
            // startRow 5 and endRow 7. A group still open after the final element adds no entry,
            // and a 0 straight after another 0 closes the first group with startRow equal to
            // endRow.
            if (!Objects.isNull(problemSummary.getSplitSort()) && problemSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

}
