/*
 * Builds a template's collect file and per-feature files by fetching feature details from the
 * cloud service in batches of up to 50 ids. producerFile posts each batch and fills two shared
 * accumulators: a list of collect command entries and a map from feature id to detail.
 * buildCBGConfigTplFeature then scans each detail's config template info for rule ids not yet in
 * the map, fetches those the same way and adds them to both accumulators. If any error id has been
 * recorded, checkNoErrorIds throws before any file is written. Otherwise the collect JSON is
 * written once and writeFeatureFiles writes one file set per map entry.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.crt.template.entity.enums.FeatureSourceEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.template.entity.ApiFeature;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;
import com.prirarix.pctool.plugins.template.pojo.bo.FeatureDetailDto;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;
import com.prirarix.pctool.plugins.template.pojo.vo.CollectInfoVo;
import com.prirarix.pctool.plugins.template.pojo.vo.FeatureInfoVo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureProducer extends AbstractProducer<TemplateAddDTO> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureProducer.class);

    @Override
    public void producerFile(TemplateAddDTO templateAddDTO, int version) throws Exception {
        // A null or empty check-item list is rejected up front.
        if (CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())) {
            throw new BusinessException(TemplateNLSMessage.template_check_item_empty);
        }
        // Items whose algorithm type equals the RIIP_STATISTIC text are never fetched.
        // getAlgorithmType is dereferenced directly, so every check item must carry a non-null
        // type.
        List<String> featureIds = templateAddDTO.getCheckItemNodeList().stream()
                .filter(apiFeature -> !apiFeature.getAlgorithmType().equals(FeatureSourceEnum.RIIP_STATISTIC.getText()))
                .map(ApiFeature::getFeaturesId).collect(Collectors.toList());
        List<CollectInfoVo> cmdInfoLists = new ArrayList<>();
        // Keyed by feature id, so a later put for the same id replaces the earlier one.
        Map<String, FeatureDetailDto> featureJsonMaps = new ConcurrentHashMap<>();

        // Lists.partition gives consecutive views of at most 50 ids: 120 ids become batches of 50,
        // 50 and 20. An empty id list yields no batches, so nothing is fetched and an empty
        // collect array is written.
        List<List<String>> featureIdPartitions = Lists.partition(featureIds,50);
        List<String> errorIds = new ArrayList<>();
        for (List<String> ids : featureIdPartitions) {
            String json = JsonUtils.toJson(ids);
            try {
                HttpUtils.Response<String> resp = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/pctool/rest/selectFeatureListByFeatureIds", json, true);
                // A non-200 or blank response logs and skips that batch, and its ids are added to
                // errorIds.
                if (resp.getStatusCode() != 200 || !StringUtils.isNotBlank(resp.getBody())) {
                    LOGGER.error(TemplateNLSMessage.template_get_feature_detail_failed, json, resp.getStatusCode(), resp.getBody());
                    errorIds.addAll(ids);
                    continue;
                }
                List<FeatureDetailDto> featureDetailDtos = JSONUtil.toList(resp.getBody(), FeatureDetailDto.class);
                // After this there is one detail per feature id, which the unknown-id check below
                // relies on.
                featureDetailDtos = removeDuplicate(featureDetailDtos);
                if (CollectionUtils.isNotEmpty(featureDetailDtos)) {
                    List<String> queryFeatureIds = featureDetailDtos.stream().map(FeatureDetailDto::getFeatureId).collect(Collectors.toList());
                    // Ids the service did not return count as unknown; the first batch with any
                    // unknown id stops all further batches, and the method then throws via
                    // checkNoErrorIds.
                    List<String> errorIdList = ids.stream().filter(id -> !queryFeatureIds.contains(id)).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(errorIdList)) {
                        errorIds.addAll(errorIdList);
                        LOGGER.error(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIdList));
                        break;
                    }
                    // Only batches whose every id was returned reach this point, so each detail
                    // contributes both its collect entries and its map entry.
                    featureDetailDtos.forEach(f -> cmdInfoLists.addAll(f.convert2ClassType(CollectInfoVo.class)));
                    featureDetailDtos.forEach(f -> featureJsonMaps.put(f.getFeatureId(), f));
                } else {
                    // An empty result marks the whole batch as errors. Unlike unknown ids, it does
                    // not stop later batches.
                    errorIds.addAll(ids);
                }
            } catch (IOException e) {
                LOGGER.error("producerFile error: ", e);
                // An I/O failure records the batch's ids and moves on to the next batch.
                errorIds.addAll(ids);
            }
        }

        //处理CBG的配置信息项dependon规则id值
        this.buildCBGConfigTplFeature(featureJsonMaps, cmdInfoLists, errorIds);
        // This check must run after the CBG step, because that step can add its own error ids.
        this.checkNoErrorIds(errorIds);

        String collectJson = TemplateUtil.buildCollectDir(templateAddDTO.getTemplateCode(), version) + File.separator + TemplateNamed.COLLECT_JSON.getNamed();
        Map<String, CollectInfoVo> map = new ConcurrentHashMap<>();
        // Entries are keyed by command, so duplicate commands collapse to the last one added. The
        // written array follows the map's order, not cmdInfoLists.
        cmdInfoLists.forEach(cmd -> map.put(cmd.getCmd(), cmd));

        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(collectJson),
                JSONUtil.toJsonStr(map.values()), StandardCharsets.UTF_8.name());
        // Features pulled in by the CBG step are included here. Write errors are logged inside
        // writeFeatureFiles and do not stop this loop.
        featureJsonMaps.forEach((featureId, featureDetailDto) -> {
            this.writeFeatureFiles(templateAddDTO, version, featureId, featureDetailDto);
        });
    }

    /**
     * 获取CBG配置项依赖的规则ID信息，补充到Map<String,FeatureDetailDto>中
     */
    private void buildCBGConfigTplFeature(Map<String, FeatureDetailDto> featureJsonMaps, List<CollectInfoVo> cmdInfoLists, List<String> errorIds) {
        List<FeatureDetailDto> featureDetailDtos = new ArrayList<>(featureJsonMaps.values());
        // Only details with non-blank config template info can reference other rules.
        List<FeatureDetailDto> featureList = featureDetailDtos.stream().filter(item -> StringUtils.isNotBlank(item.getConfigTplInfo()))
                .collect(Collectors.toList());
        List<String> allCbgRuleIds = new ArrayList<>();
        try {
            // Expected shape: configTplInfo is a JSON object whose values are themselves JSON
            // strings, each possibly holding a ruleIds array. For example, a value
            // {"ruleIds":["r1"]} adds r1 if r1 is not already in the map.
            for (FeatureDetailDto featureDetailDto : featureList) {
                String configTplInfo = featureDetailDto.getConfigTplInfo();
                HashMap<String, String> resMap = JSONUtil.toBean(configTplInfo, HashMap.class);
                for (Map.Entry<String, String> entry : resMap.entrySet()) {
                    if (Objects.isNull(entry.getValue()) || entry.getValue().isEmpty()) {
                        continue;
                    }
                    HashMap<String, Object> nestedMap = JSONUtil.toBean(entry.getValue(), HashMap.class);
                    if (!nestedMap.containsKey("ruleIds")) {
                        continue;
                    }
                    // A ruleIds value that is not an array fails this cast, and the catch below
                    // handles it.
                    JSONArray arr = (JSONArray) nestedMap.get("ruleIds");
                    if (Objects.isNull(arr) || arr.isEmpty()) {
                        continue;
                    }
                    List<String> ruleIds = GsonUtils.toList(arr.toString(), String.class);
                    for (String ruleId : ruleIds) {
                        // Ids already fetched are skipped. The same missing id referenced twice is
                        // added twice and requested twice.
                        if (!featureJsonMaps.containsKey(ruleId)) {
                            allCbgRuleIds.add(ruleId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure ends the scan and is only logged. Ids gathered before the failure
            // are still fetched below.
            LOGGER.error("buildCBGConfigTplFeature error:", e);
        }
        // With no dependent rule ids, no extra requests are made and the accumulators stay as they
        // were.
        if (allCbgRuleIds.isEmpty()) {
            return;
        }
        try {
            List<List<String>> featureIdPartitions = Lists.partition(allCbgRuleIds, 50);
            for (List<String> cbgRuleIds : featureIdPartitions) {
                String json = JsonUtils.toJson(cbgRuleIds);
                HttpUtils.Response<String> resp = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/pctool/rest/selectFeatureListByFeatureIds", json, true);
                if (resp.getStatusCode() != 200 || !StringUtils.isNotBlank(resp.getBody())) {
                    // Unlike the main loop, a failed batch here is not logged; its ids are only
                    // recorded as errors.
                    errorIds.addAll(cbgRuleIds);
                    continue;
                }
                List<FeatureDetailDto> cbgFeatureList = JSONUtil.toList(resp.getBody(), FeatureDetailDto.class);
                cbgFeatureList = removeDuplicate(cbgFeatureList);
                List<String> queryFeatureIds = new ArrayList<>();
                for (FeatureDetailDto featureDetailDto : cbgFeatureList) {
                    // 被CBG配置项依赖的检测项都具有callByTpl=false的属性
                    featureDetailDto.setCallByTpl(false);
                    queryFeatureIds.add(featureDetailDto.getFeatureId());
                }
                List<String> errorIdList = cbgRuleIds.stream().filter(id -> !queryFeatureIds.contains(id)).collect(Collectors.toList());
                // Unknown ids stop all further CBG batches. Details merged from earlier batches
                // stay in the map and list, but the recorded error makes producerFile throw.
                if (CollectionUtils.isNotEmpty(errorIdList)) {
                    errorIds.addAll(errorIdList);
                    LOGGER.error(TemplateNLSMessage.template_feature_no_exist, JsonUtils.toJson(errorIdList));
                    return;
                }
                if (CollectionUtils.isNotEmpty(cbgFeatureList)) {
                    cbgFeatureList.forEach(f -> cmdInfoLists.addAll(f.convert2ClassType(CollectInfoVo.class)));
                    cbgFeatureList.forEach(f -> featureJsonMaps.put(f.getFeatureId(), f));
                }
            }
        } catch (IOException e) {
            LOGGER.error("buildCBGConfigTplFeature -2 error: ", e);
            // On I/O failure, every referenced id still missing from the map is recorded. This
            // covers the failing batch and any batches not yet tried, and may repeat ids an
            // earlier failed batch already added.
            errorIds.addAll(allCbgRuleIds.stream().filter(id -> !featureJsonMaps.containsKey(id)).collect(Collectors.toList()));
        }
    }

    private void checkNoErrorIds(List<String> errorIds) {
        // A null or empty list passes. Otherwise the message carries the JSON array of every
        // failed id.
        if (CollectionUtils.isNotEmpty(errorIds)) {
            throw new BusinessException(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIds));
        }
    }

    private void writeFeatureFiles(TemplateAddDTO templateAddDTO, int version, String featureId, FeatureDetailDto featureDetailDto) {
        String featureMiddlePath =  featureDetailDto.getRuleId();
        // The rule id names both the directory part and the file. A blank rule id falls back to
        // the feature id, so ruleId "" with featureId F1 gives buildFeatureDir(code, F1,
        // version)/F1.json.
        if (StringUtils.isBlank(featureDetailDto.getRuleId())) {
            featureMiddlePath = featureId;
        }
        String featureJsonPath = TemplateUtil.buildFeatureDir(templateAddDTO.getTemplateCode(), featureMiddlePath, version) + File.separator + featureMiddlePath + ".json";

        try {
            // Working on a new object means nulling the algorithm and config template script
            // leaves the detail in featureJsonMaps untouched. The original is still used below for
            // rules and the RIIP script.
            FeatureDetailDto newCopyDto = new FeatureDetailDto();
            BeanUtilsExt.copyProperties(newCopyDto, featureDetailDto);
            newCopyDto.setAlgorithm(null);
            newCopyDto.setConfigTemplateScript(null);
            // Hutool's isFalse is true only for Boolean.FALSE. So each flag is re-evaluated only
            // while it is FALSE, a true flag stays true for the remaining features, and a null
            // flag is never set.
            if (BooleanUtil.isFalse(templateAddDTO.getIncludeCbgRule())) {
                templateAddDTO.setIncludeCbgRule(TemplateNLSMessage.template_cbg_config_feature.equals(featureDetailDto.getRuleType()));
            }
            // A suitable-device value counts only when it is non-null and non-zero.
            if (BooleanUtil.isFalse(templateAddDTO.getIncludeSuitableDevice()) && featureDetailDto.getSuitableDevice() != null && featureDetailDto.getSuitableDevice() != 0) {
                templateAddDTO.setIncludeSuitableDevice(true);
            }
            if (BooleanUtil.isFalse(templateAddDTO.getIncludeKeyWordRule())) {
                templateAddDTO.setIncludeKeyWordRule(TemplateNLSMessage.template_cbg_keyword_match.equals(featureDetailDto.getRuleType()));
            }

            // The Gson round trip maps the copy's fields onto FeatureInfoVo by JSON name.
            FeatureInfoVo featureInfoVo = GsonUtils.toBean(GsonUtils.toJson(newCopyDto), FeatureInfoVo.class);

            //检测前状态项不生成文件
            if (TemplateNLSMessage.template_state_check_before.equals(featureInfoVo.getFaultType())) {
                // This return comes after the flag updates, so skipped items still influence the
                // template's flags.
                return;
            }

            featureInfoVo.prodSel2ProdMap();
            // Rules are converted from the original detail, not from the trimmed copy.
            featureInfoVo.setRuleList(featureDetailDto.convert2ClassType(FeatureInfoVo.CmdRule.class));

            org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsonPath), GsonUtils.toJson(featureInfoVo), StandardCharsets.UTF_8.name());
            // A script file is written next to the JSON only when the algorithm type matches the
            // RIIP text, ignoring case.
            if (featureInfoVo.getAlgorithmType() != null && FeatureSourceEnum.RIIP.getText().equalsIgnoreCase(featureInfoVo.getAlgorithmType())) {
                String featureJsPath = TemplateUtil.buildFeatureDir(templateAddDTO.getTemplateCode(), featureMiddlePath, version) + File.separator + featureMiddlePath + ".js";
                org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsPath), featureDetailDto.getRiipScript(), StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // Only I/O failures are caught here. They are logged and swallowed, so one feature's
            // failure neither stops the others nor fails producerFile.
            LOGGER.error("[extracted] template file create error:", e);
        }
    }

    private List<FeatureDetailDto> removeDuplicate(List<FeatureDetailDto> list) {
        // Null or empty input returns an empty list.
        if(CollectionUtils.isEmpty(list)){
            return ListUtil.empty();
        }
        // When ids collide, the later detail wins, so [A1, B, A2] keeps A2 and B. The result's
        // order follows the map, not the input.
        Map<String, FeatureDetailDto> featureDetailDtoMap = list.stream().collect(Collectors.toMap(FeatureDetailDto::getFeatureId, Function.identity(), (v1, v2) -> v2));
        return ListUtil.toList(featureDetailDtoMap.values());
    }

    /**
     * 单例
     */
    private static class SingletonHolder {
        /**
         * With the holder-class idiom, the JVM creates INSTANCE once and lazily, on the first
         * getInstance call.
         */
        private static final FeatureProducer INSTANCE = new FeatureProducer();
    }

    public static final FeatureProducer getInstance() {
        return FeatureProducer.SingletonHolder.INSTANCE;
    }
}
