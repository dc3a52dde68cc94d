/*
 * Drives a device terminal through the CRT screen to collect command output. Each call sends a
 * line ending in a carriage return, then blocks in WaitForStrings or ReadString with the expected
 * prompt or responses and a timeout. The tagged helpers first send a marker line built from
 * CMD_PREFIX, optionally with BACKUP_TAG, and wait 10 for the prompt. They then run the real
 * command with TIME_OUT_SECOND. The mode helpers also enter the shell, config or debug support
 * mode around the command and send exit to get back to the caller's prompt.
 */
package com.prirarix.pctool.crt.extension.inspect.domain;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;

/**
 * CRT的采集集合api
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CrtCollectApi {

    // Example: the command "show ver" gives the marker line "!---cmd show ver", or "!---cmd backup
    // show ver" with BACKUP_TAG; TIME_OUT_TAG is this prefix followed by TIME_OUT_HEADER.
    private static final String CMD_PREFIX = "!---cmd ";

    /**
     * 返回exit
     */
    private static final String EXIT_COMMAND = "exit";

    /**
     * 备用标记
     */
    public static final String BACKUP_TAG = "backup ";

    /**
     * 通知超时的特征
     */
    public static final String TIME_OUT_TAG = "!---cmd timeoutTag ";

    /**
     * 超时标记头
     */
    public static final String TIME_OUT_HEADER = "timeoutTag ";

    /**
     * 执行特征命令的超时时间，单位秒，默认120
     */
    public static final int TIME_OUT_SECOND = Integer.getInteger(
            "riip.cli.collect-api.timeout-break-seconds", 120);


    private CrtCollectApi() {
    }

    /**
     * 执行特征所需要的命令
     */
    public static int execute(CRT crt, String command, String response, int timeOut)
            throws RiipSendException, RiipReceiveException {
        // The int returned by WaitForStrings is passed back unchanged; the mode helpers below go
        // on only when it is nonzero.
        crt.screen.Send(command + "\r");
        return crt.screen.WaitForStrings(new Object[]{response, timeOut});
    }

    public static int execute(CRT crt, String command, String response, int timeOut, boolean autoAck)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        // autoAck goes to WaitForStrings as a third element of the argument array; this class does
        // nothing else with it.
        return crt.screen.WaitForStrings(new Object[]{response, timeOut, autoAck});
    }


    public static int execute(CRT crt, String command, int timeOut, String... response)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        // The varargs array stays a single element of the argument array, so WaitForStrings gets
        // all candidate responses as one String[].
        return crt.screen.WaitForStrings(new Object[]{response, timeOut});
    }

    public static int execute(CRT crt, String command, int timeOut, boolean autoAck, String... response)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        return crt.screen.WaitForStrings(new Object[]{response, timeOut, autoAck});
    }


    /**
     * 读取命令返回的内容
     */
    public static String readString(CRT crt, String command, String prompt, int timeOut)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        // Returns the text that ReadString collects while waiting for the prompt, rather than a
        // match index.
        return crt.screen.ReadString(new Object[]{prompt, timeOut});
    }

    public static String readString(CRT crt, String command, int timeOut, String... response)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        return crt.screen.ReadString(new Object[]{response, timeOut});
    }

    public static String readString(CRT crt, String command, int timeOut, boolean autoAck, String... response)
            throws RiipSendException, RiipReceiveException {
        crt.screen.Send(command + "\r");
        return crt.screen.ReadString(new Object[]{response, timeOut, autoAck});
    }

    /**
     * 先发送标记行，再执行命令
     */
    public static void executeWithTag(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        // The marker waits for the prompt so it has finished before the command is sent; the
        // command gets TIME_OUT_SECOND, which is 120 unless
        // riip.cli.collect-api.timeout-break-seconds is set at class load.
        execute(crt, CMD_PREFIX + command, prompt, 10);
        execute(crt, command, prompt, TIME_OUT_SECOND);
    }

    public static String readingWithTag(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + command, prompt, 10);
        // Same sequence as executeWithTag, but the command's output is returned.
        return readString(crt, command, prompt, TIME_OUT_SECOND);
    }

    /**
     * 发送一次标记行，再依次执行各条命令
     */
    public static void executeWithSingleTag(CRT crt, String prompt, String command, String... raw)
            throws RiipSendException, RiipReceiveException {
        // Only one marker is sent, naming command, which need not be among raw; each raw line then
        // runs in order. With no raw lines, only the marker is sent.
        execute(crt, CMD_PREFIX + command, prompt, 10);
        for (String s : raw) {
            execute(crt, s, prompt, TIME_OUT_SECOND);
        }
    }

    /**
     * 带shell环境的执行处理方案
     */
    public static void executeWithShell(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + command, prompt, 10);
        // The command runs against the "~ #" shell prompt, and exit waits for the caller's prompt,
        // only when entering the shell returns nonzero; on zero the command is not run at all.
        if (execute(crt, "run-system-shell", "~ #", 10) != 0) {
            execute(crt, command, "~ #", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }

    /**
     * 带全局配置模式的执行处理方案
     */
    public static void executeWithConfig(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + command, prompt, 10);
        // Same gate as the shell case, using "conf t" and the "(config)#" prompt.
        if (execute(crt, "conf t", "(config)#", 10) != 0) {
            execute(crt, command, "(config)#", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }

    /**
     * 带debug support模式的执行处理方案
     */
    public static void executeWithDebug(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + command, prompt, 10);
        // Same gate again, using "debug support" and the "(support)#" prompt.
        if (execute(crt, "debug support", "(support)#", 10) != 0) {
            execute(crt, command, "(support)#", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }


    //-------------------------------------------------备用的执行方案---------------------------------------------------


    /**
     * 执行命令，并使用备用tag
     */
    public static void executeWithTagBackup(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        // Differs from executeWithTag only in the marker line, which carries "backup " after the
        // prefix.
        execute(crt, CMD_PREFIX + BACKUP_TAG + command, prompt, 10);
        execute(crt, command, prompt, TIME_OUT_SECOND);
    }


    /**
     * 带debug support模式的执行处理方案
     */
    public static void executeWithDebugBackup(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + BACKUP_TAG + command, prompt, 10);
        // Flow of executeWithDebug with the backup marker.
        if (execute(crt, "debug support", "(support)#", 10) != 0) {
            execute(crt, command, "(support)#", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }

    /**
     * 带shell环境的执行处理方案
     */
    public static void executeWithShellBackup(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + BACKUP_TAG + command, prompt, 10);
        // Flow of executeWithShell with the backup marker.
        if (execute(crt, "run-system-shell", "~ #", 10) != 0) {
            execute(crt, command, "~ #", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }

    /**
     * 带全局配置模式的执行处理方案
     */
    public static void executeWithConfigBackup(CRT crt, String prompt, String command)
            throws RiipSendException, RiipReceiveException {
        execute(crt, CMD_PREFIX + BACKUP_TAG + command, prompt, 10);
        // Flow of executeWithConfig with the backup marker.
        if (execute(crt, "conf t", "(config)#", 10) != 0) {
            execute(crt, command, "(config)#", TIME_OUT_SECOND);
            execute(crt, EXIT_COMMAND, prompt, 10);
        }
    }
}
