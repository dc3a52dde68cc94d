/*
 * Online CLI log-collection task that turns off the base task's log analysis and log conversion
 * and runs each collection command on a host in the command mode its rule gives. Commands go
 * through the CrtCollectApi call matching the mode, or are sent to the screen directly in unknown
 * mode.
 */
package com.prirarix.pctool.plugins.collect.task;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.domain.CrtCollectApi;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectOnlineTask<T extends BaseTaskInfo> extends CliOnlineTask<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectOnlineTask.class);

    public LogCollectOnlineTask(T info, URI uri, URI agentUri, File logPath, boolean invertFileByte) {
        super(info, uri, agentUri, logPath, invertFileByte);
    }

    public LogCollectOnlineTask(T info, URI uri, URI agentUri, File logPath, boolean enableScreenSimulate, boolean invertFileByte) {
        super(info, uri, agentUri, logPath, enableScreenSimulate, invertFileByte);
    }

    @Override
    protected void doLogAnalysis0() {
        // 不做日志分析
    }

    @Override
    protected void covertCrtLogToXLog() {
       // 无需转化日志
    }

    /**
     * 按命令模式在指定主机上执行采集命令，未设置模式时按特权模式执行
     */
    @Override
    protected void executeStaticAlgorithm(CliLogCollector collector, String hostname, CmdFeature.CmdRule algorithm) throws RiipSendException, RiipReceiveException {
        // A rule with no mode is run as privileged; a mode matching none of the cases below runs
        // nothing, and a blank command returns before any mode is used.
        String cmdMode = algorithm.getCmdMode() == null ? "特权模式" : algorithm.getCmdMode();
        String cmd = algorithm.getCmd();
        if (CharSeqUtils.isBlank(cmd)) {
            return;
        }
        CRT crt = collector.getCrt();
        switch (cmdMode) {
            case "特权模式":
                CrtCollectApi.executeWithTag(crt, hostname, cmd);
                break;
            case "debug模式":
                CrtCollectApi.executeWithDebug(crt, hostname, cmd);
                break;
            case "shell模式":
                CrtCollectApi.executeWithShell(crt, hostname, cmd);
                break;
            case "配置模式":
                CrtCollectApi.executeWithConfig(crt, hostname, cmd);
                break;
            case "未知模式":
                try {
                    // Unknown mode writes a !---cmd marker line to the collector's log itself,
                    // turning a write IOException into a RiipSendException, then sends the command
                    // with a carriage return and waits until the screen shows one of the listed
                    // strings.
                    collector.writeLog("!---cmd " + algorithm.getCmd() + "\r\n");
                } catch (IOException e) {
                    throw new RiipSendException(e.getMessage(), e);
                }
                crt.screen.Send(algorithm.getCmd() + "\r");
                crt.screen.WaitForStrings(new Object[]{">", "#", ")#", "~ #", 120});
                break;
        }
    }
}
