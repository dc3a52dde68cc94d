/*
 * Answers polling calls from the collecting page with the live state of one command task's screen
 * capture. Both methods check the same conditions in the same order: inactive task, finished
 * collection, then no screen simulator. They return a fixed status string for the first condition
 * that holds, so the page can tell these states apart from real output. Otherwise they return the
 * last command or the screen text.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCmdTask;

public class BatchConfigCollectingPageBinder extends DefaultCefWindowBinder<CefDialog> {

    private final BatchConfigCmdTask task;

    public BatchConfigCollectingPageBinder(BatchConfigCmdTask task) {
        this.task = task;
    }

    @CefMethod
    public String fetchCollectingCmd() {
        // The task state is checked before collection, so a task that has ended reports NOT_ACTIVE
        // even when its collection also completed.
        if (task.getState() != BaseTask.State.ACTIVE) {
            // 任务已结束
            return "NOT_ACTIVE";
        }
        if (task.isCollectCompleted()) {
            // 已采集完成
            return "NOT_COLLECTING";
        }
        ScreenSimulate screenSimulate = task.getScreenSimulate();
        if (screenSimulate == null) {
            return "NOT_TEXT";
        }
        // A null last command becomes an empty string, so the page never gets null; trim drops
        // surrounding blanks, e.g. "  display  " becomes "display".
        String command = ObjectUtil.defaultIfNull(screenSimulate.getLastCommand(), "");
        return command.trim();
    }

    @CefMethod
    public String fetchCollectingText() {
        if (task.getState() != BaseTask.State.ACTIVE) {
            // 任务已结束
            return "NOT_ACTIVE";
        }
        if (task.isCollectCompleted()) {
            // 已采集完成
            return "NOT_COLLECTING";
        }
        ScreenSimulate screenSimulate = task.getScreenSimulate();
        if (screenSimulate == null) {
            return "NOT_TEXT";
        }
        return screenSimulate.toString();
    }
}
