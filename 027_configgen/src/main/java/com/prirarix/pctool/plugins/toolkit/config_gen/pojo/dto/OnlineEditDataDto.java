package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 在线编辑变量数据的修改: 任务uid与修改过的单元格
 */
@Data
public class OnlineEditDataDto implements Serializable {
    /**
     * 任务uid
     */
    private String taskUid;
    /**
     * 修改过的单元格
     */
    private List<EditData> dataList;

    /**
     * 一个单元格: 行ID, 字段 (deviceIp/deviceSn/deviceName/devicePosition 或变量名) 与新值
     */
    @Data
    public static class EditData implements Serializable {
        private String id;
        private String field;
        private String value;
    }
}
