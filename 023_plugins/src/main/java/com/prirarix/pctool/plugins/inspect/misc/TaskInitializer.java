/*
 * Attaches an inspection template to a task when log collection or analysis starts, and detaches
 * it when that phase ends. For offline tasks whose info is a TaskInfoDTO, beforeStartTask first
 * tries loadFromApp, which looks the template up by id in the application's template store. If
 * that fails, and the task uses a customized template whose log file has the "logx" extension, it
 * falls back to loadFromXLog, which unpacks the template carried inside the log file. Both loaders
 * set the driver script, features, collect algorithms for online tasks, state-check features for
 * RsspCliOnlineTask and an extend-data getter that builds a map of template and device metadata.
 * Analysis runs also get a PreCompiledInspector, which afterEndLogAnalysis hands back to a shared
 * pool before endStartTask clears the template-derived state.
 */
package com.prirarix.pctool.plugins.inspect.misc;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.PreCompiledInspector;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCrtLogTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.parser.CollectParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.TemplateExtUtil;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.inspect.misc.PreCompliedInspectorPool;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程开始、结束的时候分别会执行beforeStartTask\endStartTask
 *
 */
public class TaskInitializer implements InspectPointEvent {

    /**
     * Keys for the map built by handleCustomTemplateExtendDataGetter; loadFromXLog reads
     * KEY_CUSTOM_TEMPLATE_ID and KEY_CUSTOM_TEMPLATE back from a log file's extended data.
     */
    public static final String KEY_CUSTOM_TEMPLATE_ID = "string.customizedTemplateId";
    public static final String KEY_CUSTOM_TEMPLATE_NAME = "string.customizedTemplateName";
    public static final String KEY_CUSTOM_TEMPLATE_VERSION = "string.templateVersion";
    /**
     * Unlike the other keys, this one maps to a File, the packaged template, which loadFromXLog
     * exports to customized-template.rjtpl.
     */
    public static final String KEY_CUSTOM_TEMPLATE = "file.customizedTemplate";

    public static final String KEY_TEMPLATE_ID = "string.templateId";
    public static final String KEY_TEMPLATE_NAME = "string.templateName";
    /**
     * Holds the same string as KEY_CUSTOM_TEMPLATE_VERSION, so built-in and custom maps store the
     * version under one key.
     */
    public static final String KEY_TEMPLATE_VERSION = "string.templateVersion";

    /**
     * Creator and updater go into the map only when not blank; the two time keys are always
     * written, falling back to the current time.
     */
    public static final String KEY_CREATOR = "string.createdByUserId";
    public static final String KEY_UPDATER = "string.modifiedByUserId";
    public static final String KEY_CREATED_TIME = "string.createdTime";
    public static final String KEY_LAST_UPDATED_TIME = "string.modifiedTime";

    /**
     * Device keys are written by copyTo, and only when the task has device info; slots are stored
     * as a JSON string, and only when non-empty.
     */
    public static final String KEY_DEVICE_NAME = "string.deviceName";
    public static final String KEY_DEVICE_MODEL = "string.deviceModel";
    public static final String KEY_DEVICE_IP = "string.deviceIp";
    public static final String KEY_DEVICE_SLOTS = "string.deviceSlots";
    public static final String KEY_DEVICE_SERIAL_NUMBER = "string.deviceSerialNumber";
    public static final String KEY_DEVICE_SOFTWARE_VERSION = "string.deviceSoftwareVersion";
    public static final String KEY_DEVICE_HARDWARE_VERSION = "string.deviceHardwareVersion";
    public static final String KEY_DEVICE_PATCH_VERSION = "string.devicePatchVersion";
    public static final String KEY_DEVICE_UP_TIME = "string.deviceUpTime";
    public static final String KEY_DEVICE_START_TIME = "string.deviceStartTime";
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskInitializer.class);
    /**
     * Used both as the message of ExecutionException and of the FileNotFoundException that
     * triggers the fallback in beforeStartTask.
     */
    private static final String STR_MISS_TEMPLATE = InspectNLSMessage.inspect_template_file_not_found;
    /**
     * Shared pool keyed by template id: beforeStartTask borrows from it for analysis of app-stored
     * templates, and afterEndLogAnalysis returns the task's inspector to it.
     */
    private static final PreCompliedInspectorPool INSPECTOR_POOL = PreCompliedInspectorPool.instance();

    /**
     * Collection is prepared only for online tasks other than RsspCrtLogTask that carry a
     * TaskInfoDTO.
     */
    @Override
    public void beginLogCollect(BaseTask task) {
        if (!(task instanceof AbstractOnlineTask)) {
            return;
        }

        if (task instanceof RsspCrtLogTask) {
            return;
        }
        if (!(task.getInfo() instanceof TaskInfoDTO)) {
            return;
        }

        // true marks a collecting thread, so no PreCompiledInspector is borrowed or built.
        beforeStartTask(task, true);
    }

    /**
     * Any task with TaskInfoDTO info passes here; beforeStartTask then still skips tasks that are
     * not AbstractOfflineTask.
     */
    @Override
    public void beginLogAnalysis(BaseTask task) {
        if (!(task.getInfo() instanceof TaskInfoDTO)) {
            return;
        }
        beforeStartTask(task, false);
    }

    @Override
    public boolean afterEndLogCollect(BaseTask task) {
        // Collection never attaches an inspector, so there is nothing to hand back to the pool;
        // only the template state is cleared.
        endStartTask(task);
        return false;
    }

    @Override
    public boolean afterEndLogAnalysis(BaseTask task) {
        // The inspector is returned under the template id still on the info, before endStartTask
        // sets it to null; in the reverse order the reference would be lost.
        if (task instanceof AbstractOfflineTask && task.getInfo() instanceof TaskInfoDTO) {
            String templateId = ((TaskInfoDTO) task.getInfo()).getTemplateId();
            @SuppressWarnings("unchecked")
            AbstractOfflineTask<?,?> offlineTask =
                (AbstractOfflineTask) task;
            PreCompiledInspector inspector = offlineTask.getPreCompiledInspector();
            if (inspector != null) {
                INSPECTOR_POOL.returnObject(templateId, inspector);
            }
        }

        endStartTask(task);
        return false;
    }

    /**
     * Drops template-derived data from the task: algorithms on online tasks; driver script,
     * features, results and inspector on offline tasks; and the template on the info.
     */
    private void endStartTask(BaseTask task) {
        if (task instanceof AbstractOnlineTask) {
            @SuppressWarnings("unchecked")
            AbstractOnlineTask onlineTask = (AbstractOnlineTask) task;
            onlineTask.setAlgorithms(null);
        }

        if (task instanceof AbstractOfflineTask) {
            @SuppressWarnings("unchecked")
            AbstractOfflineTask<?, ?> offlineTask = (AbstractOfflineTask) task;
            offlineTask.setDriverScript(null);
            offlineTask.setFeatures(null);
            offlineTask.setFeatureResults(null);
            offlineTask.setPreCompiledInspector(null);
        }

        // The built-in extend-data getter reads the template from the info when it runs, so it has
        // to be called before this point.
        if (task.getInfo() instanceof TaskInfoDTO) {
            ((TaskInfoDTO) task.getInfo()).setTemplate(null);
        }
    }

    /**
     * 处理础的属性填充,包含内置模板和自定义模板
     *
     * @param task         任务
     * @param isCollecting 是否是采集线程
     */
    private void beforeStartTask(BaseTask<?, ? extends TaskInfoDTO> task, boolean isCollecting) {
        // beforeStartTask loads the template, on the app path or the log-file path, and sets the
        // log map finder; borrowing an inspector happens only when isCollecting is false.
        TaskInfoDTO info = (TaskInfoDTO) task.getInfo();
        if (!(task instanceof AbstractOfflineTask)) {
            return;
        }
        TaskBundle taskBundle = info.getTaskBundle();
        @SuppressWarnings("unchecked")
        AbstractOfflineTask offlineTask = (AbstractOfflineTask) task;
        try {
            // loadFromApp throws FileNotFoundException when the id is not in the store; that
            // exception, or any other thrown here, lands in the catch block below.
            loadFromApp(task, info);
            offlineTask.setLogMapFinder(taskBundle.getLogMapFinder());
            // The pool is keyed by template id; loadFromApp updates only the version on the info,
            // not the id.
            String templateId = ((TaskInfoDTO) task.getInfo()).getTemplateId();
            if (!isCollecting) {
                offlineTask.setPreCompiledInspector(INSPECTOR_POOL.borrowObject(templateId));
            }
            // Returning here skips the log-file fallback once the app template is loaded.
            return;
        } catch (Exception exception) {
            // Built-in templates have no fallback, so the original failure is wrapped and
            // rethrown.
            if (!info.isCustomizedTemplate()) {
                throw new ExecutionException(exception);
            }
            File logPath = offlineTask.getLogFile();
            // Only a custom template with a log file such as "a.logx" falls through to
            // loadFromXLog; "a.log" fails with the missing-template message.
            if (!FilenameUtils.isExtension(logPath.getName(), "logx")) {
                throw new ExecutionException(STR_MISS_TEMPLATE);
            }
        }
        // loadFromXLog builds its own inspector for analysis rather than borrowing one from the
        // pool.
        loadFromXLog(task, info, isCollecting);
        // Set again because the try block may have thrown before it set the finder.
        offlineTask.setLogMapFinder(taskBundle.getLogMapFinder());
    }

    /**
     * 加载自定义模板，此时扩展字段中必然有自定义模板字段，如果没有则抛出异常
     *
     * @param task         任务
     * @param info         模板基本信息、命令、算法 等
     * @param isCollecting 是否是采集线程
     */
    private static void loadFromXLog(BaseTask<?, ? extends TaskInfoDTO> task, TaskInfoDTO info,
                                     boolean isCollecting) {
        // Reads the template packaged inside the log file, caches it as customized-template.bson
        // in the task workspace, and configures the task from it.
        @SuppressWarnings({"unchecked"})
        AbstractOfflineTask offlineTask = (AbstractOfflineTask) task;
        TaskBundle taskBundle = info.getTaskBundle();
        // The log map is closed by try-with-resources once the extended data has been read.
        try (LogMap logMap = LogMapFactory.loadMap(offlineTask.getLogFile(), true)) {

            // A blank custom template id in the log means no template is packaged, e.g. a log from
            // a built-in template run.
            if (StringUtils.isBlank(logMap.getExtended(KEY_CUSTOM_TEMPLATE_ID))) {
                throw new ExecutionException(STR_MISS_TEMPLATE);
            }
            File taskDir = offlineTask.getWorkspace();
            String taskDirPath = taskDir.toString();
            Path bson = Paths.get(taskDirPath, "customized-template.bson");
            // A bson already present in the workspace is reused, so the export and extraction run
            // only the first time for that workspace.
            if (!Files.exists(bson)) {
                File temp = Paths.get(taskDirPath, "customized-template.rjtpl").toFile();
                // The packaged template is exported to a .rjtpl file, then extracted into the
                // workspace with Zip4jCipherUtil.
                logMap.exportExtended(KEY_CUSTOM_TEMPLATE, temp);
                Zip4jCipherUtil.extractAll(temp, taskDir.toPath());
                File[] bsons = taskDir.listFiles((it) ->
                    it.isFile() && it.getName().endsWith(".bson"));
                // The workspace must hold exactly one top-level .bson file after extraction; none,
                // or several (including leftovers), is treated as a missing template.
                if (bsons == null || bsons.length != 1) {
                    throw new ExecutionException(STR_MISS_TEMPLATE);
                }
                // Renaming to the fixed name is what lets the existence check above find it on
                // later runs.
                Files.move(bsons[0].toPath(), bson);
            }
            TemplateDto templateDto = BsonUtils.readFormBsonFile(bson.toFile(), TemplateDto.class);
            TemplateEntry template = templateDto.getTemplateEntry();
            DriverEntry driver = templateDto.getDriverEntry();
            List<CollectEntry> collects = templateDto.getCollectEntry();
            // With a statistics report, collects are replaced by CollectParser's joined list;
            // unlike loadFromApp, no model/platform filter or duplicate removal is applied on this
            // path.
            if (Boolean.TRUE.equals(taskBundle.getGenerateStatisticsReport())) {
                // 替换统计结果集命令
                collects = CollectParser.getInstance().getJoinedCollectEntry(templateDto, true);
            }

            info.setTemplate(template);
            offlineTask.setDriverScript(driver.getScript());
            // Features are converted from the whole template, with no filtering by device model or
            // platform.
            List<CmdFeature> featureList = TemplateExtUtil.featureEntry2CmdFeature(templateDto);
            offlineTask.setFeatures(featureList);
            printLog(info, taskBundle);
            //如果为在线任务或者rssp采集任务
            if (task instanceof AbstractOnlineTask) {
                @SuppressWarnings("unchecked")
                AbstractOnlineTask onlineTask = (AbstractOnlineTask) task;
                if (collects.isEmpty()) {
                    onlineTask.setAlgorithms(Collections.emptyList());
                } else {
                    // Each CollectEntry is bean-copied into a CmdRule; the version is set
                    // separately as ver.
                    List<CmdFeature.CmdRule> algorithms = new ArrayList<>(collects.size());
                    for (CollectEntry entry : collects) {
                        CmdFeature.CmdRule algorithm = new CmdFeature.CmdRule();
                        BeanUtil.copyProperties(entry, algorithm);
                        algorithm.setVer(entry.getVersion());
                        algorithms.add(algorithm);
                    }
                    onlineTask.setAlgorithms(algorithms);
                }
            }
            if (task instanceof RsspCliOnlineTask) {
                @SuppressWarnings("unchecked")
                RsspCliOnlineTask onlineTask = (RsspCliOnlineTask) task;

                List<StateCheckFeatureEntry> stateCheckFeatureEntries = templateDto
                    .getStateCheckFeatureEntries();
                // A missing state-check list is treated as empty, so RsspCliOnlineTask always gets
                // a non-null list.
                stateCheckFeatureEntries =
                    stateCheckFeatureEntries == null ? Collections.emptyList()
                        : stateCheckFeatureEntries;
                List<CmdFeature> stateFeatureList = new ArrayList<>(
                    stateCheckFeatureEntries.size() + 1);
                for (StateCheckFeatureEntry featureEntry : stateCheckFeatureEntries) {
                    CmdFeature cmdFeature = new CmdFeature();
                    BeanUtilsExt.copyProperties(cmdFeature, featureEntry);
                    // The entry's script is copied explicitly into the feature's js.
                    cmdFeature.setJs(featureEntry.getScript());
                    stateFeatureList.add(cmdFeature);
                }
                onlineTask.setStateCheckFeatures(stateFeatureList);
            }
            // The custom getter captures the template object now, so it keeps working after
            // endStartTask clears the info; the built-in getter reads the info's template each
            // time it runs.
            if (info.getTemplate().getType() == TemplateTypeEnum.CUSTOM) {
                offlineTask.setExtendDataGetter(
                    (tk) -> handleCustomTemplateExtendDataGetter(info.getTemplate(),
                        (BaseTask<?, TaskInfoDTO>) tk));
            } else {
                offlineTask.setExtendDataGetter(
                    (tk) -> handleExtendDataGetter((BaseTask<?, TaskInfoDTO>) tk));
            }
            if (!isCollecting) {
                // Analysis gets a fresh inspector from the driver script and the unfiltered
                // features, not one borrowed from the pool.
                offlineTask.setPreCompiledInspector(
                    new PreCompiledInspector(driver.getScript(), featureList));
            }
        } catch (Exception e) {
            // Every failure, including an ExecutionException thrown above, is wrapped in a new
            // ExecutionException.
            throw new ExecutionException(e);
        }
    }

    /**
     * Picks the log message by whether device info exists: without it only the bundle id, task id,
     * template id and version are logged; with it the device name, model and software version are
     * added.
     */
    private static void printLog(TaskInfoDTO info, TaskBundle taskBundle) {
        DeviceInfo deviceInfo = info.getDeviceInfo();
        if (deviceInfo == null) {
            LOGGER.info(
                InspectNLSMessage.inspect_switch_LLDP_info_statistics_topo,
                new Object[]{
                    taskBundle.getId(),
                    info.getId(),
                    info.getTemplateId(), info.getTemplateVersion()});
        } else {
            LOGGER.info(
                InspectNLSMessage.inspect_task_package_task_device_name_version,
                new Object[]{
                    taskBundle.getId(),
                    info.getId(),
                    deviceInfo.getName(), deviceInfo.getModel(), deviceInfo.getSoftwareVersion(),
                    info.getTemplateId(), info.getTemplateVersion()});

        }
    }

    /**
     * 去重采集命令
     *
     * @param collectEntries 需要去重的采集命令列表
     * @return 返回去重后的采集命令
     */
    private static List<CollectEntry> duplicateRemoval(List<CollectEntry> collectEntries) {
        // Entries are keyed by cmd plus suitableDevice, with 0 when that is null; e.g. two entries
        // with cmd "show" and no device both map to "show0" and only the later one is kept. The
        // result follows HashMap order, not input order.
        Map<String, CollectEntry> collectMap = new HashMap<>();
        // Null or empty input yields a new empty list.
        if (collectEntries == null || collectEntries.isEmpty()) {
            return new ArrayList<>();
        }
        collectEntries.forEach(coll -> {
            CollectEntry entry = collectMap.put(
                coll.getCmd() + (coll.getSuitableDevice() == null ? 0 : coll.getSuitableDevice()),
                coll);
        });
        Collection<CollectEntry> values = collectMap.values();
        if (!values.isEmpty()) {
            return new ArrayList<>(values);
        }
        return new ArrayList<>();

    }

    /**
     * Configures the task from the template stored in the application under info's template id,
     * filtering features and collects by the device's model and platform.
     */
    private static void loadFromApp(BaseTask<?, ? extends TaskInfoDTO> task, TaskInfoDTO info)
        throws IOException {
        @SuppressWarnings("unchecked")
        AbstractOfflineTask offlineTask = (AbstractOfflineTask) task;
        TaskBundle taskBundle = info.getTaskBundle();
        Optional<TemplateDto> templateDtoOpt = TemplateBsonDataLoader.getInstance()
            .getTemplateById(info.getTemplateId());
        if (templateDtoOpt.isPresent()) {
            TemplateDto templateDto = templateDtoOpt.get();
            TemplateEntry templateEntry = templateDto.getTemplateEntry();

            // The stored template's version overrides whatever version the info held.
            info.setTemplateVersion(templateEntry.getVersion());
            info.setTemplate(templateEntry);
            offlineTask.setDriverScript(templateDto.getDriverEntry().getScript());
            // Without device info, software version or model, the filter returns no features at
            // all.
            List<CmdFeature> featureList = filterFeatureByModelPlatform(templateDto,
                info.getDeviceInfo());
            offlineTask.setFeatures(featureList);
            printLog(info, taskBundle);
            //如果为在线任务或者rssp采集任务
            if (task instanceof AbstractOnlineTask) {
                @SuppressWarnings("unchecked")
                AbstractOnlineTask onlineTask = (AbstractOnlineTask) task;
                // The filter returns a new list, so appending statistics entries below does not
                // change the template's own list.
                List<CollectEntry> entries = filterCollectEntryByModelPlatform(templateDto,
                    info.getDeviceInfo());
                if (Boolean.TRUE.equals(info.getTaskBundle().getGenerateStatisticsReport())) {
                    // 追加统计结果集命令
                    List<StatisticCollectEntry> statisticResultList = templateDto
                        .getStatisticCollectEntries() == null ? Lists.newArrayList()
                        : templateDto.getStatisticCollectEntries();
                    // Statistic entries are converted with fromCollectEntry and appended after the
                    // filtered collects; a missing list adds nothing.
                    entries.addAll(statisticResultList.stream()
                        .map(StatisticCollectEntry::fromCollectEntry)
                        .collect(Collectors.toList()));
                }
                // Deduplication runs after the append, so a statistic command with the same cmd
                // and device as a regular one is reduced to one entry.
                entries = duplicateRemoval(entries);
                if (CollectionUtils.isEmpty(entries)) {
                    onlineTask.setAlgorithms(Collections.emptyList());
                } else {
                    List<CmdFeature.CmdRule> algorithms = new ArrayList<>(entries.size());
                    for (CollectEntry entry : entries) {
                        CmdFeature.CmdRule algorithm = new CmdFeature.CmdRule();
                        BeanUtil.copyProperties(entry, algorithm);
                        algorithm.setVer(entry.getVersion());
                        algorithms.add(algorithm);
                    }
                    onlineTask.setAlgorithms(algorithms);
                }
            }
            if (task instanceof RsspCliOnlineTask) {
                @SuppressWarnings("unchecked")
                RsspCliOnlineTask onlineTask = (RsspCliOnlineTask) task;
                List<StateCheckFeatureEntry> stateCheckFeatureEntries = templateDto
                    .getStateCheckFeatureEntries();
                stateCheckFeatureEntries =
                    stateCheckFeatureEntries == null ? Collections.emptyList()
                        : stateCheckFeatureEntries;
                List<CmdFeature> stateFeatureList = new ArrayList<>(
                    stateCheckFeatureEntries.size() + 1);
                for (StateCheckFeatureEntry featureEntry : stateCheckFeatureEntries) {
                    CmdFeature cmdFeature = new CmdFeature();
                    BeanUtilsExt.copyProperties(cmdFeature, featureEntry);
                    cmdFeature.setJs(featureEntry.getScript());
                    stateFeatureList.add(cmdFeature);
                }
                onlineTask.setStateCheckFeatures(stateFeatureList);

            }
            if (info.getTemplate().getType() == TemplateTypeEnum.CUSTOM) {
                offlineTask.setExtendDataGetter(
                    (tk) -> handleCustomTemplateExtendDataGetter(info.getTemplate(),
                        (BaseTask<?, TaskInfoDTO>) tk));
            } else {
                offlineTask.setExtendDataGetter(
                    (tk) -> handleExtendDataGetter((BaseTask<?, TaskInfoDTO>) tk));
            }
        } else {
            // This exception is what lets beforeStartTask fall back to the template carried in a
            // .logx log.
            throw new FileNotFoundException(STR_MISS_TEMPLATE);
        }
    }

    /**
     * The platform is derived from the device's software version by CrtUtils.getPlatform and
     * passed with the model to TemplateExtUtil for matching.
     */
    private static List<CmdFeature> filterFeatureByModelPlatform(TemplateDto templateDto,
        DeviceInfo deviceInfo) {
        if (Objects.isNull(deviceInfo)
            || StringUtils.isBlank(deviceInfo.getSoftwareVersion())
            || StringUtils.isBlank(deviceInfo.getModel())) {
            return new ArrayList<>();
        }
        String platform = CrtUtils.getPlatform(deviceInfo.getSoftwareVersion());
        String model = deviceInfo.getModel();
        return TemplateExtUtil.featureEntry2CmdFeatureByModelPlatform(templateDto, model, platform);

    }

    /**
     * Returns a new, mutable list, so callers may append to it.
     */
    private static List<CollectEntry> filterCollectEntryByModelPlatform(TemplateDto templateDto,
        DeviceInfo deviceInfo) {
        // Missing device info, or a blank software version or model, yields an empty list, so no
        // collect commands run.
        if (Objects.isNull(deviceInfo)
            || StringUtils.isBlank(deviceInfo.getSoftwareVersion())
            || StringUtils.isBlank(deviceInfo.getModel())) {
            return new ArrayList<>();
        }
        String platform = CrtUtils.getPlatform(deviceInfo.getSoftwareVersion());
        String model = deviceInfo.getModel();
        List<CollectEntry> allCollects = templateDto.getCollectEntry();
        List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();
        // 非标准化工模板
        if (featureEntries == null) {
            return allCollects == null ? new ArrayList<>() : new ArrayList<>(allCollects);
        }
        Set<String> collectSets = TemplateExtUtil.getCollectsFromFeatures(featureEntries);
        // Collects that no feature references are kept regardless of device; e.g. with collects A,
        // B and C where features use A and B, C is always kept, while A and B are kept only if
        // they match the model and platform.
        List<CollectEntry> handCollects = allCollects.stream()
            .filter(item -> !collectSets.contains(item.getId()))
            .collect(Collectors.toList());
        List<CollectEntry> doCollects = TemplateExtUtil.getCollectEntryByModelPlatform(
            featureEntries, model,
            platform, true);
        // The model/platform matches come first in the result, followed by the unreferenced
        // collects.
        doCollects.addAll(handCollects);

        return doCollects;
    }

    /**
     *
     * @param template 模版
     * @param tk 任务
     * @return 返回该任务的采集模版信息
     */
    public static Map<String, Object> handleCustomTemplateExtendDataGetter(TemplateEntry template,
        BaseTask<?, TaskInfoDTO> tk) {
        // Builds insertion-ordered metadata for a custom template: id, name, version, the template
        // file if found, then device and audit fields from copyTo.
        TaskInfoDTO taskInfoDTO = tk.getInfo();
        Map<String, Object> map = new LinkedHashMap<>(24);
        map.put(KEY_CUSTOM_TEMPLATE_ID, template.getId());
        map.put(KEY_CUSTOM_TEMPLATE_NAME, template.getName());
        map.put(KEY_CUSTOM_TEMPLATE_VERSION, Integer.toString(template.getVersion()));

        // The client path is tried first; otherwise a versioned file name is looked up in the
        // customer template directory. If neither exists, KEY_CUSTOM_TEMPLATE is left out.
        File file = new File(template.getClientAbsolutePath());
        if (file.exists()) {
            map.put(KEY_CUSTOM_TEMPLATE, file);
        } else {
            String name = TemplateUtil.formatVersionByTemplateName(template.getId(),
                template.getVersion(), true);
            file = new File(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toFile(), name);
            if (file.exists()) {
                map.put(KEY_CUSTOM_TEMPLATE, file);
            }
        }
        copyTo(taskInfoDTO, map);
        return map;
    }

    /**
     *
     * @param tk 任务
     * @return 返回该任务的采集模版信息
     */
    public static Map<String, Object> handleExtendDataGetter(BaseTask<?, TaskInfoDTO> tk) {
        // The template is read from the info when the getter runs, so it must not yet have been
        // cleared by endStartTask.
        TaskInfoDTO taskInfoDTO = tk.getInfo();
        TemplateEntry template = taskInfoDTO.getTemplate();
        Map<String, Object> map = new LinkedHashMap<>(24);
        map.put(KEY_TEMPLATE_ID, template.getId());
        map.put(KEY_TEMPLATE_NAME, template.getName());
        // The int version is stored as a string, like the other string.* keys.
        map.put(KEY_TEMPLATE_VERSION, Integer.toString(template.getVersion()));
        copyTo(taskInfoDTO, map);
        return map;
    }

    /**
     * Adds device and audit fields to the map; when device info is null nothing at all is added,
     * including creator and time keys.
     */
    public static void copyTo(TaskInfoDTO taskInfoDTO, Map<String, Object> map) {
        DeviceInfo deviceInfo = taskInfoDTO.getDeviceInfo();
        if (deviceInfo != null) {
            map.put(KEY_DEVICE_NAME, deviceInfo.getName());
            map.put(KEY_DEVICE_MODEL, deviceInfo.getModel());
            map.put(KEY_DEVICE_IP, deviceInfo.getIp());
            if (CollectionUtils.isNotEmpty(deviceInfo.getSlots())) {
                map.put(KEY_DEVICE_SLOTS, JsonUtils.toJson(deviceInfo.getSlots()));
            }
            map.put(KEY_DEVICE_SERIAL_NUMBER, deviceInfo.getSerialNumber());
            map.put(KEY_DEVICE_SOFTWARE_VERSION, deviceInfo.getSoftwareVersion());
            map.put(KEY_DEVICE_HARDWARE_VERSION, deviceInfo.getHardwareVersion());
            map.put(KEY_DEVICE_PATCH_VERSION, deviceInfo.getPatchVersion());

            map.put(KEY_DEVICE_UP_TIME, deviceInfo.getUpTime());
            map.put(KEY_DEVICE_START_TIME, deviceInfo.getStartTime());

            String createdBy = taskInfoDTO.getCreatedBy();
            if (StringUtils.isNotBlank(createdBy)) {
                map.put(KEY_CREATOR, createdBy);
            }
            String modifiedBy = taskInfoDTO.getModifiedBy();
            if (StringUtils.isNotBlank(modifiedBy)) {
                map.put(KEY_UPDATER, modifiedBy);
            }

            // One timestamp serves as the default for both dates, so when both are null they are
            // equal.
            long currentTimeMillis = System.currentTimeMillis();
            // Dates are stored as toString of the value; e.g. a null created date becomes the
            // current milliseconds as a decimal string.
            map.put(KEY_CREATED_TIME, ObjectUtil
                .defaultIfNull(taskInfoDTO.getCreatedDate(), currentTimeMillis).toString());
            map.put(KEY_LAST_UPDATED_TIME, ObjectUtil
                .defaultIfNull(taskInfoDTO.getModifiedDate(), currentTimeMillis).toString());
        }
    }
}
