/*
 * Looks up feature versions through a p2 provisioning agent: the newest version offered by a
 * remote metadata repository, and the newest one installed locally. Each method finds an
 * installable unit by feature id with P2AgentUtils and turns it into an OSGi Version with
 * InstallableUnitUtils.getFrameworkVersion. When no feature id is supplied, it falls back to the
 * main application feature group id. The string variants cut a Version down to major.minor.micro,
 * and the module variant repeats the local lookup for each version record.
 */
package com.prirarix.pctool.p2.service;

import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.pojo.bo.UpdaterDto;
import com.prirarix.pctool.p2.utils.InstallableUnitUtils;
import com.prirarix.pctool.p2.utils.P2AgentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P2VersionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(P2VersionService.class);

    /**
     * Always asks for the main application feature group, whatever else the repository holds.
     */
    public Version getLatestVersion(IProvisioningAgent p2Agent, String uriStr) throws IOException {
        IMetadataRepository metadataRepository = P2AgentUtils.getMetadataRepository(p2Agent, uriStr);
        IInstallableUnit iu = P2AgentUtils.getLatestIU((IQueryable) metadataRepository, "com.prirarix.pctool.mainapp.feature.feature.group");
        return InstallableUnitUtils.getFrameworkVersion(iu);

    }

    public Version getLatestVersion(IProvisioningAgent p2Agent, P2UpdateUrl p2UpdateUrl) throws IOException {
        IMetadataRepository metadataRepository = P2AgentUtils.getMetadataRepository(p2Agent, p2UpdateUrl.getP2UpdateUrl());
        // Only a null id falls back to the main feature group. An empty or blank id goes to the
        // query unchanged, whereas getCurrentVersion(agent, url) also treats a blank id as absent.
        // A null p2UpdateUrl already fails with a NullPointerException on the line above.
        String featureId = p2UpdateUrl.getFeatureId() != null ? p2UpdateUrl.getFeatureId() : "com.prirarix.pctool.mainapp.feature.feature.group";
        IInstallableUnit iu = P2AgentUtils.getLatestIU((IQueryable) metadataRepository, featureId);
        return InstallableUnitUtils.getFrameworkVersion(iu);
    }

    public Version getCurrentVersion(IProvisioningAgent p2Agent) throws IOException {
            IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, "com.prirarix.pctool.mainapp.feature.feature.group");
        return InstallableUnitUtils.getFrameworkVersion(iu);
    }

    public Version getCurrentVersion(IProvisioningAgent p2Agent, P2UpdateUrl p2UpdateUrl) throws IOException {
        // Either a null p2UpdateUrl or a blank feature id selects the main feature group, so this
        // overload accepts a null argument.
        String featureId = (p2UpdateUrl != null && StringUtils.isNotBlank(p2UpdateUrl.getFeatureId())) ? p2UpdateUrl.getFeatureId() :
                "com.prirarix.pctool.mainapp.feature.feature.group";
        IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, featureId);
        return InstallableUnitUtils.getFrameworkVersion(iu);
    }

    public String getCurrentVersionString(IProvisioningAgent p2Agent) throws IOException {
        Version currentVersion = getCurrentVersion(p2Agent);
        // The qualifier is dropped, so a version 2.3.1.abc becomes the string 2.3.1.
        return currentVersion.getMajor() + "." + currentVersion.getMinor() + "." + currentVersion.getMicro();
    }

    public List<UpdaterDto> getCurrentModuleVersionString(IProvisioningAgent p2Agent,
            List<com.prirarix.pctool.p2.entity.Version> versions) {
        List<UpdaterDto> dtos = new ArrayList<>();
        versions.forEach(v -> {
            try {
                // Each record is looked up by its own feature id in the local installation, not in
                // a remote repository.
                IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, v.getFeatureId());
                Version currentVersion = InstallableUnitUtils.getFrameworkVersion(iu);
                String version = currentVersion.getMajor() + "." + currentVersion.getMinor() + "." + currentVersion.getMicro();

                UpdaterDto build = UpdaterDto.builder()
                        .clientVersion(version)
                        .moduleId(v.getModuleId())
                        .productId(SoftwareContext.PRODUCT_ID)
                        .build();
                dtos.add(build);
            } catch (Exception e) {
                LOGGER.error(P2NLSMessage.p2_error_get_latest_version, e);
            }
        });
        return dtos;
    }
}
