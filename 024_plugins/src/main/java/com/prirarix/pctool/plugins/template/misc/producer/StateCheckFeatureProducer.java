/*
 * Builds the state-check feature files for a template. Check items that are not of the statistic
 * algorithm type are turned into feature IDs and looked up on the cloud service in batches of 50.
 * Their details are collected into a map keyed by feature ID. Every failed or missing ID is added
 * to one error list, which checkNoErrorIds turns into a BusinessException after the loop, so no
 * file is written unless every batch resolved fully. writeFeatureFiles then writes a JSON file,
 * and for RIIP features a JS file, per feature whose fault type is the before-rollback value. One
 * shared instance is handed out through getInstance.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.crt.template.entity.enums.FeatureSourceEnum;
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
 * 状态检测 - 特征生产
 */
public class StateCheckFeatureProducer extends AbstractProducer<TemplateAddDTO>{
    private static final Logger LOGGER = LoggerFactory.getLogger(StateCheckFeatureProducer.class);

    @Override
    public void producerFile(TemplateAddDTO templateAddDTO , int version) throws Exception {
        // An empty check list fails at once, before any request is sent.
        if(CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())) {
            throw new BusinessException(TemplateNLSMessage.template_check_item_empty);
        }

        // This keeps every item whose type is not RIIP_STATISTIC, which is the opposite of the
        // filter in StatisticFeatureProducer.
        List<String> featureIds = templateAddDTO.getCheckItemNodeList().stream()
                .filter(apiFeature -> !apiFeature.getAlgorithmType().equals(FeatureSourceEnum.RIIP_STATISTIC.getText()))
                .map(ApiFeature::getFeaturesId)
                .collect(Collectors.toList());

        List<CollectInfoVo> cmdInfoLists = new ArrayList<>();
        Map<String, FeatureDetailDto> featureJsonMaps = new ConcurrentHashMap<>();
        // Batches hold at most 50 IDs each. For example, 120 IDs become batches of 50, 50 and 20,
        // with one POST each. With no IDs no request is made and nothing is written.
        List<List<String>> featureIdPartitions = Lists.partition(featureIds,50);
        List<String> errorIds = new ArrayList();
        for (List<String> ids : featureIdPartitions) {
            // The request body is the batch serialised as a JSON array of ID strings.
            String json = JsonUtils.toJson(ids);
            try {
                HttpUtils.Response<String> resp = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/pctool/rest/selectFeatureListByFeatureIds", json, true);
                // A non-200 status or a blank body logs and skips the batch, and its IDs are
                // reported as missing.
                if(resp.getStatusCode() != 200 || !StringUtils.isNotBlank(resp.getBody())) {
                    LOGGER.error(TemplateNLSMessage.template_get_feature_detail_failed, json, resp.getStatusCode(), resp.getBody());
                    errorIds.addAll(ids);
                    continue;
                }

                //获取数据源检测特征详情
                List<FeatureDetailDto> featureDetailDtos = JSONUtil.toList(resp.getBody(), FeatureDetailDto.class);
                //数据去重
                featureDetailDtos = removeDuplicate(featureDetailDtos);
                // An empty result also skips the batch and marks all of its IDs as missing.
                if(!CollectionUtils.isNotEmpty(featureDetailDtos)) {
                    errorIds.addAll(ids);
                    continue;
                }

                //如果有的特征在仓库无法查询到，则提示并结束生成
                List<String> queryFeatureIds = featureDetailDtos.stream()
                        .map(FeatureDetailDto::getFeatureId)
                        .collect(Collectors.toList());
                // These are the IDs sent in this batch that did not come back in the deduplicated
                // response.
                List<String> errorIdList = ids.stream().filter(id -> !queryFeatureIds.contains(id))
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(errorIdList)) {
                    errorIds.addAll(errorIdList);
                    LOGGER.error(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIdList));
                    // Missing IDs are collected here; the check after the loop reports them and
                    // ends generation before any file is written.
                    continue;
                }
                //采集指令不去重，保留在列表里后续生产在去重
                featureDetailDtos.forEach(f -> cmdInfoLists.addAll(f.convert2ClassType(CollectInfoVo.class)));
                // The map is keyed by feature ID, so an ID that appears in two batches keeps the
                // detail from the later batch.
                featureDetailDtos.forEach(f -> featureJsonMaps.put(f.getFeatureId(), f) );
            }catch (IOException e) {
                LOGGER.error("StateCheckFeatureProducer - producerFile error:" + e.getMessage(),e);
                throw e;
            }
        }
        //有缺失的特征ID，则提示用户，并结束生成
        checkNoErrorIds(errorIds);

        Map<String, CollectInfoVo> map = new ConcurrentHashMap<>();
        cmdInfoLists.forEach(cmd -> {
            map.put(cmd.getCmd(), cmd);
        });

        // Each distinct feature ID gets its own file set. Write failures are logged inside
        // writeFeatureFiles and do not stop the other features.
        featureJsonMaps.forEach((featureId, featureDetailDto) -> writeFeatureFiles(templateAddDTO, version, featureId, featureDetailDto));
    }

    /**
     * Throws with the JSON list of every failing ID gathered across all batches. An empty list
     * passes.
     */
    private void checkNoErrorIds(List<String> errorIds) {
        if (CollectionUtils.isNotEmpty(errorIds)) {
            throw new BusinessException(TemplateNLSMessage.template_feature_no_exist + JsonUtils.toJson(errorIds));
        }
    }

    private void writeFeatureFiles(TemplateAddDTO templateAddDTO, int version, String featureId, FeatureDetailDto featureDetailDto) {
        // The rule ID is both the middle directory and the file base name. For example, ruleId
        // "r1" gives .../r1/r1.json, with the directory coming from buildStateCheckFeatureDir.
        // Features that share a rule ID target the same path, so the last one written wins.
        String featureMiddlePath = featureDetailDto.getRuleId();
        if(StringUtils.isBlank(featureDetailDto.getRuleId())) {
            //如果特征的ruleId为空，则用featureId作为特征保存的中间层目录
            featureMiddlePath = featureId;
        }
        String featureJsonPath = TemplateUtil.buildStateCheckFeatureDir(templateAddDTO.getTemplateCode(),featureMiddlePath,version)
                + File.separator + featureMiddlePath + ".json";
        try {
            //不需要参与json序列化
            FeatureDetailDto newCopyDto = new FeatureDetailDto();
            // The copy lets the algorithm be nulled for serialisation while the original DTO keeps
            // it. The original is still read below for the rule list and the script.
            BeanUtilsExt.copyProperties(newCopyDto, featureDetailDto);
            newCopyDto.setAlgorithm(null);

            // A Gson round-trip moves the copy's fields into FeatureInfoVo by matching JSON names.
            FeatureInfoVo featureInfoVo = GsonUtils.toBean(GsonUtils.toJson(newCopyDto),FeatureInfoVo.class);
            //若特征不是回退前检测，则跳过后续的制作和打包
            if(!TemplateNLSMessage.template_state_check_before.equals(featureInfoVo.getFaultType())) {
                return;
            }

            //拷贝CmdRule
            featureInfoVo.setRuleList(featureDetailDto.convert2ClassType(FeatureInfoVo.CmdRule.class));

            //单个特征的json
            org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsonPath), GsonUtils.toJson(featureInfoVo),StandardCharsets.UTF_8.name());
            // The type is compared case-insensitively, and the script goes beside the JSON with a
            // .js extension.
            if(featureInfoVo.getAlgorithmType() != null && FeatureSourceEnum.RIIP.getText().equalsIgnoreCase(featureInfoVo.getAlgorithmType())) {
                //单个特征的js
                String featureJsPath = TemplateUtil.buildStateCheckFeatureDir(templateAddDTO.getTemplateCode(),featureMiddlePath,version)
                        + File.separator + featureMiddlePath + ".js";
                org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(featureJsPath),featureDetailDto.getRiipScript(),StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // The error is logged and swallowed, so the caller goes on with the remaining
            // features.
            LOGGER.error("StateCheckFeatureProducer - extracted error:",e);
        }
    }

    /**
     * Keeps the last DTO for each feature ID, because the merge function picks v2. A null or empty
     * input gives an empty list. The result follows the map's iteration order, not the input
     * order.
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
         * JVM class initialisation builds this once, on the first getInstance call, so all callers
         * share one object.
         */
        private static final StateCheckFeatureProducer INSTANCE = new StateCheckFeatureProducer();
    }
    public static final StateCheckFeatureProducer getInstance() {
        return SingletonHolder.INSTANCE;
    }

}
