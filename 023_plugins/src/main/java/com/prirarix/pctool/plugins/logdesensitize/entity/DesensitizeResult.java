/*
 * Records the outcome of desensitizing one log: the original path, name and length, the output
 * path, the time as text and as a number, a success flag with a reason, and a failure folder.
 */
package com.prirarix.pctool.plugins.logdesensitize.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DesensitizeResult {
    private String originLogPath;
    private String originLogFileName;
    private long originLogLength;
    private String desensitizeLogPath;
    private String desensitizeTime;
    private long desensitizeTimeLong;
    private String reason;
    private boolean success;
    private boolean showVersionExist;
    private boolean showVerExist;
    private String failDir;
}
