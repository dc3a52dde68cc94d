/*
 * Runs the silent update for scheduled runs and stays quiet until the install succeeds. It then
 * announces the new version, but only if the user chose to update now. It does nothing before the
 * run and does not react to the changelog pass.
 */
package com.prirarix.pctool.p2.task.silent;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.misc.P2UpdateException;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.service.P2VersionService;

import java.util.List;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class SchedulerRemindUpdateTask extends SilentUpdateTask {
    
    public SchedulerRemindUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
            List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl);
    }
    
    public SchedulerRemindUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent,
            List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, e4Application);
    }

    @Override
    public void beforeRunUpdateTask() {
        // nothing to do
    }

    @Override
    public void afterRunUpdateTask() {
    	 // latestVersion holds the value the changelog pass wrote last; if it is null the shown
    	 // version stays as it was. The global VERSION is rewritten before the success message is
    	 // built, so the message names the installed version.
    	 if(P2UpdateContext.isUpdateNow) {
         	SoftwareContext.VERSION = latestVersion != null ? latestVersion.toString(): SoftwareContext.VERSION;
         	P2UpdateUI.createUpdateSuccessUI(SoftwareContext.APPLICATION_NAME + SoftwareContext.VERSION + "   " + P2NLSMessage.p2_update_ui_success_msg, true, E4Application.getE4Application());
    }
    }

	@Override
	protected void handleChangeLogs(P2UpdateException exception) {
		//nothing to do
	}
}
