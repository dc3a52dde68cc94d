package com.prirarix.pctool.p2;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * A p2 agent for tests: the self profile holds the "installed" units, every repository the
 * metadata manager loads holds the "remote" units, and the loaded URIs are recorded.
 */
final class FakeP2 {

    final List<URI> loadedRepositories = new CopyOnWriteArrayList<>();

    final IProvisioningAgent agent;

    FakeP2(List<IInstallableUnit> installed, List<IInstallableUnit> remote) {
        IProfile profile = proxy(IProfile.class, (m, a) -> m.equals("query") ? new CollectionResult<>(installed).query((IQuery<IInstallableUnit>) a[0], null) : null);
        IProfileRegistry registry = proxy(IProfileRegistry.class, (m, a) -> m.equals("getProfile") ? profile : null);
        IMetadataRepository repository = proxy(IMetadataRepository.class, (m, a) -> m.equals("query") ? new CollectionResult<>(remote).query((IQuery<IInstallableUnit>) a[0], null) : null);
        IMetadataRepositoryManager metadataManager = proxy(IMetadataRepositoryManager.class, (m, a) -> {
            if (m.equals("loadRepository")) {
                loadedRepositories.add((URI) a[0]);
                return repository;
            }
            return null;
        });
        IArtifactRepositoryManager artifactManager = proxy(IArtifactRepositoryManager.class, (m, a) -> null);
        Map<String, Object> services = Map.of(IProfileRegistry.SERVICE_NAME, registry,
                IMetadataRepositoryManager.SERVICE_NAME, metadataManager, IArtifactRepositoryManager.SERVICE_NAME, artifactManager);
        agent = proxy(IProvisioningAgent.class, (m, a) -> m.equals("getService") ? services.get((String) a[0]) : null);
    }

    static IInstallableUnit iu(String id, String version, String... properties) {
        InstallableUnitDescription description = new InstallableUnitDescription();
        description.setId(id);
        description.setVersion(Version.create(version));
        for (int i = 0; i < properties.length; i += 2) {
            description.setProperty(properties[i], properties[i + 1]);
        }
        return MetadataFactory.createInstallableUnit(description);
    }

    static List<IInstallableUnit> ius(IInstallableUnit... ius) {
        return Arrays.asList(ius);
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(FakeP2.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object result = answer.answer(m.getName(), a);
            if (result == null && m.getReturnType() == boolean.class) {
                return false;
            }
            return result;
        });
    }
}
