/*
 * Names the files and directories of a template layout: the template info JSON and the driver,
 * features, collect, statistics and state-check folders with their JSON and JS files. Entries that
 * contain %s are String.format patterns that the caller must fill in. COLLECT_FILE takes two
 * arguments and the others take one.
 */
package com.prirarix.pctool.crt.template.entity.enums;

/**
 * 模板规范
 */
public enum TemplateNamed {
    /** 模板信息文件 */
    TEMPLATE_JSON("template-info.json"),
    /** 驱动目录 */
    DRIVER_DIR("driver"),
    /** 驱动信息 */
    DRIVER_JSON("driver-info.json"),
    /** 驱动程序 */
    DRIVER_JS("driver.js"),
    /** 特征 */
    FEATURES_DIR("features"),
    /** 特征二级目录 */
    FEATURES_SECOND_DIR("%s"),
    /** 特征信息 */
    FEATURES_JSON("%s.json"),
    /** 特征脚本 */
    FEATURES_JS("%s.js"),
    /** 采集 */
    COLLECT_DIR("collect"),
    /** 采集信息 */
    COLLECT_JSON("collect-info.json"),
    /** 采集文件 */
    COLLECT_FILE("%s.%s"),
    /** 统计基础目录 */
    STATISTICS_BASE_DIR("statistics"),
    /** 统计特征库二级目录 */
    STATISTIC_SECOND_DIR("statistic"),
    /** 统计特征库JSON */
    STATISTIC_JSON("%s.json"),
    /** 统计特征库JS */
    STATISTIC_JS("%s.js"),
    /** 巡检基础目录 */
    STATE_CHECK_BASE_DIR("state-check"),
    /** 巡检二级目录 */
    STATE_CHECK_SECOND_DIR("check"),
    /** 巡检JSON */
    STATE_CHECK_JSON("%s.json"),
    /** 巡检JS */
    STATE_CHECK_JS("%s.js"),
    ;

    /**
     * Holds either a literal name or an unformatted pattern, and getNamed returns it as stored.
     * For example, String.format(FEATURES_JS.getNamed(), "abc") gives "abc.js".
     */
    private final String named;

    TemplateNamed(String named) {
        this.named = named;
    }

    public String getNamed() {
        return named;
    }
}
