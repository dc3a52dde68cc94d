/*
 * Prepares an optional update. A background thread checks each configured update site, compares
 * the installed feature version against the newest remote one, and gathers a changelog for each
 * feature that lags. The result goes to the changelog UI with the force flag cleared and this task
 * attached. The shared background lock guards the version checks, and afterRunUpdateTask is empty.
 */
package com.prirarix.pctool.p2.task;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.service.P2UpdateService;
import com.prirarix.pctool.p2.service.P2VersionService;
import com.prirarix.pctool.p2.utils.ChangelogUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalUpdateTask extends BaseUpdateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(NormalUpdateTask.class);

    public NormalUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl, false);
    }

    public NormalUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, false, e4Application);
    }

    @Override
    public void beforeRunUpdateTask() {

        ThreadUtils.run(() -> {
            List<ModuleChangeLog> changeLogs = new ArrayList<>();
            // The lock covers only the queries. finally releases it even if iterating the list
            // throws, and the changelog UI opens after release.
            P2UpdateService.RUN_IN_BACKGROUND_LOCK.lock();
            try {
                p2UpdateUrl.forEach(o -> {
                    try {
                        // Task fields rewritten per site; after the loop they keep the last site's
                        // values, and latestVersion later feeds the success message.
                        latestVersion = p2VersionService.getLatestVersion(p2Agent, o);
                        LOGGER.info("latestVersion = " + latestVersion);
                        currentVersion = p2VersionService.getCurrentVersion(p2Agent, o);
                        int compareVersion = currentVersion.compareTo(latestVersion);
                        // An entry is added only when the installed version is older. For example,
                        // 2.0.1 against 2.1.0 compares negative, while an installed version equal
                        // to or newer than the remote one is skipped.
                        if (compareVersion < 0) {
                            Changelog changelog = ChangelogUtils.getChangelogFromRemote(p2Agent, o.getP2UpdateUrl(), o.getFeatureId());
                            changelog.getChangelogItems().forEach(changelogItem -> {
                                changelogItem.setFormatVersion(changelogItem.getFormatVersion());
                            });
                            Changelog newChangelog = changelog;
                            if (currentVersion != null && latestVersion != null) {
                                // Narrows the changelog, passing the current and latest versions
                                // as bounds.
                                newChangelog = ChangelogUtils.filter(changelog, currentVersion, latestVersion);
                            }

                            changeLogs.add(ModuleChangeLog.builder()
                                    .isForceUpdate(o.getIsForceUpdate())
                                    .moduleName(o.getModuleName())
                                    .featureId(o.getFeatureId())
                                    .changelog(newChangelog)
                                    .build());
                        }
                    } catch (Exception exp) {
                        // A site that fails shows the fail UI and is omitted, and checking
                        // continues with the next site.
                        LOGGER.error(P2NLSMessage.p2_task_check_update_fail, exp);
                        P2UpdateUI.createUpdateFailUI(P2NLSMessage.p2_task_check_update_fail);
                    }
                });
            } finally {
                P2UpdateService.RUN_IN_BACKGROUND_LOCK.unlock();
            }

            // Runs even if no site lagged, so the UI can receive an empty list.
            P2UpdateUI.createChangelogUI(changeLogs, false, this, true);
        });
    }

    @Override
    public void afterRunUpdateTask() {

    }
}
