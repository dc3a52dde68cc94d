/*
 * Runs an online inspection over a device CLI: a CliLogCollector connects, logs in, loads script
 * headers, then sends each collection rule's command and writes the raw output to the log file,
 * leaving analysis to a later step. doLogCollect0 drives doLogCollectImpl, which keeps the
 * collector in a field for the length of the run so that cancel and the screen-simulation
 * accessors can reach it from another caller. Each rule passes through doLogSingleCmdCollect,
 * which moves progress toward 80 and, after every accepted rule, calls cleanMode to bring the
 * session back to the privileged prompt before the next command.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.domain.CrtCollectApi;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于CLI的在线采集任务
 * <p>
 * 采集和分析分离的设计，采集过程情况下不提供数据分析。采集流程仅输出原始log。
 *
 */

public class CliOnlineTask<T extends BaseTaskInfo>
        extends AbstractOnlineTask<CliOnlineTask<T>, T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CliOnlineTask.class);

    /**
     * On unless the property is set to something other than "true" (case ignored); when off,
     * cleanMode returns at once without touching the session.
     */
    protected final static boolean IS_ENABLE_CLEAN_MODE =  Boolean.parseBoolean(System.getProperty("riip-crt.cli.clean-mode.enable","true"));
    /**
     * Off unless the property is set to "true"; when on, cleanMode throws instead of returning
     * quietly once it gives up on reaching the privileged prompt.
     */
    protected final static boolean IS_CLEAN_MODE_INTERRUPT = Boolean.getBoolean("riip-crt.cli.clean-mode.interrupt");

    // 常见commands
    /**
     * 打印设备版本
     */
    public static final String CMD_SHOW_VERSION = "show version";
    /**
     * 打印设备时钟
     */
    public static final String CMD_SHOW_CLOCK = "show clock";
    /**
     * 打印各插槽版本
     */
    public static final String CMD_SHOW_VERSION_SLOT = "show version slot";

    public static final String CMD_SHOW_MANUINFO = "show manuinfo";

    protected final URI uri;
    protected final URI agentUri;
    protected final boolean enableScreenSimulate;
    /**
     * Set only while doLogCollectImpl runs and reset to null in its finally; null means no live
     * session, which the screen accessors and cancel treat as nothing to do.
     */
    protected CliLogCollector collector;
    // 备份标识，默认false; true时以备份方式执行静态采集命令
    private boolean backupMark = false;

    /**
     * Delegates with screen simulation turned off.
     */
    public CliOnlineTask(T taskInfo, URI uri, URI agentUri, File logFile, boolean async) {
        this(taskInfo, uri, agentUri, logFile, false, async);
    }

    public CliOnlineTask(T taskInfo, URI uri, URI agentUri, File logFile, boolean enableScreenSimulate, boolean async) {
        super(taskInfo, logFile, async);
        this.uri = uri;
        this.agentUri = agentUri;
        this.enableScreenSimulate = enableScreenSimulate;
    }

    @Override
    public ScreenSimulate getScreenSimulate() {
        // Returns null outside a running collection, since the simulation lives on the collector,
        // not on the task.
        if (this.collector != null) {
            return this.collector.getScreenSimulate();
        }
        return null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        // Outside a running collection the value is dropped, not kept for the next run.
        if (this.collector != null) {
            this.collector.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    public void cancel() {
        // The live collector, if any, is stopped before the flag is set; the flag then makes the
        // rule loop throw CancellationException and the cleanMode loop end at their next check.
        Optional.ofNullable(this.collector).ifPresent(CliLogCollector::stop);
        this.canceled = true;
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // No rules means no session is opened at all.
        if (this.algorithms == null || this.algorithms.isEmpty()) {
            return;
        }
        if (!this.canceled) {
            this.doLogCollectImpl();
        }
        // Conversion to xLog runs only when the run was neither cancelled nor ended with a
        // recorded exception.
        if (!this.canceled && getException() == null) {
            this.covertCrtLogToXLog();
        }
    }

    protected void doLogCollectImpl() throws Exception {
        // Try-with-resources closes the collector on every exit, including the early return when
        // there is nothing to collect.
        try (CliLogCollector collector = new CliLogCollector(this.uri, this.agentUri, this.logFile, this.enableScreenSimulate)) {
            this.collector = collector;
            collector.setConsole(getConsole());
            collector.connect();
            // Login uses the task's driver script; device info is read only after it, and
            // listeners get it before any command is sent.
            collector.login(this.driverScript);

            // 获取设备信息
            this.deviceInfo = collector.getDeviceInfo();
            if (this.deviceFetchCompletedEvent != null) {
                this.deviceFetchCompletedEvent.accept(this, this.deviceInfo);
            }

            // 初始化必要脚本
            collector.eval(CollectJSHeaders.getCommonHeader());

            // 增加文件写入定时器
            collector.eval(CollectJSHeaders.getIntervalCollectHeader());

            // 如果存在匹配项，初始化riip相关脚本环境
            if (Optional.ofNullable(this.algorithms).isPresent() &&
                    this.algorithms.stream().anyMatch(cmdRule -> !Objects.equals(cmdRule.getType(), 0))) {
                // 初始化riip相关脚本环境
                collector.eval(RiipJSHeaders.getCommonHeader());
            }
            // 获取login变量值
            String hostName = Optional.ofNullable(this.deviceInfo).map(DeviceInfo::getName).orElse("");
            // A blank device name leaves the hostName binding unset; otherwise it is bound with a
            // trailing '#', so "R1" becomes "R1#" and "R1#" is kept as it is.
            if (CharSeqUtils.isNotBlank(hostName)) {
                if (!hostName.endsWith("#")) {
                    hostName += "#";
                    collector.getBindings().put("hostName", hostName);
                }else {
                    collector.getBindings().put("hostName", hostName);
                }
            }
            CRT crt = collector.getCrt();
            // 开始写入文件
            collector.resumeLogWriting();

            // 增加splitter
            collector.writeLog("splitter:!---cmd\r\n");

            // 预处理阶段
            CrtCollectApi.executeWithSingleTag(crt, hostName, "init", "terminal length 0", "terminal width 256");

            // The count is the denominator for progress in doLogSingleCmdCollect.
            int totalCollects = countCollects();
            int progress = 0;
            // The init commands have already been written to the log, so an empty run still leaves
            // them there.
            if (totalCollects == 0) {
                // 无需采集，直接返回
                return;
            }

            // 采集执行阶段
            // 如果规则里没有show version，采集一次show version
            if (totalCollects > 0) {
                // Only a type-0 rule whose command is exactly "show version" counts; otherwise the
                // version is collected once up front, outside the progress count.
                boolean hasShowVersion = this.algorithms.stream()
                        .filter(item -> Objects.equals(item.getType(), 0))
                        .filter(item -> CMD_SHOW_VERSION.equals(item.getCmd()))
                        .findFirst()
                        .isPresent();
                if (!hasShowVersion) {
                    CrtCollectApi.executeWithTag(crt, hostName, CMD_SHOW_VERSION);
                }
            }
            for (CmdFeature.CmdRule rule : buildSortedCollects(this.algorithms)) {
                // Cancel is checked between rules only, so a rule already running ends or fails
                // before the loop stops.
                if (this.canceled) {
                    throw new CancellationException();
                }
                // Progress is threaded through the calls: each returns the count after its rule,
                // whether it succeeded or failed.
                progress = doLogSingleCmdCollect(collector, hostName, totalCollects, progress, rule);
                // 执行完一条指令尝试输出一次
                collector.eval("checkAndRunIntervalQueue();\n");
            }
            // 再次尝试输出
            collector.eval("finalCheckAndRunIntervalQueue();\n");

            // 结束阶段
            CrtCollectApi.executeWithSingleTag(crt, hostName, "collection finished", "!---mark " + LocalDateTime.now(), "terminal no length");
        } finally {
            // Reset even on failure, so cancel and the screen accessors stop reaching the closed
            // collector.
            this.collector = null;
        }
    }

    /**
     * 执行单条cmd的采集流程
     * @param collector 收集器
     * @param hostName 登录设备名称
     * @param totalCollects 需要采集总数
     * @param progress 当前计数值，从0开始
     * @param rule 采集规则
     * @return 需要返回更新进度
     * @throws Exception 执行异常
     */
    protected int doLogSingleCmdCollect(CliLogCollector collector, String hostName,
                                        int totalCollects,
                                        int progress,
                                        CmdFeature.CmdRule rule) throws Exception {
        // Timing starts before validation, so a rejected rule still reports a duration.
        long beginCollectTimestamp = System.currentTimeMillis();
        long costTime = 0;
        try {
            fireBeginCollectItem(rule);
            // 根据类型执行
            if (rule.getType() == null || rule.getType() >= 2) {
                // A missing type or one of 2 and up is rejected here; the catch below wraps it in
                // an IOException like any other failure, and cleanMode does not run since no
                // command was sent.
                throw new InvalidParameterException(I18nUtils.getMessage("pctool_riip_ext_crt_un_support_other_algorithm") + rule
                    .getId());
            }
            // cleanMode sits in finally so the session returns to the privileged prompt even when
            // the command fails; type 0 goes through the Java API, any other accepted type through
            // a script closure built from the command.
            try {
                if (rule.getType() == 0) {
                    // 静态方式获取
                    executeStaticAlgorithm(collector, hostName, rule);
                }else {
                    // 拼接类似collect('cmd', {text: item => transform(item)}
                    collector.eval(buildClosuresFunction(rule.getCmd()));
                }
            } finally {
                // 自动退出特权模式
                cleanMode(hostName, collector.getCrt());
            }
            progress++;
            // Collection fills progress up to 80: with 4 rules the third gives round(3*80/4)=60,
            // with 3 rules the first gives round(26.67)=27.
            int per = (int)Math.round((progress * 80d) / totalCollects);
            setProgress(per);
            costTime = System.currentTimeMillis() - beginCollectTimestamp;
            fireEndCollectItem(rule, System.currentTimeMillis() - beginCollectTimestamp, null);
        } catch (Exception e) {
            // A failed rule still advances progress and fires its end event with the error, so
            // listeners see every started rule close.
            progress++;
            int per = (int)Math.round((progress * 80d) / totalCollects);
            setProgress(per);
            costTime = System.currentTimeMillis() - beginCollectTimestamp;
            fireEndCollectItem(rule, costTime, e);
            // Cancellation passes through unchanged so callers can tell it from a failure;
            // anything else becomes an IOException with the original as cause.
            if (e instanceof CancellationException) {
                throw e;
            }
            // 重新抛异常，由上层进行提示
            else {
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_collect_failed_cmd_id"), e);
            }
        }
        finally {
            // Logged for success and failure alike, after the rethrow has been decided.
            LOGGER.info("[cli online task]exec collect cmd finished, collect cmd id: {}, time: {}ms", rule.getId(), costTime);

        }
        return progress;
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        // Without features there is nothing to match against the collected log, so the parent
        // analysis is skipped.
        if (this.features == null|| this.features.isEmpty()) {
            // 特征列表为空，无法实施分析，直接返回
            return;
        }
        super.doLogAnalysis0();
    }

    /**
     * 执行静态类型采集算法
     * @param collector 采集器
     * @param hostName 登录设备的名称
     * @param rule 采集规则
     */
    protected void executeStaticAlgorithm(CliLogCollector collector, String hostName, CmdFeature.CmdRule rule) throws RiipSendException, RiipReceiveException {
        String cmdMode = rule.getCmdMode();
        // A rule without a mode runs in the super (privileged) mode.
        if (cmdMode == null) {
            cmdMode = I18nUtils.getMessage("pctool_riip_ext_super_model");
        }

        String cmd = rule.getCmd();
        // A blank command sends nothing and counts as a success to the caller.
        if (CharSeqUtils.isBlank(cmd)) {
            return;
        }
        CRT crt = collector.getCrt();

        // 是否以备份方式执行
        if(backupMark){
            // Backup mode takes precedence over all the mode branches below.
            executeStaticAlgorithmBackup(crt, cmd, cmdMode, hostName);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_super_model"))){
            CrtCollectApi.executeWithTag(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_debug_model"))){
            CrtCollectApi.executeWithDebug(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_shell_model"))){
            CrtCollectApi.executeWithShell(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_config_model"))){
            CrtCollectApi.executeWithConfig(crt, hostName, cmd);
        }

    }

    protected void executeStaticAlgorithmBackup(CRT crt, String cmd, String cmdMode, String hostName) throws RiipSendException, RiipReceiveException {
        // Same mode matching as executeStaticAlgorithm, routed to the backup variants.
        if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_super_model"))){
            CrtCollectApi.executeWithTagBackup(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_debug_model"))){
            CrtCollectApi.executeWithDebugBackup(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_shell_model"))){
            CrtCollectApi.executeWithShellBackup(crt, hostName, cmd);
        }else if(cmdMode.equalsIgnoreCase(I18nUtils.getMessage("pctool_riip_ext_config_model"))){
            CrtCollectApi.executeWithConfigBackup(crt, hostName, cmd);
        }
    }

    /**
     * 采集过程中剔除特权模式；包括从配置模式或端口配置模式等特权模式退出
     * 此处有个约定，假定除登录密码和特权模式密码交互外，其余都不可频繁交互；
     */
    protected void cleanMode(String hostname, CRT crt)throws RiipReceiveException, RiipSendException {
        if (!IS_ENABLE_CLEAN_MODE) {
            // 退模式设置为false，不进行清场
            return;
        }
        String dir = hostname;
        // Stripping a trailing '#' lets dir+">" and dir+"#" match the user and privileged prompts,
        // so "R1#" yields "R1>" and "R1#".
        if (hostname.endsWith("#")) {
            dir = hostname.substring(0, hostname.length() - 1);
        }
        Thread thread = Thread.currentThread();
        // limit caps the passes that end without a decision, typeTimeNum counts passwords sent,
        // and typeSuper records that "en" was sent so the next password prompt gets the enable
        // password.
        int MAX_RETRY = 3;
        int limit = MAX_RETRY;
        int typeTimeNum = 0;
        int typeSuper = 0;
        // Each pass sends a carriage return and reacts to the prompt seen, until the privileged
        // prompt, a give-up, cancel or thread interruption ends the loop.
        while (!canceled && !thread.isInterrupted()) {
            // 发送回车获取当前提示符，有密码提示时自动输入
            crt.screen.send("\r");
            // Cases 1 to 6 below follow the order of these six strings; any other result falls to
            // default.
            int ret = crt.screen.waitForStrings("~ #","(config)#","(support)#", dir+">", dir+"#", "word:", 2);
            switch (ret) {
                case 1:
                case 2:
                case 3:
                    // A shell, config or support prompt is left with exit, and the next pass
                    // checks the prompt again.
                    crt.screen.send("exit\r");
                    crt.screen.waitForStrings("~ #","(config)#","(support)#", dir+">", dir+"#", 5);
                    break;
                case 4:
                    typeSuper = 1;
                    // From the user prompt, en asks for privileged mode; a password prompt after
                    // it is answered with the enable password.
                    crt.screen.send("en\r");
                    break;
                case 5:
                    // Reaching the privileged prompt is the goal, so cleanup ends here.
                    return;
                case 6:
                    // After three password attempts no more are sent; cleanup ends as it does
                    // when the prompt cannot be reached.
                    if (typeTimeNum >= MAX_RETRY) {
                        LOGGER.error("密码验证错误，请确认！");
                        if (IS_CLEAN_MODE_INTERRUPT) {
                            throw new RiipReceiveException(I18nUtils.getMessage("pctool_riip_ext_can_not_exit_model"));
                        }
                        return;
                    }

                    if (typeSuper == 0) {
                        // The login password is sent only while "en" has not been sent during this
                        // call.
                        String pwd = URIUtil.getPassword(uri);
                        crt.screen.Send(pwd + "\r");
                    } else {
                        String superPwd = URIUtil.getSuperPassword(uri);
                        crt.screen.Send(superPwd + "\r");
                    }
                    typeTimeNum ++;
                    break;
                default:
                    // 否则都不进行输入
                    if (limit < 0) {
                        if (IS_CLEAN_MODE_INTERRUPT) {
                            throw new RiipReceiveException(I18nUtils.getMessage("pctool_riip_ext_can_not_exit_model"));
                        }else {
                            return;
                        }
                    }
            }
            limit--;
        }
    }


    @Override
    public boolean hasCollection() {
        // True here and false in the offline log task, which reads an existing log instead of
        // collecting.
        return true;
    }

    public URI getUri() {
        return this.uri;
    }

    public URI getAgentUri() {
        return this.agentUri;
    }

    public boolean isBackupMark() {
        return backupMark;
    }

    public void setBackupMark(boolean backupMark) {
        // Read at every static rule, so a change during a run applies from the next rule on.
        this.backupMark = backupMark;
    }
}
