/*
 * Builds the traffic-statistic part of a template. It takes the check items of the RIIP_STATISTIC
 * type, plus extra IDs from the system property pctool.statistic.features, and fetches their
 * details from the cloud service in batches of 50. As in the state-check producer, every failed or
 * missing ID is gathered and checkNoErrorIds aborts before anything is written. It then writes one
 * collect JSON holding the collection commands of all features, deduplicated by command text. It
 * also writes a JSON file per feature, plus a JS file for statistic-type features, and unlike the
 * state-check path it applies no fault-type filter. One shared instance is handed out through
 * getInstance.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.text.CharSequenceUtil;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流量检测 - 特征生产
 */
public class StatisticFeatureProducer extends AbstractProducer<TemplateAddDTO>{
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticFeatureProducer.class);

    @Override
    public void producerFile(TemplateAddDTO templateAddDTO, int version) throws Exception {
        // An empty check list fails before any configured IDs are added or requests sent.
        if(CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())) {
            throw new BusinessException(TemplateNLSMessage.template_check_item_empty);
        }

        // This keeps only RIIP_STATISTIC items, the complement of the state-check producer's
        // filter.
        List<String> featureIds = templateAddDTO.getCheckItemNodeList().stream()
                .filter(apiFeature -> apiFeature.getAlgorithmType().equals(FeatureSourceEnum.RIIP_STATISTIC.getText()))
                .map(ApiFeature::getFeaturesId)
                .collect(Collectors.toList());

        List<CollectInfoVo> cmdInfoLists = new ArrayList<>();
        Map<String, FeatureDetailDto> featureJsonMaps = new ConcurrentHashMap<>();

        // 添加自定义配置的特征ID到特征集合
        addConfigFeatures(featureIds);

        // For example, 45 check-item IDs plus 10 configured IDs become batches of 50 and 5.
        List<List<String>> featureIdPartitions = Lists.partition(featureIds,50);
        List<String> errorIds = new ArrayList();
        for (List<String> ids : featureIdPartitions) {
            String json = JsonUtils.toJson(ids);
            try {
                HttpUtils.Response<String> resp = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/pctool/rest/selectFeatureListByFeatureIds", json, true);
                // A bad status or a blank body skips the batch after logging, and its IDs are
                // marked as missing.
                if(resp.getStatusCode() != 200 || !StringUtils.isNotBlank(resp.getBody())) {
                    LOGGER.error(TemplateNLSMessage.template_get_feature_detail_failed, json, resp.getStatusCode(), resp.getBody());
                    errorIds.addAll(ids);
                    continue;
                }

                //获取数据源检测特征详情
                List<FeatureDetailDto> featureDetailDtos = JSONUtil.toList(resp.getBody(), FeatureDetailDto.class);
                //数据去重
                featureDetailDtos = removeDuplicate(featureDetailDtos);
                // An empty result skips the batch and flags all of its IDs.
                if(!CollectionUtils.isNotEmpty(featureDetailDtos)) {
                    errorIds.addAll(ids);
                    continue;
                }

                //如果有的特征在仓库无法查询到，则提示并结束生成
                List<String> queryFeatureIds = featureDetailDtos.stream()
                        .map(FeatureDetailDto::getFeatureId)
                        .collect(Collectors.toList());
                // These are the IDs this batch asked for that were absent from the response.
                List<String> errorIdList = ids.stream().filter(id -> !queryFeatureIds.contains(id))
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(errorIdList)) {
                    errorIds.addAll(errorIdList);
                    LOGGER.error(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIdList));
                    // Missing IDs are collected here and reported after all batches are checked.
                    continue;
                }
                //采集指令不去重，保留在列表里后续生产在去重
                featureDetailDtos.forEach(f -> cmdInfoLists.addAll(f.convert2ClassType(CollectInfoVo.class)));
                // The map is keyed by feature ID, so a repeated ID keeps the detail from its last
                // batch.
                featureDetailDtos.forEach(f -> featureJsonMaps.put(f.getFeatureId(), f) );
            }catch (IOException e) {
                LOGGER.error("StatisticFeatureProducer - producerFile error:{}",e.getMessage(),e);
                throw e;
            }
        }
        //有缺失的特征ID，则提示用户，并结束生成
        checkNoErrorIds(errorIds);

        // 采集指令在列表中，需要去重后，再保存在文件中
        String collectJson = TemplateUtil.buildStatisticCollectDir(templateAddDTO.getTemplateCode(), version)
                + File.separator + TemplateNamed.COLLECT_JSON.getNamed();
        // Commands are keyed by their command text, and the last one wins. For example, if two
        // features both collect command "X", the file holds one entry for it.
        Map<String, CollectInfoVo> map = new ConcurrentHashMap<>();
        cmdInfoLists.forEach(cmd -> {
            map.put(cmd.getCmd(), cmd);
        });
        // With no IDs at all, this still writes an empty JSON array and no feature files follow.
        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(collectJson),JSONUtil.toJsonStr(map.values()), StandardCharsets.UTF_8.name());


        // Each distinct feature ID is written separately, and a failure on one is logged without
        // stopping the rest.
        featureJsonMaps.forEach((featureId, featureDetailDto) -> writeFeatureFiles(templateAddDTO, version, featureId, featureDetailDto));
    }

    /**
     * The property holds a JSON array. For example, ["a","b"] appends "a" and "b", and each
     * element is added through toString. An unset or blank property adds nothing.
     */
    private void addConfigFeatures(List<String> featureIds) {
        //加载自定义配置的特征
        String configFeatureJson = System.getProperty("pctool.statistic.features", "");
        if (CharSequenceUtil.isNotBlank(configFeatureJson)) {
            JSONArray configFeatures = JSONUtil.parseArray(configFeatureJson);
            configFeatures.forEach(configFeatureId -> {
                featureIds.add(configFeatureId.toString());
            });
        }
    }

    /**
     * Throws with every failing ID from all batches as JSON. An empty list passes.
     */
    private void checkNoErrorIds(List<String> errorIds) {
        if (CollectionUtils.isNotEmpty(errorIds)) {
            throw new BusinessException(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIds));
        }
    }

    /**
     * The rule ID, or the feature ID when it is blank, is both the directory segment under
     * buildStatisticFeatureDir and the file base name. Features that share a rule ID overwrite
     * each other.
     */
    private void writeFeatureFiles(TemplateAddDTO templateAddDTO, int version, String featureId, FeatureDetailDto featureDetailDto) {
        String featureMiddlePath = featureDetailDto.getRuleId();
        if(StringUtils.isBlank(featureDetailDto.getRuleId())) {
            //如果特征的ruleId为空，则用featureId作为特征保存的中间层目录
            featureMiddlePath = featureId;
        }
        String featureJsonPath = TemplateUtil.buildStatisticFeatureDir(templateAddDTO.getTemplateCode(),featureMiddlePath,version)
                + File.separator + featureMiddlePath + ".json";
        try {
            //不需要参与json序列化
            FeatureDetailDto newCopyDto = new FeatureDetailDto();
            // The algorithm is nulled only on the copy, because the original DTO is still needed
            // for the rule list and the script.
            BeanUtilsExt.copyProperties(newCopyDto, featureDetailDto);
            newCopyDto.setAlgorithm(null);

            // A Gson round-trip maps the copy onto FeatureInfoVo by field name.
            FeatureInfoVo featureInfoVo = GsonUtils.toBean(GsonUtils.toJson(newCopyDto),FeatureInfoVo.class);
            //拷贝CmdRule
            featureInfoVo.setRuleList(featureDetailDto.convert2ClassType(FeatureInfoVo.CmdRule.class));

            //单个特征的json
            org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsonPath), GsonUtils.toJson(featureInfoVo),StandardCharsets.UTF_8.name());
            // The match is case-insensitive. Features of any other type get only the JSON file.
            if(featureInfoVo.getAlgorithmType() != null && FeatureSourceEnum.RIIP_STATISTIC.getText().equalsIgnoreCase(featureInfoVo.getAlgorithmType())) {
                //单个特征的js
                String featureJsPath = TemplateUtil.buildStatisticFeatureDir(templateAddDTO.getTemplateCode(),featureMiddlePath,version)
                        + File.separator + featureMiddlePath + ".js";
                org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsPath),featureDetailDto.getRiipScript(),StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // The error is logged and swallowed, so the remaining features are still written.
            LOGGER.error("StatisticFeatureProducer extracted error" + e.getMessage(),e);
        }
    }

    /**
     * Keeps the last DTO for each feature ID. Null or empty input gives an empty list, and the
     * order is the map's, not the input's.
     */
    private List<FeatureDetailDto> removeDuplicate(List<FeatureDetailDto> list) {
        if(CollectionUtils.isEmpty(list)) {
            return ListUtil.empty();
        }

        Map<String, FeatureDetailDto> featureDetailDtoMap = list
                .stream()
                .collect(Collectors.toMap(FeatureDetailDto::getFeatureId, Function.identity(), (v1, v2) -> v2));
        return ListUtil
                .toList(featureDetailDtoMap.values());
    }

    /**
     * 单例实现一
     */
    private static class SingletonHolder {
        /**
         * Class initialisation creates this once, on first use, and every caller gets the same
         * object.
         */
        private static final StatisticFeatureProducer INSTANCE = new StatisticFeatureProducer();
    }
    public static final StatisticFeatureProducer getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
