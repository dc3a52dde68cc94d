/*
 * Groups customer, device group, device and machine agent lists with a machine UUID, a source IP
 * and an integer user type. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import lombok.Data;

import java.util.List;

@Data
public class SyncDataDto {
    /**
     * No initializer, so each list is null until it is set.
     */
    private List<Customer> customerList; //客户

    private List<DeviceGroup> deviceGroupList; //部件分组

    private List<Device> deviceList; //部件

    private List<MachineAgent> machineAgentList; //PC安装的代理应用

    private String machineUuid; //电脑UUID

    private String fromIp; //电脑Ip

    private Integer userType; //用户类型
}
