/*
 * Builds the dialogs of the update flow: notices that the version is current or that an update
 * failed, a prompt to restart after success, a changelog dialog that starts an update, and a timed
 * reminder. The changelog and reminder dialogs resend the change logs to their page every 500 ms,
 * starting after 1 s, until the window is destroyed. Choosing update stores the features picked on
 * the page in the task, puts a new progress dialog in P2UpdateContext, and runs the task once that
 * dialog's HTML has loaded. Command index 2 restarts the countdown in P2TimerTaskDispatcher.
 */
package com.prirarix.pctool.p2.misc;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefPromptDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.entity.enums.P2UpdateStatusEnum;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.task.BaseUpdateTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理插件升级相关的 UI
 *
 */
public class P2UpdateUI extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(P2UpdateUI.class);

    private static final String SHOW_CLOSE = "showClose";

    private P2UpdateUI() {
    }

    /**
     * 创建弹出是当前使用的是最新版本
     *
     */
    public static void createIsTheLatestVersionUI(String version) {
        // The version text is appended directly to the localized message with no separator.
        CefPromptDialog promptDialog = CefPromptDialog.of(JfxCefUtils.getMainWindow(), true,
                P2NLSMessage.p2_update_ui_update_title,
                P2NLSMessage.p2_update_ui_latest_version_with_num + version, new CefDialog.Button[0]);
        promptDialog.setFieldFinder(JfxCefUtils::getFieldFinder);
    }

    public static void createIsTheLatestVersionUI() {
        CefPromptDialog promptDialog = CefPromptDialog.of(JfxCefUtils.getMainWindow(), true,
                P2NLSMessage.p2_update_ui_update_title,
                P2NLSMessage.p2_update_ui_latest_version, new CefDialog.Button[0]);
        promptDialog.setFieldFinder(JfxCefUtils::getFieldFinder);
    }

    public static void createUpdateFailUI(String message) {
        CefPromptDialog promptDialog = CefPromptDialog.of(JfxCefUtils.getMainWindow(), true,
                P2NLSMessage.p2_update_ui_update_title, message, new CefDialog.Button[0]);
        promptDialog.setFieldFinder(JfxCefUtils::getFieldFinder);
    }

    public static void createUpdateSuccessUI(String message, boolean isForceRestart, E4Application e4Application) {
        // When a restart is forced, the only button offered is restart now.
        CefDialog.Button[] buttons = isForceRestart ? customForceRestartUpdateButtons() : customUpdateButtons();
        // 点击【马上重启】按钮则重启，其余按钮仅关闭对话框
        int btnIndex = isForceRestart ? 0 : 1;
        CefPromptDialog dialog =
                CefPromptDialog.of(true, P2NLSMessage.p2_update_ui_update_success, message, false, buttons);
        dialog.setFieldFinder(JfxCefUtils::getFieldFinder);
        // Every click closes the dialog, and only the restart-now button also calls
        // e4Application.restart.
        dialog.setOnCommandClicked((d, index) -> {
            if (index == btnIndex) {
                dialog.requestClose();
                e4Application.restart();
            } else {
                dialog.requestClose();
            }
        });
    }

    /**
     * 创建安装结果提示框的自定义按钮
     *
     * @return 按钮列表
     */
    private static CefDialog.Button[] customUpdateButtons() {
        CefDialog.Button btnRestartLater =
                new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_later, CefDialog.ButtonType.DEFAULT);
        CefDialog.Button btnRestartNow =
                new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_now, CefDialog.ButtonType.PRIMARY);
        // The order matters, because createUpdateSuccessUI expects restart-now at index 1 in this
        // array.
        return new CefDialog.Button[] {btnRestartLater, btnRestartNow};
    }

    /**
     * 创建安装结果提示框的自定义按钮，这里只需要一个【马上重启】
     *
     * @return 按钮列表
     */
    private static CefDialog.Button[] customForceRestartUpdateButtons() {
        CefDialog.Button btnRestartNow =
                new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_now, CefDialog.ButtonType.PRIMARY);
        return new CefDialog.Button[] {btnRestartNow};
    }

    /**
     * 创建有新版本可更新UI
     *
     */
    public static CefDialog createChangelogUI(List<ModuleChangeLog> changeLogs, boolean isForceUpdate,
            BaseUpdateTask task) {
        return createChangelogUI(changeLogs, isForceUpdate, task, false);
    }

    /**
     * 创建有新版本可更新UI
     *
     */
    public static CefDialog createChangelogUI(List<ModuleChangeLog> changeLogs, boolean isForceUpdate,
            BaseUpdateTask task, boolean isSilent) {
        CefDialog.Button cancelBtn =
                new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_cancel, CefDialog.ButtonType.DEFAULT);
        CefDialog.Button updateBtn =
                new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_update, CefDialog.ButtonType.PRIMARY);

        StringBuilder builder;
        // The silent page is used for dialogs that come from the background reminder flow. The
        // builder holds only the base address, because the buttons are passed to the page through
        // the param map.
        if (isSilent) {
            builder = new StringBuilder(256).append(
                    "http://platform/plugin/com.prirarix.pctool.p2/web/upgrade/component/indexSilent.vue?buttons=");
        } else {
            builder = new StringBuilder(256).append(
                    "http://platform/plugin/com.prirarix.pctool.p2/web/upgrade/component/index.vue?buttons=");
        }

        CefDialog.Button[] buttons = {cancelBtn, updateBtn};
        // A forced update drops the cancel button, so the update button moves from index 1 to
        // index 0, which the click handlers below check for.
        if (isForceUpdate) {
            buttons = new CefDialog.Button[] {updateBtn};
        }

        Map<String, String> param = new HashMap<>();
        param.put("buttons", JsonUtils.toJson(buttons));
        // showClose is false only for forced updates, which hides the close control on the page.
        if (isForceUpdate) {
            param.put(SHOW_CLOSE, "false");
        } else {
            param.put(SHOW_CLOSE, "true");
        }
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, Rect.of(832, 600),
                P2NLSMessage.p2_update_ui_update_title, builder.toString(), null, param);
        dialog.setFieldFinder(JfxCefUtils::getFieldFinder);

        // 更新changeLog
        Future<?> changeLogFuture = ThreadUtils.scheduleAtFixedRate(() -> JfxCefUtils.dispatchEvent(dialog,
                new CustomEvent().setModule("p2").setEvent("updateChangeLog").setDetail(changeLogs)), 1000, 500,
                TimeUnit.MILLISECONDS);
        // Stops the repeated changelog events once the window is gone, so they are not sent to a
        // dialog that no longer exists.
        dialog.addWindowDestroyEventHandler(event -> changeLogFuture.cancel(false));

        if (isSilent) {
            // Index 2 is not one of the buttons built here; in the silent variant it restarts the
            // reminder countdown on another thread.
            dialog.setOnCommandClicked((d, index) -> {
                if ((isForceUpdate && index == 0) || (!isForceUpdate && index == 1)) {
                    // The page's user data is converted to JSON and read back as the list of
                    // feature ids chosen for the update.
                    List<String> updateFeatures = JsonUtils.toList(JsonUtils.toJson(d.getUserData()), String.class);
                    task.setSelectUpdateFeature(updateFeatures);
                    P2UpdateContext.updateProgressDialog =
                            CefProgressDialog.of(true, P2NLSMessage.p2_update_ui_progress_title, task, false, false,
                                    true, new CefProgressDialog.CefProgressButton[0]);
                    task.setDialog(P2UpdateContext.updateProgressDialog);
                    P2UpdateContext.updateProgressDialog.setOnHtmlLoaded(dlg -> ThreadUtils.run(task));
                }
                if (index == 2) {
                    ThreadUtils.run(() -> P2TimerTaskDispatcher.INSTANCE.startRemindUpdateTask(changeLogs, task));
                }
                // The dialog is closed after every command, whether or not an update was started.
                dialog.requestClose();
            });
        } else {
            dialog.setOnCommandClicked((d, index) -> {
                if ((isForceUpdate && index == 0) || (!isForceUpdate && index == 1)) {
                    List<String> updateFeatures = JsonUtils.toList(JsonUtils.toJson(d.getUserData()), String.class);
                    task.setSelectUpdateFeature(updateFeatures);
                    P2UpdateContext.updateProgressDialog =
                            CefProgressDialog.of(true, P2NLSMessage.p2_update_ui_progress_title, task, false, false,
                                    true, new CefProgressDialog.CefProgressButton[0]);
                    task.setDialog(P2UpdateContext.updateProgressDialog);
                    P2UpdateContext.updateProgressDialog.setOnHtmlLoaded(dlg -> ThreadUtils.run(task));
                }
                // The non-silent dialog has no reminder branch, so any command other than update
                // just closes it.
                dialog.requestClose();
            });
        }

        return dialog;
    }

    /**
     * 定时提醒更新UI
     *
     */
    public static CefDialog createReminderUI(List<ModuleChangeLog> changeLogs, BaseUpdateTask task) {

        // The status is read once when the dialog is built. The button label and the restart
        // branch below therefore keep that value even if the status changes later.
        boolean isUpdateSuccess = P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.SUCCESS) ? true : false;
        CefDialog.Button updateBtn;
        if (isUpdateSuccess) {
            updateBtn = new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_restart, CefDialog.ButtonType.PRIMARY);
        } else {
            updateBtn = new CefDialog.Button(P2NLSMessage.p2_update_ui_btn_update, CefDialog.ButtonType.PRIMARY);
        }
        StringBuilder builder = new StringBuilder(256).append(
                "http://platform/plugin/com.prirarix.pctool.p2/web/upgrade/component/indexSilent.vue?buttons=");
        // The only button sits at index 0, and the page always hides the close control.
        CefDialog.Button[] buttons = {updateBtn};

        Map<String, String> param = new HashMap<>();
        param.put("buttons", JsonUtils.toJson(buttons));
        param.put(SHOW_CLOSE, "false");
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, Rect.of(832, 600),
                P2NLSMessage.p2_update_ui_update_title, builder.toString(), null, param);
        dialog.setFieldFinder(JfxCefUtils::getFieldFinder);

        // 更新changeLog
        Future<?> changeLogFuture = ThreadUtils.scheduleAtFixedRate(() -> JfxCefUtils.dispatchEvent(dialog,
                new CustomEvent().setModule("p2").setEvent("updateChangeLog").setDetail(changeLogs)), 1000, 500,
                TimeUnit.MILLISECONDS);
        dialog.addWindowDestroyEventHandler(event -> changeLogFuture.cancel(false));

        dialog.setOnCommandClicked((d, index) -> {
            if (index == 0) {
                // After a successful update the button restarts the application. While an update
                // is running and its progress dialog exists, that dialog is shown modally instead
                // of starting a second update.
                if (isUpdateSuccess) {
                    E4Application.getE4Application().restart();
                } else if (P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.UPDATING)
                        && P2UpdateContext.updateProgressDialog != null) {
                    P2UpdateContext.updateProgressDialog.setModal(true);
                    P2UpdateContext.updateProgressDialog.exec();
                    P2UpdateContext.isUpdateNow = true;
                } else {
                    // Any other state, including a failed one, is set back to NONE, and a new
                    // progress dialog starts the task again.
                    P2UpdateContext.updateStatus = P2UpdateStatusEnum.NONE;
                    List<String> updateFeatures = JsonUtils.toList(JsonUtils.toJson(d.getUserData()), String.class);
                    task.setSelectUpdateFeature(updateFeatures);
                    P2UpdateContext.updateProgressDialog =
                            CefProgressDialog.of(true, P2NLSMessage.p2_update_ui_progress_title, task, false, false,
                                    false, new CefProgressDialog.CefProgressButton[0]);
                    task.setDialog(P2UpdateContext.updateProgressDialog);
                    P2UpdateContext.updateProgressDialog.setOnHtmlLoaded(dlg -> ThreadUtils.run(task));
                }
            }
            // Index 2 is the page's later command; it starts another countdown through
            // P2TimerTaskDispatcher.
            if (index == 2) {
                ThreadUtils.run(() -> P2TimerTaskDispatcher.INSTANCE.startRemindUpdateTask(changeLogs, task));
            }
            dialog.requestClose();
        });
        return dialog;
    }

    /**
     * P2UpdateContext.latestVersion must be set before this is called, or toString throws a
     * NullPointerException. The status is copied when the map is built, and the event goes to the
     * main window after 500 ms.
     */
    public static void showUpdateIcon(List<ModuleChangeLog> changeLogs, P2UpdateSourceEnum sourceEnum) {
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("changeLogs", changeLogs);
        eventMap.put("sourceEnum", sourceEnum);
        eventMap.put("statusEnum", P2UpdateContext.updateStatus);
        eventMap.put("version", P2UpdateContext.latestVersion.toString());
        ThreadUtils.schedule(() -> JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow(),
                new CustomEvent().setModule("p2UpdateMain").setEvent("showUpdateIcon").setDetail(eventMap)), 500,
                TimeUnit.MILLISECONDS);
    }

}
