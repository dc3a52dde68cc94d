package com.prirarix.pctool.plugins.toolkit.config_gen.entity;

import org.beetl.sql.core.annotatoin.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 配置生成工具-配置生成任务实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "CONFIG_GEN_TASK")
public class ConfigGenTask extends DataEntity {
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 客户id
     */
    private String customerId;
    /**
     * 客户名称
     */
    private String customerName;
    /**
     * 任务类型
     */
    private String taskType;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 用户类型
     */
    private Integer userType;
    /**
     * 用户姓名
     */
    private String userName;
    /**
     * 数量类型
     */
    private String quantityType;
    /**
     * 配置文件导出格式
     */
    private String exportFileType;
    /**
     * 导出配置文件的文件名
     */
    private String exportFileName;
    /**
     * 任务执行数量
     */
    private Integer num;
    /**
     * 执行任务使用的变量文件或变量sql语句名字
     */
    private String variableFileName;

}
