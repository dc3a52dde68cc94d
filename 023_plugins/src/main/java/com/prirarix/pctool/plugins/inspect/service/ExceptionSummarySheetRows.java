package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Comparator;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import java.util.LinkedHashMap;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckSyslogContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.google.common.collect.Sets;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import com.prirarix.pctool.plugins.inspect.enums.CheckSyslogHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigProblemSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHeader;
import org.apache.poi.ss.usermodel.Font;
import com.prirarix.pctool.plugins.inspect.enums.ProblemItemSummaryHeader;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * 配置异常、设备异常与 syslog 汇总数据写入，表头、表单与行数据
 */
final class ExceptionSummarySheetRows {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionSummarySheetRows.class);

    private ExceptionSummarySheetRows() {
    }


    /**
     * 写入配置问题总结报告构建
     *
     * @param sheet       报告构建
     * @param columnIndexList   左对齐列
     */
    static void writeOutConfigExceptionSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, Set<Integer> columnRedList, CellStyle cellStyleCenter,CellStyle cellStyleLeft) {
        ConfigExceptionSummaryHeader[] headers = ConfigExceptionSummaryHeader.values();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        // Row numbering continues after the last row already written to disk. New data rows are
        // appended below anything flushed earlier on this sheet.
        int currentRow = sheet.getLastFlushedRowNum();
        try {
            for (ConfigExceptionSummary configExceptionSummary : EngineerReportDataContainer.configExceptionSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                // A tall fixed height is used so that multi-line device text stays visible in the
                // cell.
                row.setHeightInPoints(140.0F);
                String device = configExceptionSummary.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                LinkedHashMap<String, String> rowData = getCurrentRow(configExceptionSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    // Columns in columnRedList get the coloured device text instead of the plain
                    // value from the row map. A column in both sets is treated as a red column.
                    if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        ConfigExceptionSummaryHeader headCell = headers[colNum];
                        // Header alias keys the row map, so each header's alias must match the key
                        // used in getCurrentRow. Otherwise the cell gets null.
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                // Rows are written to disk in batches of 500 to bound memory, since the sheet
                // keeps every row in memory until flushed.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            // A final flush writes the last partial batch that the modulo check above did not
            // reach.
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_config_issues_write_failed, e);
        } finally {
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }


    static void writeCheckSyslogExcelData(SXSSFSheet sheet,Set<Integer> columnIndexList,Set<Integer> columnRedList,CellStyle cellStyleCenter,CellStyle cellStyleLeft,Set<Integer> columnFileList,CellStyle cellStyleFile){
        CheckSyslogHeader[] headers = CheckSyslogHeader.values();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        // Appends after the last flushed row, like the other summary writers.
        int currentRow = sheet.getLastFlushedRowNum();
        try {
            for(CheckSyslogContainer checkSyslogContainer : EngineerReportDataContainer.checkSyslogContainerContainer){
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140.0F);
                String device = checkSyslogContainer.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                File file = checkSyslogContainer.getFile();
                Boolean isFile = false;
                // A hyperlink is created only when the file really exists as a regular file.
                // Otherwise the column falls through to the red or plain branches.
                if(file != null && file.exists() && file.isFile()){
                    isFile = true;
                }

                LinkedHashMap<String, String> rowData = getCurrentRow(checkSyslogContainer);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    // The file column check comes first, so a column listed both as a file column
                    // and a red column shows the link when a file exists.
                    if(isFile && columnFileList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleFile);
                        CreationHelper createHelper = workbook.getCreationHelper();
                        Hyperlink link = createHelper.createHyperlink(HyperlinkType.FILE);
                        link.setAddress("file:///" + file.getAbsolutePath().replace("\\", "/"));
                        cell.setCellValue(InspectNLSMessage.inspect_syslog_risk_device_data_txt);
                        cell.setHyperlink(link);
                    }else if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        CheckSyslogHeader headCell = headers[colNum];
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_syslog_risk_issues_sheet_write_data_failed, e);
        } finally {
            // The shared syslog container is emptied even on failure, so a later report starts
            // with no stale rows.
            EngineerReportDataContainer.checkSyslogContainerContainer.clear();
        }
    }

    /**
     * 写入richtext
     * @param workbook
     * @param device
     * @return RichTextString
     */
    private static RichTextString setDevice(SXSSFWorkbook workbook, String device) {
        CreationHelper createHelper = workbook.getCreationHelper();
        // The rich text keeps the plain device string. The fonts below only colour ranges of it,
        // so the ranges must lie inside 0..device.length().
        RichTextString richText = createHelper.createRichTextString(device);

        // Font for black text
        Font blackFont = workbook.createFont();
        blackFont.setColor(IndexedColors.BLACK.getIndex());

        // Font for red text
        Font redFont = workbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());

        int lastAppliedIndex = 0;
        int index = 0;

        // Each match of "show" starts a black run that ends at the next space or newline. All text
        // before the match, back to the previous black run, is painted red.
        while ((index = device.indexOf("show", index)) != -1) {
            // Apply red font up to the start of the current "show"
            if (index > lastAppliedIndex) {
                richText.applyFont(lastAppliedIndex, index, redFont);
            }
            // Check if there is a space or a newline or the end of the string after "show"
            int endIndex = Math.min(device.indexOf(' ', index), device.indexOf('\n', index));
            if (endIndex == -1) {
                endIndex = device.length(); // Use the end of the string if no space or newline is found
            }
            richText.applyFont(index, endIndex, blackFont);
            // Both markers move to the end of the black run. The next search therefore starts
            // after it, and the next red run starts there too.
            lastAppliedIndex = endIndex;
            index = endIndex; // Move index to the end of the black text
        }

        // Apply red font from the last applied index to the end of the string
        if (lastAppliedIndex < device.length()) {
            richText.applyFont(lastAppliedIndex, device.length(), redFont);
        }

        return richText;
    }


    /**
     * 写入设备问题总结报告构建
     *
     * @param sheet       报告构建
     * @param columnIndexList   左对齐列
     */
    static void writeOutDeviceExceptionSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList,Set<Integer> columnRedList,CellStyle cellStyleCenter,CellStyle cellStyleLeft) {
        DeviceExceptionSummaryHeader[] headers = DeviceExceptionSummaryHeader.values();
        // Row numbering continues after the last flushed row.
        int currentRow = sheet.getLastFlushedRowNum();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        try {
            for (DeviceExceptionSummary deviceExceptionSummary : EngineerReportDataContainer.deviceExceptionSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140.0F);
                String device = deviceExceptionSummary.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                LinkedHashMap<String, String> rowData = getCurrentRow(deviceExceptionSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        DeviceExceptionSummaryHeader headCell = headers[colNum];
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                // Batches of 500 rows are flushed to limit memory use.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_exception_summary_sheet_write_data_failed, e);
        } finally {
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }

    /**
     * 设置超链接
     *
     * @param creationHelper 创建助手
     * @param type           超链接类型
     * @param cell           单元格
     * @param address        地址目录
     */
    static void setHyperlink(CreationHelper creationHelper, HyperlinkType type, SXSSFCell cell, String address) {
        try {
            // An address the library rejects throws IllegalArgumentException. That is caught so
            // one bad address does not stop the sheet from being written.
            Hyperlink link = creationHelper.createHyperlink(type);
            link.setAddress(address);
            // The label repeats the address, so the link text shows the target.
            link.setLabel(address);
            cell.setHyperlink(link);
        } catch (IllegalArgumentException ignored) {
            // invalid address: the cell is left without a link
        }
    }

    /**
     * 设置Excel表头样式
     *
     * @param sheet 表单
     */
    static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ProblemSummaryHeader[] values) {
        // Row 0 holds the sheet title and row 1 holds the column headers. Data rows are expected
        // to start below them.
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);

        SXSSFRow headerRow = sheet.createRow(1);

        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < values.length; i++) {
            ProblemSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is set in units of 1/256 of a character. A header width of 20 gives
            // 5120.
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        // The title spans every header column. An empty header array would give an end column of
        // -1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last cell of the merged range also gets the style, so the fill and alignment cover
        // the merged area's right edge as well.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30.0F);
        headerRow.setHeightInPoints(30.0F);
    }

    /**
     * 创建并获取表单
     *
     * @param workbook  工作区
     * @param sheetName 待创建表的名称
     * @return sheet 表
     */
    static SXSSFSheet createAndGetSheet(SXSSFWorkbook workbook, String sheetName) {
        // The sheet is looked up again by name so the streaming sheet type is returned.
        SXSSFSheet sheet = workbook.getSheet(workbook.createSheet(sheetName).getSheetName());
        // A window size of -1 keeps all rows in memory until flushRows is called. That leaves the
        // explicit flushes above in control of when rows are written.
        sheet.setRandomAccessWindowSize(-1);
        return sheet;
    }

    /**
     * 获取当前行数据映射
     *
     * @return map
     */
    static LinkedHashMap<String, String> getCurrentRow(ProblemSummary problemSummary) {
        // Insertion order follows the header enum, so iterating the map gives values in column
        // order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ProblemSummaryHeader.SERIAL.getAlias(), problemSummary.getSerialNum());
        map.put(ProblemSummaryHeader.CATEGORY.getAlias(), problemSummary.getCategory());
        map.put(ProblemSummaryHeader.TITLE.getAlias(), problemSummary.getTitle());
        map.put(ProblemSummaryHeader.SEVERITY_LEVEL.getAlias(), problemSummary.getSeverityLevel());
        map.put(ProblemSummaryHeader.RISK_TYPE.getAlias(), problemSummary.getRiskType());
        map.put(ProblemSummaryHeader.DESCRIPTION.getAlias(), problemSummary.getDescription());
        map.put(ProblemSummaryHeader.ADVICE.getAlias(), problemSummary.getAdvice());
        map.put(ProblemSummaryHeader.DEVICE_NAME.getAlias(), problemSummary.getDeviceName());
        map.put(ProblemSummaryHeader.DEVICE_GROUP.getAlias(), problemSummary.getDeviceGroup());
        map.put(ProblemSummaryHeader.DEVICE_TYPE.getAlias(), problemSummary.getDeviceType());
        map.put(ProblemSummaryHeader.DEVICE_IP.getAlias(), problemSummary.getDeviceIp());
        map.put(ProblemSummaryHeader.DEVICE_MODEL.getAlias(), problemSummary.getDeviceModel());
        map.put(ProblemSummaryHeader.SOFTWARE_VERSION.getAlias(), problemSummary.getSoftwareVersion());
        map.put(ProblemSummaryHeader.PATCH_VERSION.getAlias(), problemSummary.getPatchVersion());
        map.put(ProblemSummaryHeader.MESSAGE_LINK.getAlias(), problemSummary.getMessageLink());
        return map;
    }

    /**
     * 获取配置问题总结当前行数据
     *
     * @param configExceptionSummary 配置问题总结报告
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(ConfigExceptionSummary configExceptionSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ConfigExceptionSummaryHeader.SERIAL.getAlias(), configExceptionSummary.getSerialNum());
        map.put(ConfigExceptionSummaryHeader.CATEGORY.getAlias(), configExceptionSummary.getCategory());
        map.put(ConfigExceptionSummaryHeader.TITLE.getAlias(), configExceptionSummary.getTitle());
        map.put(ConfigExceptionSummaryHeader.SEVERITY_LEVEL.getAlias(), configExceptionSummary.getSeverityLevel());
        map.put(ConfigExceptionSummaryHeader.RISK_TYPE.getAlias(), configExceptionSummary.getRiskType());
        map.put(ConfigExceptionSummaryHeader.DESCRIPTION.getAlias(), configExceptionSummary.getDescription());
        map.put(ConfigExceptionSummaryHeader.SIGNAL_DECK_POINT.getAlias(), configExceptionSummary.getSignalDeckPoint());
        map.put(ConfigExceptionSummaryHeader.EXPLAIN.getAlias(), configExceptionSummary.getExplain());
        map.put(ConfigExceptionSummaryHeader.DEVICE_NUM.getAlias(), configExceptionSummary.getDeviceNum());
        map.put(ConfigExceptionSummaryHeader.DEVICE.getAlias(), configExceptionSummary.getDevice());
        return map;
    }

    /**
     * 获取设备问题总结当前行数据
     *
     * @param deviceExceptionSummary 设备问题总结报告
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(DeviceExceptionSummary deviceExceptionSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(DeviceExceptionSummaryHeader.SERIAL.getAlias(), deviceExceptionSummary.getSerialNum());
        map.put(DeviceExceptionSummaryHeader.CATEGORY.getAlias(), deviceExceptionSummary.getCategory());
        map.put(DeviceExceptionSummaryHeader.TITLE.getAlias(), deviceExceptionSummary.getTitle());
        map.put(DeviceExceptionSummaryHeader.SEVERITY_LEVEL.getAlias(), deviceExceptionSummary.getSeverityLevel());
        map.put(DeviceExceptionSummaryHeader.RISK_TYPE.getAlias(), deviceExceptionSummary.getRiskType());
        map.put(DeviceExceptionSummaryHeader.DESCRIPTION.getAlias(), deviceExceptionSummary.getDescription());
        map.put(DeviceExceptionSummaryHeader.SIGNAL_DECK_POINT.getAlias(), deviceExceptionSummary.getSignalDeckPoint());
        map.put(DeviceExceptionSummaryHeader.EXPLAIN.getAlias(), deviceExceptionSummary.getExplain());
        map.put(DeviceExceptionSummaryHeader.DEVICE_NUM.getAlias(), deviceExceptionSummary.getDeviceNum());
        map.put(DeviceExceptionSummaryHeader.DEVICE.getAlias(), deviceExceptionSummary.getDevice());
        return map;
    }

    static LinkedHashMap<String, String> getCurrentRow(ConfigProblemSummary problemSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ConfigProblemSummaryHeader.SERIAL.getAlias(), problemSummary.getSerialNum());
        map.put(ConfigProblemSummaryHeader.RULE_TITLE.getAlias(), problemSummary.getTitle());
        map.put(ConfigProblemSummaryHeader.DESCRIPTION.getAlias(), problemSummary.getDescription());
        map.put(ConfigProblemSummaryHeader.ADVICE.getAlias(), problemSummary.getAdvice());
        map.put(ConfigProblemSummaryHeader.DEVICE_NAME.getAlias(), problemSummary.getDeviceName());
        map.put(ConfigProblemSummaryHeader.DEVICE_GROUP.getAlias(), problemSummary.getDeviceGroup());
        map.put(ConfigProblemSummaryHeader.DEVICE_TYPE.getAlias(), problemSummary.getDeviceType());
        map.put(ConfigProblemSummaryHeader.DEVICE_IP.getAlias(), problemSummary.getDeviceIp());
        map.put(ConfigProblemSummaryHeader.DEVICE_MODEL.getAlias(), problemSummary.getDeviceModel());
        map.put(ConfigProblemSummaryHeader.SOFTWARE_VERSION.getAlias(), problemSummary.getSoftwareVersion());
        map.put(ConfigProblemSummaryHeader.PATCH_VERSION.getAlias(), problemSummary.getPatchVersion());
        return map;
    }

    /**
     * 获取check_syslog当前行数据
     *
     * @param checkSyslogContainer check_syslog
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(CheckSyslogContainer checkSyslogContainer){
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckSyslogHeader.SERIAL.getAlias(), checkSyslogContainer.getSerialNum());
        map.put(CheckSyslogHeader.KEYWORD_MATCH.getAlias(), checkSyslogContainer.getKeywordMatch());
        map.put(CheckSyslogHeader.ERROR_REASON.getAlias(), checkSyslogContainer.getErrorReason());
        map.put(CheckSyslogHeader.ADVICE.getAlias(), checkSyslogContainer.getAdvice());
        map.put(CheckSyslogHeader.LOG_EXAMPLE.getAlias(), checkSyslogContainer.getLogExample());
        // The count is a primitive or boxed number and is turned into text here. A null boxed
        // value would become "null".
        map.put(CheckSyslogHeader.DEVICE_NUM.getAlias(), String.valueOf(checkSyslogContainer.getDeviceNum()));
        map.put(CheckSyslogHeader.DEVICE.getAlias(), checkSyslogContainer.getDevice());
        return map;
    }

    /**
     * 初始化问题总结数据排序
     */
    static void problemSummarySortProcessor() {
        // Java's List.sort is stable, so these three passes build one compound order. The last
        // pass is the main key (severity weight, ascending), ties fall back to risk type level
        // (descending), then to scene category (ascending). Reordering these lines changes which
        // key wins.
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getSceneCategory));
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getRiskTypeLevel).reversed());
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getSeverityLevelWeight));

        // Grouping into a LinkedHashMap keeps each feature group in the order its first member
        // appeared after the sort above. Groups with a higher-ranked member therefore come out
        // first.
        LinkedHashMap<String, List<ProblemSummary>> featureGroupMap = EngineerReportDataContainer.problemSummaryDataContainer.stream()
                .collect(Collectors.groupingBy(ProblemSummary::getFeatureId, LinkedHashMap::new, Collectors.toList()));
        // The shared container is replaced with a fresh list rather than cleared, because the
        // grouped lists above were built from the old one.
        EngineerReportDataContainer.problemSummaryDataContainer = new ArrayList<>();
        featureGroupMap.forEach((key, ruleGroup) -> {
            // Inside each feature group the same two stable passes run again: severity weight
            // ascending first, then risk type level descending among ties. Scene category is not
            // re-applied here, but since every group keeps its rows in stream order, earlier scene
            // order still breaks any remaining ties.
            ruleGroup.sort(Comparator.comparingInt(ProblemSummary::getRiskTypeLevel).reversed());
            ruleGroup.sort(Comparator.comparingInt(ProblemSummary::getSeverityLevelWeight));
            EngineerReportDataContainer.problemSummaryDataContainer.addAll(ruleGroup);
        });
    }

    /**
     * 生成故障项总结报告启动方法
     *
     * @param workbook 工作区
     */
    static void generateProblemItemSummaryReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
            List<Map<String, Integer>> rowMergeMapList = ProblemItemAndCheckedItemDescSheets.getProblemItemSummaryRowMergeMapList();
            ProblemItemSummaryHeader[] headers = ProblemItemSummaryHeader.values();
            ProblemItemAndCheckedItemDescSheets.createProblemItemSummaryHeader(sheet, headers);
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = SummarySheetRowsAndStyles.getHyperLinkCellStyle(sheet);
            // Linked cells are left-aligned like the other long-text columns.
            hyperlinkStyle.setAlignment(HorizontalAlignment.LEFT);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();
            Set<Integer> columnIndexList = Sets.newHashSet(ProblemItemSummaryHeader.TITLE.getColNum(), ProblemItemSummaryHeader.DESCRIPTION.getColNum(), ProblemItemSummaryHeader.ADVICE.getColNum());
            // The message link is placed in the title column.
            Integer messageLinkColIndex = ProblemItemSummaryHeader.TITLE.getColNum();
            ProblemItemAndCheckedItemDescSheets.writeOutProblemItemSummaryExcelData(sheet, cellStyleCenter, cellStyleLeft, hyperlinkStyle, creationHelper, columnIndexList, messageLinkColIndex);
            // Rows are merged only after all data is written, since the merge map describes
            // finished rows.
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMapList, headers.length, sheet);
            // A final flush writes any rows still held in memory after merging.
            sheet.flushRows();
        } catch (Exception e) {
            // A failure is logged and the sheet is left as far as it got; the workbook itself is
            // still returned to the caller.
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_generation_failed, e);
        }
    }

}
