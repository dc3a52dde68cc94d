package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.basic.entity.enums.ContactPersonRole;
import com.prirarix.pctool.basic.entity.enums.CustomerType;

import lombok.Getter;
import lombok.Setter;

/**
 * 同步用的客户：客户字段加所属用户标识，按 userId + userType + name 识别。
 */
@Getter
@Setter
public class CustomerDto extends DrBaseDto {

    private String name;

    private CustomerType type;

    private String contactPerson;

    private String contactPersonPhone;

    private ContactPersonRole contactPersonRole;

    private String province;

    private String address;

    private String remark;
}
