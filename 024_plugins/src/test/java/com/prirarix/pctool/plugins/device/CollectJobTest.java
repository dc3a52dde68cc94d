package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceInfoExt;
import com.prirarix.pctool.plugins.device.service.CollectService;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;

import java.net.URI;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Collection over a device session with the script engine (the CollectService that 004/015/019/036/038 use):
 * log in with the template's driver, run a collect script, read the device information, log out.
 */
class CollectJobTest {

    private static URI uri(int port, String password) throws Exception {
        DeviceTestEnv.context();
        Device device = DeviceListJobTest.device(null, null, null, "127.0.0.1");
        device.setPort(port);
        device.setPassword(password);
        return new URI(DeviceLoginService.buildUri(device));
    }

    @Test
    void collectsTheOutputOfItsScript() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            CollectService collectService = new CollectService(uri(standIn.telnetPort(), "secret"));
            StringBuilder received = new StringBuilder();
            collectService.addStringReceviedListener(event -> received.append(event.getResult()));
            assertTrue(collectService.login(TemplateFixture.DRIVER_SCRIPT));

            String output = collectService.collect("crt.Screen.Send('show version\\r\\n'); crt.Screen.WaitForString('R1#', 5);");
            assertTrue(output.contains("System serial number    : G1ABC123"), output);
            assertTrue(received.toString().contains("Username:"));

            DeviceInfoExt info = collectService.getDeviceInfo("telnet", TemplateFixture.DRIVER_SCRIPT);
            assertEquals("S5750", info.getModel());
            assertEquals(2, info.getType());
            collectService.logout();
        }
    }

    @Test
    void aFailedLoginClosesTheSession() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            CollectService collectService = new CollectService(uri(standIn.telnetPort(), "wrong"));
            // the driver's telnetLogin answers false: login reports it, the connection stays usable for logout
            assertEquals(false, collectService.login(TemplateFixture.DRIVER_SCRIPT));
            collectService.logout();
            // a script error inside login ends in RiipLoginException
            CollectService broken = new CollectService(uri(standIn.telnetPort(), "secret"));
            assertThrows(RiipLoginException.class, () -> broken.login("function telnetLogin() { return undefinedThing(); }"));
        }
    }
}
