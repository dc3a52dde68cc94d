/*
 * Writes the split of an IPv6 subnet to an Excel workbook with two sheets, one for compressed and
 * one for expanded address forms. call() sets up both sheets and binds this task and the two
 * inputs into a JavaScript engine. It then runs ipv6.js and its javaSubnetData function.
 * writerRow, reachable from the script through the task binding, writes one JSON row to both
 * sheets. It also widens the tracked column widths. The writer, the row counter and the width
 * lists are shared between the two methods. writerRow only works while call() holds the writer
 * open.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.task;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;
import cn.hutool.poi.excel.StyleSet;
import cn.hutool.poi.excel.style.StyleUtil;

import com.prirarix.pctool.crt.context.SimpleConsole;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.toolkit.ipv6.dto.SubnetDataDto;
import com.prirarix.pctool.plugins.toolkit.ipv6.i18n.Ipv6NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv6.service.Ipv6Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import lombok.Data;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.eclipse.core.runtime.FileLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class GenerateFileTask implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileTask.class);

    private File file;
    private String ipv6Val;
    private String subnetPrefix;
    /**
     * Sheet names come from localized text. The compressed sheet is created first by the writer.
     */
    private final String compressSheet = Ipv6NLSMessage.ipv6_compress_address;
    private final String extendSheet = Ipv6NLSMessage.ipv6_extend_address;

    private List<String> heads = Arrays.asList(Ipv6NLSMessage.ipv6_serial_number, Ipv6NLSMessage.ipv6_new_subnet,
        Ipv6NLSMessage.ipv6_first_available_address, Ipv6NLSMessage.ipv6_last_available_address,
        Ipv6NLSMessage.ipv6_available_address_count);

    /**
     * Starting widths per column, in characters. The list is fixed-size, but set() still works on
     * it.
     */
    private List<Integer> compressColumnWidthList = Arrays.asList(8, 11, 15, 15, 15);
    /**
     * A separate copy, so that each sheet tracks its own widths.
     */
    private List<Integer> extendColumnWidthList = CollUtil.newArrayList(compressColumnWidthList);
    /**
     * Starts at 1 because row 0 holds the headings. It doubles as the serial number in column 0.
     */
    private int rowIndex = 1;

    /**
     * Set only inside call() and closed when its try block ends.
     */
    private ExcelWriter writer;

    public GenerateFileTask(File file, String ipv6Val, String subnetPrefix) {
        this.file = file;
        this.ipv6Val = ipv6Val;
        this.subnetPrefix = subnetPrefix;
    }

    private GenerateFileTask() {
    }

    @Override
    public String call() {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
        Bindings bindings = engine.createBindings();
        bindings.put("console", SimpleConsole.INSTANCE);
        bindings.put("task", this);
        // 参数通过绑定传入脚本, 避免拼接到脚本文本中
        bindings.put("javaSubnetIpv6Val", String.valueOf(ipv6Val));
        bindings.put("javaSubnetPrefixVal", String.valueOf(subnetPrefix));
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        // A streaming writer, suited to large row counts. Try-with-resources flushes and closes
        // the file.
        try (ExcelWriter writer = ExcelUtil.getBigWriter(file, compressSheet);) {
            this.writer = writer;
            // 设置头部单元格样式
            StyleSet styleSet = writer.getStyleSet();
            CellStyle headCellStyle = styleSet.getHeadCellStyle();
            Font font = writer.createFont();
            font.setBold(true);
            headCellStyle.setFont(font);
            headCellStyle.setFillPattern(FillPatternType.NO_FILL);
            StyleUtil.setAlign(headCellStyle, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
            // 设置内容单元格样式
            CellStyle cellStyle = styleSet.getCellStyle();
            StyleUtil.setAlign(cellStyle, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
            // 写表头
            this.writer.setSheet(compressSheet);
            this.writer.writeHeadRow(heads);
            // Switching to the expanded sheet creates it. It gets the same heading row.
            this.writer.setSheet(extendSheet);
            this.writer.writeHeadRow(heads);
            // 写内容, 过程中自动调整列宽
            String script = FileLocator
                .toFileURL(
                    Ipv6Service.class.getClassLoader().getResource("/web/ipv6/js/ipv6.js"))
                .getPath();
            script = FileUtil.readString(script, StandardCharsets.UTF_8);
            engine.eval(script);
            engine.eval("javaSubnetData(javaSubnetIpv6Val, javaSubnetPrefixVal)");
            // 设置列宽
            this.writer.setSheet(compressSheet);
            for (int i = 0; i < compressColumnWidthList.size(); i++) {
                // Widths are padded by 1.3 and truncated. For example, 15 becomes 19.
                this.writer.setColumnWidth(i, (int) (compressColumnWidthList.get(i) * 1.3));
            }
            this.writer.setSheet(extendSheet);
            for (int i = 0; i < extendColumnWidthList.size(); i++) {
                this.writer.setColumnWidth(i, (int) (extendColumnWidthList.get(i) * 1.3));
            }
        } catch (Exception e) {
            LOGGER.error(Ipv6NLSMessage.ipv6_export_subnet_data_failed, e);
            throw new BusinessException(Ipv6NLSMessage.ipv6_subnet_data_file_generation_failed);
        }
        return "";
    }

    public void writerRow(String rowStr) {
        SubnetDataDto subnetDataDto = JSONUtil.toBean(rowStr, SubnetDataDto.class);
        this.writer.setSheet(extendSheet);
        // Both sheets write at the same rowIndex, so their rows line up.
        this.writer.setCurrentRow(rowIndex);
        List<Object> row = Arrays.asList(rowIndex, subnetDataDto.getExtendedAddress(), subnetDataDto.getFirstExtend(),
            subnetDataDto.getLastExtend(), subnetDataDto.getAbleAddressNum());
        this.writer.writeRow(row);
        // Starts at 1 to skip the serial column. Each width grows to the longest text seen. For
        // example, 22 characters replace a width of 15.
        for (int j = 1; j < row.size(); j++) {
            extendColumnWidthList.set(j,
                Math.max(extendColumnWidthList.get(j), CharSequenceUtil.length(Objects.toString(row.get(j), ""))));
        }
        this.writer.setSheet(compressSheet);
        this.writer.setCurrentRow(rowIndex);
        row = Arrays.asList(rowIndex, subnetDataDto.getCompressAddress(), subnetDataDto.getFirstCompress(),
            subnetDataDto.getLastCompress(), subnetDataDto.getAbleAddressNum());
        this.writer.writeRow(row);
        for (int j = 1; j < row.size(); j++) {
            compressColumnWidthList.set(j,
                Math.max(compressColumnWidthList.get(j), CharSequenceUtil.length(Objects.toString(row.get(j), ""))));
        }
        // Advanced once per call, after both sheets are written.
        rowIndex++;
    }
}
