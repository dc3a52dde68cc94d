/*
 * Converts an inspection template's feature entries into CmdFeature objects for device-side
 * inspection. Both public conversions copy each entry's properties and default a missing risk type
 * to RISK. They also carry the script over as JS and apply log-filter settings from rule links
 * whose rule id equals the entry id. The model-and-platform variant first narrows the entries
 * through getFeatureEntryByModelPlatform. That method keeps entries not flagged by
 * isDCNDepartment; flagged ones stay only when their product info map lists the normalized model
 * with a matching or all-platform value.
 */
package com.prirarix.pctool.plugins.template.utils;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry.RuleLinkTpl;
import com.prirarix.pctool.crt.template.entity.enums.FeatureRiskTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.CaseInsensitiveMap;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class TemplateExtUtil {
    private TemplateExtUtil() {
    }

    /**
     * 设备巡检，获取规则列表，转为CmdFeature
     *
     * @param  templateDto 巡检模板
     * @return             List[CmdFeature] 终端侧巡检用特征
     */
    public static List<CmdFeature> featureEntry2CmdFeature(TemplateDto templateDto) {
        // The template entry is read before the empty check, so templateDto and its template entry
        // must be non-null even when there are no features.
        TemplateEntry template = templateDto.getTemplateEntry();

        List<RuleLinkTpl> ruleLinkTpl = template.getRuleLinkTpl();

        List<FeatureEntry> features = templateDto.getFeatureEntries();
        if (features == null || features.isEmpty()) {
            return Collections.emptyList();
        }

        // The output keeps input order, one CmdFeature per entry.
        List<CmdFeature> featureList = new ArrayList<>(features.size() + 1);

        for (FeatureEntry featureEntry : features) {

            CmdFeature cmdFeature = new CmdFeature();

            // Properties are copied first so the explicit risk type and JS assignments below
            // override whatever the copy set.
            BeanUtilsExt.copyProperties(cmdFeature, featureEntry);
            if (featureEntry.getRiskType() != null) {
                cmdFeature.setRiskType(featureEntry.getRiskType());
            } else {
                // 未设置风险类型时默认为风险
                cmdFeature.setRiskType(FeatureRiskTypeEnum.RISK.getValue());
            }
            cmdFeature.setJs(featureEntry.getScript());

            if (ruleLinkTpl != null && !ruleLinkTpl.isEmpty()) {
                buildCmdFeature(ruleLinkTpl, featureEntry, cmdFeature);
            }

            featureList.add(cmdFeature);
        }
        return featureList;
    }

    /**
     * build the cmd feature by rulelink template
     *
     * @param ruleLinkTpl rule link template
     * @param featureEntry feature entry
     * @param cmdFeature cmdfeature
     */
    private static void buildCmdFeature(List<RuleLinkTpl> ruleLinkTpl, FeatureEntry featureEntry,
            CmdFeature cmdFeature) {
        for (RuleLinkTpl linkTpl : ruleLinkTpl) {
            // Every matching link is applied in list order, so if two links share the entry's id,
            // the later one's time value and unit win. An entry with no matching link keeps
            // whatever the property copy set.
            if (linkTpl.getRuleId().equals(featureEntry.getId())) {
                cmdFeature.setLogFilterTimeVal(linkTpl.getLogFilterTimeVal());
                cmdFeature.setLogFilterTimeUnit(linkTpl.getLogFilterTimeUnit());
            }
        }
    }

    /**
     * 设备巡检，根据机型平台获取终端设备需要执行的规则侧特征
     *
     * @param templateDto 巡检模板
     * @param model 机型
     * @param platform 平台类型
     * @return List[CmdFeature] 终端侧巡检用特征
     */
    public static List<CmdFeature> featureEntry2CmdFeatureByModelPlatform(TemplateDto templateDto, String model,
            String platform) {
        TemplateEntry template = templateDto.getTemplateEntry();

        List<RuleLinkTpl> ruleLinkTpl = template.getRuleLinkTpl();

        List<FeatureEntry> features = templateDto.getFeatureEntries();
        // Here a blank model or platform also yields an empty list, before any filtering is
        // attempted.
        if (features == null || features.isEmpty() || CharSeqUtils.isBlank(model) || CharSeqUtils.isBlank(platform)) {
            return Collections.emptyList();
        }

        List<FeatureEntry> filterFeatures = getFeatureEntryByModelPlatform(features, model, platform);
        // Capacity comes from the unfiltered list, so it can exceed the number of entries actually
        // converted.
        List<CmdFeature> featureList = new ArrayList<>(features.size() + 1);
        for (FeatureEntry featureEntry : filterFeatures) {

            CmdFeature cmdFeature = new CmdFeature();
            BeanUtilsExt.copyProperties(cmdFeature, featureEntry);
            // 异常扣分标记可能为空，需要判空
            cmdFeature.setExceptionDeductMark(Objects.nonNull(featureEntry.getExceptionDeductMark())
                    && featureEntry.getExceptionDeductMark());
            if (featureEntry.getRiskType() != null) {
                cmdFeature.setRiskType(featureEntry.getRiskType());
            } else {
                // 未设置风险类型时默认为风险
                cmdFeature.setRiskType(FeatureRiskTypeEnum.RISK.getValue());
            }
            cmdFeature.setJs(featureEntry.getScript());

            if (ruleLinkTpl != null && !ruleLinkTpl.isEmpty()) {
                buildCmdFeature(ruleLinkTpl, featureEntry, cmdFeature);
            }
            featureList.add(cmdFeature);
        }
        return featureList;
    }

    /**
     * 根据设备机型平台 获取feature 列表
     *
     * @param   featureEntries feature entries
     * @param   model 机型
     * @param   platform 平台类型
     * @return  list[FeatureEntry] feature entries
     */
    public static List<FeatureEntry> getFeatureEntryByModelPlatform(List<FeatureEntry> featureEntries, String model,
            String platform) {
        if (featureEntries == null || featureEntries.isEmpty() || CharSeqUtils.isBlank(model)
                || CharSeqUtils.isBlank(platform)) {
            return Collections.emptyList();
        }

        List<FeatureEntry> featureEntryList = new ArrayList<>();
        // 机型查找不区分大小写
        CaseInsensitiveMap<List<String>> caseInsensitiveMap = new CaseInsensitiveMap<>();

        for (FeatureEntry featureEntry : featureEntries) {
            // Entries kept here skip the model lookup entirely, so they survive whatever model and
            // platform are passed.
            if (!featureEntry.isDCNDepartment()) {
                // 非DCN事业部的巡检项直接保留
                featureEntryList.add(featureEntry);
                continue;
            }

            // 对机型做标准化处理
            caseInsensitiveMap.clear();
            // 去掉不可见空格，\u200B
            model = model.trim().toLowerCase().replace("\u200B", "");
            // 如果是RG-， 去掉这个标识
            if (model.startsWith("rg-")) {
                model = model.replace("rg-", "");
            }

            if (Objects.isNull(featureEntry.getProductInfoMap())) {
                continue;
            }
            // The map is cleared above and refilled for each entry, so each lookup sees only that
            // entry's product info. An entry with a null map is dropped.
            caseInsensitiveMap.putAll(featureEntry.getProductInfoMap());

            if (!caseInsensitiveMap.containsKey(model)) {
                continue;
            }

            List<String> plateFormList = caseInsensitiveMap.get(model);

            // An entry matches when the model's platform list contains the all-platforms message
            // value or exactly the given platform string. List.contains compares with equals, so
            // platform matching is case-sensitive, unlike the model key.
            if (plateFormList.contains(TemplateNLSMessage.template_all) || plateFormList.contains(platform)) {
                featureEntryList.add(featureEntry);
            }

        }
        // The result is a new list of the kept entries in input order; it is empty if none
        // qualify.
        return featureEntryList;
    }
}
