/*
 * Checks a remote endpoint for newer module versions and starts one of three provisioning flows.
 * checkUpdate schedules the work two seconds later. If an update is already running or has
 * finished, it only re-shows that state. Otherwise it reads the local versions, posts them as
 * JSON, and passes the reply through checkHasNeedToBeUpdated, which sets the two shared flags that
 * doCheckUpdateByBundle reads to choose a forced, silent or normal task. Dialogs, status, task and
 * URLs are shared with other code through P2UpdateContext's static fields.
 */
package com.prirarix.pctool.p2.service;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.dao.VersionDao;
import com.prirarix.pctool.p2.entity.Version;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.entity.enums.P2UpdateStatusEnum;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2TimerTaskDispatcher;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.ModuleGupDto;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.pojo.bo.UpdaterDto;
import com.prirarix.pctool.p2.task.ForceUpdateTask;
import com.prirarix.pctool.p2.task.NormalUpdateTask;
import com.prirarix.pctool.p2.task.silent.ApplicationLaunchSilentUpdateTask;
import com.prirarix.pctool.p2.task.silent.CheckUpdateSilentUpdateTask;
import com.prirarix.pctool.p2.task.silent.SilentUpdateTask;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class P2UpdateService {


    private static final Logger LOGGER = LoggerFactory.getLogger(P2UpdateService.class);

    /**
     * Endpoint that receives the list of local module versions; its reply is parsed as a list of
     * ModuleGupDto.
     */
    private static final String UPDATE_CHECK_URL = Constants.BASE_URL + "/anno/api/updater/productId/crossUpdateByModule.xml";

    /**
     * Public and static; checkUpdate only tests whether any thread holds it and never acquires it
     * itself.
     */
    public static final ReentrantLock RUN_IN_BACKGROUND_LOCK = new ReentrantLock();

    @Inject
    private IProvisioningAgent p2Agent;

    @Inject
    private VersionDao versionDao;

    @Inject
    private E4Application e4Application;

    /**
     * Entries for the modules that need updating, rebuilt on each check that finds an update and
     * passed to whichever task is created.
     */
    private List<P2UpdateUrl> p2UpdateUrl;

    /**
     * Created directly rather than injected, and shared by this service and every task it creates.
     */
    private final P2VersionService p2VersionService = new P2VersionService();

    /**
     * Both flags are reset at the start of each check by checkHasNeedToBeUpdated and read
     * afterwards by doCheckUpdateByBundle, so they hold only the latest check's result.
     */
    private final AtomicBoolean isForceUpdated = new AtomicBoolean(false);


    private final AtomicBoolean isNeedToBeUpdated = new AtomicBoolean(false);


    /**
     * Posts the current module versions and parses the reply. A non-200 status or any exception,
     * from reading versions, serialising, the request or parsing, yields an empty list, which
     * callers treat the same as no new version.
     */
    private List<ModuleGupDto> getModuleGupDto(List<Version> versions) {
        try {
            List<UpdaterDto> updaterDtos = p2VersionService.getCurrentModuleVersionString(p2Agent, versions);
            final HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(UPDATE_CHECK_URL, JsonUtils.toJson(updaterDtos));
            // 请求未成功时返回空列表
            if (response.statusCode() != 200) {
                return Collections.emptyList();
            }
            String jsonStr = response.body();
            return JsonUtils.toList(jsonStr, ModuleGupDto.class);
        } catch (Exception e) {
            // NetUtils.updateNetStatus() supplies the message placeholder argument, and SLF4J
            // treats the trailing exception as the stack trace.
            LOGGER.error(P2NLSMessage.p2_update_get_version_failed, NetUtils.updateNetStatus(), e);
            return Lists.newArrayList();
        }
    }

    // 检查是否有新版本
    public void checkUpdate(P2UpdateSourceEnum sourceEnum, boolean isSilentUpdate) {
        if (Constants.isDev()) {
            // 开发环境不更新
            return;
        }
        // 后台运行锁被占用时不检查更新
        if (RUN_IN_BACKGROUND_LOCK.isLocked()) {
            return;
        }
        // Set before scheduling so later code can tell the check was user-started; this class sets
        // it but never clears it.
        if (P2UpdateSourceEnum.MANUAL_CHECK.equals(sourceEnum)) {
            P2UpdateContext.isManualCheck = true;
        }

        // 异步检查更新
        ThreadUtils.schedule(() -> {
            // An update in progress or already finished is not checked again; its dialog, reminder
            // or icon is shown instead. Otherwise the local versions are read on the scheduled
            // thread and a fresh server check runs.
            if (P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.UPDATING) || P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.SUCCESS)) {
                doCheckUpdatingByBundle();
            } else {
                final List<Version> versions = versionDao.getVersions();
                doCheckUpdateByBundle(sourceEnum, isSilentUpdate, versions);
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Forced: the timer is cancelled, then a finished update gets its reminder, while a running
     * one shows its progress dialog modally and sets isUpdateNow once exec returns. Not forced: a
     * running update reveals its hidden dialog, and a finished one shows the update icon with
     * MANUAL_CHECK as source.
     */
    private void doCheckUpdatingByBundle() {
        boolean isForceUpdate = P2UpdateContext.isForceUpdate;
        if (isForceUpdate) {
            // 强制更新时取消定时器
            P2TimerTaskDispatcher.INSTANCE.cancelTimerSchedule();
            if (P2UpdateStatusEnum.SUCCESS.equals(P2UpdateContext.updateStatus)) {
                // 更新完成后的提示
                P2UpdateUI.createReminderUI(P2UpdateContext.changeLogs, P2UpdateContext.preUpdateTask);
            } else if (P2UpdateContext.updateProgressDialog != null) {
                // 以模态方式展示更新进度窗口
                P2UpdateContext.updateProgressDialog.setModal(true);
                P2UpdateContext.updateProgressDialog.exec();
                P2UpdateContext.isUpdateNow = true;
            }
        } else if (P2UpdateStatusEnum.UPDATING.equals(P2UpdateContext.updateStatus)) {
            if (P2UpdateContext.updateProgressDialog != null) {
                // 展示隐藏的更新窗口
                P2UpdateContext.updateProgressDialog.showWindow();
            }
        } else {
            // 显示更新图标
            P2UpdateUI.showUpdateIcon(P2UpdateContext.changeLogs, P2UpdateSourceEnum.MANUAL_CHECK);
        }
    }

    /**
     * checkHasNeedToBeUpdated must run first, because it resets and fills the two flags read
     * below.
     */
    private void doCheckUpdateByBundle(P2UpdateSourceEnum sourceEnum, boolean isSilentUpdate, List<Version> versions) {
        List<ModuleGupDto> moduleGupDtos = getModuleGupDto(versions);

        // Maps module id to local feature id to fill P2UpdateUrl.featureId. Collectors.toMap
        // throws IllegalStateException if two versions share a module id.
        Map<String, String> versionMap = versions.stream().collect(Collectors.toMap(Version::getModuleId, Version::getFeatureId));

        // 获取是否有版本更新，有则进行后续更新流程
        checkHasNeedToBeUpdated(sourceEnum, moduleGupDtos);

        // 如果没有版本更新，则直接返回
        if (!isNeedToBeUpdated.get()) {
            return;
        }

        // 更新的模块信息
        if (CollectionUtils.isEmpty(moduleGupDtos)) {
            return;
        }
        // Only modules flagged as needing an update become entries, and a module missing from the
        // local versions gets an empty featureId. Example: replies for A (needs update) and B (up
        // to date) give one entry, for A.
        p2UpdateUrl = moduleGupDtos.stream().filter(o -> o.getGupDto().getNeedToBeUpdated()).map(o -> P2UpdateUrl.builder().isForceUpdate(o.getGupDto().getForceUpdate()).moduleId(o.getModuleId()).moduleName(o.getModuleName()).p2UpdateUrl(o.getGupDto().getLocation()).featureId(versionMap.getOrDefault(o.getModuleId(), "")).build()).collect(Collectors.toList());
        // The forced flag comes from every module in the reply, including up-to-date ones. It is
        // published so doCheckUpdatingByBundle can read it on later checks.
        P2UpdateContext.isForceUpdate = isForceUpdated.get();
        // 更新有三种逻辑：强制更新、非强制且静默更新、非强制且非静默更新
        if (isForceUpdated.get()) {
            // 强制更新
            P2UpdateContext.p2UpdateUrl = p2UpdateUrl;
            // The agent is handed to the timer dispatcher before the forced task starts.
            P2TimerTaskDispatcher.INSTANCE.setP2Agent(p2Agent);
            ForceUpdateTask task = new ForceUpdateTask(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
            // Stored so a later check, once the update has succeeded, can pass it to the reminder
            // UI.
            P2UpdateContext.preUpdateTask = task;
            task.beforeRunUpdateTask();
        } else if (!isForceUpdated.get() && isSilentUpdate) {
            // 静默更新
            SilentUpdateTask task;
            // Launch-time checks and all other sources use different silent task types, each built
            // with the same arguments.
            if (P2UpdateSourceEnum.LAUNCHER.equals(sourceEnum)) {
                task = new ApplicationLaunchSilentUpdateTask(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
            } else {
                task = new CheckUpdateSilentUpdateTask(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
            }
            // The dialog is stored in P2UpdateContext before the task starts so a later check can
            // show it; the task also keeps a reference to it.
            P2UpdateContext.updateProgressDialog = CefProgressDialog.of(false, P2NLSMessage.p2_update_ui_progress_title, task, true, false, false);
            task.setDialog(P2UpdateContext.updateProgressDialog);
            // A separate variable is needed because task is assigned in two branches, and a lambda
            // can capture only effectively final locals.
            SilentUpdateTask finalTask = task;
            // 页面加载完成后在后台执行更新任务，窗口保持隐藏
            P2UpdateContext.updateProgressDialog.setOnHtmlLoaded(dlg -> {
                ThreadUtils.run(finalTask);
            });
            // Hidden right after creation; doCheckUpdatingByBundle calls showWindow if the user
            // checks again while the update runs.
            P2UpdateContext.updateProgressDialog.hideWindow();
        } else {
            // 非静默更新
            NormalUpdateTask task = new NormalUpdateTask(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
            // This branch creates no dialog here and does not store the task in P2UpdateContext.
            task.beforeRunUpdateTask();
        }
    }

    private void checkHasNeedToBeUpdated(P2UpdateSourceEnum sourceEnum, List<ModuleGupDto> moduleGupDtos) {
        // 初始化
        isNeedToBeUpdated.set(false);
        isForceUpdated.set(false);


        // An empty reply, including any failure inside getModuleGupDto, is reported as already up
        // to date; only a manual check shows this to the user, and other sources just log it.
        if (CollectionUtils.isEmpty(moduleGupDtos)) {
            if (P2UpdateSourceEnum.MANUAL_CHECK.equals(sourceEnum)) {
                P2UpdateUI.createIsTheLatestVersionUI();
            }
            LOGGER.info(P2NLSMessage.p2_update_no_new_version);
            return;
        }

        // 根据各模块的更新信息设置是否需要更新、是否强制更新
        moduleGupDtos.forEach(m -> {
            // Flags are only ever raised inside the loop, so one module is enough to set each.
            if (m.getGupDto().getNeedToBeUpdated()) {
                isNeedToBeUpdated.set(true);
            }
            if (m.getGupDto().getForceUpdate()) {
                isForceUpdated.set(true);
            }
        });
        // Reached when the reply lists modules but none needs updating; this is reported the same
        // way as an empty reply.
        if (!isNeedToBeUpdated.get()) {
            if (P2UpdateSourceEnum.MANUAL_CHECK.equals(sourceEnum)) {
                P2UpdateUI.createIsTheLatestVersionUI();
            }
            LOGGER.info(P2NLSMessage.p2_update_no_new_version);
        }
    }

    /**
     * Synchronous check on the caller's thread that leaves the shared flags and UI untouched;
     * failures inside getModuleGupDto give false rather than an exception.
     */
    public boolean hasUpdate() throws IOException {


        List<Version> versions = versionDao.getVersions();

        List<ModuleGupDto> moduleGupDtos = getModuleGupDto(versions);

        if (CollectionUtils.isNotEmpty(moduleGupDtos)) {
            return moduleGupDtos.stream().anyMatch(gup -> gup.getGupDto().getNeedToBeUpdated());
        }
        return false;
    }

    /**
     * Closes the tips dialog and clears the reference, so calling it again, or with no dialog
     * open, does nothing.
     */
    public void updateRemindLater() {
        if (P2UpdateContext.updateTipsDialog != null) {
            P2UpdateContext.updateTipsDialog.requestClose();
            P2UpdateContext.updateTipsDialog = null;
        }
    }

}
