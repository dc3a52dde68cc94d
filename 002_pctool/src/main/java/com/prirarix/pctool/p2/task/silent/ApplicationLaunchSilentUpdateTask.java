/*
 * Runs the silent background update without any preparation and without reacting to the changelog
 * check. The update icon appears only after the provisioning job succeeds, when afterRunUpdateTask
 * shows the collected change logs. Because handleChangeLogs is empty, a failed changelog check
 * shows nothing to the user from this task.
 */
package com.prirarix.pctool.p2.task.silent;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.misc.P2UpdateException;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.service.P2VersionService;

import java.util.List;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLaunchSilentUpdateTask extends SilentUpdateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationLaunchSilentUpdateTask.class);

    public ApplicationLaunchSilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                                             List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl);
    }

    public ApplicationLaunchSilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                                             List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
    }

    @Override
    public void beforeRunUpdateTask() {
        // nothing to do
    }

    @Override
    protected void handleChangeLogs(P2UpdateException exception) {
        // nothing to do
    }

    @Override
    public void afterRunUpdateTask() {
        // The source tag follows the shared isManualCheck flag: true marks the icon as a manual
        // check, false as a launcher run, and the change log list passed is the same in both
        // cases.
        if (P2UpdateContext.isManualCheck) {
            P2UpdateUI.showUpdateIcon(P2UpdateContext.changeLogs, P2UpdateSourceEnum.MANUAL_CHECK);
        } else {
            P2UpdateUI.showUpdateIcon(P2UpdateContext.changeLogs, P2UpdateSourceEnum.LAUNCHER);
        }
    }
}
