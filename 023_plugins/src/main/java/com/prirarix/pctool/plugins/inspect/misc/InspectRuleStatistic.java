/*
 * Collects per-rule timing and outcome statistics during an inspection task and sends them to a
 * server. As the task runs, endCollectItem records each command's collection time and error flag
 * in collectList; endAnalysisItem then builds one InspectRuleTracking per analyzed feature,
 * summing and filtering those records by the feature's command ids. When log analysis ends,
 * endLogAnalysis stamps every record with task and customer data, writes them to a BSON file in
 * the user's rule-tracking directory and queues that file for upload on a single background
 * thread, which deletes it after an HTTP 200.
 */
package com.prirarix.pctool.plugins.inspect.misc;

import cn.hutool.core.util.IdUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.JdbcOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.RestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspRestfulOnlineTask;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.InspectRuleTracking;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡检规则统计
 */
public class InspectRuleStatistic<S extends BaseTask<S, TaskInfoDTO>>
        implements InspectPointEvent<S, TaskInfoDTO> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectRuleStatistic.class);

    /**
     * bson上传线程池。
     */
    private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(),
            new ThreadUtils.SimpleThreadFactory("inspect-log-upload-")
    );

    static {
        // One core and one maximum thread over an unbounded queue means uploads run one at a time
        // in submission order; letting the core thread time out ends it after 30 idle seconds.
        THREAD_POOL.allowCoreThreadTimeOut(true);
    }

    /**
     * Resolves workspace/<userId>/rule-tracking against the working directory, creating missing
     * parents, so the writer in endLogAnalysis and the startup retry scan use the same per-user
     * folder.
     */
    public static Path getBsonPath() throws IOException {
        final Path dir = Paths.get("workspace", UserUtils.getUserId(), "rule-tracking");
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        return dir;
    }
    /**
     * 巡检任务的协议类型
     */
    private TemplateProtocolEnum taskType;

    public void setTaskType(TemplateProtocolEnum taskType) {
        this.taskType = taskType;
    }

    /**
     * Records built by endAnalysisItem; set to null once endLogAnalysis saves them, after which
     * new records are discarded and endLogAnalysis returns early, so each instance writes at most
     * one batch.
     */
    private List<InspectRuleTracking> inspectRuleTrackingList = new LinkedList<>();

    /**
     * 规则收集时长缓存
     */
    private final List<CmdElapsed> collectList = Collections.synchronizedList(Lists.newArrayList());

    @Override
    public void endCollectItem(S task, CmdFeature.CmdRule algorithm, long mills, Exception exception) {
        try {
            final CmdElapsed cmdElapsed = new CmdElapsed();
            // Holds the time this callback runs, that is when collection finished, not when it
            // began.
            cmdElapsed.setStartTime(System.currentTimeMillis());
            cmdElapsed.setCmdId(algorithm.getId());
            cmdElapsed.setElapsed(mills);
            // A 0/1 flag; getCollectError later selects the records set to 1.
            cmdElapsed.setError(null == exception ? 0 : 1);
            collectList.add(cmdElapsed);
        } catch (Exception e) {
            LOGGER.debug(InspectNLSMessage.inspect_collection_time_error, e);
        }
    }

    @Override
    public boolean afterEndLogAnalysis(S task) {
        return true;
    }

    @Override
    public void endLogAnalysis(S task, long mills, Exception exception) {
        // Covers both nothing analyzed and a batch already written (list nulled), so no empty file
        // is created.
        if (CollectionUtils.isEmpty(inspectRuleTrackingList)) {
            return;
        }
        try {
            final String uuid = IdUtil.simpleUUID();
            final String userId = UserUtils.getUserId();
            this.inspectRuleTrackingList.forEach(inspectRuleTracking -> {
                TaskInfoDTO info = task.getInfo();
                final TaskBundle taskBundle = info.getTaskBundle();
                // Every record gets the same task id, e.g. user u1 and bundle 42 give u1_42.
                String taskId = userId + "_" + taskBundle.getId();
                inspectRuleTracking.setTaskId(taskId);
                inspectRuleTracking.setCustomerName(taskBundle.getCustomerName());
                inspectRuleTracking.setTaskCreateBy(taskBundle.getUserName());
            });
            long start = System.currentTimeMillis();
            // A random simple UUID names each file so separate batches get distinct names;
            // createFile throws if the name already exists.
            final File bsonFile = new File(getBsonPath().toFile(), uuid + ".bson");
            Files.createFile(bsonFile.toPath());
            BsonUtils.saveToBsonFile(bsonFile, inspectRuleTrackingList);
            inspectRuleTrackingList.clear();
            inspectRuleTrackingList = null;
            LOGGER.info(InspectNLSMessage.inspect_inspection_tracking_data_write_bson_success, System.currentTimeMillis() - start);
            uploadInsTracking(bsonFile);
        } catch (Exception e) {
            // Any failure is only logged; if it happens before the clear, the records stay in the
            // list.
            LOGGER.error(InspectNLSMessage.inspect_save_inspectRuleTracking_data_failed, e);
        }
    }

    @Override
    public void endAnalysisItem(S task, CmdFeature feature, CmdFeatureResult result, long mills, Exception exception) {
        try {
            // Total collection time of this feature's commands, e.g. commands 3 and 4 collected in
            // 120 ms and 80 ms give 200.
            final Long collectTime = getCollectElapsedTime(feature);
            final TaskInfoDTO taskInfo = task.getInfo();
            final DeviceInfo deviceInfo = taskInfo.getDeviceInfo();
            final TemplateEntry template = taskInfo.getTemplate();
            final TaskBundle taskBundle = taskInfo.getTaskBundle();
            final TemplateEntry.ProductInfo productInfo = getProductInfo(template, deviceInfo.getModel(), deviceInfo.getSoftwareVersion());
            InspectRuleTracking inspectRuleTracking = new InspectRuleTracking();
            // Falls back to the feature id when ruleId is null, empty or whitespace.
            inspectRuleTracking.setRuleId(StringUtils.isBlank(feature.getRuleId()) ? feature.getId() : feature.getRuleId());
            inspectRuleTracking.setCollectTime(collectTime);
            inspectRuleTracking.setAnalysisTime(mills);
            inspectRuleTracking.setModel(deviceInfo.getModel());
            // No matching product entry leaves productLine and series unset.
            if (productInfo != null) {
                inspectRuleTracking.setProductLine(productInfo.getProductLine());
                inspectRuleTracking.setSeries(productInfo.getProductSerial());
            }
            inspectRuleTracking.setTemplateCode(template.getTemplateCode());
            inspectRuleTracking.setTemplateName(template.getName());
            inspectRuleTracking.setTemplateParent(template.getTemplateGroupName());
            inspectRuleTracking.setTemplateType(template.getType().getValue());
            inspectRuleTracking.setResult(result.getResult());
            inspectRuleTracking.setCreateTime(taskBundle.getBeginTime());
            inspectRuleTracking.setRuleVersion(feature.getVersion());
            final List<CmdElapsed> collectError = getCollectError(feature);
            // Marked as an error when any of the feature's commands failed to collect or the
            // analysis itself threw.
            inspectRuleTracking.setError(CollectionUtils.isNotEmpty(collectError) || null != exception ? 1 : 0);
            inspectRuleTracking.setErrorMsg(getErrorMsg(collectError, exception));
            inspectRuleTracking.setInspectType(taskBundle.getType().getValue());
            inspectRuleTracking.setDeviceIp(deviceInfo.getIp());
            // Only CLI, RsspRestful and JDBC online tasks record a port, read from the task URI;
            // other tasks leave it unset.
            if (task instanceof CliOnlineTask) {
                CliOnlineTask t = (CliOnlineTask) task;
                inspectRuleTracking.setPort(t.getUri().getPort());
            } else if (task instanceof RsspRestfulOnlineTask) {
                RestfulOnlineTask t = (RestfulOnlineTask) task;
                inspectRuleTracking.setPort(t.getUri().getPort());
            } else if (task instanceof JdbcOnlineTask) {
                JdbcOnlineTask t = (JdbcOnlineTask) task;
                inspectRuleTracking.setPort(t.getUri().getPort());
            }
            inspectRuleTracking.setProtocolType(taskType.getValue());
            inspectRuleTracking.setSend(0);
            inspectRuleTracking.setUserId(UserUtils.getUserId());
            inspectRuleTracking.setUserType(UserUtils.getUserType().getValue());
            inspectRuleTracking.setDevicePlatform(deviceInfo.getSoftwareVersion());
            inspectRuleTracking.setDeviceSn(deviceInfo.getSerialNumber());
            // Once endLogAnalysis has nulled the list, late records are built but dropped.
            if (null != inspectRuleTrackingList) {
                this.inspectRuleTrackingList.add(inspectRuleTracking);
            }
        } catch (Exception e) {
            // Any failure, such as a null software version reaching getProductInfo, is logged and
            // the feature gets no record.
            LOGGER.error(InspectNLSMessage.inspect_inspection_rule_tracking_failed, e);
        }
    }

    /**
     * Names only the first failed command, then appends the exception message: failed command 7
     * with message timeout gives 7, the localized collection-exception text, a semicolon, then
     * timeout; with neither the result is empty.
     */
    private String getErrorMsg(List<CmdElapsed> collectError, Exception exception) {
        StringBuilder builder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(collectError)) {
            builder.append(collectError.get(0).getCmdId()).append(InspectNLSMessage.inspect_collection_exception).append(";");
        }
        if (null != exception) {
            builder.append(exception.getMessage());
        }
        return builder.toString();
    }

    /**
     * Returns the first product entry whose model equals the device model exactly and whose
     * platform, turned into a regex by TemplateUtil, matches the whole software version string;
     * null if none does.
     */
    private TemplateEntry.ProductInfo getProductInfo(TemplateEntry templateEntry, String model, String platform) {
        return templateEntry.getProductInfo().stream()
                    .filter(productInfo -> productInfo.getProductModel().equals(model)
                            && platform.matches(TemplateUtil.getVersionRegex(productInfo.getProductPlatform()))).findFirst().orElse(null);

    }

    /**
     * Ids of every command in the feature's algorithm; duplicates collapse in the set.
     */
    private Set<Integer> getCmdIdSet(CmdFeature feature) {
        final List<CmdFeature.CmdRule> cmdRuleList = feature.getAlgorithm();
        return cmdRuleList.stream().map(CmdFeature.CmdRule::getId).collect(Collectors.toSet());
    }
    /**
     * 根据规则获取收集时间
     */
    private Long getCollectElapsedTime(CmdFeature feature) {
        final Set<Integer> cmdIdSet = getCmdIdSet(feature);
        // An empty id set or no matching record yields 0; a command recorded twice is counted
        // twice.
        return collectList.stream().filter(cmdElapsed -> cmdIdSet.contains(cmdElapsed.getCmdId())).mapToLong(CmdElapsed::getElapsed).sum();
    }

    private List<CmdElapsed> getCollectError(CmdFeature feature) {
        final Set<Integer> cmdIdSet = getCmdIdSet(feature);
        // Keeps collectList order, so the first element is the earliest recorded failure, which
        // getErrorMsg reports.
        return collectList.stream().filter(cmdElapsed -> cmdIdSet.contains(cmdElapsed.getCmdId()) && cmdElapsed.getError() == 1).collect(Collectors.toList());
    }
    public static void uploadInsTracking(File bsonFile) {
        THREAD_POOL.execute(() -> {
            try {
                // Quietly skips when no user is logged in or the file is missing or empty; such a
                // file is left on disk.
                if (UserUtils.get() == null || bsonFile == null || !bsonFile.exists() || bsonFile.length() == 0) {
                    return;
                }
                LOGGER.info(InspectNLSMessage.inspect_read_bson_file_size, bsonFile.length() / 1024);
                long start = System.currentTimeMillis();
                List<InspectRuleTracking> unsendList = BsonUtils
                        .readFormBsonFile(
                                bsonFile,
                                new TypeReference<List<InspectRuleTracking>>() {}
                        );

                LOGGER.info(InspectNLSMessage.inspect_read_bson_file_success, System.currentTimeMillis() - start);
                LOGGER.info(InspectNLSMessage.inspect_bson_file_data_count, unsendList.size());
                // All records in the file go out as one JSON array in a single request.
                final String url = Constants.BASE_URL + "/anno/api/ins/uploadInspectTrackingData";
                final String json = JsonUtils.toJson(unsendList);
                final HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(
                        url,
                        json,
                        true
                );
                // Any status other than 200 throws, so the catch below logs it and the file is
                // kept for a later retry.
                if (response.statusCode() != 200) {
                    throw new BusinessException(InspectNLSMessage.inspect_upload_failed_interface_return_value + response.statusCode());
                }

                LOGGER.info(InspectNLSMessage.inspect_upload_successful, unsendList.size());
                FileUtils.deleteQuietly(bsonFile);
            } catch (Exception e) {
                LOGGER.debug(InspectNLSMessage.inspect_read_bson_file_tracking_data_failed, bsonFile.getName(), e);
            }
        });
    }
}
