/*
 * Reads device-variable spreadsheets in either of two layouts and turns them into a
 * VariableDataBo. The layout is detected from the merged region that covers the top-left cell of
 * the reader's current sheet. A merge across columns means the headers run along a row and each
 * later row is one device. A merge down rows means the headers run down column 1 and each later
 * column is one device. Both parsers pass each device's cell list and the header list to
 * generalCellData. That method maps the first four positions to device fields and the rest to a
 * title-keyed variable map, and rejects duplicate titles.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo.VariableDataBo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: Excel拓展工具类
 *
 *
 */
public class ExcelExtendUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelExtendUtil.class);

    /**
     * 合并单元格类型.
     */
    public enum MergedCellType {
        // 未合并
        NOT_MERGED,
        // 行合并
        MERGED_ROWS,
        // 列合并
        MERGED_COLUMNS,
        // 混合合并
        MERGED_BOTH;

        /**
         * 是否有合并单元格
         *
         * @param mergedCellType 合并单元格类型
         * @return 是否合并
         */
        public static boolean isMerged(MergedCellType mergedCellType) {
            // Only a pure row merge or a pure column merge counts; MERGED_BOTH and NOT_MERGED give
            // false.
            return mergedCellType.equals(MERGED_ROWS)
                    || mergedCellType.equals(MERGED_COLUMNS);
        }
    }

    /**
     * 获取excel表格合并类型
     *
     * @param excelFile Excel 文件
     * @return 合并类型
     */
    public static MergedCellType getMergedCellType(File excelFile) {
        // A missing file is logged and yields null, the same result as a null reader in the
        // overload below.
        if (!FileUtil.exist(excelFile)) {
            LOGGER.warn(ConfigGenNLSMessage.config_gen_excel_file_not_found);
            return null;
        }

        ExcelReader reader = ExcelUtil.getReader(excelFile);
        try {
            return getMergedCellType(reader.getSheet(), 0, 0);
        } finally {
            // The reader opened here is closed even if detection throws. The reader overload
            // leaves closing to its caller.
            reader.close();
        }
    }

    public static MergedCellType getMergedCellType(ExcelReader reader) {
        if (reader == null) {
            LOGGER.warn(ConfigGenNLSMessage.config_gen_excel_reader_empty);
            return null;
        }

        return getMergedCellType(reader.getSheet(), 0, 0);
    }

    /**
     * 解析变量excel文件
     *
     * @param reader Excel读取器
     * @throws BusinessException 变量文件存在重复列
     */
    public static VariableDataBo parseVariableExcel(ExcelReader reader) throws BusinessException {
        // Null from detection means there is no reader, so parsing stops before any row is read.
        MergedCellType mergedCellType = getMergedCellType(reader);
        if (mergedCellType == null) {
            return null;
        }

        return parseVariableExcel(reader, mergedCellType);
    }

    /**
     * 解析变量excel文件
     *
     * @param reader         Excel读取器
     * @param mergedCellType 合并类型
     * @throws BusinessException 变量文件存在重复列
     */
    public static VariableDataBo parseVariableExcel(ExcelReader reader, MergedCellType mergedCellType) throws BusinessException {
        if (mergedCellType == null) {
            return null;
        }

        // The names cross over here. A merge spanning several columns of one row means the headers
        // lie in a row, so the rows parser handles it. A merge spanning several rows goes to the
        // columns parser.
        if (MergedCellType.MERGED_COLUMNS.equals(mergedCellType)) {
            return parseVariableExcelRowsType(reader);
        }

        if (MergedCellType.MERGED_ROWS.equals(mergedCellType)) {
            return parseVariableExcelColsType(reader);
        }

        // NOT_MERGED and MERGED_BOTH layouts are not parsed and give null.
        return null;
    }

    /**
     * 处理列合并
     *
     * @param reader Excel读取器
     * @throws BusinessException 变量文件存在重复列
     */
    private static VariableDataBo parseVariableExcelRowsType(ExcelReader reader) throws BusinessException {
        // Reading starts at sheet row 1, which skips the merged caption row. Element 0 is
        // therefore the header row and each later element is one device row.
        List<List<Object>> dataList = reader.read(1);
        if (CollUtil.isEmpty(dataList)) {
            return null;
        }
        // 标题行
        List<Object> titles = dataList.get(0);

        List<VariableDataBo.CellData> cellDataList = new ArrayList<>();
        // i is the index in dataList, so the stored rowIndex is one less than the sheet row: sheet
        // row 2 gets rowIndex 1.
        for (int i = 1; i < dataList.size(); i++) {
            // 获取每一行的数据
            List<Object> cellDatas = dataList.get(i);
            // 组装数据
            VariableDataBo.CellData cellData = generalCellData(i, cellDatas, titles);
            cellDataList.add(cellData);
        }

        // 去除空白行
        cellDataList = cellDataList.stream()
                .filter(o -> StrUtil.isNotBlank(o.toString()))
                .collect(Collectors.toList());


        return VariableDataBo.builder()
                .variableExcelType(VariableExcelTypeEnum.ROWS)
                .cellDataList(cellDataList)
                .build();
    }

    /**
     * 处理行合并
     *
     * @param reader Excel读取器
     * @throws BusinessException 变量文件存在重复列
     */
    private static VariableDataBo parseVariableExcelColsType(ExcelReader reader) throws BusinessException {
        // 消除空行数据
        reader.setCellEditor((cell, value) -> ObjectUtil.defaultIfNull(value, ""));
        // The cell editor set just before turns null cell values into empty strings, so readColumn
        // returns blanks rather than nulls for empty cells.
        int rowCount = reader.getRowCount();
        // 统计最大的列数
        int totalColumnCount = 0;
        for (int i = 0; i < rowCount; i++) {
            int columnCount = reader.getColumnCount(i);
            // Rows can differ in length, so the widest row decides how many device columns exist.
            // For example, rows of 6, 9 and 7 cells give 9, so columns 2 to 8 are read.
            totalColumnCount = Math.max(columnCount, totalColumnCount);
        }

        // 第二列数据:标题
        List<Object> titles = reader.readColumn(1, 0);

        List<VariableDataBo.CellData> cellDataList = new ArrayList<>();
        // Column 0 holds the caption and column 1 the headers, so devices start at column 2. Here
        // rowIndex records the sheet column index.
        for (int i = 2; i < totalColumnCount; i++) {
            // 获取每一列的数据
            List<Object> cellDatas = reader.readColumn(i, 0);
            // 组装数据
            VariableDataBo.CellData cellData = generalCellData(i, cellDatas, titles);
            cellDataList.add(cellData);
        }

        // 去除空白行
        cellDataList = cellDataList.stream()
                .filter(o -> StrUtil.isNotBlank(o.toString()))
                .collect(Collectors.toList());


        return VariableDataBo.builder()
                .variableExcelType(VariableExcelTypeEnum.COLS)
                .cellDataList(cellDataList)
                .build();
    }

    /**
     * 提取数据
     *
     * @param i         行号
     * @param cellDatas 单元格数据
     * @param titles    标题
     * @return 单元格数据对象
     * @throws BusinessException 变量文件存在重复列
     */
    private static VariableDataBo.CellData generalCellData(int i, List<Object> cellDatas, List<Object> titles) throws BusinessException {
        // Each call draws a new snowflake id string, so parsing the same sheet twice gives
        // different row ids.
        VariableDataBo.CellData cellData = new VariableDataBo.CellData();
        cellData.setRowIndex(i);
        cellData.setRowId(IdUtil.getSnowflakeNextIdStr());

        // Positions 0 to 3 hold the device IP, serial number, name and position. A missing or null
        // cell becomes an empty string.
        cellData.setDeviceIp(cellDatas.isEmpty() || cellDatas.get(0) == null ? "" : cellDatas.get(0).toString());
        cellData.setDeviceSn(cellDatas.size() <= 1 || cellDatas.get(1) == null ? "" : cellDatas.get(1).toString());
        cellData.setDeviceName(cellDatas.size() <= 2 || cellDatas.get(2) == null ? "" : cellDatas.get(2).toString());
        cellData.setDevicePosition(cellDatas.size() <= 3 || cellDatas.get(3) == null ? "" : cellDatas.get(3).toString());

        // The LinkedHashMap keeps variables in header order. Headers from index 4 on are inserted
        // first with empty values, so every variable is present even when a device's cells stop
        // early. A header that appears twice throws BusinessException.
        LinkedHashMap<String, String> variables = new LinkedHashMap<>();
        // 先把标题写进去，防止单元格都为空的时候没有数据写入
        for (int j = 4; j < titles.size(); j++) {
            // 是否已经存在,如果存在则可能存在重名问题了
            if (variables.containsKey(titles.get(j).toString())) {
                throw new BusinessException(ConfigGenNLSMessage.config_gen_duplicate_columns_in_variable_file);
            }

            variables.put(titles.get(j).toString(), "");
        }

        // Values are copied only where a header exists, and cells past the last header are
        // dropped. For example, headers [ip, sn, name, pos, vlan, mask] with cells [a, b, c, d,
        // 10] give {vlan=10, mask=""}.
        for (int j = 4; j < cellDatas.size(); j++) {
            // 数据可能大于标题(标题无意义了)
            if (j < titles.size()) {
                // A null cell keeps the empty value that was pre-filled for its header.
                variables.put(titles.get(j).toString(), cellDatas.get(j) != null ? cellDatas.get(j).toString() : "");
            }
        }
        cellData.setVariableMap(variables);
        return cellData;
    }


    /**
     * 检测单元格的合并类型
     * @param sheet Sheet页
     * @param rowIndex 行索引
     * @param cellIndex 列索引
     * @return 合并类型
     */
    public static MergedCellType getMergedCellType(Sheet sheet, int rowIndex, int cellIndex) {
        if (sheet == null) {
            return null;
        }
        // 获取sheet页下合并的单元格
        int sheetMergeCount = sheet.getNumMergedRegions();
        // Only the first merged region containing the given cell decides the result. A region
        // covering just one cell matches none of the checks, and the scan moves on.
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress range = sheet.getMergedRegion(i);
            if (range.isInRange(rowIndex, cellIndex)) {
                // 行合并
                if (range.getFirstRow() != range.getLastRow()
                        && range.getFirstColumn() == range.getLastColumn()) {
                    return MergedCellType.MERGED_ROWS;
                }
                // 列合并
                if (range.getFirstRow() == range.getLastRow()
                        && range.getFirstColumn() != range.getLastColumn()) {
                    return MergedCellType.MERGED_COLUMNS;
                }
                // 双向合并
                if (range.getFirstRow() != range.getLastRow()) {
                    // Reached only when the region spans several rows and several columns, because
                    // the single-direction cases returned above.
                    return MergedCellType.MERGED_BOTH;
                }
            }
        }

        // Returned when no merged region covers the cell, including when the sheet has no merges
        // at all.
        return MergedCellType.NOT_MERGED;
    }

}
