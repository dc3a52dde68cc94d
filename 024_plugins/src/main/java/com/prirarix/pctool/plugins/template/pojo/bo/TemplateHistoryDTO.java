/*
 * Holds one template change record as plain strings: added and removed commands, added, removed
 * and edited rules, the version, a change summary and the update time.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 模板修改内容
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TemplateHistoryDTO {

    private String addCmd;
    private String delCmd;
    private String addRule;
    private String delRule;
    private String editRule;
    private String version;
    private String templateChange;
    private String updateTime;
}
