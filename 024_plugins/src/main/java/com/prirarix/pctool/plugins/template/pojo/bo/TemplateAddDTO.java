/*
 * Carries the data of a template being added or edited: its identity, name, description, driver,
 * bound products, check items as JSON text, its type, platform and protocol enums, and three
 * flags. Lombok generates the accessors and constructors, except the getters written here. Check
 * items are parsed from the JSON text when they are read. The template code and template ID
 * getters both return id.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.template.entity.ApiFeature;
import com.prirarix.pctool.plugins.template.entity.Driver;
import com.prirarix.pctool.plugins.template.entity.ProductInfo;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

/**
 * @Description : 用来传递新增编辑模板信息
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TemplateAddDTO {

    private String id;
    private String name;
    private String describe;
    private Driver driver;
    private String templateId;
    List<ProductInfo> productInfo;
    private String checkItemNodes;
    private String templateCode;
    private TemplateTypeEnum type;
    private TemplatePlatformEnum platform;
    private TemplateProtocolEnum protocol;
    /**
     * 是否生成CBG规则 true=生成，false=不生成
     **/
    private Boolean includeCbgRule = false;
    /**
     * 包含universal模板
     */
    private Boolean includeKeyWordRule = false;
    /**
     * 是否包含适配设备
     */
    private Boolean includeSuitableDevice = false;

    /**
     * No setter is generated and the field is transient. The getter below builds the list from
     * checkItemNodes on each call instead of returning this field.
     */
    @Setter(AccessLevel.NONE)
    private transient List<ApiFeature> checkItemNodeList;

    /**
     * Parses checkItemNodes as a JSON array of ApiFeature on every call. Null, empty or
     * whitespace-only text returns an immutable empty list without parsing.
     */
    public List<ApiFeature> getCheckItemNodeList() {
        if (StringUtils.isBlank(getCheckItemNodes())) {
            return Collections.emptyList();
        }
        return JsonUtils.toList(getCheckItemNodes(), ApiFeature.class);
    }

    /**
     * Returns id, not the templateCode field. getTemplateId below does the same, so both getters
     * follow whatever id holds.
     */
    public String getTemplateCode() {
        return this.getId();
    }

    public String getTemplateId() {
        return this.getId();
    }
}
