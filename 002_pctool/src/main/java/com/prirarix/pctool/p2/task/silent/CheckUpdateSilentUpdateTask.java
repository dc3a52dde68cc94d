/*
 * Runs the silent update for a check the user started and reports at two points: once when the
 * changelog pass ends, and again after a successful install. Both reports tag the icon with the
 * manual-check source, whatever the flags in P2UpdateContext hold.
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

public class CheckUpdateSilentUpdateTask extends SilentUpdateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckUpdateSilentUpdateTask.class);

    public CheckUpdateSilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                                           List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl);
    }

    public CheckUpdateSilentUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
                                       List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
    }

    @Override
    public void beforeRunUpdateTask() {
        // nothing to do
    }

    @Override
    protected void handleChangeLogs(P2UpdateException exception) {
        // A null exception means the changelog pass finished without error, so the icon shows what
        // it collected. Otherwise the failure dialog shows the wrapped exception's message, while
        // the install started alongside keeps running on its own thread.
        if (exception == null) {
            P2UpdateUI.showUpdateIcon(P2UpdateContext.changeLogs, P2UpdateSourceEnum.MANUAL_CHECK);
        } else {
            P2UpdateUI.createUpdateFailUI(exception.getMessage());
        }
    }

    @Override
    public void afterRunUpdateTask() {
        P2UpdateUI.showUpdateIcon(P2UpdateContext.changeLogs, P2UpdateSourceEnum.MANUAL_CHECK);
    }
}
