package com.prirarix.pctool.basic.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * RIIP 智能巡检平台数据库中的客户（其 CUSTOMER 表），导入时转为本地 Customer。
 */
@Getter
@Setter
public class RiipCustomer {

    private String id;

    private String name;

    private String contactPerson;

    private String contactPersonPhone;

    private String province;

    private String address;

    private String remark;

    private Date createdDate;
}
