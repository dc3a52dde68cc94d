package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据漫游的请求/响应体：某用户的客户、分组与设备。
 */
@Getter
@Setter
public class DataRoamingDto {

    private List<CustomerDto> customerDtoList = new ArrayList<>();

    private List<DeviceGroupDto> deviceGroupDtoList = new ArrayList<>();

    private List<DeviceDto> deviceDtoList = new ArrayList<>();

    private String userId;

    private UserType userType;

    public DataRoamingDto(User user) {
        this.userId = user.getUserId();
        this.userType = user.getUserType();
    }
}
