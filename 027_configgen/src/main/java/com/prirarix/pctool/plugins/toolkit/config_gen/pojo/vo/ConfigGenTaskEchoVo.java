package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 配置生成任务回显VO
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigGenTaskEchoVo implements Serializable {

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 数量类型
     */
    private String quantityType;

    /**
     * 变量文件名称
     */
    private String variableFileName;

    /**
     * 客户ID
     */
    private String customerId;

    /**
     * 导出文件类型
     */
    private String exportFileType;

    /**
     * 导出文件名称
     */
    private String exportFileName;

    /**
     * 命令/配置预览
     */
    private String command;

    /**
     * 命令/配置预览-HTML
     */
    private String commandHtml;

}
