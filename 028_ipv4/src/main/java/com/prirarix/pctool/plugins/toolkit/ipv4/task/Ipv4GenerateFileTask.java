/*
 * Writes a subnet-division table to a spreadsheet by running a bundled JavaScript file that
 * computes the subnets. call opens a streaming writer, styles the header row and writes it, then
 * evaluates the script with this object bound as "task". It then invokes javaSubnetDivision with
 * the address and the prefix. writerRow is the method the script can reach through that binding,
 * and each call appends a numbered row and widens the tracked column widths. call applies those
 * widths after the script returns and before the writer closes.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.task;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;
import cn.hutool.poi.excel.StyleSet;
import cn.hutool.poi.excel.style.StyleUtil;

import com.prirarix.pctool.crt.context.SimpleConsole;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.toolkit.ipv4.dto.Ipv4SubnetDataDto;
import com.prirarix.pctool.plugins.toolkit.ipv4.i18n.Ipv4NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv4.service.Ipv4Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.Invocable;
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
public class Ipv4GenerateFileTask implements Callable<String> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Ipv4GenerateFileTask.class);
	
	private File file;
	
	private String ipv4Val;
	
	private String subnetPrefix;
	
	/**
	 * Starting column widths, one per header. writerRow raises entries 1 to 6 to the longest value
	 * written, and set still works on this fixed-size list.
	 */
	private List<Integer> columnWidthList = Arrays.asList(8, 12, 12, 15, 15, 15, 15);
	
	/**
	 * Serial number for the next data row, starting at 1 after the header row.
	 */
	private int rowIndex = 1;
	
	/**
	 * Assigned only inside call's try block, so writerRow can work only while call is running the
	 * script.
	 */
	private ExcelWriter writer;
	
	private static final String JS_PATH = "/web/ipv4/js/ipv4.js";
	
	/** 工作表名 */
    private static final String SHEET_NAME = Ipv4NLSMessage.ipv4_subnet_data;
    
    private static final List<String> HEADS = Arrays.asList(Ipv4NLSMessage.ipv4_serial_number, Ipv4NLSMessage.ipv4_network_address, Ipv4NLSMessage.ipv4_broadcast_address,
    		Ipv4NLSMessage.ipv4_first_available_address, Ipv4NLSMessage.ipv4_last_available_address, Ipv4NLSMessage.ipv4_max_address_count, Ipv4NLSMessage.ipv4_available_address_count);
    
	public Ipv4GenerateFileTask(File file, String ipv4Val, String subnetPrefix) {
		this.file = file;
		this.ipv4Val = ipv4Val;
		this.subnetPrefix = subnetPrefix;
	}
	
	private Ipv4GenerateFileTask() {
	}
	
	@Override
	public String call() {
		final ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		Bindings bindings = engine.createBindings();
		bindings.put("console", SimpleConsole.INSTANCE);
		// Binds this task as "task" so the script can call writerRow.
		bindings.put("task", this);
		engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
		// Closing the writer at the end of the try block saves the file, after the column widths
		// have been set.
		try (ExcelWriter writerTemp = ExcelUtil.getBigWriter(file ,SHEET_NAME)) {
			this.writer = writerTemp;
			StyleSet styleSet = this.writer.getStyleSet();
			CellStyle headCellStyle = styleSet.getHeadCellStyle();
			Font font = this.writer.createFont();
			font.setBold(true);
			headCellStyle.setFont(font);
			headCellStyle.setFillPattern(FillPatternType.NO_FILL);
			StyleUtil.setAlign(headCellStyle, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
			
			CellStyle cellStyle = styleSet.getCellStyle();
			StyleUtil.setAlign(cellStyle, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
			this.writer.writeHeadRow(HEADS);
			// Resolves the bundled script to a local file URL so its path can be read with
			// FileUtil.
			String script = FileLocator.toFileURL(Ipv4Service.class.getClassLoader().getResource(JS_PATH)).getPath();
			script = FileUtil.readString(script, StandardCharsets.UTF_8);
			engine.eval(script);
			// 参数作为值传入脚本函数,不拼接进脚本源码
			((Invocable) engine).invokeFunction("javaSubnetDivision", String.valueOf(ipv4Val), String.valueOf(subnetPrefix));
			//调整列宽
			for (int i = 0; i < columnWidthList.size(); i++) {
				// Widths are scaled by 1.3 and then truncated, so 15 becomes 19 and 8 becomes 10.
				writer.setColumnWidth(i, (int) (columnWidthList.get(i) * 1.3));
			}
		} catch (Exception e) {
			LOGGER.error(Ipv4NLSMessage.ipv4_subnet_data_generation_failed, e);
			// The cause is only logged here, and callers receive a generic localized message.
			throw new BusinessException(Ipv4NLSMessage.ipv4_subnet_data_file_generation_failed);
		}
		// The return value carries no data, and success means no exception was thrown.
		return "";
	}
	
	public void writerRow(String rowStr) {
		Ipv4SubnetDataDto subnetDataDto = JSONUtil.toBean(rowStr, Ipv4SubnetDataDto.class);
        // The cell order matches HEADS.
        List<Object> row = Arrays.asList(
        		rowIndex, 
        		subnetDataDto.getNetAddress(), 
        		subnetDataDto.getBroadcastAddress(), 
        		subnetDataDto.getFirstAbleAddress(), 
        		subnetDataDto.getLastAbleAddress(),
                subnetDataDto.getMaxAddressNum(),
                subnetDataDto.getAbleAddressNum());
        writer.writeRow(row);
        //统计需要调整的宽度
        for (int j = 1; j < row.size(); j++) {
			columnWidthList.set(j, Math.max(columnWidthList.get(j), CharSequenceUtil.length(Objects.toString(row.get(j), ""))));
		}
        rowIndex++;
	}
}
