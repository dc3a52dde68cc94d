/*
 * Looks up installable units through a p2 provisioning agent, either in the profile of the running
 * installation or in a metadata repository loaded from a URI. Both lookups end in getLatestIU,
 * which runs a query that keeps only the highest version of the requested ID and returns that unit
 * or null. A bad argument or a missing service raises a runtime exception, while URI parsing and
 * repository loading failures are reported as IOException.
 */
package com.prirarix.pctool.p2.utils;

import com.prirarix.pctool.p2.i18n.P2NLSMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P2AgentUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(P2AgentUtils.class);

    private P2AgentUtils() {
        // Tool Class
    }

    /**
     * 获取当前的profile
     * @param agent P2代理
     * @return 当前profile
     */
    public static IProfile getSelfProfile(IProvisioningAgent agent) {
        // A null agent and a missing registry service are rejected with distinct runtime
        // exceptions, but the returned profile can still be null, so callers must check it.
        if (agent == null) {
            throw new InvalidParameterException(P2NLSMessage.p2_utils_agent_empty);
        }

        IProfileRegistry profileRegistry =
                (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        if (profileRegistry == null) {
            throw new IllegalStateException(P2NLSMessage.p2_utils_profile_registry_error);
        }
        return profileRegistry.getProfile(IProfileRegistry.SELF);
    }


    /**
     * 获得当前profile中最新的安装IU单元
     * @param agent P2代理
     * @param id IU Id
     * @return IU
     * @throws IOException 获取失败时抛出
     */
    public static IInstallableUnit getLatestIuFromLocal(IProvisioningAgent agent, String id)
            throws IOException {

        IProfile profile = getSelfProfile(agent);

        // A registry with no SELF profile gives null here, and that null is turned into an
        // IllegalStateException instead of being passed to the query.
        if (profile == null) {
            throw new IllegalStateException(P2NLSMessage.p2_utils_self_profile_error);
        }

        return getLatestIU(profile, id);
    }

    public static IInstallableUnit getLatestIuFromRemote(IProvisioningAgent p2Agent, String uriStr,
            String featureId) throws IOException {

        IMetadataRepository metadataRepository = getMetadataRepository(p2Agent, uriStr);

        // A blank or null ID falls back to the main application feature group.
        featureId = StringUtils.isNotBlank(featureId) ? featureId : P2Constants.APPLICATION_FEATURE_ID;
        // 默认获取程序对应的最新的IU (根据feature id 区分feature feature.group)
        return getLatestIU(metadataRepository, featureId);
    }

    /**
     * 获取元数据仓库
     * @param p2Agent P2代理
     * @param uriStr 仓库URL
     * @return 成功返回仓库
     * @throws IOException 失败抛出IO异常
     */
    public static IMetadataRepository getMetadataRepository(IProvisioningAgent p2Agent,
            String uriStr) throws IOException {
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException exp) {
            throw new IOException(P2NLSMessage.p2_utils_parse_p2_url_error, exp);
        }

        NullProgressMonitor monitor = new NullProgressMonitor();

        IMetadataRepositoryManager metadataRepositoryManager =
                (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        // The URI is added to both the metadata and the artifact repository managers, but only the
        // metadata repository is loaded and returned here.
        metadataRepositoryManager.addRepository(uri);
        IArtifactRepositoryManager artifactRepositoryManager =
                (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        artifactRepositoryManager.addRepository(uri);

        IMetadataRepository metadataRepository = null;
        try {
            metadataRepository = metadataRepositoryManager.loadRepository(uri, monitor);
        } catch (Exception exp) {
            throw new IOException(P2NLSMessage.p2_utils_load_p2_repo_error, exp);
        }
        return metadataRepository;
    }

    /**
     * 获取最新IU信息

     * @param queryableObj 可获取IU的Queryable对象
     * @param id IU Id
     * @return IU 单元
     */
    public static IInstallableUnit getLatestIU(IQueryable<IInstallableUnit> queryableObj, final String id) {

        // The p2 query expression binds $0 to id, and latest keeps the highest version among the
        // matching units. For example, if versions 1.0.0 and 1.1.0 of the same ID exist, the
        // result holds only 1.1.0.
        IQuery<IInstallableUnit> query = QueryUtil.createQuery("latest(x | x.id == $0)", id);
        IQueryResult<IInstallableUnit> queryResult = queryableObj.query(query, null);

        Set<IInstallableUnit> featureSet = queryResult.toUnmodifiableSet();
        // When nothing matches, the ID is logged and null is returned instead of an exception, so
        // callers must handle a null unit.
        if (featureSet == null || featureSet.isEmpty()) {
            LOGGER.error(P2NLSMessage.p2_utils_no_iu_found, id);
            return null;
        }
        Optional<IInstallableUnit> first = featureSet.stream().findFirst();

        return first.orElse(null);
    }

}
