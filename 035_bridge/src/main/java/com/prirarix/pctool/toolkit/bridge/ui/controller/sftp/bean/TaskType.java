package com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean;

/**
 * SFTP 传输任务类型
 */
public enum TaskType {
    UPLOAD, DOWNLOAD
}
