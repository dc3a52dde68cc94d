/*
 * Exposes Java methods to the batch config web pages and tracks one batch-config dialog window.
 * When the handler is injected, init queues two background jobs. After 3 seconds the first cancels
 * leftover bundles and tasks, reloads locally stored scheduled bundles and runs the old-data
 * compatibility check, in that order. After 30 seconds the second uploads task statistics.
 * openChooseTypeDialog focuses the dialog held in batchConfigDialog or opens the choose-type page,
 * whose binder passes the chosen mode to openModeDialog; that method closes the held dialog, opens
 * the change dialog (mode 1) or the opening dialog (mode 2), and stores it in the same reference,
 * which each dialog's destroy handler resets to null.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigChangeScenePageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigOpeningSceneBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.WindowManager;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOldDataCompatibleService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigTaskService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigTaskStatService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 用于batch config插件页面中
 * 供页面js调用的对象
 */
@Singleton
@Creatable
public class BatchConfigJsHandler implements CefJavaController {

    /**
     * The dialog this handler opened most recently, whether it shows the choose-type, change or
     * opening page; null when none is held. Because it is an AtomicReference, each get sees the
     * latest set from any thread.
     */
    private final AtomicReference<CefWindow> batchConfigDialog = new AtomicReference<>();
    @Inject
    private BatchConfigTaskBundleDao batchConfigTaskBundleDao;
    @Inject
    private BatchConfigTaskService batchConfigTaskService;
    @Inject
    private BatchConfigTaskStatService batchConfigTaskStatService;
    @Inject
    protected StatisticsService statisticsService;

    /**
     * init does no database work itself; both jobs go through ThreadUtils.runLater, so injection
     * returns at once.
     */
    @PostConstruct
    public void init() {
        // 延时3秒清理残留任务，并重新加载本地的定时任务
        ThreadUtils.runLater(() -> {
            // This runs before the reload in the same job, so by the time scheduled bundles are
            // reloaded, PROGRESS bundles are already CANCEL and ACTIVE tasks are already CANCELED.
            batchConfigTaskBundleDao.clearCanceledBundle();
            batchConfigTaskService.reloadAllScheduledTaskBundleFormLocal();
            // 检测并兼容旧数据
            DIUtils.get(BatchConfigOldDataCompatibleService.class).checkAndCompatible();
        }, 3, TimeUnit.SECONDS);
        // 后台调用，上传统计信息
        ThreadUtils.runLater(batchConfigTaskStatService::uploadTaskStats, 30, TimeUnit.SECONDS);
    }

    // region 开启对话框

    /**
     * 打开选择类型对话框
     */
    @CefMethod
    public void openChooseTypeDialog() {

        // A held dialog of any of the three kinds is brought to the front instead of a second
        // window being opened, so a repeat call while the change dialog is open focuses that
        // dialog rather than the chooser.
        CefWindow window = batchConfigDialog.get();
        if (window != null) {
            window.activeWindow();
            return;
        }
        CefDialog cefDialog = CefDialogUtils.openDialog(
                null, false,
                Rect.of(1000, 600),
                BatchConfigNLSMessage.batch_config_select_scene,
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/choose-type.vue",
                new DefaultCefWindowBinder<CefDialog>() {
                    @CefMethod
                    public void openModeDialog(int mode) {
                        // The qualified this is required: a bare call here would resolve to the
                        // binder's own openModeDialog and recurse without end.
                        BatchConfigJsHandler.this.openModeDialog(mode);
                    }
                }, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        // Clearing the reference on destroy lets the next call open a fresh chooser instead of
        // focusing a destroyed window.
        cefDialog.addWindowDestroyEventHandler(event -> batchConfigDialog.set(null));
        batchConfigDialog.set(cefDialog);

    }

    /**
     * 打开入网 或 变更的 对话框
     *
     * @param mode mode
     */
    @CefMethod
    public void openModeDialog(int mode) {

        // 关闭首页窗口
        CefWindow window = batchConfigDialog.get();
        // Any held dialog is closed first; a mode other than 1 or 2 only performs this close and
        // opens nothing.
        if (window != null) {
            window.close(true);
        }

        // 变更
        if (mode == 1) {
            // Each change dialog gets a newly injected binder instance, whereas mode 2 uses
            // whatever DIUtils.get returns.
            BatchConfigChangeScenePageBinder binder = DIUtils
                    .inject(new BatchConfigChangeScenePageBinder());
            CefDialog cefDialog = CefDialogUtils.openEmptyDialog(null,
                    false, Rect.of(1200, 720), BatchConfigNLSMessage.batch_config_device_batch_configuration);
            cefDialog.bindJavaMethods(binder);
            cefDialog.loadUrl("http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/index.html");

            // 释放数据
            cefDialog.addWindowDestroyEventHandler(event -> {
                batchConfigDialog.set(null);
                // Unregisters the change window that is registered with WindowManager after it
                // opens.
                WindowManager.setChangeSceneWindow(null);
            });
            batchConfigDialog.set(cefDialog);
            // 将窗口保存到管理器中
            WindowManager.setChangeSceneWindow(cefDialog);
        }
        // 入网
        else if (mode == 2) {
            BatchConfigOpeningSceneBinder openingSceneBinder = DIUtils
                    .get(BatchConfigOpeningSceneBinder.class);
            CefDialog cefDialog = CefDialogUtils.openDialog(
                    null, false,
                    Rect.of(1280, 720),
                    BatchConfigNLSMessage.batch_config_device_batch_configuration,
                    "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/opening/task-list.vue",
                    openingSceneBinder,
                    CefDialogUtils.PARAM_DEF_WIN_BTN
            );
            // 释放数据
            cefDialog.addWindowDestroyEventHandler(event -> {
                // Only the handler's reference is cleared; the opening dialog is never registered
                // with WindowManager.
                batchConfigDialog.set(null);
            });
            batchConfigDialog.set(cefDialog);
        }
    }

    /**
     * 获取供js访问的字段
     */
    @Override
    public Object getCefJavaField(String fieldName) {
        // Field lookup is delegated entirely to JfxCefUtils.getFieldFinder with the requested
        // name.
        return JfxCefUtils.getFieldFinder(fieldName);
    }
}
