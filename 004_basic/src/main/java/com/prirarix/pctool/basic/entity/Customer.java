package com.prirarix.pctool.basic.entity;

import com.prirarix.pctool.basic.entity.enums.ContactPersonRole;
import com.prirarix.pctool.basic.entity.enums.CustomerType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户（表 CUSTOMER）。province 存 "省/市/县"。
 */
@Getter
@Setter
public class Customer extends BaseEntity {

    private String id = UUID.randomUUID().toString();

    private String name;

    private CustomerType type = CustomerType.EMPTY;

    private String contactPerson;

    private String contactPersonPhone;

    private ContactPersonRole contactPersonRole = ContactPersonRole.EMPTY;

    private String province;

    private String address;

    private String remark;

    private Date createdDate = new Date();
}
