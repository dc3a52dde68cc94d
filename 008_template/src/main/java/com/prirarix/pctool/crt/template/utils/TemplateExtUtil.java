/*
 * Turns the feature entries of a TemplateDto into the shapes that inspection and collection need,
 * optionally narrowed to one device model and platform. The conversion path copies each
 * FeatureEntry into a CmdFeature by bean properties, fills a default risk type and the script,
 * then overlays log filter time from the template's rule links. The filter path keeps every entry
 * not marked as DCN department, and keeps DCN entries only when their product map lists the
 * normalized model with the platform or the localized all value. Collection entries are built one
 * per algorithm rule and can be deduplicated by command and suitable device.
 */
package com.prirarix.pctool.crt.template.utils;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.FeatureRiskTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板扩展工具类
 */
public class TemplateExtUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateExtUtil.class);

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private TemplateExtUtil() {

    }

    /**
     * Converts every feature entry without model filtering. templateDto and its template entry
     * must be non-null, because the rule links are read before the empty check. A null or empty
     * feature list yields an immutable empty list. Reflection errors from the bean copy reach the
     * caller unwrapped.
     */
    public static List<CmdFeature> featureEntry2CmdFeature(TemplateDto templateDto)
            throws InvocationTargetException, IllegalAccessException {
        List<TemplateEntry.RuleLinkTpl> ruleLinkTplList = templateDto.getTemplateEntry()
                .getRuleLinkTpl();
        List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();

        if (featureEntries == null || featureEntries.isEmpty()) {
            return Collections.emptyList();
        }

        List<CmdFeature> list = new ArrayList<>(featureEntries.size() + 1);
        for (FeatureEntry entry : featureEntries) {
            CmdFeature cmdFeature = new CmdFeature();

            // Copies readable properties of the entry onto same-named writable ones of the
            // CmdFeature; the fields set below run after the copy, so their values win over
            // whatever it wrote.
            BeanUtils.copyProperties(cmdFeature, entry);

            // A null risk type falls back to RISK, so every produced feature carries one.
            if (entry.getRiskType() != null) {
                cmdFeature.setRiskType(entry.getRiskType());
            } else {
                cmdFeature.setRiskType(FeatureRiskTypeEnum.RISK.getValue());
            }

            // The script goes into the js property, which a copy by matching names does not fill
            // from script.
            cmdFeature.setJs(entry.getScript());

            if (ruleLinkTplList != null && !ruleLinkTplList.isEmpty()) {
                applyRuleLinkTpl(ruleLinkTplList, entry, cmdFeature);
            }
            list.add(cmdFeature);
        }
        return list;
    }

    /**
     * Compares each link's rule id with the entry id via equals, so each link's rule id must be
     * non-null. Every matching link is applied in turn, so when several match, the last one's
     * value and unit stay on the feature.
     */
    private static void applyRuleLinkTpl(List<TemplateEntry.RuleLinkTpl> ruleLinkTplList,
                                         FeatureEntry entry, CmdFeature cmdFeature) {
        // 将与规则关联的日志过滤时间设置到特征上
        for (TemplateEntry.RuleLinkTpl ruleLinkTpl : ruleLinkTplList) {
            if (ruleLinkTpl.getRuleId().equals(entry.getId())) {
                cmdFeature.setLogFilterTimeVal(ruleLinkTpl.getLogFilterTimeVal());
                cmdFeature.setLogFilterTimeUnit(ruleLinkTpl.getLogFilterTimeUnit());
            }
        }
    }


    /**
     * template entry转换成cmd feature
     *
     * @param templateDto 模板DTO
     * @param model       设备型号
     * @param platform    平台版本
     * @return cmd feature集合
     **/
    public static List<CmdFeature> featureEntry2CmdFeatureByModelPlatform(TemplateDto templateDto,
                                                                          String model,
                                                                          String platform) {

        List<CmdFeature> list = new ArrayList<>();
        // Anything thrown below, including bean copy errors and null dereferences, is rethrown as
        // ExecutionException whose message is the localized filter error text followed by the
        // cause's message.
        try {
            // 如果设备型号或者平台版本任一字段为空，认为模板无适配范围
            if (CharSeqUtils.isBlank(model) || CharSeqUtils.isBlank(platform)) {
                return Collections.emptyList();
            }

            // Read before the feature list check, so a null template entry ends in the catch
            // below.
            List<TemplateEntry.RuleLinkTpl> ruleLinkTplList = templateDto.getTemplateEntry()
                    .getRuleLinkTpl();

            List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();

            if (Objects.isNull(featureEntries) || featureEntries.isEmpty()) {
                return Collections.emptyList();
            }

            // Only entries passing the model and platform filter are converted; each then goes
            // through the same steps as in featureEntry2CmdFeature.
            List<FeatureEntry> entries = getFeatureEntryByModelPlatform(featureEntries, model, platform);

            for (FeatureEntry entry : entries) {
                CmdFeature cmdFeature = new CmdFeature();

                BeanUtils.copyProperties(cmdFeature, entry);

                if (entry.getRiskType() != null) {
                    cmdFeature.setRiskType(entry.getRiskType());
                } else {
                    cmdFeature.setRiskType(FeatureRiskTypeEnum.RISK.getValue());
                }

                cmdFeature.setJs(entry.getScript());

                if (ruleLinkTplList != null && !ruleLinkTplList.isEmpty()) {
                    applyRuleLinkTpl(ruleLinkTplList, entry, cmdFeature);
                }
                list.add(cmdFeature);
            }
            return list;
        } catch (Exception e) {
            throw new ExecutionException(
                    I18nUtils.getMessage("pctool_riip_template_filter_model_error") + e.getMessage(), e);
        }

    }

    /**
     * 根据设备型号和平台版本过滤规则集信息
     *
     * @param templateDto 模板DTO
     * @param model       设备型号
     * @param platform    平台版本
     * @return 信息采集命令实体类集合
     **/
    public static List<CollectEntry> getCollectEntryFromTemplateByModelPlatform(TemplateDto templateDto, String model,
                                                                                String platform) {
        // 如果模板DTO为空、设备型号为空与平台版本为空任意之一则返回空列表
        if (Objects.isNull(templateDto) || CharSeqUtils.isBlank(model) || CharSeqUtils.isBlank(platform)) {
            // A fresh mutable list, unlike the immutable empty lists returned by other methods in
            // this class.
            return new ArrayList<>();
        }
        // Duplicates are always removed on this path.
        return getCollectEntryByModelPlatform(templateDto.getFeatureEntries(), model, platform, true);
    }

    /**
     * 根据设备型号和平台版本获取满足条件的信息采集命令集合
     *
     * @param featureEntries 规则集实体类集合
     * @param model          设备型号
     * @param platform       平台版本
     * @return 信息采集命令实体集合
     **/
    public static List<CollectEntry> getCollectEntryByModelPlatform(List<FeatureEntry> featureEntries, String model,
                                                                    String platform, boolean isRemoveDuplicate) {
        // Null or empty entries give an empty list before model or platform are used. After that,
        // any DCN entry needs a non-null model, since the model is normalized inside the loop.
        if (Objects.isNull(featureEntries) || featureEntries.isEmpty()) {
            return new ArrayList<>();
        }
        List<CollectEntry> collectsList = new ArrayList<>();
        // Reused for each DCN entry and cleared first, so product keys from one entry never take
        // part in the check for the next.
        CaseInsensitiveMap<List<String>> productInfoMap = new CaseInsensitiveMap<>();

        for (FeatureEntry entry : featureEntries) {
            // Entries not marked as DCN department skip the model check and always contribute
            // their commands.
            if (!entry.isDCNDepartment()) {
                toCollectEntries(entry, collectsList);
                continue;
            }
            productInfoMap.clear();

            model = model.trim().toLowerCase().replace("\u200B", "");
            if (model.startsWith("rg-")) {
                model = model.replace("rg-", "");
            }

            // A DCN entry without a product map is never selected.
            if (Objects.isNull(entry.getProductInfoMap())) {
                continue;
            }

            // Copied into the CaseInsensitiveMap so the key lookup below goes through that map
            // rather than the entry's own map.
            productInfoMap.putAll(entry.getProductInfoMap());

            if (!productInfoMap.containsKey(model)) {
                continue;
            }

            List<String> modelValues = productInfoMap.get(model);
            // Kept when the model's values contain the message for pctool_riip_template_all or the
            // platform string itself; List.contains uses equals, so case and spacing of the
            // platform must match exactly.
            if (modelValues.contains(I18nUtils.getMessage("pctool_riip_template_all")) || modelValues.contains(platform)) {
                toCollectEntries(entry, collectsList);
            }
        }
        // Deduplication may reorder the list, since its result is built from a hash map's values.
        if (isRemoveDuplicate) {
            collectsList = duplicateRemoval(collectsList);
        }
        return collectsList;
    }

    /**
     * Appends one CollectEntry per algorithm rule, so the entry's algorithm list must be non-null.
     * The numeric rule id becomes a string by concatenation, and each command takes the entry's
     * suitable device, which later forms part of the duplicate key.
     */
    private static void toCollectEntries(FeatureEntry entry, List<CollectEntry> collectsList) {
        List<CmdFeature.CmdRule> algorithms = entry.getAlgorithm();
        for (CmdFeature.CmdRule cr : algorithms) {
            CollectEntry ce = new CollectEntry();
            ce.setId(cr.getId() + "");
            ce.setCmd(cr.getCmd());
            ce.setIsIntervalCollection(cr.getIsIntervalCollection());
            ce.setType(cr.getType());
            ce.setCmdMode(cr.getCmdMode());
            ce.setVersion(cr.getVer());
            ce.setReg(cr.getReg());
            ce.setSuitableDevice(entry.getSuitableDevice());
            collectsList.add(ce);
        }
    }


    /**
     * 根据设备型号和平台版本获取模板规则
     *
     * @param templateDto 模板对象
     * @param model       设备型号
     * @param platform    平台版本
     * @return List<FeatureEntry>
     **/
    public static List<FeatureEntry> getFeatureEntryFromTemplateByModelPlatform(TemplateDto templateDto, String model,
                                                                                String platform) {

        // Returned unchanged for a null template or a blank model or platform, giving the caller a
        // mutable empty list.
        List<FeatureEntry> filteredFeatureEntries = new ArrayList<>();
        // 如果模板DTO为空、设备型号为空与平台版本为空任意之一则返回空列表
        if (Objects.isNull(templateDto) || CharSeqUtils.isBlank(model) || CharSeqUtils.isBlank(platform)) {
            return filteredFeatureEntries;
        }
        return getFeatureEntryByModelPlatform(templateDto.getFeatureEntries(), model, platform);
    }
    /**
     * 根据设备型号和平台版本获取满足规则集实体类集合
     *
     * @param featureEntries 规则集实体类集合
     * @param model          设备型号
     * @param platform       平台版本
     * @return 规则集实体类集合
     **/
    public static List<FeatureEntry> getFeatureEntryByModelPlatform(List<FeatureEntry> featureEntries, String model,
                                                                    String platform) {
        // No entries or a blank model or platform give an immutable empty list, so callers must
        // not add to it.
        if (featureEntries == null || featureEntries.isEmpty() || CharSeqUtils.isBlank(model) || CharSeqUtils.isBlank(platform)) {
            return Collections.emptyList();
        }

        List<FeatureEntry> filteredFeatureEntries = new ArrayList<>();

        CaseInsensitiveMap<List<String>> productInfoMap = new CaseInsensitiveMap<>();
        for (FeatureEntry entry : featureEntries) {
            // Same selection rule as getCollectEntryByModelPlatform, except that whole entries are
            // kept instead of their commands; non-DCN entries always pass.
            if (!entry.isDCNDepartment()) {
                filteredFeatureEntries.add(entry);
                continue;
            }
            productInfoMap.clear();

            // Normalized the same way, so "RG-S5750" becomes "s5750", and reassigned so later
            // entries reuse the result.
            model = model.trim().toLowerCase().replace("\u200B", "");
            if (model.startsWith("rg-")) {
                model = model.replace("rg-", "");
            }

            if (Objects.isNull(entry.getProductInfoMap())) {
                continue;
            }

            productInfoMap.putAll(entry.getProductInfoMap());

            if (!productInfoMap.containsKey(model)) {
                continue;
            }

            List<String> modelValues = productInfoMap.get(model);
            // Needs the all message or an exact platform match among the model's values, as in the
            // collect filter.
            if (modelValues.contains(I18nUtils.getMessage("pctool_riip_template_all")) || modelValues.contains(platform)) {
                filteredFeatureEntries.add(entry);
            }
        }
        return filteredFeatureEntries;
    }
    /**
     * 从规则中获取信息采集id
     *
     * @param featureEntries 规则实体类集合
     * @return 信息采集id集合
     **/
    public static Set<String> getCollectsFromFeatures(List<FeatureEntry> featureEntries) {
        // Gathers the string form of every algorithm rule id across all entries; the set keeps one
        // copy of an id shared by several entries. Neither the list nor any entry's algorithm list
        // may be null.
        Set<String> set = new HashSet<>();
        for (FeatureEntry fe : featureEntries) {
            for (CmdFeature.CmdRule cmdRule : fe.getAlgorithm()) {
                set.add(cmdRule.getId() + "");
            }
        }

        return set;
    }

    /**
     * 对采集命令进行去重
     *
     * @param collectEntries 信息采集命令集合
     * @return 去重后的采集命令集合
     */
    private static List<CollectEntry> duplicateRemoval(final List<CollectEntry> collectEntries) {
        // The key is the command text followed by the suitable device, or 0 when that is null; cmd
        // "show ver" with no device gives "show ver0". A later element with the same key replaces
        // the earlier one, so the last duplicate is kept.
        final Map<String, CollectEntry> map = new HashMap<>();
        if (collectEntries != null && !collectEntries.isEmpty()) {
            collectEntries.forEach(
                element -> {
                    map.put(element.getCmd() + (element.getSuitableDevice() == null ? 0 : element.getSuitableDevice()), element);
                });
        }
        // The output follows hash map iteration order, not input order; an empty or null input
        // gives a new empty list.
        final Collection<CollectEntry> collection = map.values();
        if (!collection.isEmpty()) {
            return new ArrayList<>(collection);
        }
        return new ArrayList<>();
    }
}
