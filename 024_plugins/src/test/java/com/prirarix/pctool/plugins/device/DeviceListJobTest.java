package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.device.controller.jshandler.CustomerJsHandler;
import com.prirarix.pctool.plugins.device.controller.jshandler.DeviceGroupJsHandler;
import com.prirarix.pctool.plugins.device.controller.jshandler.DeviceJsHandler;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.pojo.bo.CustomerDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The device list job through the page handlers: a customer (with its default group and an agent), a group,
 * devices added, searched, edited, deleted, and the table's column setting.
 */
class DeviceListJobTest {

    static Customer addCustomer(String name) throws Exception {
        CustomerJsHandler customers = DeviceTestEnv.make(CustomerJsHandler.class);
        Customer customer = new Customer();
        customer.setName(name);
        MachineAgent agent = new MachineAgent();
        agent.setName("jump");
        agent.setProtocol("ssh");
        agent.setIp("10.0.0.1");
        agent.setPort(22);
        customers.addCustomer(customer, Collections.singletonList(agent));
        return customer;
    }

    static Device device(String customerId, String groupId, String name, String ip) {
        Device device = new Device();
        device.setCustomerId(customerId);
        device.setGroupId(groupId);
        device.setName(name);
        device.setIp(ip);
        device.setPort(23);
        device.setProtocol("telnet");
        device.setEncoding("utf-8");
        device.setUsername("admin");
        device.setPassword("secret");
        return device;
    }

    @Test
    void customersGroupsAndDevices() throws Exception {
        DeviceJsHandler handler = DeviceTestEnv.make(DeviceJsHandler.class);
        Customer customer = addCustomer("Acme");

        // the customer comes with the default group and its agent
        CustomerDTO listed = handler.getCustomerList().stream().filter(c -> c.getId().equals(customer.getId())).findFirst().get();
        assertEquals(1, listed.getChildren().size());
        assertEquals("默认分组", listed.getChildren().get(0).getName());
        assertEquals("jump", handler.getAgentList(customer.getId()).get(0).getName());

        DeviceGroupJsHandler groups = DeviceTestEnv.make(DeviceGroupJsHandler.class);
        DeviceGroup core = new DeviceGroup();
        core.setName("core");
        core.setParentId(customer.getId());
        assertEquals(1, groups.addGroup(core));
        assertEquals(0, groups.addGroup(copyOf(core)), "a second group of the same name is refused");
        core = handler.getCustomerList().stream().filter(c -> c.getId().equals(customer.getId())).findFirst().get()
                .getChildren().stream().filter(g -> "core".equals(g.getName())).findFirst().get();

        handler.addDeviceOne(device(customer.getId(), core.getId(), "sw-1", "192.168.1.1"));
        handler.addDeviceOne(device(customer.getId(), core.getId(), "sw-2", "192.168.1.2"));

        DeviceDTO query = new DeviceDTO();
        query.setCustomerId(customer.getId());
        List<DeviceDTO> all = handler.getDevice(query);
        assertEquals(2, all.size());
        assertEquals(DeviceState.UNKNOWN, all.get(0).getLastState());
        query.setKeywords("1.2");
        List<DeviceDTO> found = handler.getDevice(query);
        assertEquals(Collections.singletonList("sw-2"), found.stream().map(DeviceDTO::getName).collect(Collectors.toList()));

        // editing two devices at once: "-" (the fields that differ) stay, the rest is written to both
        List<String> ids = all.stream().map(DeviceDTO::getId).collect(Collectors.toList());
        Map<String, Object> compared = handler.getEditDevice(ids);
        assertEquals("-", compared.get("name"));
        assertEquals("admin", compared.get("username"));
        Map<String, Object> edit = new HashMap<>();
        edit.put("name", "-");
        edit.put("username", "ops");
        handler.confirmEdit(edit, ids, new HashMap<>());
        query.setKeywords(null);
        List<DeviceDTO> edited = handler.getDevice(query);
        assertEquals(Arrays.asList("ops", "ops"), edited.stream().map(DeviceDTO::getUsername).collect(Collectors.toList()));
        assertEquals(2, edited.stream().map(DeviceDTO::getName).distinct().count());

        DeviceTestEnv.make(DeviceService.class).delDeviceBatch(Collections.singletonList(ids.get(0)));
        assertEquals(1, handler.getDevice(query).size());

        // deleting the group deletes its devices too
        groups.delGroup(core.getId());
        assertTrue(handler.getDevice(query).isEmpty());

        assertEquals("", handler.getTableColumns());
        handler.columnSetting("[{\"prop\":\"ip\",\"visible\":true}]");
        handler.columnSetting("[{\"prop\":\"name\",\"visible\":true}]");
        assertEquals("[{\"prop\":\"name\",\"visible\":true}]", handler.getTableColumns());
    }

    private static DeviceGroup copyOf(DeviceGroup group) {
        DeviceGroup copy = new DeviceGroup();
        copy.setName(group.getName());
        copy.setParentId(group.getParentId());
        return copy;
    }

    @Test
    void customerNameIsCheckedPerUser() throws Exception {
        CustomerJsHandler customers = DeviceTestEnv.make(CustomerJsHandler.class);
        Customer customer = addCustomer("Globex");
        assertEquals(0, customers.checkCustomerName("Globex", null));
        assertEquals(1, customers.checkCustomerName("Globex", customer.getId()));
        assertEquals(1, customers.checkCustomerName("Initech", null));
        assertNull(customers.getById("no-such-id"));
    }
}
