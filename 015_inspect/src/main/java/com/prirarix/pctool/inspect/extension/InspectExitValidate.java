/*
 * Exit check that fails while the TaskDispatcher singleton holds any task package; getPrompt
 * supplies the message text and getOrder the value 1.
 */
package com.prirarix.pctool.inspect.extension;

import com.prirarix.pctool.inspect.service.TaskDispatcher;
import com.prirarix.pctool.ui.workbench.extensionpoint.IExitValidate;

public class InspectExitValidate implements IExitValidate {
    @Override
    public String getPrompt() {
        return "检测到巡检任务正在运行或有定时任务未执行(强制关闭后定时任务会丢失)，请先停止任务或删除定时任务后再关闭软件！";
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public boolean validate() {
        int taskPackageCount = TaskDispatcher.getInstance().getTaskPackages().size();
        // Even one package returns false; only an empty list lets the check pass.
        if (taskPackageCount > 0) return false;
        return true;
    }
}
