/*
 * Runs a p2 update of selected features as a JavaFX Task. call keeps only the configured update
 * URLs whose feature id was selected, resolves an UpdateOperation limited to those repositories,
 * and schedules the provisioning job. It returns null before that job finishes. Progress flows
 * from the inner Monitor into the Task's progress and message. The job's outcome reaches
 * ChangeAdapter, which closes the optional dialog and shows cancel, success or failure UI, or on
 * error may retry by calling call again. latestVersion, when set before the run, becomes the new
 * SoftwareContext.VERSION on success.
 */
package com.prirarix.pctool.p2.task;

import com.google.common.util.concurrent.AtomicDouble;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.service.P2VersionService;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseUpdateTask extends Task<Double> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseUpdateTask.class);

    private static final String NO_UPDATE_PACKAGE = P2NLSMessage.p2_task_no_update_package;
    private static final String UPDATE_FAIL = P2NLSMessage.p2_task_update_fail;

    protected P2VersionService p2VersionService;
    protected IProvisioningAgent p2Agent;
    protected List<P2UpdateUrl> p2UpdateUrl;
    protected List<String> selectUpdateFeature;

    protected CefProgressDialog<Double> dialog;

    protected boolean isForceUpdate = false;
    protected boolean isBackground = false;
    protected E4Application e4Application;
    protected Version currentVersion;
    protected Version latestVersion;
    protected ProvisioningJob provisioningJob;

    /**
     * Read by onError: a retry is attempted only while this holds more than 1.
     */
    private final AtomicDouble updateValue = new AtomicDouble(0D);
    /**
     * Counts attempts starting at 1. onError retries while it is not 4, so at most three retries
     * follow the first run.
     */
    private int tryCount = 1;

    protected BaseUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl) {
        this.p2VersionService = p2VersionService;
        this.p2Agent = p2Agent;
        this.p2UpdateUrl = p2UpdateUrl;
    }

    protected BaseUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl, boolean isForceUpdate) {
        this(p2VersionService, p2Agent, p2UpdateUrl);
        this.isForceUpdate = isForceUpdate;
    }

    protected BaseUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl, boolean isForceUpdate, boolean isBackground) {
        this(p2VersionService, p2Agent, p2UpdateUrl, isForceUpdate);
        this.isBackground = isBackground;
    }

    protected BaseUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl, boolean isForceUpdate, E4Application e4Application) {
        this(p2VersionService, p2Agent, p2UpdateUrl, isForceUpdate);
        this.e4Application = e4Application;
    }

    /**
     * Hook for subclasses; call does not invoke it.
     */
    public abstract void beforeRunUpdateTask();

    public abstract void afterRunUpdateTask();

    @Override
    protected Double call() throws Exception {
        // A null list and a list with no selected feature end the same way: the no-package message
        // is logged and shown, and the Task's value stays null.
        if (p2UpdateUrl == null) {
            LOGGER.error(NO_UPDATE_PACKAGE);
            P2UpdateUI.createUpdateFailUI(NO_UPDATE_PACKAGE);
            return null;
        }

        // A URL passes only if setSelectUpdateFeature was given a non-empty list containing its
        // feature id, so a null or empty selection lets nothing through. For example, with URLs
        // for features A, B and C and a selection of [B], one repository is used.
        List<P2UpdateUrl> p2UpdateUrlStream = p2UpdateUrl.stream().filter(o -> CollectionUtils.isNotEmpty(getSelectUpdateFeature())
                && getSelectUpdateFeature().contains(o.getFeatureId())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(p2UpdateUrlStream)) {
            LOGGER.error(NO_UPDATE_PACKAGE);
            P2UpdateUI.createUpdateFailUI(NO_UPDATE_PACKAGE);
            return null;
        }

        // A malformed URL string throws URISyntaxException out of call before any repository is
        // contacted.
        URI[] uris = new URI[p2UpdateUrlStream.size()];
        for (int i = 0; i < p2UpdateUrlStream.size(); i++) {
            uris[i] = new URI(p2UpdateUrlStream.get(i).getP2UpdateUrl());
            LOGGER.info("will do update...{}", p2UpdateUrlStream.get(i).getFeatureId());
        }

        ProvisioningSession session = new ProvisioningSession(p2Agent);
        UpdateOperation operation = new UpdateOperation(session);
        // The same URIs serve as both metadata and artifact repositories, so resolution sees only
        // the selected features' sites.
        operation.getProvisioningContext().setArtifactRepositories(uris);
        operation.getProvisioningContext().setMetadataRepositories(uris);
        // Blocks until resolution finishes and reports no progress. Only the nothing-to-update
        // code is checked, so any other status goes on to getProvisioningJob.
        IStatus status = operation.resolveModal(new NullProgressMonitor());

        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            LOGGER.error("Nothing to upgrade");
            P2UpdateUI.createUpdateFailUI(P2NLSMessage.p2_task_update_nothing);
            return null;
        }

        // Each attempt gets a fresh Monitor whose count starts at zero, so a retry's progress
        // starts over instead of adding to the failed run.
        NullProgressMonitor monitor = new BaseUpdateTask.Monitor();
        provisioningJob = operation.getProvisioningJob(monitor);

        if (provisioningJob == null) {
            LOGGER.error(P2NLSMessage.p2_task_update_fail_download);
            P2UpdateUI.createUpdateFailUI(P2NLSMessage.p2_task_update_fail_download);
            return null;
        }
        provisioningJob.addJobChangeListener(new BaseUpdateTask.ChangeAdapter());
        // schedule returns at once. The install runs as an Eclipse job, and its result arrives
        // later in ChangeAdapter.done, not in this method's return value.
        provisioningJob.schedule();
        return null;
    }

    public void setSelectUpdateFeature(List<String> selectUpdateFeature) {
        this.selectUpdateFeature = selectUpdateFeature;
    }

    public List<String> getSelectUpdateFeature() {
        return selectUpdateFeature;
    }

    public void setDialog(CefProgressDialog<Double> dialog) {
        this.dialog = dialog;
    }

    public CefProgressDialog<Double> getDialog() {
        return this.dialog;
    }

    /**
     * An inner class, so worked and internalWorked can call the enclosing Task's updateProgress
     * and updateMessage. With totalWork 200, two worked(50) calls report 100 of 200, which is half
     * done.
     */
    class Monitor extends NullProgressMonitor {

        int totalWork = 0;
        double count = 0;

        @Override
        public void beginTask(String name, int totalWork) {
            this.totalWork = totalWork;
        }

        public void worked(int work) {
            this.count += work;
            updateMessage(P2NLSMessage.p2_task_update_in_progress);
            updateProgress(count, totalWork);
        }

        public void internalWorked(double work) {
            this.count += work;
            updateProgress(count, totalWork);
        }
    }

    /**
     * done handles CANCEL and ERROR separately. Every other severity, including WARNING and INFO,
     * counts as success.
     */
    class ChangeAdapter extends JobChangeAdapter {

        @Override
        public void done(IJobChangeEvent event) {
            try {
                LOGGER.info("update result：{}，message：{}", event.getResult().getSeverity(), event.getResult().getMessage());
                int resultCode = event.getResult().getSeverity();
                if (resultCode == IStatus.CANCEL) {
                    if (dialog != null) {
                        dialog.requestClose();
                    }
                    CefDialogUtils.showInnerMessage(P2NLSMessage.p2_task_update_cancel_success, "success");
                    return;
                }

                if (resultCode == IStatus.ERROR) {
                    onError();
                    return;
                }

                // Task.updateValue sets the Task's value property to 100.
                updateValue(100D);
                if (dialog != null) {
                    dialog.requestClose();
                }
                // Keeps the old version string when no latest version was recorded before the run.
                SoftwareContext.VERSION = (latestVersion != null) ? latestVersion.toString() : SoftwareContext.VERSION;
                P2UpdateUI.createUpdateSuccessUI(SoftwareContext.APPLICATION_NAME + SoftwareContext.VERSION + "   " +
                        P2NLSMessage.p2_update_ui_success_msg, isForceUpdate, e4Application);
            } catch (Exception e) {
                LOGGER.error(P2NLSMessage.p2_task_update_error + "：", e);
                if (dialog != null) {
                    dialog.requestClose();
                }
                P2UpdateUI.createUpdateFailUI(UPDATE_FAIL);
            }
        }

        private void onError() throws Exception {
            if (updateValue.get() > 1D && tryCount != 4) {

                LOGGER.error(P2NLSMessage.p2_task_download_retry, tryCount);
                tryCount++;
                // Builds a new operation and job with their own Monitor and ChangeAdapter. The
                // Task itself is not restarted, and this done call returns once the new job is
                // scheduled.
                call();
            } else {
                if (dialog != null) {
                    dialog.requestClose();
                }
                P2UpdateUI.createUpdateFailUI(UPDATE_FAIL);
            }
        }
    }

}
