package com.prirarix.pctool.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.pojo.bo.UpdaterDto;
import com.prirarix.pctool.p2.service.P2UpdateService;
import com.prirarix.pctool.p2.task.ForceUpdateTask;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check as the program runs it: local module versions from db_version and the p2
 * profile are posted to the update server (here an in-test HTTP server that the pctool.base-url
 * setting points at), and the server's answer decides between a forced, a silent and a normal
 * update.
 */
class P2UpdateServiceTest {

    private static final String MAIN_FEATURE = "com.prirarix.pctool.mainapp.feature.feature.group";
    private static final String DEVICE_FEATURE = "com.prirarix.pctool.plugins.device.feature.feature.group";

    @TempDir
    static Path workDir;

    static HttpServer server;
    static String base;
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static volatile String answer = "[]";
    static volatile int status = 200;

    static FakeP2 p2;
    static P2UpdateService service;

    @BeforeAll
    static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/anno/api/updater/productId/crossUpdateByModule.xml", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // the heartbeat NetUtils probes before any cloud request
        server.createContext("/anno/heartbeat/test", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Settings read once per JVM (PropertiesUtils, Constants): the cloud address and the
        // request-signing key of this test installation.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        Properties settings = new Properties();
        settings.setProperty("pctool-cloud.appid", "pctool-test");
        settings.setProperty("pctool-cloud.publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        settings.setProperty("pctool-cloud.appkeycipher",
                Base64.getEncoder().encodeToString(cipher.doFinal("test-app-key".getBytes(StandardCharsets.UTF_8))));
        Path settingsFile = workDir.resolve("pctool.properties");
        try (OutputStream out = Files.newOutputStream(settingsFile)) {
            settings.store(out, null);
        }
        System.setProperty("pctool.config", settingsFile.toString());
        System.setProperty("pctool.base-url", base);
        System.setProperty("user.dir", workDir.toString());
        P2NLSMessage.initializeMessages(P2NLSMessage.class);

        SQLManager sqlManager = BeetlSQLConfig.config();
        sqlManager.executeUpdate("create table db_version (module_id varchar(50) primary key, version_id varchar(50), "
                + "is_visible boolean, feature_id varchar(100))", null);
        String insert = "insert into db_version (module_id, version_id, is_visible, feature_id) values (#m#, '1.0.0', #v#, #f#)";
        sqlManager.executeUpdate(insert, Map.of("m", "app", "v", true, "f", MAIN_FEATURE));
        sqlManager.executeUpdate(insert, Map.of("m", "device", "v", true, "f", DEVICE_FEATURE));
        sqlManager.executeUpdate(insert, Map.of("m", "elearning", "v", false, "f", "hidden.feature.group"));

        p2 = new FakeP2(
                FakeP2.ius(FakeP2.iu(MAIN_FEATURE, "1.2.3.v20200101"), FakeP2.iu(DEVICE_FEATURE, "2.0.0.v1")),
                FakeP2.ius(FakeP2.iu(MAIN_FEATURE, "1.3.0.v20200601"), FakeP2.iu(DEVICE_FEATURE, "2.1.0.v2")));

        IEclipseContext context = EclipseContextFactory.create();
        context.set(SQLManager.class, sqlManager);
        context.set(IProvisioningAgent.class, p2.agent);
        context.set(E4Application.class, new E4Application());
        service = ContextInjectionFactory.make(P2UpdateService.class, context);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @BeforeEach
    void resetState() {
        await(() -> !P2UpdateService.RUN_IN_BACKGROUND_LOCK.isLocked());
        P2UpdateContext.reset();
        p2.loadedRepositories.clear();
        requests.clear();
        status = 200;
    }

    private static String module(String id, boolean needToBeUpdated, boolean forceUpdate) {
        return "{\"moduleId\":\"" + id + "\",\"moduleName\":\"" + id + " module\",\"gupDto\":{\"needToBeUpdated\":" + needToBeUpdated
                + ",\"forceUpdate\":" + forceUpdate + ",\"location\":\"" + base + "/repo/" + id + "\"}}";
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Test
    void hasUpdatePostsTheVisibleModulesVersionsAndReadsTheAnswer() throws Exception {
        answer = "[" + module("app", false, false) + "," + module("device", true, false) + "]";

        assertTrue(service.hasUpdate());

        Set<UpdaterDto> sent = new HashSet<>(JsonUtils.toList(requests.get(0), UpdaterDto.class));
        // hidden modules are not asked about; the qualifier of the installed version is left off
        assertEquals(Set.of(new UpdaterDto("pctool", "app", "1.2.3"), new UpdaterDto("pctool", "device", "2.0.0")), sent);

        // a failed request counts as "no update"
        status = 503;
        assertFalse(service.hasUpdate());
    }

    @Test
    void oneForcedModuleMakesTheWholeUpdateForcedEvenWhenSilent() {
        answer = "[" + module("app", true, true) + "," + module("device", true, false) + "]";

        service.checkUpdate(P2UpdateSourceEnum.LAUNCHER, true);

        await(() -> P2UpdateContext.preUpdateTask != null);
        assertTrue(P2UpdateContext.preUpdateTask instanceof ForceUpdateTask);
        assertTrue(P2UpdateContext.isForceUpdate);
        List<P2UpdateUrl> urls = P2UpdateContext.p2UpdateUrl;
        assertEquals(List.of(base + "/repo/app", base + "/repo/device"),
                urls.stream().map(P2UpdateUrl::getP2UpdateUrl).collect(Collectors.toList()));
        // the feature to update comes from the local db_version row of the module
        assertEquals(List.of(MAIN_FEATURE, DEVICE_FEATURE), urls.stream().map(P2UpdateUrl::getFeatureId).collect(Collectors.toList()));
        assertEquals(List.of(true, false), urls.stream().map(P2UpdateUrl::getIsForceUpdate).collect(Collectors.toList()));
        // the forced task goes on to read what the update repository offers
        await(() -> p2.loadedRepositories.contains(URI.create(base + "/repo/app")));
    }

    @Test
    void manualCheckWithoutSilentModeRunsTheNormalUpdateOfTheModulesThatNeedOne() {
        answer = "[" + module("app", false, false) + "," + module("device", true, false) + "]";

        service.checkUpdate(P2UpdateSourceEnum.MANUAL_CHECK, false);

        await(() -> p2.loadedRepositories.contains(URI.create(base + "/repo/device")));
        // only the module the server flagged is fetched
        assertFalse(p2.loadedRepositories.contains(URI.create(base + "/repo/app")));
        assertFalse(P2UpdateContext.isForceUpdate);
        assertNull(P2UpdateContext.preUpdateTask);
    }

    @Test
    void silentUpdateWaitsForItsHiddenDialogBeforeTouchingTheRepository() throws InterruptedException {
        answer = "[" + module("device", true, false) + "]";

        service.checkUpdate(P2UpdateSourceEnum.LAUNCHER, true);

        await(() -> !requests.isEmpty());
        Thread.sleep(1000);
        assertTrue(p2.loadedRepositories.isEmpty());
        assertFalse(P2UpdateContext.isForceUpdate);
        assertNull(P2UpdateContext.preUpdateTask);
    }
}
