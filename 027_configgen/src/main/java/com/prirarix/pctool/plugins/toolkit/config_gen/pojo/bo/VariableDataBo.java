/*
 * Carries one parsed unit of a variable data sheet: a layout type and a list of CellData. Each
 * CellData holds a row index, a set id, four device fields and an insertion-ordered map from
 * variable name to value.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo;

import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;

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
 * @description Excel变量数据单元格行数据bo（用来描述导入变量数据文件后，解析出的对象）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VariableDataBo implements Serializable {
    /**
     * 变量数据文件类型（横向文件、纵向文件）
     */
    private VariableExcelTypeEnum variableExcelType;
    /**
     * 单元格数据集合（一行或一列）
     */
    private List<CellData> cellDataList;

    @Getter
    @Setter
    public static class CellData implements Serializable{
        /**
         * 行索引（变量模板文件某变量集合行索引）
         */
        private int rowIndex;
        /**
         * 变量集ID
         */
        private String rowId;
        /**
         * 设备ip（用来跟配置模板实时匹配的）
         */
        private String deviceIp;
        /**
         * 设备sn
         */
        private String deviceSn;
        /**
         * 名称
         */
        private String deviceName;
        /**
         * 安装位置
         */
        private String devicePosition;
        /**
         * 变量map（变量名作key，变量值Value）
         */
        private LinkedHashMap<String, String> variableMap;

        @Override
        public String toString() {
            // Joins the four device fields, then every variable value in map insertion order, with
            // no separator. concat(true, ...) turns null device fields into empty strings. For
            // example, ip "a", sn null, name "b", position "c" and values ["x","y"] give "abcxy".
            // variableMap must be non-null, since values() is called on it directly.
            return StrUtil.concat(true, this.getDeviceIp(), this.getDeviceSn(), this.getDeviceName(), this.getDevicePosition(), StrUtil.join("", variableMap.values()));
        }
    }

}
