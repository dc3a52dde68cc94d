/*
 * Bundles the customer, device and device-group sync lists with the id and type of the user they
 * belong to, copying that owner from a User at construction.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.login.entity.User;

import java.util.List;

public class DataRoamingDTO {
    private List<SyncCustomerDTO> customerDtoList;
    private List<SyncDeviceDTO> deviceDtoList;
    private List<SyncDeviceGroupDTO> deviceGroupDtoList;
    private String userId;
    private UserType userType;

    /**
     * The only constructor needs a non-null User, since a null one throws NullPointerException on
     * the first getter call; the three lists stay null until their setters run.
     */
    public DataRoamingDTO(User user) {
        this.userId = user.getUserId();
        this.userType = user.getUserType();
    }

    public List<SyncCustomerDTO> getCustomerDtoList() {
        return customerDtoList;
    }

    public void setCustomerDtoList(List<SyncCustomerDTO> customerDtoList) {
        this.customerDtoList = customerDtoList;
    }

    public List<SyncDeviceDTO> getDeviceDtoList() {
        return deviceDtoList;
    }

    public void setDeviceDtoList(List<SyncDeviceDTO> deviceDtoList) {
        this.deviceDtoList = deviceDtoList;
    }

    public List<SyncDeviceGroupDTO> getDeviceGroupDtoList() {
        return deviceGroupDtoList;
    }

    public void setDeviceGroupDtoList(List<SyncDeviceGroupDTO> deviceGroupDtoList) {
        this.deviceGroupDtoList = deviceGroupDtoList;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Owner fields can still be replaced after construction, overwriting what was copied from the
     * User.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }
}
