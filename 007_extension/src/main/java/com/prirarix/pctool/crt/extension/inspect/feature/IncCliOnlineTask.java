/*
 * Variant of the CLI online task whose default commands are shell commands: it logs in like the
 * parent, loads the incremental script header, writes the "echo cmd" splitter, and has the script
 * side collect the serial number and OS release unless type-0 rules already ask for them. Unlike
 * the parent it sends no init or end commands, binds no host name and never calls cleanMode; each
 * type-0 command is sent as a script call to executeWithTag. It closes the collector itself, so a
 * close failure is attached to an earlier error instead of hiding it.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;

/**
 * 增量在线巡检任务
 * <ul>
 *     <li>默认将发送
 *     <ol>
 *         <li>{@value SPLITTER}作为分隔符写入log文件</li>
 *         <li>{@value #SN}命令获取设备序列号，并写入log文件</li>
 *         <li>{@value #OS}命令获取系统信息，并写入log文件</li>
 *     </ol>
 *     </li>
 * </ul>
 *
 */
public class IncCliOnlineTask<T extends BaseTaskInfo> extends CliOnlineTask<T> {

    public static final String SPLITTER = "echo cmd";
    public static final String SN = "dmidecode -s system-serial-number";
    public static final String OS = "cat /etc/os-release";

    /**
     * Types 0, 1 and 3 are accepted here; 3 takes the same closure path as 1.
     */
    private static final List<Integer> SUPPORTED_TYPES = CollUtil.newArrayList(0, 1, 3);

    public IncCliOnlineTask(T taskInfo, URI uri, URI agentUri, File logFile, boolean async) {
        super(taskInfo, uri, agentUri, logFile, async);
    }

    public IncCliOnlineTask(T taskInfo, URI uri, URI agentUri, File logFile, boolean enableScreenSimulate, boolean async) {
        super(taskInfo, uri, agentUri, logFile, enableScreenSimulate, async);
    }

    @Override
    protected void doLogCollectImpl() throws Exception {
        // Managed by hand rather than with try-with-resources so a close failure can be added as
        // suppressed to the error that ended the run.
        CliLogCollector collector = new CliLogCollector(this.uri, this.agentUri, this.logFile, this.enableScreenSimulate);
        Throwable error = null;
        try {
            this.collector = collector;
            // 注册命令行窗口
            collector.setConsole(getConsole());
            // 连接服务器
            collector.connect();
            CRT crt = collector.getCrt();
            collector.login(this.driverScript);

            // 获取设备信息
            this.deviceInfo = collector.getDeviceInfo();
            if (this.deviceFetchCompletedEvent != null) {
                this.deviceFetchCompletedEvent.accept(this, this.deviceInfo);
            }

            // 初始化必要脚本
            collector.eval(CollectJSHeaders.getIncHeader());

            // 增加文件写入定时器
            collector.eval(CollectJSHeaders.getIntervalCollectHeader());

            // 如果存在匹配项，初始化riip相关脚本环境
            if (Optional.ofNullable(this.algorithms).isPresent() &&
                    this.algorithms.stream().anyMatch(cmdRule -> !Objects.equals(cmdRule.getType(), 0))) {
                // 初始化riip相关脚本环境
                collector.eval(RiipJSHeaders.getCommonHeader());
            }

            // 开始写入文件
            collector.resumeLogWriting();
            // Unlike the parent, the splitter names the marker command "echo cmd" rather than a
            // log tag.
            collector.writeLog("splitter:" + SPLITTER + "\r\n");

            // 发送一个回车用来刷新界面
            crt.Screen.send("\r");

            // 开始采集
            int totalCollects = countCollects();
            // With nothing to collect, neither the default commands nor queryStatus run.
            if (totalCollects > 0) {
                // 如果规则里没有单板SN，自动采集一次SN
                boolean skipDefaultSN = this.algorithms.stream()
                        .filter(r -> Objects.equals(r.getType(), 0))
                        .filter(r -> IncCliOnlineTask.SN.equals(r.getCmd()))
                        .findFirst()
                        .isPresent();
                if (skipDefaultSN == false) {
                    // The constants hold no quotes, so embedding them in a single-quoted script
                    // string needs no escaping.
                    collector.eval("executeWithTag('" + SN + "')");
                }

                // 如果规则里没有单板OS，自动采集一次OS
                boolean skipDefaultOS = this.algorithms.stream()
                        .filter(r -> Objects.equals(r.getType(), 0))
                        .filter(r -> IncCliOnlineTask.OS.equals(r.getCmd()))
                        .findFirst()
                        .isPresent();
                if (skipDefaultOS == false) {
                    collector.eval("executeWithTag('" + OS + "')");
                }
                // 查询状态
                collector.eval("queryStatus()");
                int progress = 0;
                // The field is cleared as soon as the rule loop ends or fails, before the
                // collector is closed.
                try {
                    for (CmdFeature.CmdRule rule : buildSortedCollects(this.algorithms)) {
                        if (this.canceled) {
                            throw new CancellationException();
                        }
                        // The host name is passed as null because the override below never reads
                        // it.
                        progress = doLogSingleCmdCollect(collector, null, totalCollects, progress, rule);
                        // 执行完一条指令尝试输出一次
                        collector.eval("checkAndRunIntervalQueue();\n");
                    }
                    // 再次尝试输出
                    collector.eval("finalCheckAndRunIntervalQueue();\n");
                }finally {
                    // 清除collector
                    this.collector = null;
                }
            }
        } catch (Throwable e){
            error = e;
            // Kept for the finally block, then rethrown unchanged.
            throw e;
        } finally {
            if (collector != null) {
                // 关闭采集器，关闭异常附加到原异常上
                if (error != null) {
                    try {
                        collector.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    collector.close();
                }
            }
        }
    }

    @Override
    protected int doLogSingleCmdCollect(CliLogCollector collector, String hostName,
                                        int totalCollects,
                                        int progress,
                                        CmdFeature.CmdRule rule) throws Exception {
        long beginCollectTimestamp = System.currentTimeMillis();
        try {
            fireBeginCollectItem(rule);
            // 根据类型执行
            if (rule.getType() == null || !SUPPORTED_TYPES.contains(rule.getType())) {
                throw new InvalidParameterException(I18nUtils.getMessage("pctool_riip_ext_inc_collector_un_support_other_algorithm") + rule.getId());
            }
            if (rule.getType().intValue() == 0) {
                // 采集单条命令
                collector.eval("executeWithTag(" + GsonUtils.toJson(rule.getCmd()) + ")");
            }else {
                // 拼接类似collect('cmd', {text: item => transform(item)}
                collector.eval(buildClosuresFunction(rule.getCmd()));

            }
            progress++;
            // Same 80-point scale as the parent: the second of 5 rules gives round(2*80/5)=32.
            int per = (int)Math.round((progress * 80d) / totalCollects);
            setProgress(per);
            fireEndCollectItem(rule, System.currentTimeMillis() - beginCollectTimestamp, null);
        } catch (Exception e) {
            // A failed rule still advances progress and reports its error to listeners before the
            // rethrow.
            progress++;
            int per = (int)Math.round((progress * 80d) / totalCollects);
            setProgress(per);
            fireEndCollectItem(rule, System.currentTimeMillis() - beginCollectTimestamp, e);
            if (e instanceof CancellationException) {
                throw e;
            }
            // 重新抛异常，由上层进行提示
            else {
                // Unlike the parent, the rule id is appended to the message here.
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_collect_failed_cmd_id") + rule.getId(), e);
            }
        }
        return progress;
    }
}
