/*
 * Collection script entry that adds name, command, reg, device, mode, timing and source settings
 * to the shared id and audit fields. Jackson ignores unknown keys when it reads one.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prirarix.pctool.crt.template.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * @className: CollectEntry
 * @description: 采集脚本实体类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class CollectEntry extends BaseEntry {
    private static final long serialVersionUID = 10000000001L;

    private String name;

    private String cmd;

    private String reg;

    /**
     * This field and the transient fields after it are skipped by Java serialization and, by
     * default, by Gson.
     */
    private transient String content;

    private transient String remark;

    private transient Integer del;

    private transient String productType;

    private transient String softVersion;

    private transient String com;

    private transient String admin;

    private transient Integer version;

    private transient String productLine;

    private Integer suitableDevice;

    private String cmdMode;

    private Long elapsed;

    private String source;

    private Integer type;

    private Integer isIntervalCollection;

    /**
     * Returns the stored mode when it is not blank, and otherwise a localized default from
     * I18nUtils. Jackson output goes through this getter, while Gson reads the field directly and
     * keeps the raw value.
     */
    public String getCmdMode() {
        if (CharSeqUtils.isNotBlank(cmdMode)) {
            return cmdMode;
        } else {
            return I18nUtils.getMessage("pctool_riip_template_super_model");
        }
    }
}
