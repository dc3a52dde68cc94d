package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.plugins.device.controller.jshandler.ConnectJsHandler;
import com.prirarix.pctool.plugins.device.controller.jshandler.DeviceJsHandler;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.misc.DeviceBatchLoginExecutor;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DriverGroupCollect;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.DeviceStandIn;

/**
 * Device login test and device information against the stand-in device, with the drivers of the installed
 * templates (the imported S5750 template) as the program groups them.
 */
class DeviceLoginJobTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void installTemplate() throws Exception {
        assertEquals(1, TemplateJobTest.importTemplate(tmp.toFile()).get("status"));
    }

    private static Device device(String customerId, int port, String password) {
        Device device = DeviceListJobTest.device(customerId, null, "stand-in", "127.0.0.1");
        device.setPort(port);
        device.setPassword(password);
        return device;
    }

    @Test
    void connectivityTestOfTheListFindsTheTemplateAndReadsTheDevice() throws Exception {
        DeviceJsHandler devices = DeviceTestEnv.make(DeviceJsHandler.class);
        Customer customer = DeviceListJobTest.addCustomer("Login");
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            devices.addDeviceOne(device(customer.getId(), standIn.telnetPort(), "secret"));
            DeviceDTO query = new DeviceDTO();
            query.setCustomerId(customer.getId());
            String id = devices.getDevice(query).get(0).getId();

            DeviceTestEnv.make(ConnectJsHandler.class).connectTestBatchHandle(Collections.singletonList(id));

            DeviceService service = DeviceTestEnv.make(DeviceService.class);
            Device device = service.getById(id);
            for (int i = 0; i < 100 && device.getLastState() != DeviceState.ONLINE; i++) {
                Thread.sleep(200);
                device = service.getById(id);
            }
            assertEquals(DeviceState.ONLINE, device.getLastState());
            assertEquals(TemplateFixture.TEMPLATE_ID, device.getPluginId());
            assertEquals("S5750", device.getModel());
            assertEquals("RGOS 11.4(1)B12", device.getSoftwareVersion());
            assertEquals("G1ABC123", device.getSerialNumber());
            assertEquals(DeviceType.SWITCHER, device.getType());
        }
    }

    @Test
    void aBatchWithoutDriverDataStillTellsItsCallerItFinished() throws Exception {
        // the driver cache as it is written when no template is installed
        BsonUtils.saveToBsonFile(DeviceBatchLoginExecutor.DRIVER_CACHE, Collections.emptyList());
        try {
            List<Object> finished = new ArrayList<>();
            DeviceBatchLoginExecutor.getInstance(Collections.singletonList(device(null, 1, "secret")),
                    DeviceTestEnv.make(DeviceLoginService.class), DeviceTestEnv.make(DeviceService.class), null, finished::add)
                    .start(DeviceBatchLoginExecutor.BATCH_LOGIN);
            assertEquals(1, finished.size());
        } finally {
            // rebuilt from the installed templates at the next login
            DeviceBatchLoginExecutor.DRIVER_CACHE.delete();
        }
    }

    @Test
    void manualConnectionWithAChosenTemplate() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            Device device = device(null, standIn.telnetPort(), "secret");
            DeviceTestEnv.make(ConnectJsHandler.class).manualMatchConnection(TemplateFixture.TEMPLATE_ID, "S5750 health", device);
            assertEquals(DeviceState.ONLINE, device.getLastState());
            assertEquals("S5750", device.getModel());
            assertEquals(TemplateFixture.TEMPLATE_ID, device.getPluginId());
        }
    }

    /** Keeps the connection strings that the login hands to the JDBC drivers; connects to nothing. */
    static class UrlRecorder implements Driver {
        final List<String> urls = new ArrayList<>();

        public Connection connect(String url, Properties info) {
            urls.add(url);
            return null;
        }

        public boolean acceptsURL(String url) {
            return false;
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion() {
            return 1;
        }

        public int getMinorVersion() {
            return 0;
        }

        public boolean jdbcCompliant() {
            return false;
        }

        public Logger getParentLogger() {
            return Logger.getGlobal();
        }
    }

    @Test
    void aSqlServerLoginHandsTheDriverNamesWithSemicolonsBracesAndSpacesWhole() throws Exception {
        Device device = device(null, 1, "p;w} d");
        device.setProtocol("sqlserver");
        device.setUsername("sa;u} s{");
        device.setDatabaseName("db x");
        DriverGroupCollect drivers = new DriverGroupCollect();
        drivers.setStandardCollect(Collections.singletonMap("jdbc", Collections.singletonList(
                DriverEntry.builder().name("jdbc").type(DriverTypeEnum.JDBC.getValue()).script("").build())));
        UrlRecorder recorder = new UrlRecorder();
        DriverManager.registerDriver(recorder);
        try {
            DeviceLoginService.setCancelLogin(false);
            assertNull(DeviceTestEnv.make(DeviceLoginService.class).login(device, null, null, false, false, drivers, null));
        } finally {
            DriverManager.deregisterDriver(recorder);
        }
        assertEquals(DeviceState.OFFLINE, device.getLastState());
        Map<String, String> read = Arrays.stream(new SQLServerDriver().getPropertyInfo(recorder.urls.get(0), new Properties()))
                .filter(p -> p.value != null).collect(Collectors.toMap(p -> p.name, p -> p.value));
        assertEquals("sa;u} s{", read.get("user"));
        assertEquals("db x", read.get("databaseName"));
        assertTrue(recorder.urls.get(0).endsWith(";password={p;w}} d}"), recorder.urls.get(0));
    }

    @Test
    void aRefusedLoginLeavesTheDeviceOfflineWithAFailureRemark() throws Exception {
        DeviceLoginService loginService = DeviceTestEnv.make(DeviceLoginService.class);
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            Device device = device(null, standIn.telnetPort(), "wrong");
            DeviceLoginService.setCancelLogin(false);
            assertNull(loginService.login(device, null, null, true, false, DeviceBatchLoginExecutor.getDriverGroupCollect(), null));
            assertEquals(DeviceState.OFFLINE, device.getLastState());
            // the batch finish listener reports a remark containing "失败" as a failure
            assertTrue(device.getStateRemark().contains("失败"), device.getStateRemark());
            assertTrue(DeviceLoginService.truSocketConnect(device, null));
        }
        assertFalse(DeviceLoginService.truSocketConnect(device(null, 1, "secret"), null));
    }
}
