/*
 * Home right-box item showing how many inspection history records the logged-in user has. getText
 * asks UserService for the login state, then counts records from TaskPackageHistoryService; the
 * icon, order 3 and an always-true validate are fixed.
 */
package com.prirarix.pctool.inspect.extension;

import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.home.extensionpoint.IHomeRightBox;

import javax.inject.Inject;

public class InspectHistoryHomeRightBox implements IHomeRightBox {

    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private UserService userService;

    @Override
    public String getImageIcon() {
        return "platform:/plugin/com.prirarix.pctool.inspect/image/right-inspect-num.png";
    }

    @Override
    public String getText() {
        // Without a login the history is not queried and the text shows N/A instead of a number.
        if (!userService.isLogin()) {
            return "巡检N/A次";
        }

        // Only these four package types are counted; the number is the size of the returned list,
        // e.g. 7 records gives 巡检7次.
        TaskPackageType[] types = new TaskPackageType[]{TaskPackageType.DEVICE, TaskPackageType.FILE, TaskPackageType.SCHEDULED, TaskPackageType.SERIAL};
        int num = taskPackageHistoryService.selectAllWithLoginUser(types).size();
        return new StringBuilder("巡检").append(num).append("次").toString();
    }

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
