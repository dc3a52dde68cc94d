/*
 * Runs a p2 self-update inside a JavaFX dialog. It compares the installed version with the newest
 * one in a repository, shows the changelog, runs the p2 update job with a progress bar, and
 * reports success, failure or cancellation. Repository work runs on threads started by
 * ThreadUtils, and screen changes are posted with Platform.runLater; cleanUI queues a clear of
 * content and buttonBar before each new screen is added. The fields currentVersion, latestVersion,
 * uriStr and repositoryDir carry state from the check to the update and success screens. When
 * offline, the dialog closes and offers to unpack a local .repo archive, then points uriStr at it
 * and starts the check again.
 */
package com.prirarix.pctool.p2.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.io.ZipUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.p2.P2UpdateService;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.util.ChangelogUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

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

public class UpdateDialog extends BaseP2Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateDialog.class);

    /**
     * Static, so it is shared by every dialog; a background check holds it from start to finally,
     * so a second background check waits until the first has released it.
     */
    public static final ReentrantLock RUN_IN_BACKGROUND_LOCK = new ReentrantLock();

    private Version currentVersion;
    private Version latestVersion;

    private IProvisioningAgent p2Agent;

    private E4Application e4Application;

    /**
     * Created by createUpdateUI and updated from the progress monitor inside doUpdate.
     */
    ProgressBar updateProgressBar;

    /**
     * Besides the percentage text, its user data holds the cumulative work count, which the job
     * listener reads when it decides whether to retry.
     */
    Label updateVauleLabel;

    /**
     * Comes from the pctool.p2.url system property when that is set; the p2Uri constructor
     * argument or an unpacked offline repository replaces it.
     */
    private String uriStr = System.getProperty("pctool.p2.url", "file:/C:/Users/user/Desktop/repository/");

    /**
     * Static, so the unpacked offline repository location is kept across dialog instances; it is
     * non-null only after an offline import.
     */
    private static File repositoryDir = null;

    /**
     * Assigned in doUpdate and read by the cancel button; it stays null until a job has been
     * obtained.
     */
    ProvisioningJob provisioningJob;

    /**
     * When false, createContent adds nothing, which fits runInBackground, where the dialog appears
     * only once an update is found.
     */
    private boolean hasCheckUI;

    /**
     * Starts at 1 and is increased before each retry; retries stop once it reaches 4, so a failed
     * download is retried at most three times.
     */
    private int tryCount = 1;

    private P2UpdateService updateService = new P2UpdateService();

    public UpdateDialog(
            IProvisioningAgent p2Agent,
            E4Application e4Application,
            Stage stage
    ) {
        super("检测更新", stage);
        this.p2Agent = p2Agent;
        this.e4Application = e4Application;
        this.hasCheckUI = true;
        // initUI runs only after p2Agent, e4Application and hasCheckUI are assigned, so anything
        // it triggers sees them set.
        super.initUI();
    }

    public UpdateDialog(
            IProvisioningAgent p2Agent,
            E4Application e4Application,
            Stage stage,
            String p2Uri
    ) {
        super("检测更新", stage);
        this.p2Agent = p2Agent;
        this.e4Application = e4Application;
        this.hasCheckUI = true;
        // The caller's repository URI replaces the default before initUI runs.
        this.uriStr = p2Uri;
        super.initUI();
    }

    public UpdateDialog(
            IProvisioningAgent p2Agent,
            E4Application e4Application,
            boolean hasCheckUI,
            Stage stage
    ) {
        super("检测更新", stage);
        this.p2Agent = p2Agent;
        this.e4Application = e4Application;
        this.hasCheckUI = hasCheckUI;
        super.initUI();
    }

    @Override
    public void createContent(VBox parent) {
        if (hasCheckUI) {
            if (!NetUtils.getNetStatus()) {
                offlineUpdate();
                return;
            }
            createCheckUI();
        }
    }

    @Override
    public void createButtonBar(HBox toolbar) {
    }

    /**
     * Silent check that returns at once when the eclipse.dev property is set; otherwise it runs on
     * a worker thread and shows the dialog only when an update exists, and it only logs failures.
     */
    public void runInBackground() {
        if (System.getProperty("eclipse.dev") != null) {
            return;
        }
        Runnable checkingTask = new Runnable() {
            @Override
            public void run() {
                LOGGER.info("后台任务：检测更新...");
                RUN_IN_BACKGROUND_LOCK.lock();
                try {
                    latestVersion = updateService.getLatestVersion(p2Agent, uriStr);
                    LOGGER.info("latestVersion = " + latestVersion);
                    currentVersion = updateService.getCurrentVersion(p2Agent);
                    LOGGER.info("currentVersion = " + currentVersion);

                    // OSGi Version orders by major, minor, micro, then qualifier; for example an
                    // installed 1.2.0 against a latest 1.3.0 gives a negative result and an update
                    // is offered, while equal versions show nothing.
                    if (currentVersion.compareTo(latestVersion) < 0) {
                        Changelog changelog =
                                ChangelogUtils.getChangelogFromRemote(
                                        p2Agent,
                                        uriStr,
                                        "com.prirarix.pctool.app.feature.feature.group"
                                );
                        // The clear and the changelog nodes are queued through runLater before
                        // showModal is queued, and runLater keeps that order, so the content is in
                        // place when the modal opens.
                        createChangelogUI(changelog);
                        Platform.runLater(() -> {
                            showModal();
                            LOGGER.info("后台任务：检测更新成功。");
                        });
                    }
                    LOGGER.info("后台任务：检测更新完成,不需要更新");
                } catch (Exception exp) {
                    LOGGER.error("后台任务：检测更新失败。", exp);
                } finally {
                    RUN_IN_BACKGROUND_LOCK.unlock();
                }
            }
        };
        ThreadUtils.run(checkingTask);
    }

    /**
     * The checking pane is added directly because the callers run on the FX thread; only the
     * version lookup runs in the background, and its result selects the changelog, the up-to-date
     * message or the failure message.
     */
    private void createCheckUI() {
        VBox checkingPane = new VBox();
        checkingPane.setStyle("-fx-alignment: center; -fx-spacing: 15;" + "-fx-padding: 150 80 0 80");

        ProgressBar progressBar = new JFXProgressBar();
        checkingPane.getChildren().add(progressBar);
        progressBar.setStyle("-fx-pref-width: 400;");
        Label label = new Label("正在检测...");
        checkingPane.getChildren().add(label);

        content.getChildren().add(checkingPane);
        Runnable checkingTask = new Runnable() {
            @Override
            public void run() {
                try {
                    latestVersion = updateService.getLatestVersion(p2Agent, uriStr);
                    LOGGER.info("latestVersion = " + latestVersion);
                    currentVersion = updateService.getCurrentVersion(p2Agent);
                    // An installed version equal to or newer than the latest one leads to the
                    // up-to-date message.
                    if (currentVersion.compareTo(latestVersion) < 0) {
                        Changelog changelog =
                                ChangelogUtils.getChangelogFromRemote(
                                        p2Agent,
                                        uriStr,
                                        "com.prirarix.pctool.app.feature.feature.group"
                                );
                        createChangelogUI(changelog);
                    } else {
                        createIsTheLatestVersionUI();
                    }
                } catch (Exception exp) {
                    LOGGER.error("检测更新失败。", exp);
                    createCheckFailUI();
                }
            }
        };
        ThreadUtils.run(checkingTask);
    }

    /**
     * The whole flow runs on the FX thread: the dialog closes, the user confirms, and a file
     * chooser limited to *.repo opens; if the chooser returns null, the flow stops with the dialog
     * closed.
     */
    private void offlineUpdate() {
        Platform.runLater(() -> {
            close();
            DialogUtils.confirmWithCallback("离线升级",
                    "检测到您当前处于未联网状态，是否需要导入离线升级包升级软件？", dialog -> {
                        dialog.close();
                        Map<String, List<String>> map = new HashMap<>();
                        List<String> typeList = new ArrayList<>();
                        typeList.add("*.repo");
                        map.put("升级包", typeList);
                        File file = FileUtils.openFileDialog("repository", "选择升级包", map, stage);
                        if (Objects.isNull(file)) {
                            return;
                        }
                        try {
                            // A fixed folder under the workspace is emptied first so files from an
                            // earlier import do not mix with the new archive.
                            repositoryDir = new File(PathUtils.getWorkspaceDir() + "/public/temp/repository-update");
                            org.apache.commons.io.FileUtils.deleteDirectory(repositoryDir);
                            ZipUtils.unCompress(file, repositoryDir);
                            // The absolute path is turned into an encoded file URI, with forward
                            // slashes and a trailing slash marking the existing directory. For
                            // example, C:\w\repository-update becomes
                            // file:/C:/w/repository-update/.
                            uriStr = repositoryDir.getAbsoluteFile().toURI().toString();
                            LOGGER.info("本地p2仓库位置：{}", uriStr);
                            // The stage is shown again and the normal check runs against the local
                            // repository; if unpacking fails, the error is only logged and the
                            // dialog stays closed.
                            stage.show();
                            createCheckUI();
                        } catch (Exception e) {
                            LOGGER.error("离线升级失败", e);
                        }
                    });
        });
    }

    private void createCheckFailUI() {
        createMessageUI("检测更新失败。");
    }

    private void createIsTheLatestVersionUI() {
        createMessageUI("您目前的版本已是最新。");
    }

    /**
     * Called from worker threads; the nodes are built here, but they are attached through runLater
     * after the clear that cleanUI queued.
     */
    private void createChangelogUI(
            Changelog changelog
    ) {
        cleanUI();

        ScrollPane changelogPane = new ChangelogScrollPane(changelog, currentVersion, latestVersion);

        Button btnUpdateNow = new JFXButton("立即更新");
        btnUpdateNow.setOnAction((event) -> {
            // The update starts from this click, so doUpdate runs on the FX event thread.
            createUpdateUI();
        });
        Platform.runLater(() -> {
            content.getChildren().add(changelogPane);
            buttonBar.getChildren().add(btnUpdateNow);
        });
    }

    /**
     * The progress pane is queued for display, then doUpdate runs at once; its resolveModal call
     * blocks this thread until the update is resolved.
     */
    private void createUpdateUI() {
        cleanUI();

        VBox updatePane = new VBox();
        updatePane.setStyle("-fx-alignment: center; -fx-spacing: 10;" + "-fx-padding: 80 50 0 50");

        // 进度数值Label
        updateVauleLabel = new Label("0 %");
        updatePane.getChildren().add(updateVauleLabel);
        updateVauleLabel.setStyle("-fx-text-fill: #5599F4;" + "-fx-font-size: 16;");

        // 进度条
        updateProgressBar = new JFXProgressBar();
        updatePane.getChildren().add(updateProgressBar);
        updateProgressBar.setStyle("-fx-pref-width: 400;");

        Button btnCancel = new JFXButton("取消");
        btnCancel.setOnAction((event) -> {
            // Cancelling makes the job finish with CANCEL severity, which the listener in doUpdate
            // reports as a cancelled update.
            if (provisioningJob != null) {
                provisioningJob.cancel();
            }
        });
        Platform.runLater(() -> {
            content.getChildren().addAll(new Node[]{updatePane});
            buttonBar.getChildren().add(btnCancel);
        });
        doUpdate();
    }

    private void createUpdateFailUI() {
        createMessageUI("更新失败。");
    }

    private void createUpdateSuccessUI() {
        cleanUI();

        // Non-null only when an offline repository was unpacked during this run or an earlier one.
        if (Objects.nonNull(repositoryDir)) {
            repositoryDir.delete();
        }

        VBox messagePane = new VBox();
        messagePane.setStyle("-fx-alignment: center; -fx-padding: 40 80 0 80;" + "-fx-spacing: 10;");

        Image logoImage = new Image(this.getClass().getResourceAsStream("/image/logo.png"));
        ImageView logoImageView = new ImageView(logoImage);
        messagePane.getChildren().add(logoImageView);

        // Shows latestVersion as it was recorded by the preceding check.
        Label lblMessage1 = new Label(new StringBuilder("小锐云服PRO ").append(latestVersion).append("   版本升级完成，").toString());
        lblMessage1.setStyle("-fx-font-size: 18;");
        Label lblMessage2 = new Label("请重启软件后查看");
        lblMessage2.setStyle("-fx-font-size: 18;");

        messagePane.getChildren().addAll(new Node[]{lblMessage1, lblMessage2});

        Button btnRestartLater = new JFXButton("稍后重启");
        btnRestartLater.setStyle("-fx-text-fill: #333;");
        btnRestartLater.setOnAction((event) -> {
            close();
        });

        Button btnRestartNow = new JFXButton("立即重启");
        btnRestartNow.setOnAction((event) -> {
            // Restarts through the e4Application handed in at construction.
            e4Application.restart();
        });
        Platform.runLater(() -> {
            content.getChildren().add(messagePane);
            buttonBar.getChildren().addAll(new Node[]{btnRestartLater, btnRestartNow});
        });
    }

    /**
     * Shared screen for one-line outcomes (failure, already up to date, cancelled); its OK button
     * closes the dialog.
     */
    private void createMessageUI(
            String message
    ) {
        cleanUI();

        HBox messagePane = new HBox();
        messagePane.setStyle("-fx-alignment: center; -fx-padding: 100 80 0 80");

        Label lblMessage = new Label(message);
        lblMessage.setStyle("-fx-font-size: 18;");
        messagePane.getChildren().add(lblMessage);

        Button btnOk = new JFXButton("确定");
        btnOk.setOnAction(event -> {
            close();
        });
        Platform.runLater(() -> {
            content.getChildren().add(messagePane);
            buttonBar.getChildren().add(btnOk);
        });
    }

    /**
     * The clear is queued rather than run directly, so later runLater additions from the caller
     * apply after it.
     */
    private void cleanUI() {
        Platform.runLater(() -> {
            content.getChildren().clear();
            buttonBar.getChildren().clear();
        });
    }

    /**
     * Uses uriStr as the only artifact and metadata repository, resolves the update, and schedules
     * a job whose monitor drives the progress bar; any exception before scheduling (bad URI,
     * nothing to update, no job) shows the failure screen.
     */
    private void doUpdate() {
        try {
            URI uri = new URI(uriStr);

            ProvisioningSession session = new ProvisioningSession(p2Agent);
            UpdateOperation operation = new UpdateOperation(session);

            operation.getProvisioningContext().setArtifactRepositories(new URI[]{uri});
            operation.getProvisioningContext().setMetadataRepositories(new URI[]{uri});

            IStatus status = operation.resolveModal(new NullProgressMonitor());
            // Turning "nothing to update" into an exception sends it to the catch block below and
            // so to the failure screen.
            if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
                throw new IOException("没有找到需要更新的内容");
            }
            // beginTask stores the total and internalWorked adds to count; for example, with
            // totalWork 200 and reported work adding up to 50, percent is (int)(5000 / 200) = 25,
            // the bar shows 0.25 and the label shows "25 %".
            NullProgressMonitor monitor = new NullProgressMonitor() {
                int totalWork = 0;

                double count = 0.0;

                @Override
                public void beginTask(String name, int totalWork) {
                    this.totalWork = totalWork;
                }

                @Override
                public void internalWorked(double work) {
                    count += work;
                    int percent = (int) ((count * 100) / totalWork);
                    Platform.runLater(() -> {
                        updateProgressBar.setProgress(count / totalWork);
                        updateVauleLabel.setText(new StringBuilder(String.valueOf(percent)).append(" %")
                                .toString());
                        // Stored as a Double so the done listener can cast it back and see how
                        // much work was reported before an error.
                        updateVauleLabel.setUserData(count);
                    });
                }
            };

            provisioningJob = operation.getProvisioningJob(monitor);
            // no provisioning job is available when running inside the IDE
            if (provisioningJob == null) {
                throw new IOException("无法在IDE环境下进行更新");
            }
            // When the job ends, CANCEL leads to the cancel message, any severity other than ERROR
            // leads to success, and ERROR leads either to a retry or to the failure screen.
            provisioningJob.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    try {
                        LOGGER.info("更新结果状态：{}，message：{}", event.getResult().getSeverity(),
                                event.getResult().getMessage());
                        if (event.getResult().getSeverity() == IStatus.CANCEL) {
                            createMessageUI("取消更新成功。");
                            return;
                        }
                        if (event.getResult().getSeverity() != IStatus.ERROR) {
                            createUpdateSuccessUI();
                        } else if ((Double) updateVauleLabel.getUserData() > 1.0 && tryCount != 4) {
                            LOGGER.error("下载中断，正在进行第" + tryCount + "次重试!");
                            tryCount++;
                            doUpdate();
                        } else {
                            createUpdateFailUI();
                        }
                    } catch (Exception e) {
                        LOGGER.error("更新时发生错误：", e);
                        DialogUtils.error(e.getMessage());
                        createUpdateFailUI();
                    }

                }
            });
            // schedule returns at once; the outcome is handled only in the listener's done method.
            provisioningJob.schedule();
        } catch (Exception exp) {
            LOGGER.error("更新失败", exp);
            createUpdateFailUI();
        }
    }

}
