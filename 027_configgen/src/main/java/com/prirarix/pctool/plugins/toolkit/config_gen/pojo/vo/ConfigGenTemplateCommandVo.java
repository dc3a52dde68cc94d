package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 配置模板VO
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigGenTemplateCommandVo implements Serializable {
    /**
     * 命令内容
     */
    private String command;

    /**
     * HTML格式命令内容
     */
    private String commandHtml;
}
