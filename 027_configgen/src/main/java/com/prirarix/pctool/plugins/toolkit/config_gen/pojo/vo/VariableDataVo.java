package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.PageWrapper;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo.VariableDataBo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 变量数据VO
 * 长表类型：List<CellData>
 * 宽表类型：PageWrapper<CellData>
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VariableDataVo implements Serializable {

    /**
     * 变量文件格式类型
     * 长表
     * 宽表
     */
    private VariableExcelTypeEnum variableExcelType;


    // 长表数据
    private List<VariableDataBo.CellData> cellDataList;

    // 宽表数据
    private PageWrapper<VariableDataBo.CellData> cellDataPage;

    /**
     * 单元格数据
     */
    @Getter
    @Setter
    public static class CellData {
        // 行号
        private int rowIndex;

        // 行ID，对应变量文件行
        private String rowId;

        // 设备IP
        private String deviceIp;

        // 设备SN
        private String deviceSn;

        // 设备名称
        private String deviceName;

        // 设备位置
        private String devicePosition;

        // 变量Map集合，变量名称&值，LinkedHashMap保证有序
        private LinkedHashMap<String, Object> variableMap;

    }

}
