package com.prirarix.pctool.plugins.toolkit.dto.input;

import com.prirarix.pctool.plugins.toolkit.entity.enums.ScriptToolkitEnum;
import lombok.Data;

import java.io.Serializable;

/**
 * 查询某个工具的脚本文件列表的请求
 */
@Data
public class ToolkitScriptFileDataInput implements Serializable {

    /**
     * 工具包类型
     */
    private ScriptToolkitEnum toolkit;
}
