/*
 * Holds one statistics-collection command with its regex, mode, timing, source and type, and
 * converts itself into a CollectEntry through a JSON round trip. Many fields are transient, so
 * Java serialization skips them.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prirarix.pctool.crt.template.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.GsonUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = true)
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticCollectEntry extends BaseEntry {

    private static final long serialVersionUID = 1000020200001L;
    /**
     * 指令
     */
    private String cmd;
    /**
     * 正则
     */
    private String reg;
    /**
     * 指令执行输出内容
     */
    private transient String content;
    /**
     * 描述
     */
    private transient String remark;
    /**
     * 移除标识
     */
    private transient Integer del;
    /**
     * 产品类型
     */
    private transient String productType;
    /**
     * 软件版本
     */
    private transient String softVersion;
    private transient String com;
    /**
     * 创建人
     */
    private transient String admin;
    /**
     * 规则版本
     */
    private transient Integer version;
    /**
     * 产品线
     */
    private transient String productLine;
    /**
     * 命令模式，未设置时取超级模式的本地化名称
     */
    private String cmdMode;
    /**
     * 执行耗时
     */
    private Long elapsed;
    /**
     * 命令来源
     */
    private String source;
    /**
     * 命令类型
     */
    private Integer type;
    /**
     * 是否间隔采集
     */
    private Integer isIntervalCollection;

    /**
     * Replaces the Lombok getter: a blank or null cmdMode yields the localized super-mode name,
     * while the stored field stays unchanged.
     */
    public String getCmdMode() {
        if (CharSeqUtils.isNotBlank(this.cmdMode)) {
            return this.cmdMode;
        }
        return I18nUtils.getMessage("pctool_riip_template_super_model");
    }

    public CollectEntry fromCollectEntry() {
        // Gson reads fields rather than getters, so the raw cmdMode goes into the JSON, not the
        // fallback from getCmdMode; under Gson's default settings transient fields are also left
        // out, and only keys matching CollectEntry's fields are filled.
        return GsonUtils.toBean(GsonUtils.toJson(this), CollectEntry.class);
    }
}
