package com.prirarix.pctool.plugins.inspect.domain;

import lombok.Data;

/**
 * 配置生成结果
 */
@Data
public class LogPathResult {
    /**
     * 文件前缀日期
     */
    private String dateStr;

    /**
     * 配置生成的目录
     */
    private String rootPath;
}
