package com.prirarix.pctool.toolkit.bridge.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 远程连接历史记录（表 remote_history）。logName 为会话日志文件名（在 BridgePathUtils.getBridgeLogDir() 下）。
 */
@Getter
@Setter
public class RemoteHistory {

    private String id;

    private String userId;

    /**
     * 伙伴（代理端）ID
     */
    private String remoteId;

    private String ip;

    private String protocol;

    private String logName;

    private Date createdDate = new Date();

    private Date modifiedDate = new Date();

    private Integer isDeleted = 0;

    private String remark;
}
