/*
 * Keeps one countdown of update reminders at a time and shows the reminder when it ends.
 * startRemindUpdateTask first restarts the countdown in startTiming. Then, unless an update is
 * already running or has succeeded, it opens a hidden progress dialog that runs a
 * SchedulerRemindUpdateTask in the background. Each tick of the scheduled countdown decrements
 * countdownTimer. When it reaches zero, the tick either shows the running update's progress dialog
 * modally or opens the reminder dialog from P2UpdateUI, and then cancels itself. The progress
 * dialog and the update status are shared with other classes through the static fields of
 * P2UpdateContext.
 */
package com.prirarix.pctool.p2.misc;

import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.entity.enums.P2UpdateStatusEnum;
import com.prirarix.pctool.p2.service.P2VersionService;
import com.prirarix.pctool.p2.task.BaseUpdateTask;
import com.prirarix.pctool.p2.task.silent.SchedulerRemindUpdateTask;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

@Creatable
public class P2TimerTaskDispatcher {

    /**
     * The shared instance; P2UpdateUI calls it to restart the countdown after a reminder dialog is
     * closed.
     */
    public static final P2TimerTaskDispatcher INSTANCE = new P2TimerTaskDispatcher();

    private P2TimerTaskDispatcher() {
    }

    /**
     * 更新提醒循环次数
     */
    private static final int REMINDER_TIME = 30;

    /**
     * Ticks left before the reminder fires. It is reset to REMINDER_TIME each time a countdown
     * starts.
     */
    private final AtomicInteger countdownTimer = new AtomicInteger(REMINDER_TIME);

    /**
     * True while a countdown is pending; startTiming reads it to decide whether an earlier
     * schedule has to be cancelled first.
     */
    private final AtomicBoolean isCountdownTimer = new AtomicBoolean(false);

    /**
     * 用来管理倒计时线程
     */
    private final AtomicReference<ScheduledFuture<Void>> timerScheduleManager = new AtomicReference<>();

    /**
     * Handed to the silent task in startSilentTask, so setP2Agent must be called before the first
     * reminder starts.
     */
    private IProvisioningAgent p2Agent;

    /**
     * The countdown is restarted even when an update is running or has succeeded, so the user is
     * still reminded later; only the background check is skipped in those two states.
     */
    public void startRemindUpdateTask(List<ModuleChangeLog> changeLogs, BaseUpdateTask task) {
        startTiming(changeLogs, task);
        if (!P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.UPDATING)
                && !P2UpdateContext.updateStatus.equals(P2UpdateStatusEnum.SUCCESS)) {
            startSilentTask();
        }
    }

    /**
     * The dialog is created and then hidden, so the task runs without a visible window once the
     * dialog's HTML has loaded. The dialog is stored in P2UpdateContext, where the countdown and
     * the reminder dialog can later show it modally.
     */
    private void startSilentTask() {
        SchedulerRemindUpdateTask schedulerRemindUpdateTask =
                new SchedulerRemindUpdateTask(new P2VersionService(), p2Agent, P2UpdateContext.p2UpdateUrl);
        P2UpdateContext.updateProgressDialog = CefProgressDialog.of(false,
                "\u7248\u672c\u5347\u7ea7", schedulerRemindUpdateTask, false,
                false, false, new CefProgressDialog.CefProgressButton[0]);

        schedulerRemindUpdateTask.setDialog(P2UpdateContext.updateProgressDialog);
        P2UpdateContext.updateProgressDialog.setOnHtmlLoaded(dlg -> ThreadUtils.run(schedulerRemindUpdateTask));
        P2UpdateContext.updateProgressDialog.hideWindow();
    }

    /**
     * Cancelling any earlier schedule first means that repeated calls restart one countdown
     * instead of stacking several.
     */
    private void startTiming(List<ModuleChangeLog> changeLogs, BaseUpdateTask task) {
        if (isCountdownTimer.get()) {
            cancelTimerSchedule();
        }
        isCountdownTimer.set(true);
        countdownTimer.set(REMINDER_TIME);
        // With a start delay of 0 and a period of 1 minute, the first tick lowers 30 to 29. The
        // tick at minute 29 lowers 1 to 0, and the tick at minute 30 fires the reminder, so it
        // appears about 30 minutes after the call.
        timerScheduleManager.set(ThreadUtils.scheduleWithFixedDelay(() -> {
            if (countdownTimer.get() <= 0) {
                if (isCountdownTimer.get()) {
                    // If an update is already running, its existing progress dialog is shown
                    // modally instead of a reminder, and isUpdateNow records that this happened.
                    if (P2UpdateStatusEnum.UPDATING.equals(P2UpdateContext.updateStatus)) {
                        if (P2UpdateContext.updateProgressDialog != null) {
                            P2UpdateContext.updateProgressDialog.setModal(true);
                            P2UpdateContext.updateProgressDialog.exec();
                            P2UpdateContext.isUpdateNow = true;
                        }
                    } else {
                        // The reminder dialog is opened on another thread through ThreadUtils, not
                        // inside the scheduled tick.
                        ThreadUtils.run(() -> P2UpdateUI.createReminderUI(changeLogs, task));
                    }
                }
                // Clearing the flag and cancelling the schedule makes every countdown fire at most
                // once.
                isCountdownTimer.set(false);
                cancelTimerSchedule();
            } else {
                countdownTimer.decrementAndGet();
            }
        }, 0, 1, TimeUnit.MINUTES));
    }

    /**
     * Clears the reference after cancelling, so a second call does nothing and startTiming can
     * store a new schedule.
     */
    public void cancelTimerSchedule() {
        if (timerScheduleManager.get() != null) {
            timerScheduleManager.get().cancel(true);
            timerScheduleManager.set(null);
        }
    }

    public void setP2Agent(IProvisioningAgent p2Agent) {
        this.p2Agent = p2Agent;
    }
}
