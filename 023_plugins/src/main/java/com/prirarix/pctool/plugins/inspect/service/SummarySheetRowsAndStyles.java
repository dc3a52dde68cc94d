package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.util.StrUtil;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Objects;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import java.util.LinkedHashMap;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckSyslogContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import com.prirarix.pctool.plugins.inspect.enums.CheckSyslogHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigProblemSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHeader;
import org.apache.poi.ss.usermodel.Font;

/**
 * 汇总工作表的合并区域、单元格样式与问题汇总、配置问题汇总数据写入
 */
final class SummarySheetRowsAndStyles {
    private static final Logger LOGGER = LoggerFactory.getLogger(SummarySheetRowsAndStyles.class);

    private SummarySheetRowsAndStyles() {
    }


    /**
     * This tracks an open merge run: its key and its first sheet row. reset() sets start to -1,
     * but the module run resets it to 0. Both are only read after the content is non-null.
     */
    static class MergePos {
        private String content;
        private Integer start;

        public void reset() {
            this.content = null;
            this.start = -1;
        }

        public String getContent() {
            return content;
        }

        public Integer getStart() {
            return start;
        }

        public MergePos setContent(String content) {
            this.content = content;
            return this;
        }

        public MergePos setStart(Integer start) {
            this.start = start;
            return this;
        }
    }


    /**
     * This walks the rows, numbering each serial from 1. Each row with a split sort of 0 opens a
     * group at sheet row i + 2, which counts the header row and is 1-based. The group is closed at
     * the next row whose split sort is null or 0, and recorded as startRow and endRow = i + 1, the
     * previous row's sheet position. A group still open after the last row is never recorded. The
     * description column is flagged from the group's last row.
     */
    static List<Map<String, Integer>> getConfigExceptionSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.configExceptionSummaryDataContainer.size(); i++) {
            ConfigExceptionSummary configExceptionSummary = EngineerReportDataContainer.configExceptionSummaryDataContainer.get(i);
            configExceptionSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(configExceptionSummary.getSplitSort())
                    || configExceptionSummary.getSplitSort().equals(0))) {
                ConfigExceptionSummary exceptionSummary = EngineerReportDataContainer.configExceptionSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (exceptionSummary.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ConfigExceptionSummaryHeader.DESCRIPTION.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(configExceptionSummary.getSplitSort()) && configExceptionSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping as the config exception summary. Here the exceed flag carries
     * the DEVICE column index.
     */
    static List<Map<String, Integer>> checkSyslogContainerRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.checkSyslogContainerContainer.size(); i++) {
            CheckSyslogContainer checkSyslogContainer = EngineerReportDataContainer.checkSyslogContainerContainer.get(i);
            checkSyslogContainer.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(checkSyslogContainer.getSplitSort())
                    || checkSyslogContainer.getSplitSort().equals(0))) {
                CheckSyslogContainer syslogContainer = EngineerReportDataContainer.checkSyslogContainerContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (syslogContainer.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", CheckSyslogHeader.DEVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(checkSyslogContainer.getSplitSort()) && checkSyslogContainer.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping as the config exception summary, but over device exceptions.
     */
    static List<Map<String, Integer>> getDeviceExceptionSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.deviceExceptionSummaryDataContainer.size(); i++) {
            DeviceExceptionSummary deviceExceptionSummary = EngineerReportDataContainer.deviceExceptionSummaryDataContainer.get(i);
            deviceExceptionSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(deviceExceptionSummary.getSplitSort())
                    || deviceExceptionSummary.getSplitSort().equals(0))) {
                DeviceExceptionSummary exceptionSummary = EngineerReportDataContainer.deviceExceptionSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (exceptionSummary.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", DeviceExceptionSummaryHeader.DESCRIPTION.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(deviceExceptionSummary.getSplitSort()) && deviceExceptionSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping, but flags both the description and the advice columns from the
     * group's last row.
     */
    static List<Map<String, Integer>> getProblemSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.problemSummaryDataContainer.size(); i++) {
            ProblemSummary problemSummary = EngineerReportDataContainer.problemSummaryDataContainer.get(i);
            problemSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(problemSummary.getSplitSort()) || problemSummary.getSplitSort().equals(0))) {
                ProblemSummary problemSummaryLast = EngineerReportDataContainer.problemSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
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

            if (!Objects.isNull(problemSummary.getSplitSort()) && problemSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * Each call creates a new style and font in the workbook. Callers should build these once per
     * sheet, because workbooks limit the number of styles.
     */
    static CellStyle getHyperLinkCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font hyperlinkFont = sheet.getWorkbook().createFont();
        hyperlinkFont.setUnderline(Font.U_SINGLE);
        hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
        cellStyle.setFont(hyperlinkFont);
        return cellStyle;
    }

    static CellStyle getLeftCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cellStyle;
    }


    /**
     * This builds a bold blue left-aligned style that does not start from the shared base style.
     */
    private static CellStyle getFileCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        font.setColor(IndexedColors.BLUE.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cellStyle;
    }

    private static CellStyle getRedCellStyle(SXSSFSheet sheet) {
        Font font = sheet.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setFont(font);
        return cellStyle;
    }

    static CellStyle getCenterCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }


    static void writeOutProblemSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, Integer messageLinkColIndex, CellStyle cellStyleCenter, CellStyle cellStyleLeft, CellStyle hyperlinkStyle, CreationHelper creationHelper) {
        ProblemSummaryHeader[] headers = ProblemSummaryHeader.values();
        // Writing continues after the last flushed row. This assumes the header rows were written
        // and flushed before this call. Rows still in memory would otherwise be overwritten.
        int currentRow = sheet.getLastFlushedRowNum();

        try {
            for (ProblemSummary problemSummary : EngineerReportDataContainer.problemSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140);
                LinkedHashMap<String, String> rowData = ExceptionSummarySheetRows.getCurrentRow(problemSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemSummaryHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyleCenter);
                    }

                    if (Objects.nonNull(messageLinkColIndex) && messageLinkColIndex.equals(colNum)) {
                        String cellValue = cell.getStringCellValue();

                        // "--" marks a row without a log. Any other value is turned into a file
                        // link.
                        if (!cellValue.equals("--")) {
                            String address = EngineerReportUtils.getMessageEchoLogAddress(cellValue, "{}/{}");
                            cell.setCellValue(EngineerReportConstants.MESSAGE_LINK);
                            //超链接地址路径中包含空格会跳转失败，并将路径转换为斜杠
                            address = address.replace(" ", "%20").replace("\\", "/");
                            ExceptionSummarySheetRows.setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                            cell.setCellStyle(hyperlinkStyle);
                        }
                    }
                }
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_sheet_write_data_failed, e);
        } finally {
            // The container is cleared in finally whether or not the write succeeded.
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }


    static void writeOutConfigProblemSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, CellStyle cellStyleCenter, CellStyle cellStyleLeft) {
        ConfigProblemSummaryHeader[] headers = ConfigProblemSummaryHeader.values();
        int currentRow = sheet.getLastFlushedRowNum();

        try {
            int countLine = 0;
            // 初始化：空值；合并模块配置分组的pos
            MergePos position = new MergePos();
            //初始化父命令的pos
            MergePos parentCmdPosition = new MergePos();
            //初始化配置项的pos
            MergePos configTemplatePosition = new MergePos();
            // 存放parentCmd的值，是否已经存在
            Set<String> parentCmds = EngineerReportDataContainer.configProblemSummaryDataContainer.stream()
                    .filter(x -> StrUtil.isNotEmpty(x.getParentCmd()))
                    .map(x -> ReportService.cleanCmd.apply(x.getParentCmd()))
                    .collect(Collectors.toSet());
            for (ConfigProblemSummary problemSummary : EngineerReportDataContainer.configProblemSummaryDataContainer) {
                countLine++;
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140);
                LinkedHashMap<String, String> rowData = ExceptionSummarySheetRows.getCurrentRow(problemSummary);
                // Each row has three more cells than there are headers. Columns 2 to 5 take the
                // place of the single header at index 2. A column of 6 or more reads header colNum
                // - 3.
                for (int colNum = 0; colNum < headers.length + 3; colNum++) {

                    // 如果是规则分组的情况
                    if (problemSummary.getRuleType() == 0) {
                        // 对序号 、设备IP 或名称使用已有逻辑
                        if (colNum < 2) {
                            ConfigProblemSummaryHeader headCell = headers[colNum];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                        // 当col≤5
                        else if (colNum <= 5) {
                            // 当col等于2到5 时
                            ConfigProblemSummaryHeader headCell = headers[2];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);

                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            } else {
                                cell.setCellStyle(cellStyleCenter);
                            }


                            if (colNum == 5) {
                                // 合并第2到第5列单元格
                                CellRangeAddress mergedRegion = new CellRangeAddress(currentRow, currentRow, 2, 5);
                                sheet.addMergedRegion(mergedRegion);
                            }

                        }
                        // 当col>5
                        else {
                            // 当col等于6 及以后
                            ConfigProblemSummaryHeader headCell = headers[colNum - 3];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                    } else {
                        //如果是非规则化分组的情况
                        // 对序号\设备IP\设备名称 使用已有逻辑
                        if (colNum < 2) {
                            ConfigProblemSummaryHeader headCell = headers[colNum];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                        // 当col≤5
                        else if (colNum <= 5) {
                            SXSSFCell cell = row.createCell(colNum);
                            if (colNum == 2) {
                                cell.setCellValue(problemSummary.getModuleName());
                            }
                            if (colNum == 3) {
                                cell.setCellValue(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()));
                            }
                            if (colNum == 4) {
                                cell.setCellValue(problemSummary.getCmd());
                            }
                            if (colNum == 5) {
                                cell.setCellValue(problemSummary.getModuleErrorMsg());
                            }
                            cell.setCellStyle(cellStyleLeft);
                        }
                        //当 num > 5
                        else {
                            // 当col等于6 及以后
                            ConfigProblemSummaryHeader headCell = headers[colNum - 3];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                    }
                }

                //如果是非规则化分组的，需要再进行单元格合并
                if (problemSummary.getRuleType() != 0) {
                    // 合并模块单元格
                    if (position.getContent() == null) {
                        // 当合并模块初始值为空，赋当前行的模块为合并模块单元格
                        if (StringUtils.isNotBlank(problemSummary.getModuleName())) {
                            // Non-rule rows only: column 2 merges runs of equal module names. A
                            // run opens only on a non-blank module name; blank names never start
                            // one.
                            position.setContent(problemSummary.getModuleName());
                            position.setStart(currentRow);
                        }
                    }
                    //配置合并模块单元格不为空的情况
                    else {
                        if (StringUtils.isBlank(problemSummary.getModuleName())) {
                            //当前行是空配置模块
                            if (currentRow - 1 > position.getStart()) {
                                CellRangeAddress mergedRegion = new CellRangeAddress(position.getStart(), currentRow - 1, 2, 2);
                                sheet.addMergedRegion(mergedRegion);
                            }
                            // 重置合并模块单元格配置
                            position.setContent(null);
                            position.setStart(0);

                        }
                        //上下行的模块名称不一致的时候
                        else if (!position.getContent().equals(problemSummary.getModuleName())) {
                            int start = position.getStart();
                            int end = currentRow - 1;
                            //起止行相差大于1时才合并
                            if (end - start > 1) {
                                CellRangeAddress mergedRegion = new CellRangeAddress(start, end, 2, 2);
                                sheet.addMergedRegion(mergedRegion);
                            }


                            // 重置合并模块单元格配置
                            if (StringUtils.isBlank(problemSummary.getModuleName())) {
                                position.setContent(null);
                                position.setStart(0);
                            } else {
                                position.setContent(problemSummary.getModuleName());
                                position.setStart(currentRow);
                            }
                        }

                        //当上下行的模块名称一致且为最后一行时
                        else if (countLine == EngineerReportDataContainer.configProblemSummaryDataContainer.size() && StringUtils.isNotBlank(problemSummary.getModuleName())) {
                            CellRangeAddress cellRangeAddress = new CellRangeAddress(position.getStart(), currentRow, 2, 2);
                            sheet.addMergedRegion(cellRangeAddress);
                        }
                    }
                    //这个是父命令无关联的情况
                    if (!parentCmds.contains(problemSummary.getCmd()) && StrUtil.isEmpty(problemSummary.getParentCmd())) {
                        //合并当前行第3、4列的父命令和执行的命令
                        CellRangeAddress mergedRegion = new CellRangeAddress(currentRow, currentRow, 3, 4);
                        sheet.addMergedRegion(mergedRegion);
                    }
                    //父命令的单元格合并情况
                    if (parentCmdPosition.getContent() == null) {
                        // Column 3 holds the parent command, or the command itself when the parent
                        // is empty. The merge run is keyed on that same value.
                        parentCmdPosition.setContent(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()))
                                .setStart(currentRow);
                    } else if (!StrUtil.equals(parentCmdPosition.getContent(), problemSummary.getParentCmd() != null ? problemSummary.getParentCmd() : problemSummary.getCmd())) {
                        // A run is merged only when it spans more than one row and its key is a
                        // real parent of some row. A plain command repeated on adjacent rows is
                        // not merged.
                        if ((currentRow - parentCmdPosition.getStart()) > 1 && parentCmds.contains(parentCmdPosition.getContent())) {
                            CellRangeAddress mergedRegion = new CellRangeAddress(parentCmdPosition.getStart(), currentRow - 1, 3, 3);
                            sheet.addMergedRegion(mergedRegion);
                        }
                        parentCmdPosition.reset();
                        // A new run starts only for rows that take part in a parent relation.
                        // Otherwise the tracker stays reset until the next such row.
                        if (StrUtil.isNotEmpty(problemSummary.getParentCmd()) || parentCmds.contains(problemSummary.getCmd())) {
                            parentCmdPosition.setContent(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()))
                                    .setStart(currentRow);
                        }
                    }
                    //配置项的单元格合并
                    if (configTemplatePosition.getContent() == null) {
                        if (StrUtil.isNotEmpty(problemSummary.getTitle())) {
                            configTemplatePosition.setContent(problemSummary.getTitle()).setStart(currentRow);
                        }
                    } else if (!StrUtil.equals(configTemplatePosition.getContent(), problemSummary.getTitle())) {
                        if ((currentRow - configTemplatePosition.getStart()) > 1) {
                            CellRangeAddress mergedRegion = new CellRangeAddress(configTemplatePosition.getStart(),
                                    currentRow - 1, 1, 1);
                            sheet.addMergedRegion(mergedRegion);
                        }
                        configTemplatePosition.reset();
                        if (StrUtil.isNotEmpty(problemSummary.getTitle())) {
                            configTemplatePosition.setContent(problemSummary.getTitle()).setStart(currentRow);
                        }
                    }
                }

                // The sheet keeps only unflushed rows in memory. Flushing every 500 rows bounds
                // memory use. Merged regions only record row indices, so they can still refer to
                // rows that were already flushed.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            //末行父命令一致的合并
            if (StrUtil.isNotEmpty(parentCmdPosition.getContent())) {
                if (parentCmdPosition.getStart() != currentRow) {
                    CellRangeAddress mergedRegion = new CellRangeAddress(parentCmdPosition.getStart(),
                            currentRow, 3, 3);
                    sheet.addMergedRegion(mergedRegion);
                }
                parentCmdPosition.reset();
            }
            //末行配置项一致的合并
            if (StrUtil.isNotEmpty(configTemplatePosition.getContent())) {
                if (configTemplatePosition.getStart() != currentRow) {
                    CellRangeAddress mergedRegion = new CellRangeAddress(configTemplatePosition.getStart(),
                            currentRow, 1, 1);
                    sheet.addMergedRegion(mergedRegion);
                }
                configTemplatePosition.reset();
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_config_issues_write_failed, e);
        } finally {
            // The container is cleared even when writing fails, so a failed sheet is not retried
            // with stale data. Callers must not read it after this call.
            EngineerReportDataContainer.configProblemSummaryDataContainer.clear();
        }
    }

}
