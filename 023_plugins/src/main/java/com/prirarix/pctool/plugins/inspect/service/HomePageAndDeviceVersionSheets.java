package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Comparator;
import java.util.Objects;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummaryHome;
import java.util.LinkedHashMap;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfoHome;
import java.io.FileNotFoundException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import com.prirarix.pctool.plugins.inspect.enums.DeviceVersionInfoHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceVersionInfoHomeHeader;
import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHomeHeader;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFShape;

/**
 * 首页各部分与设备版本信息工作表
 */
final class HomePageAndDeviceVersionSheets {
    private static final Logger LOGGER = LoggerFactory.getLogger(HomePageAndDeviceVersionSheets.class);

    private HomePageAndDeviceVersionSheets() {
    }


    /**
     * 生成问题汇总单报告
     *
     * @param sheet                 sheet对象
     * @param headerCellStyle       表头样式
     * @param hyperlinkStyle        超链接样式
     * @param cellBgColorRedStyle   单元格红色背景
     * @param cellBgColorOrangeStyle 单元格橙色背景
     * @param centerCellStyle       居中单元格样式
     */
    static void generateProblemSummaryHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle, CellStyle hyperlinkStyle,
                                                             CellStyle cellBgColorRedStyle, CellStyle cellBgColorOrangeStyle, CellStyle centerCellStyle) {
        try {
            // Sorting replaces the container list, so this call must happen before the rows are
            // written and before the merge loop reads it.
            LinkedHashMap<String, List<ProblemSummaryHome>> modelGroupMap = problemSummaryHomeSortProcessor();
            // 创建表头
            ProblemSummaryHomeHeader[] headers = ProblemSummaryHomeHeader.values();
            createProblemSummaryHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);
            // 创建表内容
            int contentStartRowNum = sheet.getLastRowNum() + 1;
            // Rows are written in the container order left by problemSummaryHomeSortProcessor, and
            // the merge loop below walks the same order. The two loops must see identical ordering
            // for the row numbers to line up.
            EngineerReportDataContainer.problemSummaryHomeDataContainer.forEach(problemSummaryHome -> {
                int rowNum = sheet.getLastRowNum() + 1;
                LinkedHashMap<String, String> rowData = getProblemSummaryHomeRowData(problemSummaryHome);
                // 设置表格数据
                SXSSFRow row = sheet.createRow(rowNum);
                int colNum = 0;
                for (colNum = 0; colNum < headers.length; colNum++) {
                    ProblemSummaryHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // Data starts in column B (index 1), leaving column A empty, matching the
                    // header row.
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
                // After the loop colNum equals headers.length. This creates one extra styled cell
                // so that the merged D:E region has a border and fill on both halves.
                row.createCell(colNum + 1).setCellStyle(centerCellStyle);
                // Columns D and E are merged on every data row, matching the merge of the header
                // row.
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 3, 4));
            });

            int modelStartRow = contentStartRowNum;
            int temp = -1;
            for (ProblemSummaryHome problemSummaryHome : EngineerReportDataContainer.problemSummaryHomeDataContainer) {
                // The background colour is applied to every row, including rows inside a merged
                // model group, so each row keeps the colour of its own severity.
                setRowBgColorForSeverity(problemSummaryHome.getSeverityLevel(), sheet, modelStartRow, cellBgColorRedStyle, cellBgColorOrangeStyle);
                // temp counts down the rows still covered by the current model's merged cell;
                // while it stays above zero the row only advances, so each model group gets
                // exactly one vertical merge in column B. This relies on the container being
                // regrouped by model first, so rows of the same model are contiguous.
                if (temp != -1 && --temp > 0) {
                    modelStartRow += 1;
                    continue;
                } else {
                    // The group size comes from the map built by problemSummaryHomeSortProcessor;
                    // a row whose model is absent from that map would throw here and end in the
                    // catch block.
                    int sameModelCount = modelGroupMap.get(problemSummaryHome.getProblemDeviceModel()).size();
                    // A single-row model needs no merge, because a merged region must span more
                    // than one cell.
                    if (sameModelCount > 1) {
                        temp = sameModelCount;
                        // Example: the group starts at row 10 with 3 entries, so column B is
                        // merged over rows 10 to 12.
                        sheet.addMergedRegion(new CellRangeAddress(modelStartRow, modelStartRow + sameModelCount - 1, 1, 1));
                    }
                }
                modelStartRow += 1;
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_issues_summary_sheet_generation_failed, e);
        } finally {
            // 清空问题汇总数据对象
            EngineerReportDataContainer.problemSummaryHomeDataContainer.clear();
        }
    }

    /**
     * 设置整行背景色，归类处理
     *
     * @param severity 严重级别
     * @param sheet    sheet对象
     * @param row      行
     * @param cellBgColorRedStyle 单元格红色背景
     * @param cellBgColorOrangeStyle 单元格橙色背景
     */
    static void setRowBgColorForSeverity(String severity, SXSSFSheet sheet, int row, CellStyle cellBgColorRedStyle,
                                                 CellStyle cellBgColorOrangeStyle) {
        // severity is dereferenced here, so a null severity level throws and aborts the rest of
        // the summary sheet.
        if (severity.equals(EngineerReportSeverityLevel.HIGHEST.getText())) {
            CheckedItemDetailAndHomePageSheets.setBgColorForSeverity(sheet.getRow(row), cellBgColorRedStyle);
        } else if (severity.equals(EngineerReportSeverityLevel.INTERMEDIATE.getText())) {
            CheckedItemDetailAndHomePageSheets.setBgColorForSeverity(sheet.getRow(row), cellBgColorOrangeStyle);
        }
    }

    /**
     * 获取行数据
     *
     * @param problemSummaryHome 行数据对象
     * @return 键值对
     */
    private static LinkedHashMap<String, String> getProblemSummaryHomeRowData(ProblemSummaryHome problemSummaryHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(ProblemSummaryHomeHeader.DEVICE_MODEL.getAlias(), problemSummaryHome.getProblemDeviceModel());
        rowData.put(ProblemSummaryHomeHeader.SEVERITY_LEVEL.getAlias(), problemSummaryHome.getSeverityLevel());
        rowData.put(ProblemSummaryHomeHeader.RISK_COUNT.getAlias(), problemSummaryHome.getProblemDeviceCount());
        return rowData;
    }

    /**
     * 创建表头
     *
     * @param sheet           sheet对象
     * @param headers         表头
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     */
    private static void createProblemSummaryHomeHeader(SXSSFSheet sheet, ProblemSummaryHomeHeader[] headers,
                                                       CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row between this section and whatever was written above it.
        int startRowNum = sheet.getLastRowNum() + 2;
        // 创建表头
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_SUMMARY);
        // 创建超链接
        createHeaderMessageLink(sheet, EngineerReportConstants.PROBLEM_SUMMARY, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            ProblemSummaryHomeHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        // The title spans B to E, so the merged area has to cover cells C to E created below;
        // otherwise the border and fill show only on B.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        // The last header column is merged across D and E to match the data rows.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum +1, startRowNum +1, 3, 4));

        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);

        sheet.getRow(startRowNum + 1).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * 对问题汇总数据排序并按型号分组
     *
     * @return 按型号分组的数据
     */
    private static LinkedHashMap<String, List<ProblemSummaryHome>> problemSummaryHomeSortProcessor() {
        // 1.对所有数据进行排序(严重级别权重优先)。
        EngineerReportDataContainer.problemSummaryHomeDataContainer.sort(
                Comparator.comparingInt(ProblemSummaryHome::getSeverityLevelWeight)
        );
        // 2.按照model分类。
        LinkedHashMap<String, List<ProblemSummaryHome>> modelMap = EngineerReportDataContainer.problemSummaryHomeDataContainer
                .stream()
                .collect(Collectors.groupingBy(ProblemSummaryHome::getProblemDeviceModel,
                        LinkedHashMap::new, Collectors.toList()));

        // 3.清空问题设备列表数据,防止重复。准备数据重新组装。
        EngineerReportDataContainer.problemSummaryHomeDataContainer = new ArrayList<>();

        // 4.按型号分组重新组装数据
        modelMap.forEach((model, modelGroup) -> {
            // 4.1每组数据按照严重级别权重排序。
            modelGroup.sort(Comparator.comparingInt(ProblemSummaryHome::getSeverityLevelWeight));
            // 4.2添加到数据容器中
            EngineerReportDataContainer.problemSummaryHomeDataContainer.addAll(modelGroup);
        });
        // Callers rely on the returned map keeping the same models and group sizes as the
        // reassembled container.
        return modelMap;
    }

    /**
     * 生成基础信息概览报告
     *
     * @param sheet           sheet对象
     * @param centerCellStyle 居中单元格样式
     */
    static void generateBasicInfoHomePageReport(SXSSFSheet sheet, CellStyle centerCellStyle) {
        try {
            // 1.写入图片
            writeOutRJImage(sheet);

            // 2.header
            createBasicInfoHeader(sheet);

            // 3.写content
            EngineerReportDataContainer.basicInfoHomeDataContainer.forEach(basicInfo -> {
                int rowNum = sheet.getLastRowNum() + 1;
                // 填充数据 从B列开始填充
                SXSSFRow row = sheet.createRow(rowNum);
                // The key goes in B and the value in D; each is merged with the next column (B:C,
                // D:E), so the section fits the four-column width set for the image.
                SXSSFCell keyCell = row.createCell(1);
                SXSSFCell valueCell = row.createCell(3);

                keyCell.setCellValue(basicInfo.getKey());
                valueCell.setCellValue(basicInfo.getValue());

                keyCell.setCellStyle(centerCellStyle);
                valueCell.setCellStyle(centerCellStyle);

                // 单独合并
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 1, 2));
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 3, 4));

                // Cells C and E are created only to carry the style across the merged halves.
                row.createCell(2).setCellStyle(centerCellStyle);
                row.createCell(4).setCellStyle(centerCellStyle);
            });
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_basic_info_generation_failed, e);
        } finally {
            EngineerReportDataContainer.basicInfoHomeDataContainer.clear();
        }
    }

    /**
     * 创建基础信息概览表头
     *
     * @param sheet sheet对象
     */
    private static void createBasicInfoHeader(SXSSFSheet sheet) {
        // 创建表头
        SXSSFCell summaryReportHeader = sheet.createRow(4).createCell(1);
        // 创建表头
        SXSSFCell basicInfoHeader = sheet.createRow(5).createCell(1);

        // 填充标题
        summaryReportHeader.setCellValue(EngineerReportConstants.SUMMARY_REPORT);
        basicInfoHeader.setCellValue(EngineerReportConstants.BASIC_INFO);

        // getCellStyle is given the sheet, and this call sets fill and alignment on the style it
        // returns.
        CellStyle cellStyle = CheckedItemDetailAndHomePageSheets.getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        // 合并标题到B5至E5、B6至E6单元格
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 1, 4));
        sheet.addMergedRegion(new CellRangeAddress(5, 5, 1, 4));

        summaryReportHeader.setCellStyle(cellStyle);
        basicInfoHeader.setCellStyle(cellStyle);

        sheet.getRow(4).createCell(2).setCellStyle(cellStyle);
        sheet.getRow(4).createCell(3).setCellStyle(cellStyle);
        sheet.getRow(4).createCell(4).setCellStyle(cellStyle);

        sheet.getRow(5).createCell(2).setCellStyle(cellStyle);
        sheet.getRow(5).createCell(3).setCellStyle(cellStyle);
        sheet.getRow(5).createCell(4).setCellStyle(cellStyle);
    }

    /**
     * 写入首页图片
     *
     * @param sheet sheet对象
     */
    private static void writeOutRJImage(SXSSFSheet sheet) {
        try (InputStream resourceAsStream = ReportService.class.getResourceAsStream("/web/image/home.jpg")) {
            // The widths are set before the null check, so columns B–E keep the same width even
            // when the image is missing.
            sheet.setColumnWidth(1, 6400);
            sheet.setColumnWidth(2, 6400);
            sheet.setColumnWidth(3, 6400);
            sheet.setColumnWidth(4, 6400);
            if (Objects.isNull(resourceAsStream)) {
                throw new FileNotFoundException(InspectNLSMessage.inspect_homepage_image_not_found);
            }
            // imageData表示字节数组
            byte[] bytes = IOUtils.toByteArray(resourceAsStream);
            // 添加图片到sheet中
            int rjImage = sheet.getWorkbook().addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);
            CreationHelper helper = sheet.getWorkbook().getCreationHelper();

            // 设置图片左上角位置
            ClientAnchor anchor = helper.createClientAnchor();
            // Drawing接口，所以得定义Drawing用于操作 Excel 中的图形和图片
            // 在相应的sheet中绘制出一张具体图片
            Drawing<XSSFShape> drawing = (Drawing<XSSFShape>) sheet.createDrawingPatriarch();

            // 默认图片将会按照坐标来放置 col1,row1为XSSFClientAnchor的左上角
            // col2,row2为XSSFClientAnchor的右下角
            anchor.setRow1(1);
            // Only the top-left corner is set; resize(2.0, 2.0) then scales the picture from its
            // natural size to find the bottom-right corner.
            anchor.setCol1(2);

            Picture pict = drawing.createPicture(anchor, rjImage);
            // 图片尺寸
            pict.resize(2.0, 2.0);
            // 创建行 并设置行高
            sheet.createRow(1).setHeightInPoints(20);
            sheet.createRow(2).setHeightInPoints(20);
        } catch (IOException ioe) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_image_generation_failed_exclamation, ioe);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_image_generation_exception, e);
        }
    }

    /**
     * 将秒钟时间转成 时分秒格式"00:00:00"（时：分：秒）
     *
     * @param time 需要装换的秒钟
     * @return 时：分：秒格式
     */
    public static String getTimeStr(Long time) {
        // A null time returns null instead of a formatted string, so callers must handle null.
        if (time == null) {
            return null;
        }

        // 小时
        long hour = (time / 60 / 60);
        // 分钟
        long minutes = (time / 60) % 60;
        // 秒
        long remainingSeconds = time % 60;

        String hourStr = hour + ":";
        String minutesStr = minutes + ":";
        String secondsStr = remainingSeconds + "";


        // Only one zero is prepended, so each part with a value of 0–9 is padded to two digits.
        // Hours of 100 or more are printed in full.
        if (hour < 10) {
            hourStr = "0" + hour + ":";
        }
        if (minutes < 10) {
            minutesStr = "0" + minutes + ":";
        }
        if (remainingSeconds < 10) {
            secondsStr = "0" + remainingSeconds;
        }
        return hourStr + minutesStr + secondsStr;
    }

    /**
     * 生成设备版本信息概览报告
     *
     * @param sheet           sheet对象
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     * @param centerCellStyle 居中单元格样式
     */
    static void generateDeviceVersionInfoHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle,
                                                                CellStyle hyperlinkStyle, CellStyle centerCellStyle) {
        try {
            DeviceVersionInfoHomeHeader[] headers = DeviceVersionInfoHomeHeader.values();
            createDeviceVersionInfoHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);
            EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.forEach(deviceVersionInfoHome -> {
                LinkedHashMap<String, String> rowData = getDeviceVersionInfoHomeRowData(deviceVersionInfoHome);
                // Each row is appended right after the last one written. Unlike the other
                // sections, no merges are added, so these rows fill columns B onward directly.
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    DeviceVersionInfoHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
            });
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_device_version_info_generation_failed, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.clear();
        }
    }

    /**
     * 获取行数据
     *
     * @param deviceVersionInfoHome 行数据对象
     * @return 键值对
     */
    private static LinkedHashMap<String, String> getDeviceVersionInfoHomeRowData(DeviceVersionInfoHome deviceVersionInfoHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(DeviceVersionInfoHomeHeader.DEVICE_MODEL.getAlias(), deviceVersionInfoHome.getDeviceModel());
        rowData.put(DeviceVersionInfoHomeHeader.SOFTWARE_VERSION.getAlias(), deviceVersionInfoHome.getSoftwareVersion());
        rowData.put(DeviceVersionInfoHomeHeader.PATCH_VERSION.getAlias(), deviceVersionInfoHome.getPatchVersion());
        rowData.put(DeviceVersionInfoHomeHeader.DEVICE_COUNT.getAlias(), deviceVersionInfoHome.getDeviceCount());
        return rowData;
    }

    /**
     * 创建表头
     *
     * @param sheet           sheet对象
     * @param headers         表头
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     */
    private static void createDeviceVersionInfoHomeHeader(SXSSFSheet sheet, DeviceVersionInfoHomeHeader[] headers,
                                                          CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row before this section's title.
        int startRowNum = sheet.getLastRowNum() + 2;
        // 创建表头
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_VERSION_INFO);
        // 创建超链接
        createHeaderMessageLink(sheet, EngineerReportConstants.DEVICE_VERSION_INFO, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            DeviceVersionInfoHomeHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * 创建表头超链接
     *
     * @param sheet       sheet对象
     * @param sheetName   超链接sheet名称
     * @param header      表头
     * @param hyperlinkStyle 超链接样式
     */
    static void createHeaderMessageLink(SXSSFSheet sheet, String sheetName, SXSSFCell header, CellStyle hyperlinkStyle) {
        // The sheet name is quoted so the link still resolves when the name contains spaces or
        // other non-identifier characters. Example: 'Sheet X'!A1.
        String address = "'" + sheetName + "'" + "!A1";
        ExceptionSummarySheetRows.setHyperlink(sheet.getWorkbook().getCreationHelper(), HyperlinkType.DOCUMENT, header, address);
        header.setCellStyle(hyperlinkStyle);
    }

    /**
     * 生成设备版本信息详情报告
     *
     * @param workbook workbook对象
     */
    static void generateDeviceVersionInfoReport(SXSSFWorkbook workbook) {
        try {
            // All three detail reports share the device version header and writer, so each one
            // renders whatever is in deviceVersionInfoDataContainer. The first one to finish
            // empties the container for the rest.
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook, EngineerReportConstants.DEVICE_VERSION_INFO);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            SummarySheets.createDeviceVersionInfoHeader(sheet, headers);
            // The header rows are flushed first, so getLastFlushedRowNum gives the next data row
            // the right starting index.
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(ReportService.MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 配置文件异常详情报告
     *
     * @param workbook workbook对象
     */
    private static void configExceptionInfoReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook, EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            SummarySheets.createDeviceVersionInfoHeader(sheet, headers);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(ReportService.MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 设备异常详情报告
     *
     * @param workbook workbook对象
     */
    private static void deviceExceptionInfoReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook, EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            SummarySheets.createDeviceVersionInfoHeader(sheet, headers);
            sheet.flushRows();
            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(ReportService.MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 写入设备版本信息数据
     *
     * @param sheet          sheet对象
     * @param headers        表头
     * @param cellStyleCenter 居中单元格样式
     */
    private static void writeOutDeviceVersionInfoExcelData(SXSSFSheet sheet,
                                                           DeviceVersionInfoHeader[] headers, CellStyle cellStyleCenter) {
        try {
            // Writing resumes after the last flushed row. Rows at or below that index can no
            // longer be created in a streaming sheet, which is why the header flush must come
            // first.
            int currentRow = sheet.getLastFlushedRowNum();
            for (DeviceVersionInfo deviceVersionInfo : EngineerReportDataContainer.deviceVersionInfoDataContainer) {
                currentRow += 1;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(50);
                LinkedHashMap<String, String> rowData = SummarySheets.getDeviceVersionInfoRowData(deviceVersionInfo);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    DeviceVersionInfoHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // Detail sheets start at column A (index 0), unlike the home sheet sections,
                    // which start at B.
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    cell.setCellStyle(cellStyleCenter);
                }
                // 每写500行刷写一次内存
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            // 最后一次内容写入后刷新内存中的数据。
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_device_version_info_sheet_write_data_failed, e);
        } finally {
            // This clears the same container that the calling report methods clear again in their
            // own finally blocks. Clearing an empty list twice is harmless.
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }

}
