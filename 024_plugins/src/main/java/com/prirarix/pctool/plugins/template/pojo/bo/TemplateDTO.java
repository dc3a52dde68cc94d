package com.prirarix.pctool.plugins.template.pojo.bo;

import com.prirarix.pctool.plugins.template.entity.Template;

import lombok.Getter;
import lombok.Setter;

/**
 * 模板列表的一行：模板及其最新的变更历史
 */
@Getter
@Setter
public class TemplateDTO extends Template {
    private String history;
    private String label;
}
