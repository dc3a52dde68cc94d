/*
 * Carries the fields a client submits to create a config generation task, with a blank-field check
 * and a builder for the joined task name.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import cn.hutool.core.util.StrUtil;
import lombok.Data;

import java.io.Serializable;

@Data
public class ConfigGenTaskCreateDto implements Serializable {
    /**
     * 任务UUID
     */
    private String taskUid;
    /**
     * 用户设置的任务名称
     */
    private String taskName;
    /**
     * 任务所属客户ID
     */
    private String customerId;
    /**
     * 任务所属客户名称
     */
    private String customerName;
    /**
     * 变量文件名
     */
    private String variableFileName;
    /**
     * 任务类型
     */
    private String taskType;
    /**
     * 数量类型
     */
    private String quantityType;
    /**
     * 导出文件类型
     */
    private String exportFileType;
    /**
     * 导出文件名
     */
    private String exportFileName;
    /**
     * 原始命令文本
     */
    private String command;
    /**
     * HTML格式的命令文本
     */
    private String commandHtml;

    public boolean validate() {
        // Returns true when either the task name or the command is null, empty or whitespace only;
        // one blank field is enough.
        return StrUtil.isBlankIfStr(this.getTaskName())
                || StrUtil.isBlankIfStr(this.getCommand());
    }

    /**
     * 获取真实的任务名（任务名称与任务UUID以"-"连接）
     */
    public String getRealTaskName() {
        // For example, a name of "backup" and a UUID of "a1b2" give "backup-a1b2".
        return StrUtil.join("-", this.getTaskName()
                , this.getTaskUid());
    }
}
