/*
 * Generates the device-variable import template as xlsx bytes, optionally pre-filled with device
 * data, in the two layouts that ExcelExtendUtil parses. Both layouts write a green merged device
 * caption and a turquoise variable caption spanning the variable headers. Both also write a header
 * list of four fixed device fields followed by the variable names, plus explanatory cell comments.
 * Devices then follow one per row (horizontal) or one per column (vertical), and each variable
 * value is looked up in the device's data map by header name. Failures are logged and return an
 * empty byte array instead of throwing.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;
import cn.hutool.poi.excel.cell.CellUtil;
import cn.hutool.poi.excel.style.StyleUtil;

import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 设备导入模板生成
 *
 *
 */
public class VariableExcelUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariableExcelUtil.class);

    private VariableExcelUtil() {
    }

    /**
     * The comment texts attached to the caption and header cells, read from the NLS message class
     * when this class loads.
     */
    private static final String DEVICE_FLAG = ConfigGenNLSMessage.config_gen_suggest_fill_device_info_for_matching;
    private static final String DEVICE_IP = ConfigGenNLSMessage.config_gen_write_identify_device_ip_file_name;
    private static final String DEVICE_SN = ConfigGenNLSMessage.config_gen_suggest_fill_device_info_by_sn;
    private static final String DEVICE_NAME = ConfigGenNLSMessage.config_gen_suggest_fill_device_info_by_name;
    private static final String DEVICE_POSITION = ConfigGenNLSMessage.config_gen_suggest_fill_device_info;
    private static final String VARIABLE_PARAM = ConfigGenNLSMessage.config_gen_fill_actual_parameter_values;

    /**
     * 变量导入模板生成
     *
     * @param excelType        excel布局类型，1-表头行式，其他-表头列式
     * @param variableHeadList 变量表列表
     * @param dataList         数据列表
     * @return byte数组
     */
    public static byte[] variableExcel(int excelType, List<String> variableHeadList, List<Map<String, Object>> dataList) {
        // Only 1 selects the horizontal layout; every other number, including 0, gives the
        // vertical one.
        return excelType == 1 ? horizontal(variableHeadList, dataList) : vertical(variableHeadList, dataList);
    }

    /**
     * 变量导入模板生成
     *
     * @param excelType        excel布局类型，ROWS-表头行式，其他-表头列式
     * @param variableHeadList 变量表列表
     * @param dataList         数据列表
     * @return byte数组
     */
    public static byte[] variableExcel(VariableExcelTypeEnum excelType, List<String> variableHeadList,
            List<Map<String, Object>> dataList) {
        // A null or empty head list becomes an empty list, so the layout code can stream over it
        // and add it to the headers. The int overload does not do this.
        variableHeadList = CollUtil.defaultIfEmpty(variableHeadList, Collections.emptyList());
        return excelType.equals(VariableExcelTypeEnum.ROWS) ? horizontal(variableHeadList, dataList)
                : vertical(variableHeadList, dataList);
    }

    /**
     * 竖向表头布局，一个列为一个设备
     *
     * @param variableHeadList 变量表列表
     * @param dataList         数据列表
     * @return byte数组
     */
    private static byte[] vertical(List<String> variableHeadList, List<Map<String, Object>> dataList) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ExcelWriter writer = ExcelUtil.getWriter(true)) {
            // In the vertical layout, column 0 rows 0 to 3 hold the merged device caption beside
            // the four device header rows.
            writer.merge(0, 3, 0, 0, ConfigGenNLSMessage.config_gen_device_identifier, deviceFlagStyle(writer.getWorkbook()));

            if (CollUtil.size(variableHeadList) > 0) {
                CellStyle cellStyle = variableParamCellStyle(writer.getWorkbook());
                // With one variable, the caption is styled directly in the cell at column 0, row
                // 4. With n variables it is merged over rows 4 to n+3, so 3 variables cover rows 4
                // to 6.
                if (CollUtil.size(variableHeadList) == 1) {
                    // getCell takes the column first and then the row; true creates the cell if it
                    // is absent.
                    Cell cell = writer.getCell(0, 4, true);
                    CellUtil.setCellValue(cell, ConfigGenNLSMessage.config_gen_variable_name, cellStyle);
                } else {
                    writer.merge(4, CollUtil.size(variableHeadList) + 3, 0, 0,
                            ConfigGenNLSMessage.config_gen_variable_name, cellStyle);
                }
                // 设置单元格批注 ==> 变量右上角添加批注
                addCellComment(writer, 0, 4, VARIABLE_PARAM);
            }
            // 拼接要导出的列头
            List<String> heads = CollUtil.list(false, ConfigGenNLSMessage.config_gen_device_ip_address,
                    ConfigGenNLSMessage.config_gen_device_sn, ConfigGenNLSMessage.config_gen_device_name,
                    ConfigGenNLSMessage.config_gen_device_location);
            // CollUtil.list(false, ...) returns a mutable ArrayList, so the variable names can be
            // appended. Indices 0 to 3 are the device fields and 4 onward are the variables.
            heads.addAll(variableHeadList);
            // Column 1 holds every header, so its width follows the longest variable name. With no
            // variables the default width is kept.
            Optional<String> max = variableHeadList.stream().max(Comparator.comparingInt(String::length));
            if (max.isPresent()) {
                String maxLength = max.get();
                writer.setColumnWidth(1, calcColumnWith(maxLength));
            }
            // 在第二列写出表头
            for (int i = 0; i < heads.size(); i++) {
                // Headers go down column 1, one per row, matching the rows the data columns fill.
                writer.writeCellValue(1, i, heads.get(i));
            }
            // 形成Excel其他区域批注
            addCellComment(writer, 0, 0, DEVICE_FLAG);
            addCellComment(writer, 1, 0, DEVICE_IP);
            addCellComment(writer, 1, 1, DEVICE_SN);
            addCellComment(writer, 1, 2, DEVICE_NAME);
            addCellComment(writer, 1, 3, DEVICE_POSITION);

            // 如果导出数据不为空,则写进.前两列为标识和表头,数据从第三列开始
            if (CollUtil.isNotEmpty(dataList)) {
                // Device data starts at column 2, right after the caption and header columns, with
                // one column per map.
                int column = 2;
                for (Map<String, Object> data : dataList) {
                    writer.writeCellValue(column, 0, data.get("deviceIp"));
                    writer.writeCellValue(column, 1, data.get("deviceSn"));
                    writer.writeCellValue(column, 2, data.get("deviceName"));
                    writer.writeCellValue(column, 3, data.get("devicePosition"));
                    // 写入变量值
                    for (int i = 4; i < heads.size(); i++) {
                        // Each variable value is read with its header text as the map key. A key
                        // the map lacks passes null to the writer.
                        writer.writeCellValue(column, i, data.get(heads.get(i)));
                    }
                    column++;
                }
            }
            // Flushing writes the workbook into the memory stream before its bytes are taken.
            // try-with-resources then closes both the writer and the stream.
            writer.flush(byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_vertical_template_generation_failed,e);
            // Any exception is logged and produces a zero-length array, which is how callers can
            // tell that generation failed.
            return new byte[]{};
        }
    }

    /**
     * 横向表头布局，一行为一个设备
     *
     * @param variableHeadList 变量表列表
     * @param dataList         数据列表
     * @return byte数组
     */
    private static byte[] horizontal(List<String> variableHeadList, List<Map<String, Object>> dataList) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ExcelWriter writer = ExcelUtil.getWriter(true)) {
            // In the horizontal layout, row 0 columns 0 to 3 carry the device caption above the
            // four device headers.
            writer.merge(0, 0, 0, 3, ConfigGenNLSMessage.config_gen_device_identifier, deviceFlagStyle(writer.getWorkbook()));
            if (CollUtil.size(variableHeadList) > 0) {
                CellStyle cellStyle = variableParamCellStyle(writer.getWorkbook());
                if (CollUtil.size(variableHeadList) == 1) {
                    Cell cell = writer.getCell(4, 0, true);
                    CellUtil.setCellValue(cell, ConfigGenNLSMessage.config_gen_variable_name, cellStyle);
                } else {
                    // With n variables the caption spans row 0 from column 4 to column n+3, so 2
                    // variables cover columns 4 and 5.
                    writer.merge(0, 0, 4, CollUtil.size(variableHeadList) + 3,
                            ConfigGenNLSMessage.config_gen_variable_name,
                            variableParamCellStyle(writer.getWorkbook()));
                }

                // 设置单元格批注 ==> 变量右上角添加批注
                addCellComment(writer, 4, 0, VARIABLE_PARAM);
            }
            // 拼接要导出的列头
            List<String> heads = CollUtil.list(false, ConfigGenNLSMessage.config_gen_device_ip_address,
                    ConfigGenNLSMessage.config_gen_device_sn, ConfigGenNLSMessage.config_gen_device_name,
                    ConfigGenNLSMessage.config_gen_device_location);
            heads.addAll(variableHeadList);
            // 跳到第1行
            writer.setCurrentRow(1);
            // The headers go into row 1, under the captions. writeRow moves the current row
            // forward, so the data rows below start at row 2.
            writer.writeRow(heads);
            // 设置列宽
            for (int i = 0; i < heads.size(); i++) {
                // Each column's width comes from its own header text.
                writer.setColumnWidth(i, calcColumnWith(heads.get(i)));
            }

            // 设置单元格批注 ==> 形成Excel其他区域批注
            addCellComment(writer, 0, 0, DEVICE_FLAG);
            // Here the device header comments sit in row 1 across columns 0 to 3, the transpose of
            // the vertical layout.
            addCellComment(writer, 0, 1, DEVICE_IP);
            addCellComment(writer, 1, 1, DEVICE_SN);
            addCellComment(writer, 2, 1, DEVICE_NAME);
            addCellComment(writer, 3, 1, DEVICE_POSITION);

            // 如果导出数据不为空,则在表头之后逐行写入
            if (CollUtil.isNotEmpty(dataList)) {
                // One list is reused for every device and cleared after each row is written.
                // Values follow the variableHeadList order, so they line up with the header row.
                List<Object> row = new ArrayList<>();
                for (Map<String, Object> data : dataList) {
                    row.addAll(Arrays.asList(
                            data.get("deviceIp"), data.get("deviceSn"), data.get("deviceName"),
                            data.get("devicePosition")));
                    // 写入变量值
                    variableHeadList.forEach(h -> row.add(data.get(h)));
                    writer.writeRow(row);
                    row.clear();
                }
            }
            writer.flush(byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_horizontal_template_generation_failed,e);
            return new byte[]{};
        }
    }

    /**
     * 设置批注
     */
    public static void addCellComment(ExcelWriter writer, int x, int y, String value) {
        // x is the column and y the row, matching the column-first coordinates the layout methods
        // pass.
        Cell cell = writer.getCell(x, y);
        // The comment is attached with an empty author and no explicit anchor.
        CellUtil.setComment(cell, value, "", null);
    }

    /**
     * 设置样式
     * <p>
     * 设备标识
     */
    private static CellStyle deviceFlagStyle(Workbook workbook) {
        // A new style is created in the workbook on each call. It has a solid sea-green fill for
        // the device caption.
        CellStyle deviceFlagCellStyle = StyleUtil.createDefaultCellStyle(workbook);
        deviceFlagCellStyle.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        deviceFlagCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return deviceFlagCellStyle;
    }

    /**
     * 设置样式
     * <p>
     * 变量参数
     */
    private static CellStyle variableParamCellStyle(Workbook workbook) {
        // A new style is created on each call with a solid turquoise fill. The horizontal layout
        // requests a second one for its merged caption.
        CellStyle variableParamCellStyle = StyleUtil.createDefaultCellStyle(workbook);
        variableParamCellStyle.setFillForegroundColor(IndexedColors.TURQUOISE1.getIndex());
        variableParamCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return variableParamCellStyle;
    }

    /**
     * 根据字符串设置列宽
     *
     * @param str 字符串
     * @return 列宽
     */
    public static int calcColumnWith(String str) {
        // 计算中文个数
        String chinese = str.replaceAll("[^\\u4E00-\\u9FA5]", "");
        // Only characters in the Unicode range U+4E00 to U+9FA5 are counted as Chinese; everything
        // else, including letters, digits and punctuation, counts as other.
        int chineseLength = CharSequenceUtil.length(chinese);

        int length = CharSequenceUtil.length(str) - chineseLength;

        // Chinese characters count as 2.5 width units and others as 1.5, truncated to int. For
        // example, "IP地址" has 2 Chinese and 2 other characters, giving 5 + 3 = 8.
        return (int) (chineseLength * 2.5 + length * 1.5);
    }
}
