/*
 * Installs p2 updates in the background and collects change logs for them, sharing all status and
 * progress through the static fields of P2UpdateContext. call runs beforeRunUpdateTask and then
 * starts two independent threads: getChangeLogs compares versions under RUN_IN_BACKGROUND_LOCK and
 * hands the result to handleChangeLogs, while doSilentUpdate resolves and schedules a provisioning
 * job. BackgroundUpgradeMonitor copies job progress into the shared counters.
 * BackgroundUpgradeChangeAdapter turns the job result into NONE, FAIL or SUCCESS, calling
 * afterRunUpdateTask only on success. The lock guards only the changelog pass; the install does
 * not take it.
 */
package com.prirarix.pctool.p2.task.silent;

import cn.hutool.core.thread.ThreadUtil;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.entity.enums.P2UpdateStatusEnum;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.misc.P2UpdateException;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.service.P2UpdateService;
import com.prirarix.pctool.p2.service.P2VersionService;
import com.prirarix.pctool.p2.task.BaseUpdateTask;
import com.prirarix.pctool.p2.utils.ChangelogUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * silent update p2 bundle task.
 */
public abstract class SilentUpdateTask extends BaseUpdateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(SilentUpdateTask.class);

    /**
     * Passes the fixed flags false and true to BaseUpdateTask; the variant below passes true
     * together with the application instead.
     */
    protected SilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                            List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl, false, true);
    }

    protected SilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                               List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, true, e4Application);
    }

    /**
     * Called at the end of getChangeLogs after the lock is released. The exception is null when
     * every URL was checked without error; otherwise it is the first failure, wrapped with code
     * 500.
     */
    protected abstract void handleChangeLogs(P2UpdateException exception);

    /**
     * 静默后台升级
     */
    protected void doSilentUpdate() throws URISyntaxException {
        // 后台升级默认不需要用户确认，直接更新
        // 检查所有包含的功能升级链接
        if (this.p2UpdateUrl == null) {
            // A null list ends the install with status NONE and no job is scheduled.
            LOGGER.warn("[background-silent-update] p2UpdateUrl is null");
            P2UpdateContext.updateStatus = P2UpdateStatusEnum.NONE;
            return;
        }
        List<P2UpdateUrl> p2UpdateUrlStream = this.p2UpdateUrl;

        // An empty list is treated like a null one.
        if (CollectionUtils.isEmpty(p2UpdateUrlStream)) {
            LOGGER.warn("[background-silent-update] p2UpdateUrlStream is null");
            P2UpdateContext.updateStatus = P2UpdateStatusEnum.NONE;
            return;
        }

        // The URI array keeps the list order. A malformed URL throws out of this method into
        // call's lambda, which only logs it, so the status stays UPDATING.
        URI[] uris = new URI[p2UpdateUrlStream.size()];
        for (int i = 0; i < p2UpdateUrlStream.size(); i++) {
            uris[i] = new URI(p2UpdateUrlStream.get(i).getP2UpdateUrl());
            LOGGER.info("[background-silent-update] will be update： {}", p2UpdateUrlStream.get(i).getFeatureId());
        }

        ProvisioningSession session = new ProvisioningSession(p2Agent);
        UpdateOperation operation = new UpdateOperation(session);
        // The same URIs serve as both artifact and metadata repositories, so resolution looks only
        // at these sites.
        operation.getProvisioningContext().setArtifactRepositories(uris);
        operation.getProvisioningContext().setMetadataRepositories(uris);
        // resolveModal blocks this worker thread until resolution ends and reports no progress for
        // this phase. "Nothing to update" is tested before severity; any other non-error status
        // goes on to the install.
        IStatus status = operation.resolveModal(new NullProgressMonitor());
        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            LOGGER.warn("[background-silent-update] UpdateOperation status nothing to update");
            P2UpdateContext.updateStatus = P2UpdateStatusEnum.NONE;
            return;
        }
        if (status.getSeverity() == IStatus.ERROR) {
            LOGGER.error("[background-silent-update] " + P2NLSMessage.p2_task_check_update_fail + "：{}", status.getMessage());
            P2UpdateContext.updateStatus = P2UpdateStatusEnum.FAIL;
            return;
        }
        // The monitor routes the job's progress into the shared counters that feed updateProgress.
        NullProgressMonitor monitor = new BackgroundUpgradeMonitor();
        provisioningJob = operation.getProvisioningJob(monitor);

        // updates cannot run from within Eclipse IDE!!!
        if (provisioningJob == null) {
            // No status is written on this path, so updateStatus stays UPDATING as set in call.
            LOGGER.error(P2NLSMessage.p2_task_ide_update_error);
            P2UpdateUI.createUpdateFailUI(P2NLSMessage.p2_task_ide_update_error);
            return;
        }

        // The listener is attached before schedule so the job's done event cannot be missed.
        provisioningJob.addJobChangeListener(new BackgroundUpgradeChangeAdapter());
        provisioningJob.schedule();
    }

    /**
     * Returns null at once. The outcome arrives later through updateStatus and the listener, not
     * through this return value.
     */
    @Override
    protected Double call() throws Exception {
        beforeRunUpdateTask();
        // The changelog pass and the install run concurrently, with no ordering between them.
        ThreadUtils.run(this::getChangeLogs);
        ThreadUtil.execAsync(()-> {
            try {
                // Each early return in doSilentUpdate overwrites UPDATING, except the null-job
                // path and a thrown URISyntaxException.
                P2UpdateContext.updateStatus = P2UpdateStatusEnum.UPDATING;
                doSilentUpdate();
            } catch (URISyntaxException e) {
                LOGGER.error(P2NLSMessage.p2_task_check_update_fail + "：{}", e.getMessage(), e);
            }
        });
        return null;
    }


    /**
     * Clearing happens before the lock is taken. latestVersion and currentVersion are instance
     * fields overwritten for each URL, so afterwards they hold the values from the last URL
     * reached.
     */
    private void getChangeLogs() {
        // 检查更新记录之前，先清理历史记录
        P2UpdateContext.clearChangeLogs();
        // A null list returns inside the try block. The finally block still unlocks, but
        // handleChangeLogs is then skipped.
        P2UpdateService.RUN_IN_BACKGROUND_LOCK.lock();
        P2UpdateException exception = null;
        try {
            if (this.p2UpdateUrl == null) {
                return;
            }
            // 获取所有的变更记录
            for (P2UpdateUrl updateUrl : this.p2UpdateUrl) {
                try {
                    latestVersion = this.p2VersionService.getLatestVersion(p2Agent, updateUrl);
                    LOGGER.info("latestVersion = {}", latestVersion);
                    currentVersion = this.p2VersionService.getCurrentVersion(p2Agent, updateUrl);

                    // 如果检查到有新版本，则获取changelog
                    if (currentVersion.compareTo(latestVersion) < 0) {
                        // A module is collected only when its current version sorts below the
                        // latest. For example, 1.0.0 against 1.2.0 gives a negative result, while
                        // equal versions skip the module.
                        P2UpdateContext.latestVersion = latestVersion;
                        Changelog changelog = ChangelogUtils
                                .getChangelogFromRemote(p2Agent, updateUrl.getP2UpdateUrl(), updateUrl.getFeatureId());
                        changelog.getChangelogItems().forEach(changelogItem -> changelogItem.setFormatVersion(changelogItem.getFormatVersion()));
                        //如果版本为空，全量获取CHANGE_LOG
                        Changelog newChangelog = changelog;
                        if (currentVersion != null && latestVersion != null) {
                            newChangelog = ChangelogUtils.filter(changelog, currentVersion, latestVersion);
                        }
                        // Adds one entry per module with a newer version, carrying that URL's
                        // force-update flag.
                        P2UpdateContext.changeLogs.add(
                                ModuleChangeLog.builder()
                                        .isForceUpdate(updateUrl.getIsForceUpdate())
                                        .moduleName(updateUrl.getModuleName())
                                        .featureId(updateUrl.getFeatureId())
                                        .changelog(newChangelog)
                                        .build());
                    }
                } catch (Exception exp) {
                    // The first failing URL stops the loop. Entries already added stay in the
                    // shared list.
                    LOGGER.error(P2NLSMessage.p2_task_check_update_fail, exp);
                    exception = P2UpdateException.of(500, P2NLSMessage.p2_task_check_update_fail, exp);
                    break;
                }
            }
        } finally {
            // Unlocking in finally releases the lock on a normal end, an early return or a break.
            P2UpdateService.RUN_IN_BACKGROUND_LOCK.unlock();
        }
        // handleChangeLogs runs outside the lock, so its UI work never holds it.
        handleChangeLogs(exception);
    }


    /**
     * Maps the job's final status to updateStatus and closes the dialog if one is set.
     */
    class BackgroundUpgradeChangeAdapter extends JobChangeAdapter {
        @Override
        public void done(IJobChangeEvent event) {
            try {
                LOGGER.info("[background-silent-update] upgrade result status：{}，message：{}", event.getResult().getSeverity(),event.getResult().getMessage());
                // A cancel ends with NONE and does not call afterRunUpdateTask.
                if (event.getResult().getSeverity() == IStatus.CANCEL) {
                    LOGGER.info("[background-silent-update] upgrade cancel!!!");
                    if (dialog != null) {
                        dialog.requestClose();
                    }
                    P2UpdateContext.updateStatus = P2UpdateStatusEnum.NONE;
                    return;
                }

                // 升级有错误，重试或标记升级失败
                if (event.getResult().getSeverity() == IStatus.ERROR) {
                    LOGGER.error("[background-silent-update] upgrade on error!!!");
                    onError();
                    return;
                }

                // The count is forced to 100 on success before the dialog closes and the status is
                // marked.
                P2UpdateContext.updateCount.set(100);
                if (dialog != null) {
                    dialog.requestClose();
                }
                LOGGER.info("[background-silent-update] upgrade success");
                // 更新升级状态
                P2UpdateContext.updateStatus = P2UpdateStatusEnum.SUCCESS;
                afterRunUpdateTask();
            }
            catch (Exception e) {
                // Any exception in done, including one thrown from afterRunUpdateTask after
                // SUCCESS was set, closes the dialog and leaves the status FAIL.
                LOGGER.error(P2NLSMessage.p2_task_update_error + "：", e);
                if (dialog != null) {
                    dialog.requestClose();
                }
                // 中间任何一步出现异常，则标记升级失败
                P2UpdateContext.updateStatus = P2UpdateStatusEnum.FAIL;
            }
        }

        /**
         * Retries while the status is not SUCCESS and tryCount is not 4; if the counter starts at
         * 0, that allows four retries before FAIL. Each retry calls call again, which reruns
         * beforeRunUpdateTask, the changelog pass with handleChangeLogs, and a fresh install on a
         * new thread.
         */
        private void onError() throws Exception {
            // 下载失败&&尝试次数没有达到4次
            if (!(P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.SUCCESS))
                    && P2UpdateContext.tryCount.get() != 4) {
                // 下载失败
                LOGGER.error("[background-silent-update] " + P2NLSMessage.p2_task_download_retry,
                            P2UpdateContext.tryCount.get());
                // The counter is increased before calling again, so the next failure is tested
                // against the higher count.
                P2UpdateContext.tryCount.getAndIncrement();
                // 递归重新下载
                call();
            }
            else {
                if (dialog != null) {
                    dialog.requestClose();
                }
                // 更新升级状态
                P2UpdateContext.updateStatus = P2UpdateStatusEnum.FAIL;
            }
        }
    }

    /**
     * Forwards p2 progress into shared counters that persist across jobs, since nothing here
     * resets updateCount.
     */
    class BackgroundUpgradeMonitor extends NullProgressMonitor {
        /**
         * @see NullProgressMonitor#beginTask(String, int)
         */
        @Override
        public void beginTask(String name, int totalWork) {
            // Stores only the total; the running count is not reset here.
            P2UpdateContext.updateTotalWork.set(totalWork);
        }

        /**
         * @see NullProgressMonitor#worked(int)
         */
        @Override
        public void worked(int work) {
            // For example, with totalWork 1000, two calls of worked(250) report progress 500 of
            // 1000.
            P2UpdateContext.updateCount.getAndAdd(work);
            updateMessage(P2NLSMessage.p2_task_update_in_progress);
            updateProgress(P2UpdateContext.updateCount.get(), P2UpdateContext.updateTotalWork.get());
        }

        /**
         * @see NullProgressMonitor#internalWorked(double)
         */
        @Override
        public void internalWorked(double work) {
            // Adds fractional work and reports progress without changing the message.
            P2UpdateContext.updateCount.getAndAdd(work);
            updateProgress(P2UpdateContext.updateCount.get(), P2UpdateContext.updateTotalWork.get());
        }
    }
}
