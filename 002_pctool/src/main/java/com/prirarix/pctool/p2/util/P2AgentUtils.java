/*
 * Finds installable units through a p2 provisioning agent, either in the running installation's
 * profile or in a metadata repository loaded from a URI. Both paths end in getLatestIU, which runs
 * a highest-version query for one id against any queryable source. getMetadataRepository registers
 * the URI with both the metadata and the artifact managers before loading, and returns the
 * repository still open. Failures are split by kind: a bad URI or a failed load raises
 * IOException, a null agent raises InvalidParameterException, and a missing service, profile or
 * unit raises IllegalStateException.
 */
package com.prirarix.pctool.p2.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * P2智能代理工具类
 */
public class P2AgentUtils {

    /**
     * 获取自身的profile
     * @param agent 代理
     * @return 自身的profile
     */
    public static IProfile getSelfProfile(IProvisioningAgent agent) {
        // A null agent is rejected before any service lookup is attempted.
        if (agent == null) {
            throw new InvalidParameterException("agent为空");
        }

        // getService returns null when the service is not registered, which the next check turns
        // into an exception.
        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        if (profileRegistry == null) {
            throw new IllegalStateException("无法获取profileRegistry服务");
        }

        // SELF names the profile of the currently running installation. A null result is passed
        // back unchecked and handled by the caller.
        return profileRegistry.getProfile(IProfileRegistry.SELF);
    }

    /**
     * 从本地获取相应id的最新版iu
     * @param agent p2代理
     * @param id iu的id
     * @return 本地的最新版iu
     */
    public static IInstallableUnit getLatestIuFromLocal(IProvisioningAgent agent, String id) throws IOException {
        IProfile profile = getSelfProfile(agent);
        if (profile == null) {
            throw new IllegalStateException("无法获取名为" + IProfileRegistry.SELF + "的profile");
        }

        // An IProfile is queryable, so the same query serves both the local and the remote lookup.
        return getLatestIU(profile, id);
    }

    /**
     * 从远程获取相应id的最新版iu
     * @param p2Agent p2Agent
     * @param uriStr p2仓库地址
     * @param id iu的id
     * @return 本地的最新版iu
     */
    public static IInstallableUnit getLatestIuFromRemote(IProvisioningAgent p2Agent, String uriStr, String id) throws IOException{
        // The repository is left open here as well.
        IMetadataRepository metadataRepository = getMetadataRepository(p2Agent, uriStr);

        // Looks up the latest IU with the given id in the remote repository.
        return getLatestIU(metadataRepository, id);
    }

    /**
     * 获取指定资源库的metaDataRepository, 注意是尚未关闭的
     * @param p2Agent p2Agent
     * @param uriStr  资源库uri
     * @return metaDataRepository, 未关闭
     */
    public static IMetadataRepository getMetadataRepository(IProvisioningAgent p2Agent, String uriStr) throws IOException {
        URI uri = null;
        try {
            // Only syntax is checked. A string with a space, such as "file:/a b", fails and is
            // reported as an IOException.
            uri = new URI(uriStr);
        } catch (URISyntaxException exp) {
            throw new IOException("解析p2地址失败", exp);
        }

        // This monitor gives no progress reporting and no cancellation.
        NullProgressMonitor monitor = new NullProgressMonitor();

        IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        metadataRepositoryManager.addRepository(uri);

        IArtifactRepositoryManager artifactRepositoryManager = (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        // The artifact manager learns the same location, although only the metadata repository is
        // loaded below.
        artifactRepositoryManager.addRepository(uri);

        // 加载仓库
        IMetadataRepository metadataRepository = null;
        try {
            // Any exception from loading, checked or unchecked, is wrapped as IOException.
            metadataRepository = metadataRepositoryManager.loadRepository(uri, monitor);
        } catch (Exception exp) {
            throw new IOException("加载p2仓库失败", exp);
        }

        return metadataRepository;
    }

    /**
     * 获取数据源中指定id的最新iu
     * @param queryableObj 数据源
     * @param id iu的id
     * @return 数据源中指定id的最新iu
     */
    public static IInstallableUnit getLatestIU(IQueryable queryableObj, String id) {
        // Binding the id as parameter $0 keeps it out of the query text. "latest" keeps only the
        // highest version: with 1.0.0 and 1.2.0 present, only 1.2.0 remains.
        IQuery<IInstallableUnit> query = QueryUtil.createQuery("latest(x | x.id == $0)", id);
        // A null monitor means the query runs without progress reporting.
        IQueryResult<IInstallableUnit> queryResult = queryableObj.query(query, null);

        Set<IInstallableUnit> featureSet = queryResult.toUnmodifiableSet();
        // An empty result means no unit has this id, and the id is included in the message.
        if (featureSet == null || featureSet.size() == 0) {
            throw new IllegalStateException("查不到相应IU, id为:" + id);
        }

        // Because the query matches one id and keeps only the latest version, the set holds a
        // single unit here.
        return featureSet.stream().findFirst().get();
    }
}
