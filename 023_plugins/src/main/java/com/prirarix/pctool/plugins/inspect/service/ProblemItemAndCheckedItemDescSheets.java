package com.prirarix.pctool.plugins.inspect.service;

import com.google.common.collect.Lists;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Objects;
import cn.hutool.core.collection.CollUtil;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckedItemDesc;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummary;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import java.util.LinkedHashMap;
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
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ProblemItemSummaryHeader;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.inspect.enums.CheckedItemDescHeader;

/**
 * 问题项汇总与检查项描述工作表，维保信息与设备分组
 */
public final class ProblemItemAndCheckedItemDescSheets {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProblemItemAndCheckedItemDescSheets.class);

    private ProblemItemAndCheckedItemDescSheets() {
    }


    static void writeOutProblemItemSummaryExcelData(SXSSFSheet sheet, CellStyle cellStyleCenter, CellStyle cellStyleLeft, CellStyle hyperlinkStyle, CreationHelper creationHelper, Set<Integer> columnIndexList, Integer messageLinkColIndex) {

        try {
            ProblemItemSummaryHeader[] headers = ProblemItemSummaryHeader.values();
            // Cached data to work sheet
            EngineerReportDataContainer.problemItemSummaryDataContainer.forEach(problemItemSummary -> {
                // Append a row after the last one
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.setHeightInPoints(140f);
                // Cell values of this line, keyed by header alias
                LinkedHashMap<String, String> currentRow = getProblemItemSummaryRowData(problemItemSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemItemSummaryHeader headCell = headers[colNum];
                    String value = currentRow.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    // Left-align the text-heavy columns, center the rest
                   if (columnIndexList.contains(colNum)) {
                       cell.setCellStyle(cellStyleLeft);
                   } else {
                       cell.setCellStyle(cellStyleCenter);
                   }
                    // The link column reads the rule id from the same row, so RULE_ID must be at a
                    // lower column index than messageLinkColIndex; otherwise getCell returns null.
                    if (messageLinkColIndex.equals(colNum)) {
                        String ruleId = cell.getRow().getCell(ProblemItemSummaryHeader.RULE_ID.getColNum()).getStringCellValue();
                        String address = EngineerReportUtils.getCheckedItemSummaryAddress(ruleId, cell.getStringCellValue());
                        // Spaces and backslashes are made URI-friendly, because the FILE hyperlink
                        // target is stored as a path with forward slashes. For example, "a b\\c"
                        // becomes "a%20b/c".
                        address = address.replace(" ", "%20").replace("\\", "/");
                        ExceptionSummarySheetRows.setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                        // Set after the alignment style so that the hyperlink style wins.
                        cell.setCellStyle(hyperlinkStyle);
                    }
                }
            });
            // Flush the buffered rows to disk.
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_write_data_failed, e);
        } finally {
            // The container is cleared even when writing fails. Merge ranges derived from it must
            // be computed before this method runs.
            EngineerReportDataContainer.problemItemSummaryDataContainer.clear();
        }
    }

    static List<Map<String, Integer>> getProblemItemSummaryRowMergeMapList() {
        // Sign up cells which need to be merged;
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.problemItemSummaryDataContainer.size(); i++) {
            ProblemItemSummary problemItemSummary = EngineerReportDataContainer.problemItemSummaryDataContainer.get(i);
            // A split group opens at a row with splitSort 0 and closes at the first later row
            // whose splitSort is null or 0; any other value continues the group. The closing row
            // also opens the next group when it is itself 0.
            if (flag && (problemItemSummary.getSplitSort() == null || problemItemSummary.getSplitSort().equals(0))) {
                ProblemItemSummary problemItemSummaryLast = EngineerReportDataContainer.problemItemSummaryDataContainer.get(i - 1);
                // set the value to false till we encounter another case;
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                // Only the group's last item decides which columns stay unmerged. The marker value
                // is the column index that bigTextRowMerge skips.
                if (problemItemSummaryLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ProblemItemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (problemItemSummaryLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemItemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                // The group's last row is list index i - 1, which sits on sheet row i + 1. A group
                // still open when the list ends is never recorded.
                map.put("endRow", i + 1);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(problemItemSummary.getSplitSort()) && problemItemSummary.getSplitSort().equals(0)) {
                flag = true;
                // Sheet rows 0 and 1 hold the title and column headers, so list index i lands on
                // sheet row i + 2.
                startRow = i + 2;
            }
        }
        return rowMergeMapList;
    }


    private static LinkedHashMap<String, String> getProblemItemSummaryRowData(ProblemItemSummary problemItemSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ProblemItemSummaryHeader.CATEGORY.getAlias(), problemItemSummary.getCategory());
        map.put(ProblemItemSummaryHeader.RULE_ID.getAlias(), problemItemSummary.getRuleId());
        map.put(ProblemItemSummaryHeader.TITLE.getAlias(), problemItemSummary.getTitle());
        map.put(ProblemItemSummaryHeader.SEVERITY_LEVEL.getAlias(), problemItemSummary.getSeverityLevel());
        map.put(ProblemItemSummaryHeader.RISK_TYPE.getAlias(), problemItemSummary.getRiskType());
        map.put(ProblemItemSummaryHeader.DESCRIPTION.getAlias(), problemItemSummary.getDescription());
        map.put(ProblemItemSummaryHeader.ADVICE.getAlias(), problemItemSummary.getAdvice());
        map.put(ProblemItemSummaryHeader.CHECKED_RESULT.getAlias(), problemItemSummary.getCheckedResult());
        map.put(ProblemItemSummaryHeader.FAILED_DEV_NUM.getAlias(), problemItemSummary.getFailedDevNum());
        map.put(ProblemItemSummaryHeader.DEDUCTED_SCORE.getAlias(), problemItemSummary.getDeductedScore());
        return map;
    }

    static void createProblemItemSummaryHeader(SXSSFSheet sheet, ProblemItemSummaryHeader[] headers) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < headers.length; i++) {
            ProblemItemSummaryHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is measured in 1/256 of a character, so a width of 20 gives 5120.
            sheet.setColumnWidth(i, headerCell.getWidth().intValue() * 256);
        }
        CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, headers.length - 1);
        sheet.addMergedRegion(cellRangeAddress);
        baseHeader.setCellStyle(cellStyle);
        // Row 0 is the merged title spanning every header column. Creating and styling the last
        // cell as well makes the fill show across the merged range.
        sheet.getRow(0).createCell(headers.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30f);
        headerRow.setHeightInPoints(30f);
    }


    static void generateCheckedItemDescReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook, EngineerReportConstants.CHECKED_ITEM_DESC);
            // Merged cells
            List<Map<String, Integer>> rowMergeList = getCheckedItemDescRowMergeList();
            CheckedItemDescHeader[] headers = CheckedItemDescHeader.values();
            // Create headers;
            createCheckedItemDescHeader(sheet, headers);
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            HashSet<Integer> columnIndexList = Sets.newHashSet(
                    CheckedItemDescHeader.TITLE.getColNum(),
                    CheckedItemDescHeader.DESCRIPTION.getColNum(),
                    CheckedItemDescHeader.ADVICE.getColNum()
            );
            // Write data to worksheet
            writeOutCheckedItemDescExcelData(sheet, headers, cellStyleCenter, cellStyleLeft, columnIndexList);
            // Start to merge;
            bigTextRowMerge(rowMergeList, headers.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_item_description_sheet_generation_failed, e);
        }
    }


    static void bigTextRowMerge(List<Map<String, Integer>> rowMergeList, int headers, SXSSFSheet sheet) {
        if (CollUtil.isNotEmpty(rowMergeList)) {
            rowMergeList.forEach(map -> {
                Integer startRow = map.get("startRow");
                Integer endRow = map.get("endRow");
                // Start to merge cells;
                Integer descriptionColIndex = map.getOrDefault("isDescriptionExceed", -1);
                Integer adviceColIndex = map.getOrDefault("isAdviceExceed", -1);
                for (int i = 0; i < headers; i++) {
                    if (!descriptionColIndex.equals(i) && !adviceColIndex.equals(i)) {
                        // Every other column is merged vertically across the group's rows, start
                        // and end inclusive.
                        sheet.addMergedRegion(new CellRangeAddress(startRow, endRow, i, i));
                    }
                }
            });
        }
    }

    private static void writeOutCheckedItemDescExcelData(SXSSFSheet sheet, CheckedItemDescHeader[] headers, CellStyle cellStyleCenter, CellStyle cellStyleLeft, HashSet<Integer> columnIndexList) {
        try {
            EngineerReportDataContainer.checkedItemDescDataContainer.forEach(checkedItemDesc -> {
                // Append a row after the last one;
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.setHeightInPoints(140f);
                LinkedHashMap<String, String> rowData = getCheckedItemDescRowData(checkedItemDesc);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    CheckedItemDescHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyleCenter);
                    }
                }
            });
            // Release memory;
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_item_desc_write_failed, e);
        } finally {
            // The container is emptied even when writing fails, so each batch of data is written
            // at most once.
            EngineerReportDataContainer.checkedItemDescDataContainer.clear();
        }
    }

    private static LinkedHashMap<String, String> getCheckedItemDescRowData(CheckedItemDesc checkedItemDesc) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(CheckedItemDescHeader.CATEGORY.getAlias(), checkedItemDesc.getCategory());
        rowData.put(CheckedItemDescHeader.RULE_ID.getAlias(), checkedItemDesc.getRuleId());
        rowData.put(CheckedItemDescHeader.TITLE.getAlias(), checkedItemDesc.getTitle());
        rowData.put(CheckedItemDescHeader.SEVERITY_LEVEL.getAlias(), checkedItemDesc.getSeverityLevel());
        rowData.put(CheckedItemDescHeader.DESCRIPTION.getAlias(), checkedItemDesc.getDescription());
        rowData.put(CheckedItemDescHeader.ADVICE.getAlias(), checkedItemDesc.getAdvice());
        return rowData;
    }

    private static void createCheckedItemDescHeader(SXSSFSheet sheet, CheckedItemDescHeader[] headers) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CHECKED_ITEM_DESC);
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < headers.length; i++) {
            CheckedItemDescHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth().intValue() * 256);
        }
        CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, headers.length - 1);
        sheet.addMergedRegion(cellRangeAddress);
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(headers.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30f);
        headerRow.setHeightInPoints(30f);
    }


    private static List<Map<String, Integer>> getCheckedItemDescRowMergeList() {
        // Sign up cells which need to be merged;
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.checkedItemDescDataContainer.size(); i++) {
            CheckedItemDesc checkedItemDesc = EngineerReportDataContainer.checkedItemDescDataContainer.get(i);
            if (flag && (checkedItemDesc.getSplitSort() == null || checkedItemDesc.getSplitSort().equals(0))) {
                CheckedItemDesc checkedItemDescLast = EngineerReportDataContainer.checkedItemDescDataContainer.get(i - 1);
                // set the value to false till we encounter another case;
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (checkedItemDescLast.isDescriptionExceed()) {
                    // Column indexes here come from ProblemSummaryHeader, not
                    // CheckedItemDescHeader.
                    map.put("isDescriptionExceed", ProblemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (checkedItemDescLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(checkedItemDesc.getSplitSort()) && checkedItemDesc.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMapList;
    }


    public static Map<String, Map<String, String>> getMaintainInfoByDeviceSN(Set<String> serialNumberSet) {
        return Collections.emptyMap();
    }

    static Map<String, String> getDeviceGroup(Map<String, String> taskPackageId2deviceIdMap, DeviceDao deviceDao, boolean contains) {
        // Returns an empty map when the lookup is disabled or there is nothing to look up, so
        // callers never get null.
        if (!contains || CollUtil.isEmpty(taskPackageId2deviceIdMap)) {
            return Collections.emptyMap();
        }
        Map<String, String> deviceGroupMap = new HashMap<>();
        // Keys are task package ids and values are device ids. The first pass queries groups by
        // task package id.
        List<String> taskPackageIds = new ArrayList<>(taskPackageId2deviceIdMap.keySet());
        try {
            // Ids are queried in chunks of 500 to keep each DAO call's id list bounded. For
            // example, 1200 ids become three calls of 500, 500 and 200.
            List<List<String>> partition = Lists.partition(taskPackageIds, 500);
            partition.forEach(taskPackageIdList -> {
                List<DeviceDTO> deviceDTOS = deviceDao.selectDeviceGroupByTaskPackageId(taskPackageIdList);
                // The map is keyed by the DTO's id, which is taken here as the task package id.
                // Task packages that return no DTO get no entry and are not retried in the second
                // pass.
                deviceDTOS.forEach(deviceDTO -> deviceGroupMap.put(deviceDTO.getId(), deviceDTO.getGroupName()));
            });
            // Task packages whose group name is still blank
            taskPackageIds = deviceGroupMap.entrySet().stream().filter(entry -> StringUtils.isBlank(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
            // Directly return when empty
            if (CollUtil.isEmpty(taskPackageIds)) {
                return deviceGroupMap;
            }
            Map<String, String> deviceId2taskPackageIdMap = new HashMap<>(taskPackageIds.size());
            // key: device id, value: task package id
            taskPackageIds.forEach(key -> deviceId2taskPackageIdMap.put(taskPackageId2deviceIdMap.get(key), key));
            List<String> deviceIds = new ArrayList<>(deviceId2taskPackageIdMap.keySet());
            partition = Lists.partition(deviceIds, 500);
            partition.forEach(deviceIdList->{
                LOGGER.info("{}",deviceIdList.size());
                LOGGER.info("{}",deviceIdList);
                List<DeviceDTO> deviceDTOS = deviceDao.selectDeviceGroupByDeviceId(deviceIdList);
                // The group found by device id is written back under the task package id,
                // replacing the blank value. DTOs whose id was not requested map to a null key.
                deviceDTOS.forEach(deviceDTO -> deviceGroupMap.put(deviceId2taskPackageIdMap.get(deviceDTO.getId()), deviceDTO.getGroupName()));
            });
            return deviceGroupMap;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_fetch_device_group_failed, e);
        }
        // If any query fails, every result gathered so far is dropped and an empty map is
        // returned.
        return Collections.emptyMap();
    }


    /**
     * 0 means passed and 1 or 2 mean failed. Every other value, including negatives, is shown as
     * pending confirmation.
     */
    static String getCheckedResult(int result) {
        switch (result) {
            case 0:
                return InspectNLSMessage.inspect_passed;
            case 1:
            case 2:
                return InspectNLSMessage.inspect_failed;
            default:
                return InspectNLSMessage.inspect_pending_confirmation;
        }
    }

}
