package com.prirarix.pctool.p2.entity.enums;

/**
 * Where an update check came from: the check at application start or one the user asked for.
 */
public enum P2UpdateSourceEnum {

    /**
     * 自动启动检测
     */
    LAUNCHER,

    /**
     * 手动检测
     */
    MANUAL_CHECK
}
