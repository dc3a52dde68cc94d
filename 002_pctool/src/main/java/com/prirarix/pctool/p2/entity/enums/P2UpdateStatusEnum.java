package com.prirarix.pctool.p2.entity.enums;

/**
 * State of the current p2 update run.
 */
public enum P2UpdateStatusEnum {

    /**
     * 未安装更新
     */
    NONE,

    /**
     * 正在更新
     */
    UPDATING,

    /**
     * 更新成功
     */
    SUCCESS,

    /**
     * 更新失败
     */
    FAIL
}
