/*
 * Per-file outcome record filled by LogConvertService.convertLog, with Lombok getters, setters and
 * toString: source path, name and size, timing, success flag, failure reason and the folder failed
 * logs are copied to.
 */
package com.prirarix.pctool.plugins.logconvert.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ConvertResult {

    private String originLogPath;

    private String originLogFileName;

    /**
     * 单位kb
     */
    private long originLogLength;

    private String convertedLogPath;

    private String convertTime;

    private long convertTimeLong;

    private String reason;

    private boolean success;

    private boolean showVersionExist;

    private boolean showVerExist;

    /**
     * 转换失败日志复制目录
     */
    private String failDir;

}
