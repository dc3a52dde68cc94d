package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Comparator;
import java.util.Objects;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummaryHome;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import java.util.LinkedHashMap;
import org.apache.poi.ss.SpreadsheetVersion;
import cn.hutool.core.util.ObjectUtil;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.inspect.enums.CheckDeviceVersionInfoHeader;
import com.prirarix.pctool.plugins.inspect.enums.CheckedItemSummaryDetailHeader;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckDeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckedItemSummaryDetail;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.google.common.collect.Sets;
import com.prirarix.pctool.plugins.inspect.enums.ProblemItemSummaryHomeHeader;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 检查项明细工作表与首页报告
 */
final class CheckedItemDetailAndHomePageSheets {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckedItemDetailAndHomePageSheets.class);

    private CheckedItemDetailAndHomePageSheets() {
    }


    static void writeOutCheckDeviceExcelData(SXSSFSheet sheet, CellStyle cellStyle, CellStyle cellStyleLeft
            , CellStyle hyperlinkStyle, CreationHelper creationHelper, List<CheckDeviceVersionInfo> checkDevice) {
        try {
            CheckDeviceVersionInfoHeader[] headers = CheckDeviceVersionInfoHeader.values();

            Set<Integer> columnIndexList = Sets.newHashSet(CheckDeviceVersionInfoHeader.DESCRIPTION.getColNum(),
                    CheckDeviceVersionInfoHeader.ADVICE.getColNum());
            Integer messageLinkColIndex = CheckDeviceVersionInfoHeader.MESSAGE_LINK.getColNum();

            // Rows continue after the last flushed row. This works only if the sheet has been
            // flushed after writing its headers, otherwise rows would be overwritten.
            int currentRow = sheet.getLastFlushedRowNum();
            for (CheckDeviceVersionInfo checkDeviceVersionInfo : checkDevice) {
                currentRow += 1;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140f);

                LinkedHashMap<String, String> rowData = getCheckDeviceVersionInfoRowData(checkDeviceVersionInfo);

                for (int colNum = 0; colNum < headers.length; colNum++) {
                    CheckDeviceVersionInfoHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);

                    // Description and advice are long text and are left-aligned. All other columns
                    // use the centered style.
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyle);
                    }
                    // "--" marks an entry with no log link, so the cell keeps its text. Otherwise
                    // the text becomes a fixed label, a relative file hyperlink, and the hyperlink
                    // style, which replaces the style set above.
                    if (Objects.nonNull(messageLinkColIndex) && messageLinkColIndex.equals(colNum)) {
                        String cellValue = cell.getStringCellValue();
                        if (!cellValue.equals("--")) {
                            String address = EngineerReportUtils.getMessageEchoLogAddress(cellValue, "../{}/{}");
                            cell.setCellValue(EngineerReportConstants.MESSAGE_LINK);
                            ExceptionSummarySheetRows.setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                            cell.setCellStyle(hyperlinkStyle);
                        }
                    }
                }
                // Flushing every 500 sheet rows keeps SXSSF's in-memory row window bounded. The
                // final flush after the loop writes out the remainder.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_excel_write_failed, e);
        }
    }

    /**
     * Base style: thin borders on all sides, wrapped text, vertically centered. The header and
     * other styles build on it.
     */
    static CellStyle getCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setWrapText(true);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Builds the vertical merge ranges for rows that were split from one oversized entry. List
     * index i maps to sheet row i + 4, because data starts below the header row at 3. A group
     * opens at splitSort 0 and closes when a later entry has splitSort null or 0. endRow i + 3 is
     * the sheet row of entry i - 1, the last piece of the group. For example, pieces at indexes 2,
     * 3, 4 followed by an unsplit entry at 5 give startRow 6 and endRow 8. The exceed keys hold
     * the column to merge and are present only when that field was split.
     */
    static List<Map<String, Integer>> getRowMergeMapList(List<CheckDeviceVersionInfo> checkDevice) {
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < checkDevice.size(); i++) {
            CheckDeviceVersionInfo checkDeviceVersionInfo = checkDevice.get(i);
            if (flag && (checkDeviceVersionInfo.getSplitSort() == null
                    || checkDeviceVersionInfo.getSplitSort().equals(0))) {
                CheckDeviceVersionInfo checkDeviceVersionInfoLast = checkDevice.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (checkDeviceVersionInfoLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", CheckDeviceVersionInfoHeader.DESCRIPTION.getColNum());
                }
                if (checkDeviceVersionInfoLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", CheckDeviceVersionInfoHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 3);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(checkDeviceVersionInfo.getSplitSort()) && checkDeviceVersionInfo.getSplitSort()
                    .equals(0)) {
                flag = true;
                startRow = i + 4;
            }
        }
        return rowMergeMapList;
    }

    /**
     * The map keys are the header aliases, so the writer can look up each column's value by its
     * header.
     */
    private static LinkedHashMap<String, String> getCheckDeviceVersionInfoRowData(CheckDeviceVersionInfo device) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckDeviceVersionInfoHeader.DEVICE_TYPE.getAlias(), device.getDeviceType());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_NAME.getAlias(), device.getDeviceName());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_MODEL.getAlias(), device.getDeviceModel());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_IP.getAlias(), device.getDeviceIp());
        map.put(CheckDeviceVersionInfoHeader.SOFTWARE_VERSION.getAlias(), device.getSoftwareVersion());
        map.put(CheckDeviceVersionInfoHeader.SEVERITY_LEVEL.getAlias(), device.getSeverityLevel());
        map.put(CheckDeviceVersionInfoHeader.RISK_TYPE.getAlias(), device.getRiskType());
        map.put(CheckDeviceVersionInfoHeader.DESCRIPTION.getAlias(), device.getDescription());
        map.put(CheckDeviceVersionInfoHeader.ADVICE.getAlias(), device.getAdvice());
        map.put(CheckDeviceVersionInfoHeader.MESSAGE_LINK.getAlias(), device.getLink());
        return map;
    }

    static LinkedHashMap<String, String> getRuleRowData(CheckedItemSummaryDetail summary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckedItemSummaryDetailHeader.RULE_ID.getAlias(), summary.getRuleId());
        map.put(CheckedItemSummaryDetailHeader.TITLE.getAlias(), summary.getTitle());
        map.put(CheckedItemSummaryDetailHeader.SEVERITY_LEVEL.getAlias(), summary.getSeverityLevel());
        map.put(CheckedItemSummaryDetailHeader.RISK_TYPE.getAlias(), summary.getRiskType());

        return map;
    }

    /**
     * length is the number of summary headers to write and must not exceed the enum's size. Column
     * width is in 1/256 of a character, so 256 * 30 is 30 characters. The second header row is
     * written at row 3, and data rows start at row 4, which the offsets in getRowMergeMapList
     * depend on.
     */
    static void createCheckedItemSummaryDetailHeader(SXSSFSheet sheet, int length) {
        int width = 256 * 30;
        SXSSFRow firstHeaderRow = sheet.createRow(0);
        SXSSFRow secondHeaderRow = sheet.createRow(3);
        CellStyle cellStyle = getHeaderCellStyle(sheet);
        CheckedItemSummaryDetailHeader[] firstHeaders = CheckedItemSummaryDetailHeader.values();
        for (int i = 0; i < length; i++) {
            CheckedItemSummaryDetailHeader headerCell = firstHeaders[i];
            SXSSFCell cell = firstHeaderRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, width);
        }
        CheckDeviceVersionInfoHeader[] secondHeaders = CheckDeviceVersionInfoHeader.values();
        for (int i = 0; i < secondHeaders.length; i++) {
            CheckDeviceVersionInfoHeader headerCell = secondHeaders[i];
            SXSSFCell cell = secondHeaderRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, width);
        }
        firstHeaderRow.setHeightInPoints(30f);
        secondHeaderRow.setHeightInPoints(30f);
    }

    private static CellStyle getHeaderCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * taskResult and cmdFeatureResults are index-aligned: entry i of each describes the same
     * device check. cmdFeatureResults must be at least as long as taskResult.
     */
    static List<CheckDeviceVersionInfo> getCheckDeviceVersionInfo(List<TaskResult> taskResult,
                                                                          List<CmdFeatureResult> cmdFeatureResults) {
        List<CheckDeviceVersionInfo> checkDevice = new ArrayList<>();
        for (int i = 0; i < taskResult.size(); i++) {
            TaskResult result = taskResult.get(i);
            CmdFeatureResult featureResult = cmdFeatureResults.get(i);
            CheckDeviceVersionInfo checkDeviceVersionInfo = new CheckDeviceVersionInfo();
            // A null device type is shown as DeviceType.UNKNOWN's text instead of failing.
            checkDeviceVersionInfo.setDeviceType(ObjectUtil.defaultIfNull(result.getDeviceType(), DeviceType.UNKNOWN).getText());
            checkDeviceVersionInfo.setDeviceName(result.getDeviceName());
            checkDeviceVersionInfo.setDeviceModel(result.getDeviceModel());
            checkDeviceVersionInfo.setDeviceIp(result.getDeviceIp());
            checkDeviceVersionInfo.setSoftwareVersion(result.getSoftwareVersion());
            checkDeviceVersionInfo.setSeverityLevel(featureResult.getFaultLevel());
            checkDeviceVersionInfo.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
            checkDeviceVersionInfo.setDescription(featureResult.getDescription());
            checkDeviceVersionInfo.setAdvice(featureResult.getSuggestion());
            checkDeviceVersionInfo.setLink(MessageEchoAndDetailFiles.getMessageLinkAddress(result, featureResult));

            checkDeviceVersionBigTextCheckAndSplit(checkDevice, checkDeviceVersionInfo);
        }
        return checkDevice;
    }

    /**
     * Rows are appended to checkDevice, not returned. A description or advice at or over the
     * EXCEL97 text limit is cut by EngineerReportUtils.splitString into pieces, and one row is
     * added per piece of the longer split. Pieces are numbered from 0 by splitSort. For example, a
     * 3-piece description with a short advice gives 3 rows with splitSort 0, 1, 2, and only those
     * rows carry descriptionExceed. Text under the limit is added as ps itself, with no splitSort.
     */
    private static void checkDeviceVersionBigTextCheckAndSplit(List<CheckDeviceVersionInfo> checkDevice,
                                                               CheckDeviceVersionInfo ps) {
        String[] descriptionSubstring = new String[0];
        String[] adviceSubstring = new String[0];
        if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
        }
        if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
        }
        int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
        if (maxLength > 0) {
            for (int i = 0; i < maxLength; i++) {
                CheckDeviceVersionInfo checkDeviceVersionInfo = new CheckDeviceVersionInfo();
                BeanUtilsExt.copyProperties(checkDeviceVersionInfo, ps);
                if (i < descriptionSubstring.length) {
                    checkDeviceVersionInfo.setDescription(descriptionSubstring[i]);
                    checkDeviceVersionInfo.setDescriptionExceed(true);
                }
                if (i < adviceSubstring.length) {
                    checkDeviceVersionInfo.setAdvice(adviceSubstring[i]);
                    checkDeviceVersionInfo.setAdviceExceed(true);
                }
                checkDeviceVersionInfo.setSplitSort(i);
                checkDevice.add(checkDeviceVersionInfo);
            }
        } else {
            checkDevice.add(ps);
        }
    }

    /**
     * Sections are optional and appended in this order, each placed after the sheet's current last
     * row. Errors are logged and not rethrown.
     */
    static void generateHomePageReport(SXSSFWorkbook workbook, Set<String> engineerReport) {
        try {
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook, EngineerReportConstants.HOME_PAGE);

            CellStyle centerCellStyle = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            // Each getHeaderCellStyle call creates a new style, so recoloring it to red or orange
            // leaves the yellow header style unchanged.
            CellStyle cellBgColorRedStyle = getHeaderCellStyle(sheet);
            cellBgColorRedStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
            CellStyle cellBgColorOrangeStyle = getHeaderCellStyle(sheet);
            cellBgColorOrangeStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
            CellStyle headerCellStyle = getHeaderCellStyle(sheet);
            CellStyle hyperlinkStyle = SummarySheetRowsAndStyles.getHyperLinkCellStyle(sheet);

            HomePageAndDeviceVersionSheets.generateBasicInfoHomePageReport(sheet, centerCellStyle);

            if (engineerReport.contains("deviceVersionInfo")) {
                HomePageAndDeviceVersionSheets.generateDeviceVersionInfoHomePageReport(sheet, headerCellStyle, hyperlinkStyle, centerCellStyle);
            }

            if (engineerReport.contains("problemSummary")) {
                HomePageAndDeviceVersionSheets.generateProblemSummaryHomePageReport(sheet, headerCellStyle, hyperlinkStyle,
                        cellBgColorRedStyle, cellBgColorOrangeStyle, centerCellStyle);
            }

            if (engineerReport.contains("problemItemSummary")) {
                generateProblemItemSummaryHomePageReport(sheet, headerCellStyle, hyperlinkStyle,
                        cellBgColorRedStyle, cellBgColorOrangeStyle, centerCellStyle);
            }

            sheet.flushRows();
        } catch (Exception ex) {
            LOGGER.error(InspectNLSMessage.inspect_engineer_report_generation_failed, ex);
        }
    }

    private static void generateProblemItemSummaryHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle,
                                                                 CellStyle hyperlinkStyle, CellStyle cellBgColorRedStyle,
                                                                 CellStyle cellBgColorOrangeStyle, CellStyle centerCellStyle) {
        try {
            LinkedHashMap<String, List<ProblemItemSummaryHome>> categoryMap = problemItemSummaryHomeSortProcessor();

            ProblemItemSummaryHomeHeader[] headers = ProblemItemSummaryHomeHeader.values();
            createProblemItemSummaryHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);

            // Content rows start directly under the header row just created. The merge loop below
            // counts rows from here.
            int contentStartRowNum = sheet.getLastRowNum() + 1;
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.forEach(problemItemSummaryHome -> {
                LinkedHashMap<String, String> rowData = getProblemItemHomeSummaryRowData(problemItemSummaryHome);
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemItemSummaryHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // The +1 shift matches the header columns set in
                    // createProblemItemSummaryHomeHeader.
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
            });

            int categoryStartRow = contentStartRowNum;
            int temp = -1;
            for (ProblemItemSummaryHome problemItemSummaryHome : EngineerReportDataContainer.problemItemSummaryHomeDataContainer) {
                HomePageAndDeviceVersionSheets.setRowBgColorForSeverity(problemItemSummaryHome.getCheckedSeverityLevel(), sheet, categoryStartRow,
                        cellBgColorRedStyle, cellBgColorOrangeStyle);
                // temp counts down the rows still covered by the current category's merge, so
                // those rows only advance the row pointer. For example, a category with 3 items
                // merges rows r to r+2 and sets temp to 3. The next two items bring temp to 2 and
                // then 1 and are skipped. The fourth item brings it to 0 and starts a new
                // category. This relies on the container holding each category's items
                // contiguously.
                if (temp != -1 && --temp > 0) {
                    categoryStartRow += 1;
                    continue;
                }
                int sameCategoryCount = categoryMap.get(problemItemSummaryHome.getCategory()).size();
                if (sameCategoryCount > 1) {
                    temp = sameCategoryCount;
                    sheet.addMergedRegion(new CellRangeAddress(categoryStartRow, categoryStartRow + sameCategoryCount - 1, 1, 1));
                }
                categoryStartRow += 1;
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_generation_failed_homepage, e);
        } finally {
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.clear();
        }
    }

    /**
     * Assumes cells 2 to 4 already exist in the row, which holds for rows written with the +1
     * column shift.
     */
    static void setBgColorForSeverity(SXSSFRow row, CellStyle cellBgColorRedStyle) {
        row.getCell(2).setCellStyle(cellBgColorRedStyle);
        row.getCell(3).setCellStyle(cellBgColorRedStyle);
        row.getCell(4).setCellStyle(cellBgColorRedStyle);
    }

    private static LinkedHashMap<String, String> getProblemItemHomeSummaryRowData(ProblemItemSummaryHome problemItemSummaryHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(ProblemItemSummaryHomeHeader.CATEGORY.getAlias(), problemItemSummaryHome.getCategory());
        rowData.put(ProblemItemSummaryHomeHeader.SEVERITY_LEVEL.getAlias(), problemItemSummaryHome.getCheckedSeverityLevel());
        rowData.put(ProblemItemSummaryHomeHeader.RISK_COUNT.getAlias(), problemItemSummaryHome.getRiskProblemCount());
        rowData.put(ProblemItemSummaryHomeHeader.HIT_DEVICE_COUNT.getAlias(), problemItemSummaryHome.getHitDeviceCount());
        return rowData;
    }

    private static void createProblemItemSummaryHomeHeader(SXSSFSheet sheet, ProblemItemSummaryHomeHeader[] headers,
                                                           CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row between this section and whatever was written before it.
        int startRowNum = sheet.getLastRowNum() + 2;
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
        HomePageAndDeviceVersionSheets.createHeaderMessageLink(sheet, EngineerReportConstants.PROBLEM_ITEM_SUMMARY, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            ProblemItemSummaryHomeHeader headerCell = headers[i];
            // Columns are shifted right by one, leaving column 0 empty on the home page.
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        // The title is merged across columns 1 to 4. The covered cells are created with the header
        // style so the fill and borders span the whole merged area.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * Sorting by weight before grouping makes the LinkedHashMap keep categories in order of their
     * lowest-weight item. Rebuilding the container from the groups then puts same-category items
     * next to each other, which the merge loop needs. The static field is replaced with a new
     * list, so any reference taken to the old list no longer sees the report order.
     */
    private static LinkedHashMap<String, List<ProblemItemSummaryHome>> problemItemSummaryHomeSortProcessor() {
        EngineerReportDataContainer.problemItemSummaryHomeDataContainer.sort(Comparator.comparingInt(ProblemItemSummaryHome::getSeverityLevelWeight));
        LinkedHashMap<String, List<ProblemItemSummaryHome>> categoryMap = EngineerReportDataContainer.problemItemSummaryHomeDataContainer.stream()
                .collect(Collectors.groupingBy(ProblemItemSummaryHome::getCategory, LinkedHashMap::new, Collectors.toList()));
        EngineerReportDataContainer.problemItemSummaryHomeDataContainer = new ArrayList<>();
        categoryMap.forEach((category, categoryGroup) -> {
            categoryGroup.sort(Comparator.comparingInt(ProblemItemSummaryHome::getSeverityLevelWeight));
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.addAll(categoryGroup);
        });
        return categoryMap;
    }

}
