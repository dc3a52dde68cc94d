/*
 * Prepares a forced update on a separate thread. For each configured update site, it compares the
 * locally installed feature version with the newest remote one and collects a changelog for every
 * feature that is behind. It then passes the list to the changelog UI with the force flag set and
 * this task attached. The version checks run while the shared background lock is held, and
 * afterRunUpdateTask does nothing.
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

public class ForceUpdateTask extends BaseUpdateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForceUpdateTask.class);

    public ForceUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl) {
        super(p2VersionService, p2Agent, p2UpdateUrl, true);
    }

    public ForceUpdateTask(P2VersionService p2VersionService, IProvisioningAgent p2Agent, List<P2UpdateUrl> p2UpdateUrl, E4Application e4Application) {
        super(p2VersionService, p2Agent, p2UpdateUrl, true, e4Application);
    }

    @Override
    public void beforeRunUpdateTask() {

        ThreadUtils.run(() -> {
            List<ModuleChangeLog> changeLogs = new ArrayList<>();
            // The lock is held only for the repository queries. The finally releases it even if
            // the loop itself throws, and the UI call happens after release.
            P2UpdateService.RUN_IN_BACKGROUND_LOCK.lock();
            try {
                p2UpdateUrl.forEach(o -> {
                    try {
                        // These are task fields overwritten for each site, so after the loop they
                        // hold the last site's values. latestVersion later becomes the version
                        // shown on success.
                        latestVersion = p2VersionService.getLatestVersion(p2Agent, o);
                        LOGGER.info("latestVersion = " + latestVersion);
                        currentVersion = p2VersionService.getCurrentVersion(p2Agent, o);
                        int compareVersion = currentVersion.compareTo(latestVersion);
                        // Only an installed version older than the remote one adds an entry. For
                        // 1.2.0 against 1.3.0, compareTo is negative, while equal versions are
                        // skipped.
                        if (compareVersion < 0) {
                            Changelog changelog = ChangelogUtils.getChangelogFromRemote(p2Agent, o.getP2UpdateUrl(), o.getFeatureId());
                            Changelog newChangelog = changelog;
                            changelog.getChangelogItems().forEach(changelogItem -> {
                                changelogItem.setFormatVersion(changelogItem.getFormatVersion());
                            });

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
                        // A failure on one site shows the fail UI, but the loop goes on with the
                        // remaining sites and leaves that site out of the list.
                        LOGGER.error(P2NLSMessage.p2_task_check_update_fail, exp);
                        P2UpdateUI.createUpdateFailUI(P2NLSMessage.p2_task_check_update_fail);
                    }
                });
            } finally {
                P2UpdateService.RUN_IN_BACKGROUND_LOCK.unlock();
            }
            // Called even when no site was behind, in which case the list is empty.
            P2UpdateUI.createChangelogUI(changeLogs, true, this, true);
        });
    }

    @Override
    public void afterRunUpdateTask() {

    }
}
