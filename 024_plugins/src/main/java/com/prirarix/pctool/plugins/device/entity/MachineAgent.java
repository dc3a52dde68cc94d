package com.prirarix.pctool.plugins.device.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * 机器代理（跳板机，表 MACHINE_AGENT）：设备可经它的 ssh 登录跳转。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "MACHINE_AGENT")
public class MachineAgent extends BaseEntity {
    private String name;
    private String protocol;
    private String ip;
    private Integer port;
    private String username;
    private String password;
    private String customerId;
    private String userId;
    private Date createTime;
    private Integer isSync;
    private Integer isDeleted;
    private Long version;
}
