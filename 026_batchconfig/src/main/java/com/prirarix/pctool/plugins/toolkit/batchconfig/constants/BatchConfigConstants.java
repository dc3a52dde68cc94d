/*
 * Holds the batch-config module's shared string keys for event names, directory names and
 * serial-connection handling. It also has helpers that build the per-user device-config workspace
 * path. The paths are relative, so they resolve against the process working directory. The
 * no-argument helpers take the user id from UserUtils, and the userId overloads build the same
 * path for a given user.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.constants;

import com.prirarix.pctool.common.util.app.UserUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class BatchConfigConstants {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private BatchConfigConstants() {

    }

    public static final String TASKS = "tasks";
    public static final String COMMANDS = "commands";
    public static final String CONFIGS = "configs";
    public static final String LOGS = "logs";
    public static final String MODULE_NAME = "batch-config";
    public static final String PERCENT = "percent";
    public static final String LINK_MSG = "msg";
    /** 刷新设备列表的事件 */
    public static final String REFRESH_DEVICE_LIST = "refreshDeviceList";

    /** 刷新任务的事件 */
    public static final String UPDATE_BUNDLE = "updateBundle";
    /** 刷新进度的事件 */
    public static final String UPDATE_BUNDLE_PROGRESS = "updateBundleProgress";
    /** 重置窗口参数的事件 */
    public static final String RESET_TASK_BUNDLE_LIST = "resetTaskBundleList";

    /** 刷新任务列表的事件 */
    public static final String UPDATE_TASK = "updateTask";
    /** 刷新任务进度的事件 */
    public static final String UPDATE_TASK_PROCESS = "updateTaskProcess";
    /** 刷新任务状态的事件 */
    public static final String UPDATE_TASK_STATE = "updateTaskState";

    public static final String OPENING_MODULE_NAME = "batch-config-opening";
    public static final String REFRESH_TASK_LIST = "refreshTaskList";
    public static final String REFRESH_CONFIG_FILE_INFO = "refreshConfigFileInfo";

    /** 激活计时器 */
    public static final String ACTIVE_TIMER = "activeTimer";
    /** 刷新进度的事件 */
    public static final String REFRESH_PROGRESS_STATE = "refreshProgressState";
    /** 取消确认的事件 */
    public static final String CANCEL_CONFIRM = "cancelConfirm";
    /** 打开任务执行对话框并传输参数 */
    public static final String OPEN_CONFIG_EXEC_DIALOG = "openConfigExecDialog";

    public static final String LOCAL_IP = "127.0.0.1";

//  ------------------------------------串口连接专用常量------------------------------

    public static final Integer SERIAL_PORT = 22;
    public static final String SERIAL = "serial";
    public static final String ENABLE = "enable";
    /**
     * The trailing carriage return and newline send the command as though Enter were pressed.
     */
    public static final String SHOW_IP_CMD = "show ip int b\r\n";
    public static final Pattern PRI_IP_PATTERN = Pattern.compile(".*\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");

    public static Path getBatchConfigDirPath() {
        return Paths.get(getBatchConfigDir());
    }

    public static File getBatchConfigDirFile() {
        return new File(getBatchConfigDir());
    }

    public static String getBatchConfigDir() {
        // For user id u1 on a Unix-style separator, this gives workspace/u1/device-config.
        return "workspace" + File.separator + UserUtils.getUserId() + File.separator + "device-config";
    }

	public static String getBatchConfigDir(String userId) {
		// Concatenating a null userId produces a "null" path segment instead of throwing.
		return "workspace" + File.separator + userId + File.separator + "device-config";
	}

	public static File getBatchConfigDirFile(String userId) {
		return new File(getBatchConfigDir(userId));
	}
}
