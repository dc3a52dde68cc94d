/*
 * Stores one update entry for a template in the template_update_record table: the instruction-set
 * and rule-set versions, the update type and a history value.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.Table;
import org.beetl.sql.core.annotatoin.Version;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "template_update_record")
public class TemplateUpdateRecord extends BaseEntity implements Serializable {
    /** 模板ID */
    private String templateId;
    /** 指令集版本 */
    private String cmdSet;
    /** 规则集版本 */
    private String ruleSet;
    /** 更新方式 */
    private Integer type;
    /** 模板自身版本 */
    @Version
    private Integer version;
    /** 修改创建时间 */
    private String createTime;
    /** 修改更新时间 */
    private String updateTime;
    /** 特征历史版本号 */
    private String history;
}
