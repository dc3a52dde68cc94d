/*
 * Decides whether an update exists by comparing two framework versions of the app feature group:
 * one from the remote metadata repository and one from the installed profile. The repository
 * location comes from the pctool.p2.url system property, with a local file URI as fallback. Both
 * lookups go through the P2 agent utilities with the same feature-group id, and IO failures are
 * passed to the caller.
 */
package com.prirarix.pctool.p2;

import com.prirarix.pctool.p2.util.InstallableUnitUtils;
import com.prirarix.pctool.p2.util.P2AgentUtils;

import java.io.IOException;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 升级服务.
 *
 */
public class P2UpdateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(P2UpdateService.class);

    /**
     * Read once when the instance is created, so a later change to the system property does not
     * affect an existing service.
     */
    private String uriStr = System.getProperty("pctool.p2.url", "file:/C:/Users/sample.user/Desktop/repository/");

    /**
     * 是否有更新.
     */
    public boolean hasUpdate(IProvisioningAgent p2Agent) throws IOException {
        Version latestVersion = getLatestVersion(p2Agent, uriStr);
        Version currentVersion = getCurrentVersion(p2Agent);

        // Only a strictly older installed version counts as an update. For example, installed
        // 1.2.0 against remote 1.3.0 gives a negative result and true, while an equal or newer
        // installed version gives false.
        if (currentVersion.compareTo(latestVersion) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取最新版本.
     */
    public Version getLatestVersion(IProvisioningAgent p2Agent, String uriStr) throws IOException {
        // Uses the parameter rather than the field, so callers can query a repository other than
        // the configured one.
        IMetadataRepository metadataRepository = P2AgentUtils.getMetadataRepository(p2Agent, uriStr);
        IInstallableUnit iu = P2AgentUtils.getLatestIU(metadataRepository, "com.prirarix.pctool.app.feature.feature.group");
        return InstallableUnitUtils.getFrameworkVersion(iu);
    }

    /**
     * 获取当前版本.
     */
    public Version getCurrentVersion(IProvisioningAgent p2Agent) throws IOException {
        IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, "com.prirarix.pctool.app.feature.feature.group");
        return InstallableUnitUtils.getFrameworkVersion(iu);
    }

}
