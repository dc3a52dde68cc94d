/*
 * Ties one feature, by id and with its name copied alongside, to a template and to the product
 * entry attached to it; unlike Template it carries no @Table annotation.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TemplateFaultFeature extends BaseEntity implements Serializable {
    /**
     * 所属模板id
     */
    private String templateId;
    /**
     * 所属模板关联的产品id
     */
    private String templateProductContentId;
    /**
     * 能力id
     */
    private String featureId;
    /**
     * 能力名称
     */
    private String featuresName;
}
