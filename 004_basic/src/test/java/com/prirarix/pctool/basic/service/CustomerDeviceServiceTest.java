package com.prirarix.pctool.basic.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.basic.TestDb;
import com.prirarix.pctool.basic.dto.CustomerDto;
import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.dto.DeviceDto;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.common.enums.UserType;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Customers, groups and devices of the device manager, through 004's services and DAOs on H2.
 */
class CustomerDeviceServiceTest {

    @TempDir
    Path dir;

    private IEclipseContext context;

    private User user;

    private CustomerService customerService;

    private DeviceService deviceService;

    private DeviceGroupService groupService;

    @BeforeEach
    void setUp() throws Exception {
        context = TestDb.context(dir);
        user = TestDb.login(context, "x1001", UserType.PARTENR);
        customerService = ContextInjectionFactory.make(CustomerService.class, context);
        deviceService = ContextInjectionFactory.make(DeviceService.class, context);
        groupService = ContextInjectionFactory.make(DeviceGroupService.class, context);
    }

    private Customer addCustomer(String name) throws Exception {
        CustomerVo vo = new CustomerVo();
        vo.setName(name);
        vo.setProvinceName("福建省");
        vo.setCityName("福州市");
        vo.setCountryName("鼓楼区");
        // role and type stay unset: the add dialog hides both combos
        assertTrue(customerService.saveOrUpdate(vo));
        return customerService.selectByName(name);
    }

    private Device addDevice(Customer customer, DeviceGroup group, String ip, String model, DeviceType type)
            throws Exception {
        Device device = new Device();
        device.setCustomerId(customer.getId());
        device.setGroupId(group == null ? "" : group.getId());
        device.setIp(ip);
        device.setModel(model);
        device.setType(type);
        assertTrue(deviceService.saveOrUpdate(device));
        return device;
    }

    @Test
    void customerIsStoredForTheLoginUserAndARenameKeepsADeletedSnapshotToSync() throws Exception {
        Customer customer = addCustomer("客户甲");
        assertEquals(user.getId(), customer.getUserId());
        assertEquals("福建省/福州市/鼓楼区", customer.getProvince());
        Date created = customer.getCreatedDate();

        CustomerVo vo = new CustomerVo();
        vo.setId(customer.getId());
        vo.setName("客户乙");
        assertTrue(customerService.saveOrUpdate(vo));

        List<Customer> live = customerService.selectAllWithLoginUser();
        assertEquals(1, live.size());
        assertEquals("客户乙", live.get(0).getName());
        // the update writes back the stored created date
        assertEquals(created.getTime() / 1000, live.get(0).getCreatedDate().getTime() / 1000);
        // the old name stays as a deleted, unsynced row so the sync removes it in the cloud
        List<CustomerDto> waitSync = customerService.selectWaitSync();
        assertEquals(2, waitSync.size());
        CustomerDto snapshot = waitSync.stream().filter(CustomerDto::getIsDeleted).findFirst().get();
        assertEquals("客户甲", snapshot.getName());
        assertEquals("x1001", snapshot.getUserId());
        assertEquals(UserType.PARTENR, snapshot.getUserType());
    }

    @Test
    void devicesAreSearchedByTextTypeAndGroupAndADeleteHidesThem() throws Exception {
        Customer customer = addCustomer("客户甲");
        DeviceGroup group = new DeviceGroup();
        group.setName("机房A");
        group.setParentId(customer.getId());
        assertTrue(groupService.saveOrUpdate(group));
        Device core = addDevice(customer, group, "10.0.0.1", "RG-S5750", DeviceType.SWITCHER);
        addDevice(customer, null, "10.0.0.2", "RG-RSR20", DeviceType.ROUTER);

        assertEquals(List.of("10.0.0.1"), ips(deviceService.selectDeviceByColumnName("s5750", null, null)));
        assertEquals(List.of("10.0.0.2"), ips(deviceService.selectDeviceByColumnName("路由器", null, null)));
        assertEquals(List.of("10.0.0.1"), ips(deviceService.selectDeviceByColumnName("10.0.0", customer.getId(), group.getId())));
        DeviceVo inGroup = deviceService.selectDeviceVoByGroupId(customer.getId(), group.getId()).get(0);
        assertEquals("客户甲", inGroup.getCustomerName());
        assertEquals("机房A", inGroup.getGroupName());
        assertEquals(DeviceType.SWITCHER, inGroup.getType());

        assertTrue(deviceService.deleteByPrimaryKey(core.getId()));
        assertEquals(List.of("10.0.0.2"), ips(deviceService.selectAllWithDeviceVo()));
        // the deleted row waits for the sync with its customer and group names
        DeviceDto deleted = deviceService.selectWaitSync().stream().filter(DeviceDto::getIsDeleted).findFirst().get();
        assertEquals("机房A", deleted.getGroupName());
        assertEquals("客户甲", deleted.getCustomerName());
    }

    @Test
    void movingADeviceToAnotherGroupKeepsADeletedCopyOfTheOldPlace() throws Exception {
        Customer customer = addCustomer("客户甲");
        DeviceGroup group = new DeviceGroup();
        group.setName("机房A");
        group.setParentId(customer.getId());
        groupService.saveOrUpdate(group);
        Device device = addDevice(customer, null, "10.0.0.3", "RG-S2910", DeviceType.SWITCHER);

        device.setGroupId(group.getId());
        assertTrue(deviceService.updateByPrimaryKey(device));

        assertEquals(group.getId(), deviceService.selectByPrimaryKey(device.getId()).getGroupId());
        List<DeviceDto> copies = deviceService.selectWaitSync().stream().filter(DeviceDto::getIsDeleted)
                .collect(Collectors.toList());
        assertEquals(1, copies.size());
        assertEquals("10.0.0.3", copies.get(0).getIp());
        assertEquals("", copies.get(0).getGroupId());
    }

    @Test
    void anOriginalEngineerStaysLoggedInAfterAProfileUpdateUntilTheLoginIsThirtyDaysOld() {
        UserService userService = ContextInjectionFactory.make(UserService.class, context);
        User engineer = TestDb.login(context, "e2002", UserType.ORIGINAL_ENGINEER);
        assertEquals("e2002", engineer.getUserId());

        // the photo upload of the user info page reloads the row and writes it back
        User stored = userService.selectByPrimaryKey(engineer.getId());
        stored.setPhotoUrl("e2002\\photo\\me.png");
        assertTrue(userService.updateByPrimaryKey(stored));
        assertTrue(userService.isLogin());
        assertEquals(null, userService.selectTimeOutUser());

        stored.setModifedDate(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        userService.updateByPrimaryKey(stored);
        assertFalse(userService.isLogin());
        assertEquals("e2002", userService.selectTimeOutUser().getUserId());
    }

    private static List<String> ips(List<DeviceVo> devices) {
        return devices.stream().map(DeviceVo::getIp).sorted().collect(Collectors.toList());
    }
}
