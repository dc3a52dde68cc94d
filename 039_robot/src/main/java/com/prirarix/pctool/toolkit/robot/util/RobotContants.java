package com.prirarix.pctool.toolkit.robot.util;

/**
 * Holds the robot plugin's string constants: a prefix for statistics ids and the bundle resource
 * path prefix.
 */
public class RobotContants {
    
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.toolkit.robot/";
    
    
    /**pluingn 的 包路径前缀**/
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.robot";
    

}
