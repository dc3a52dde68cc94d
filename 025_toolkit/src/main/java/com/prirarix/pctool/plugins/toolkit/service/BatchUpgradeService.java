/*
 * Supplies the batch-upgrade screens with customer, group and device data, mostly by delegating to
 * the device plugin's services. Only the device listing builds its own query. That query is scoped
 * to the logged-in user, and its rows are handed to DeviceService for conversion to DTOs.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.device.service.DeviceService;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class BatchUpgradeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchUpgradeService.class);

    @Inject
    private DeviceDao deviceDao;

    @Inject
    private DeviceService deviceService;

    @Inject
    private DeviceGroupService deviceGroupService;

    @Inject
    private CustomerService customerService;

    /**
     * Selects devices that belong to the current user and the given customer, are not deleted
     * (isDeleted 0) and whose protocol is not "restful", then converts them with listDeviceDTOs.
     */
    public List<DeviceDTO> listDevicesWithGroupName(String customerId, String groupId) {
        LambdaQuery<Device> lambdaQuery = deviceDao.createLambdaQuery();
        lambdaQuery.andEq(Device::getUserId, UserUtils.getUserId());
        lambdaQuery.andEq(Device::getCustomerId, customerId);
        // A null or blank groupId leaves the group unfiltered, so devices from every group of the
        // customer are returned.
        if (StringUtils.isNotBlank(groupId)) {
            lambdaQuery.andEq(Device::getGroupId, groupId);
        }
        lambdaQuery.andNotIn(Device::getProtocol, Collections.singletonList("restful"));
        lambdaQuery.andEq(Device::getIsDeleted, 0);
        List<Device> devices = lambdaQuery.select();
        return deviceService.listDeviceDTOs(devices);
    }

    public List<Customer> loadCustomers() {
        return customerService.listByLoginUser();
    }

    public List<DeviceGroup> loadGroups(String customerId) {
        // Groups are looked up with the customer id as their parent id.
        return deviceGroupService.selectByParentId(customerId);
    }

    public DeviceDTO  getDeviceDto(String deviceId) {
        return deviceService.getDeviceDto(deviceId);
    }
}
