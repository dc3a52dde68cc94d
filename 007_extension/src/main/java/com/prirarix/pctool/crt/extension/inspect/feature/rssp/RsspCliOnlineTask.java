/*
 * Runs an online command-line collection against a device over one terminal session, then converts
 * the captured log and analyzes it. doLogCollect0 calls doLogCollectImpl, which connects and logs
 * in through a CliLogCollector, loads the script headers and runs state-check scripts. It can then
 * detect a two-device HA topology, collect the master commands and collect any backup-slot
 * commands. When HA is detected, a nested SlaveTask reuses the same collector to enter the peer
 * through "session" and appends its output to the same log after a random UUID marker line.
 * covertCrtLogToXLog splits the log at that marker, and doLogAnalysis0 analyzes the slave part
 * first and the master part second. The HA state in slaveInfo, slaveTask and collectProgressRatio
 * is shared by these phases and cleared by resetState.
 */
package com.prirarix.pctool.crt.extension.inspect.feature.rssp;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.domain.CrtCollectApi;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.CrtKeyUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * crt在线采集任务
 */
public class RsspCliOnlineTask<T extends BaseTaskInfo> extends CliOnlineTask<T> {
    private static final Logger logger = LoggerFactory.getLogger(RsspCliOnlineTask.class);

    /**
     * 是否启用高可用模式检测
     */
    public static final boolean ENABLE_HA_CHECK = System.getProperty("riip-crt.inspect.ha-mode.enable", "true").equalsIgnoreCase("true");
    /**
     * 备机名称
     */
    public static final String STR_SLAVE = "slave";
    /**
     * 备机提示符
     */
    public static final String STR_HA_SLAVE = "[SLAVE]";
    /**
     * 采集配置文件所需的命令
     */
    public static final String CMD_SHOW_RUN = "show run";
    /**
     * 主备模式检测正则，提取主机编号
     */
    public static final Pattern REG_HA_MASTER = Pattern.compile("Master:([12])\\s");

    /**
     * 静态命令，这些命令在采集开始时已执行，循环采集时跳过
     */
    private static final Set<String> staticCmds = new HashSet<>();

    static {
        // These commands run unconditionally at the start of collectCommands and
        // collectSlaveCommands. A type-0 rule whose cmd string exactly equals one of them is
        // counted but not executed again.
        staticCmds.add(CMD_SHOW_RUN);
        staticCmds.add("show version");
        staticCmds.add("show clock");
        staticCmds.add("show version slot");
        staticCmds.add("show manuinfo");
    }

    /**
     * Share of the progress bar given to collection, computed as count * ratio / total; 80 leaves
     * 20 for analysis. For example, 5 of 10 items gives round(5 * 80 / 10) = 40. detectHaMode
     * lowers it to 40 so that master and slave each get part of the range.
     */
    private double collectProgressRatio = 80;
    /**
     * Non-null only after detectHaMode finds both HA devices. It then drives the slave collection,
     * the log split in covertCrtLogToXLog and the two-part analysis.
     */
    private SlaveInfo slaveInfo;
    private CliOnlineTask<T> slaveTask;
    /**
     * Scripts run by checkDeviceState before any command is collected; a null or empty list skips
     * the check.
     */
    protected List<CmdFeature> stateCheckFeatures;
    /**
     * Text that a backup-slot or slave login line must end with (or contain, after exit) to count
     * as being on the standby side.
     */
    private static String standbyMarker = "STANDBY";

    public RsspCliOnlineTask(T info, URI uri, URI agentUri, File logFile, boolean enableScreenSimulate) {
        // Delegates with test set to false.
        this(info, uri, agentUri, logFile, false, enableScreenSimulate);
    }

    public RsspCliOnlineTask(T info, URI uri, URI agentUri, File logFile, boolean test, boolean enableScreenSimulate) {
        super(info, uri, agentUri, logFile, test, enableScreenSimulate);
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // With no algorithms nothing is collected and no log is converted.
        if (this.algorithms == null || this.algorithms.isEmpty()) {
            return;
        }
        // 采集日志
        if (!canceled) {
            doLogCollectImpl();
        }
        // 转换为图形化日志
        if (!this.canceled && this.getException() == null) {
            covertCrtLogToXLog();
        }
    }

    @Override
    protected void doLogCollectImpl() throws Exception {
        // The collector is exposed through this.collector only while the try block runs. The
        // finally clears it so that later phases cannot reach a closed collector.
        try (CliLogCollector collector = new CliLogCollector(uri, agentUri, logFile, enableScreenSimulate)) {
            this.collector = collector;
            collector.setConsole(getConsole());
            // 连接并登陆
            collector.connect();
            // Login must come before getDeviceInfo, which reads from the logged-in session.
            collector.login(driverScript);
            // 获取设备信息
            deviceInfo = collector.getDeviceInfo();
            if (this.deviceFetchCompletedEvent != null) {
                deviceFetchCompletedEvent.accept(this, deviceInfo);
            }
            // 准备采集
            collector.eval(CollectJSHeaders.getCommonHeader());
            collector.eval(CollectJSHeaders.getIntervalCollectHeader());
            // 如果有riip的规则，提前加载riip的词法库
            boolean riipAlarmFlag = Optional.ofNullable(this.algorithms).map(t -> t.stream().anyMatch(r -> !Objects.equals(r.getType(), 0))).orElse(false);
            if (riipAlarmFlag) {
                collector.eval(RiipJSHeaders.getCommonHeader());
            }
            String deviceName = Optional.ofNullable(deviceInfo).map(DeviceInfo::getName).orElse("");
            // deviceName stays as reported and is later used to name the slave device. hostName
            // gets a trailing "#" as the prompt to wait for; for example "SW1" becomes "SW1#".
            String hostName = deviceName;
            if (CharSeqUtils.isNotBlank(hostName)) {
                if (!hostName.endsWith("#")) {
                    hostName += "#";
                }
                collector.getBindings().put("hostName", hostName);
            }

            // 检测采集总数
            int total = countCollects();
            // With nothing to collect, the method returns before the state check and HA probe,
            // leaving no commands in the log.
            if (total == 0) {
                return;
            }

            CRT crt = collector.getCrt();
            // 检测设备状态
            checkDeviceState(collector);

            if (ENABLE_HA_CHECK) {
                // 检测是否启用高可用模式
                detectHaMode(crt, hostName);
            }
            // Log writing resumes only after the state checks and the HA probe have run.
            collector.resumeLogWriting();

            // 采集命令
            collectCommands(collector, hostName, total);

            // Slave collection runs after the master commands, over the same still-open session.
            if (slaveInfo != null) {
                runSlaveCollect(deviceName);
            }
        } finally {
            this.collector = null;
        }
    }

    private void executeShowRun(CliLogCollector collector, String hostName) throws IOException {
        CrtCollectApi.executeWithTag(collector.getCrt(), hostName, CMD_SHOW_RUN);
    }

    /**
     * 执行脚本，检测设备状态
     *
     * @param collector
     */
    private void checkDeviceState(CliLogCollector collector) {
        // Each non-blank feature script must return Bindings whose numeric "result" is 0; any
        // other code aborts the collection. Script errors, an empty result, or a missing or
        // non-numeric "result" are all caught below and rethrown as IllegalStateException carrying
        // the rule id. This includes the exception raised for an empty result, which gets wrapped
        // again.
        final String exceptionTips = I18nUtils.getMessage("pctool_riip_ext_check_state_exception");
        if (CollUtil.isEmpty(stateCheckFeatures)) {
            return;
        }
        for (CmdFeature feature : this.stateCheckFeatures) {
            if (CharSeqUtils.isBlank(feature.getJs())) {
                continue;
            }
            Bindings result;
            try {
                result = (Bindings) collector.eval(buildMainClosuresFunction(feature.getJs()));
                if (MapUtil.isEmpty(result)) {
                    throw new IllegalStateException(exceptionTips +
                            I18nUtils.getMessage("pctool_riip_ext_rule_no_result") + feature.getId());
                }
                int resultCode = ((Number) result.get("result")).intValue();
                if (resultCode == 0) {
                    continue;
                }
            } catch (Exception e) {
                throw new IllegalStateException(exceptionTips +
                        I18nUtils.getMessage("pctool_riip_ext_rule_code") + feature.getId(), e);
            }
            // The failure message is chosen in order: the script's data.faultRemark, then the
            // feature's own faultRemark, then a generic message plus the feature id.
            Bindings data = (Bindings) result.get("data");
            if (MapUtil.isNotEmpty(data)) {
                String faultRemark = (String) data.get("faultRemark");
                if (CharSeqUtils.isNotBlank(faultRemark)) {
                    throw new IllegalStateException(faultRemark);
                }
            }
            if (CharSeqUtils.isNotBlank(feature.getFaultRemark())) {
                throw new IllegalStateException(feature.getFaultRemark());
            }
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_check_state_failed") + feature.getId());
        }
    }

    private void runSlaveCollect(String hostName) throws Exception {
        // The copy needs a no-arg constructor on the runtime info class. The id gets "_HA"
        // appended, so "42" becomes "42_HA".
        T info = (T) getInfo().getClass().newInstance();
        BeanUtil.copyProperties(getInfo(), info);
        info.setId(this.getId() + "_HA");
        this.slaveTask = new SlaveTask(info, collector, hostName);
        this.slaveTask.setFeatures(this.features);
        this.slaveTask.setAlgorithms(this.algorithms);
        // The "slave" subdirectory matches the paths used by covertCrtLogToXLog and
        // SlaveTask.doLogAnalysis0.
        this.slaveTask.setWorkspace(new File(this.workspace, STR_SLAVE));
        this.inspectPointEventListeners.forEach(this.slaveTask::addInspectPointEventListener);
        this.slaveTask.doLogCollect();
        Exception exception = this.slaveTask.getException();
        // A slave failure is rethrown, so the whole master task fails with it.
        if (exception != null) {
            throw exception;
        }
        if (this.slaveInfo.deviceInfo != null) {
            // Both copies are taken before the links are set, so the master copy has no slaves and
            // the slave copy has no master. Each side therefore holds a copy of the other, not a
            // cyclic reference.
            DeviceInfo masterDi = new DeviceInfo();
            DeviceInfo slaveDi = new DeviceInfo();
            BeanUtil.copyProperties(deviceInfo, masterDi);
            BeanUtil.copyProperties(this.slaveInfo.deviceInfo, slaveDi);
            this.slaveInfo.deviceInfo.setMaster(masterDi);
            this.deviceInfo.setSlaves(Collections.singletonList(slaveDi));
        }

    }

    private int collectCommands(CliLogCollector collector, String hostName, int total) throws Exception {
        int count = 0;
        CRT crt = collector.getCrt();
        // The splitter line marks where command output begins in the raw log.
        collector.writeLog("splitter:!---cmd\r\n");
        // Disables paging and widens the terminal so command output is not split; "terminal no
        // length" at the end restores paging.
        CrtCollectApi.executeWithSingleTag(crt, hostName, "init", "terminal length 0", "terminal width 256");
        CrtCollectApi.executeWithTag(crt, hostName, "show version");
        CrtCollectApi.executeWithTag(crt, hostName, "show clock");
        CrtCollectApi.executeWithTag(crt, hostName, "show version slot");
        CrtCollectApi.executeWithTag(crt, hostName, "show manuinfo");
        executeShowRun(collector, hostName);
        //判断指令是否主备机都执行
        List<CmdFeature.CmdRule> collects = buildSortedCollects(algorithms);
        // Only rules with suitableDevice null or 0 run here. Rules with 1 go to
        // collectBackupCommands, and rules with other values are not collected by this method.
        List<CmdFeature.CmdRule> masterDevice = collects.stream().filter(c -> c.getSuitableDevice() == null || Objects.equals(c.getSuitableDevice(), 0)).collect(Collectors.toList());
        for (CmdFeature.CmdRule rule : masterDevice) {
            if (this.canceled) {
                throw new CancellationException();
            }
            // Static commands are counted so progress still reaches the full collection share.
            if (Objects.equals(rule.getType(), 0) && staticCmds.contains(rule.getCmd())) {
                // 静态命令跳过
                count++;
                continue;
            }
            count = doLogSingleCmdCollect(collector, hostName, total, count, rule);
            // Lets the script layer run any queued interval work between rules; the final call
            // after the loop flushes what remains.
            collector.eval("checkAndRunIntervalQueue();\n");
        }

        collector.eval("finalCheckAndRunIntervalQueue();\n");
        count = collectBackupCommands(collects, collector, count, total);
        CrtCollectApi.executeWithSingleTag(crt, hostName, "collection finished", "!---mark " + LocalDateTime.now(), "terminal no length");
        return count;
    }

    private int collectBackupCommands(List<CmdFeature.CmdRule> collects, CliLogCollector collector, int count, int total) throws Exception {
        // Without slot information there is no backup slot to enter, so the count is returned
        // unchanged.
        if (Objects.isNull(collects) || collects.isEmpty() || Objects.isNull(deviceInfo.getSlots()) || deviceInfo.getSlots().isEmpty()) {
            return count;
        }
        List<CmdFeature.CmdRule> backupCommands = collects.stream().filter(r -> r.getSuitableDevice() != null && Objects.equals(r.getSuitableDevice(), 1)).collect(Collectors.toList());
        if (backupCommands.isEmpty()) {
            return count;
        }

        try {
            // The backup mark is set on the task and, if the common header defines
            // setBackupMark(), in the script too. The finally block undoes both.
            this.setBackupMark(true);
            if (CollectJSHeaders.getCommonHeader().contains("setBackupMark()")) {
                collector.eval("setBackupMark();\n");
            }
            logger.info("backupCollects cmd size {}", backupCommands.size());

            //进入备份设备方式一：session
            List<DeviceInfo.Slot> backups = deviceInfo.getSlots().stream().filter(h -> h.getMark() != null && h.getMark().equals("backup")).collect(Collectors.toList());
            if (Objects.isNull(backups) || backups.isEmpty()) {
                return count;
            }
            // Only the first slot marked "backup" is used. A location such as "Slot-1/2" or "Slot
            // 1/2" yields vid "1" and mid "2", giving "session device 1 slot 2".
            String location = backups.get(0).getLocation();
            Pattern pattern = Pattern.compile("Slot(?:-|\\s+)([a-zA-Z0-9]+)/([a-zA-Z0-9]+)");
            Matcher matcher = pattern.matcher(location);
            if (!matcher.find()) {
                logger.info("from {} get backup relation failed ", location);
                return count;
            }
            String vid = matcher.group(1);
            String mid = matcher.group(2);
            //进入备份设备
            String cmd = CharSequenceUtil.format("session device {} slot {}", vid, mid);
            CRT crt = collector.getCrt();
            // Waits up to 10 for any of these prompts, covering a login request, a confirmation
            // question or an already-open prompt.
            CrtCollectApi.execute(crt, cmd, 10, "name:", "word:", ">", "#", "Y/N", "change the password(yes/no)");
            // Enabled only while on the backup slot; the finally block switches it off again.
            crt.setEnableAutoSendBSWhenMore(true);
            //uri登录认证的用户名密码
            CrtUtils.backupLogin(crt, new User(uri), "\r\n");

            // The standby's name is not known, so a bare "#" serves as the prompt.
            String hostName = "#";
            String firstLine = CrtCollectApi.readString(crt, "\r\n", 10, "#");
            String secondLine = CrtCollectApi.readString(crt, "\r\n", 10, "#");
            // Login counts as successful only if one of the next two lines ends with STANDBY;
            // otherwise no backup command runs.
            if (!firstLine.endsWith(standbyMarker) && !secondLine.endsWith(standbyMarker)) {
                logger.info("无法获取STANDBY,备机登录不成功，不进行采集");
            } else {
                logger.info("backup device login success");
                for (CmdFeature.CmdRule rule : backupCommands) {
                    if (this.canceled) {
                        throw new CancellationException();
                    }
                    count = doLogSingleCmdCollect(collector, hostName, total, count, rule);
                    collector.eval("checkAndRunIntervalQueue();\n");
                }
                collector.eval("finalCheckAndRunIntervalQueue();\n");
                //退出session
                CrtCollectApi.execute(crt, "\r\n", hostName, 10);
                CrtCollectApi.execute(crt, "\r\n", hostName, 10);
                CrtCollectApi.execute(crt, "exit", hostName, 10);
                String tmp = CrtCollectApi.readString(crt, "\r\n", 10, "#");
                if (tmp.contains(standbyMarker)) {
                    CrtCollectApi.execute(crt, "exit", hostName, 10);
                }
            }
        } catch (Exception e) {
            // Backup failures are only logged; because the finally block returns count, no
            // exception from this method reaches collectCommands.
            logger.error("backup device collect exception:{}", e.getMessage(), e);
        } finally {
            collector.getCrt().setEnableAutoSendBSWhenMore(false);
            this.setBackupMark(false);
            if (CollectJSHeaders.getCommonHeader().contains("backBackupMark()")) {
                collector.eval("backBackupMark();\n");
            }
            return count;
        }
    }


    @Override
    protected int doLogSingleCmdCollect(CliLogCollector collector, String hostName, int total, int count, CmdFeature.CmdRule rule) throws Exception {
        long t0 = System.currentTimeMillis();
        long cost = 0;
        try {
            this.fireBeginCollectItem(rule);
            // Type null or 2 and above is rejected. Type 0 runs as a static algorithm, and any
            // other type below 2 runs as a script closure.
            if (rule.getType() == null || rule.getType() >= 2) {
                throw new InvalidParameterException(I18nUtils.getMessage("pctool_riip_ext_crt_un_support_other_algorithm") + rule.getId());
            }
            try {
                if (rule.getType() == 0) {
                    executeStaticAlgorithm(collector, hostName, rule);
                } else {
                    collector.eval(buildClosuresFunction(rule.getCmd()));
                }
            } finally {
                // cleanMode runs even when the rule fails, so the next rule starts from the plain
                // prompt.
                cleanMode(hostName, collector.getCrt());
            }
            // The count advances on both success and failure. For example, total 20, ratio 80 and
            // count reaching 5 gives round(5 * 80 / 20) = 20%.
            int rem = ++count;
            this.setProgress((int) Math.round(rem * collectProgressRatio / total));
            cost = System.currentTimeMillis() - t0;
            this.fireEndCollectItem(rule, System.currentTimeMillis() - t0, null);

        } catch (Exception e) {
            int rem = ++count;
            this.setProgress((int) Math.round(rem * collectProgressRatio / total));
            cost = System.currentTimeMillis() - t0;
            this.fireEndCollectItem(rule, System.currentTimeMillis() - t0, e);
            // Cancellation passes through unchanged. Every other failure is wrapped with the rule
            // id and aborts the calling loop.
            if (e instanceof CancellationException) {
                throw e;
            }
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_collect_failed_cmd_id") + rule.getId(), e);
        } finally {
            logger.info("[rssp cli online task] exec collect cmd finished, collect cmd id: {}, time: {}ms", rule.getId(), cost);
        }
        return count;
    }

    @Override
    protected void covertCrtLogToXLog() throws IOException {
        final String temp = ".temp";
        // Optional supplier of extra data embedded in the XLog; without one an empty map is used.
        final Function getter = this.extendDataGetter;
        Map extendData = Collections.emptyMap();
        if (getter != null) {
            extendData = (Map) getter.apply(this);
        }
        FileUtil.mkParentDirs(logFile.getParent());
        final Path file = logFile.toPath();
        final Path dir = workspace.toPath();
        // The raw log is split at the line that exactly equals the slave's UUID marker. Lines
        // before it go to the first temp file, lines after it to the second, and the marker itself
        // is dropped. If the marker never appears, everything stays in the master part.
        if (slaveInfo != null) {
            final Path firstTemp = Files.createTempFile(dir, "xlog-", temp);
            final Path secondTemp = Files.createTempFile(dir, "xlog-", temp);
            final Path firstOut = Paths.get(this.workspace.getPath(), "collect-original.bin");
            final Path secondOut = Paths.get(this.workspace.getPath(), STR_SLAVE, "collect.bin");
            Files.createDirectories(dir);
            Files.createDirectories(secondOut.getParent());
            try (BufferedReader br = FileUtil.getReader(logFile, StandardCharsets.UTF_8)) {
                try (BufferedWriter fw1 = Files.newBufferedWriter(firstTemp, StandardCharsets.UTF_8)) {
                    try (BufferedWriter fw2 = Files.newBufferedWriter(secondTemp, StandardCharsets.UTF_8)) {
                        boolean firstPart = true;
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (this.slaveInfo.splitMask.equals(line)) {
                                firstPart = false;
                                continue;
                            }
                            if (firstPart) {
                                // Every line is rewritten with CRLF, whatever ending it had
                                // before.
                                fw1.append(line).append("\r\n");
                            } else {
                                fw2.append(line).append("\r\n");
                            }
                        }
                    }
                }
            }
            LogMapFactory.covertCrtLogToXLog(firstTemp.toFile(), StandardCharsets.UTF_8, firstOut.toFile(), this.invertFileByte, extendData);
            Files.delete(firstTemp);
            // The master XLog replaces the raw log at logFile's path, so later analysis loads the
            // converted master part.
            Files.delete(file);
            Files.move(firstOut, file);
            // The slave part becomes an XLog under the workspace's "slave" directory.
            LogMapFactory.covertCrtLogToXLog(secondTemp.toFile(), StandardCharsets.UTF_8, secondOut.toFile(), this.invertFileByte, extendData);
            Files.delete(secondTemp);
        } else {
            super.covertCrtLogToXLog();
        }
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        if (!logFile.exists() || logFile.length() == 0) {
            // A missing or empty log fails, with a message that depends on whether any collection
            // took place.
            throw new IOException(hasCollection() ? I18nUtils.getMessage("pctool_riip_ext_collect_failed") : I18nUtils.getMessage("pctool_riip_ext_log_not_exist"));
        }
        // 日志分析
        try {
            if (this.slaveInfo != null) {
                this.slaveTask.addProgressChangeListener((task, i) -> {
                    // Maps the slave's 0–100 analysis progress into the first half of the range
                    // left after collection. With ratio 40, slave progress 100 gives 100 * 60 / 2
                    // + 40 = 70.
                    this.setProgress((int) (i * (100 - collectProgressRatio) / 2 + collectProgressRatio));
                });
                this.slaveTask.doLogAnalysis();
                try (final LogMap logMap = LogMapFactory.loadMap(logFile)) {
                    doLogMapAnalysis(logMap);
                }
            } else {
                try (final LogMap logMap = LogMapFactory.loadMap(logFile)) {
                    doLogMapAnalysis(logMap);
                }
            }
        } finally {
            // Inspector bindings are cleared even when analysis fails.
            clearInspectorSpacialBindings();
        }
    }

    @Override
    public void resetState() throws IOException {
        // HA state and the progress share are restored before the base reset, so a rerun starts as
        // a single-device collection.
        slaveInfo = null;
        slaveTask = null;
        collectProgressRatio = 80;
        super.resetState();
    }

    /**
     * 检测是否启用高可用模式
     *
     * @param crt
     * @param hostName
     * @throws RiipSendException
     * @throws RiipReceiveException
     */
    private void detectHaMode(CRT crt, String hostName) throws RiipSendException, RiipReceiveException {
        String softwareVersion = deviceInfo.getSoftwareVersion();
        // HA detection runs only on these two software versions. A null version skips the
        // detection.
        if (softwareVersion == null || !(softwareVersion.contains("RGOS 10.4(3b98)") || softwareVersion.contains("RGOS 10.4(3b142)"))) {
            return;
        }
        // Reads the "show ha topo" output; blank output means HA mode is not assumed.
        String version = CrtCollectApi.readString(crt, "show ha topo", hostName, 10);
        if (CharSeqUtils.isBlank(version)) {
            return;
        }
        if (!version.contains("HA Enable") || !version.contains("Dual-active")) {
            return;
        }
        // The trailing spaces keep ids such as "dev_id:10" from matching "dev_id:1 ".
        if (version.contains("dev_id:1 ") && version.contains("dev_id:2 ")) {
            //高可用模式
            Matcher matcher = REG_HA_MASTER.matcher(version);
            if (!matcher.find()) {
                return;
            }
            // The slave is the other device: "Master:1 " gives slave index 2, and "Master:2 "
            // gives 1.
            int masterId = Integer.parseInt(matcher.group(1));
            SlaveInfo slaveInfo = new SlaveInfo();
            slaveInfo.setIndex(masterId == 1 ? 2 : 1);
            this.slaveInfo = slaveInfo;
            // Master collection now fills 0–40%, leaving room for the slave's part.
            this.collectProgressRatio = 40;
        }

    }

    public SlaveInfo getSlaveInfo() {
        return slaveInfo;
    }

    public CliOnlineTask<T> getSlaveTask() {
        return slaveTask;
    }

    public List<CmdFeature> getStateCheckFeatures() {
        return stateCheckFeatures;
    }

    public void setStateCheckFeatures(List<CmdFeature> stateCheckFeatures) {
        this.stateCheckFeatures = stateCheckFeatures;
    }


    /**
     * index is the session number SlaveTask enters, splitMask is the UUID line separating slave
     * output in the log, and deviceInfo is filled from the slave's "show version".
     */
    public static class SlaveInfo {
        private int index;
        private String splitMask;
        private DeviceInfo deviceInfo;

        public int getIndex() {
            return index;
        }

        public String getSplitMask() {
            return splitMask;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setSplitMask(String splitMask) {
            this.splitMask = splitMask;
        }

        public void setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }
    }

    /**
     * A non-static inner class, so it reads the outer task's slaveInfo, uri, workspace, logFile
     * and collectProgressRatio. It has no connection of its own and works on the master's live
     * session.
     */
    private class SlaveTask<S extends BaseTaskInfo> extends CliOnlineTask<S> {

        private final String hostName;

        private SlaveTask(S info, CliLogCollector collector, String hostName) {
            // No agent URI or log file, and test mode on; all output is written through the
            // master's collector into the master log.
            super(info, RsspCliOnlineTask.this.uri, null, null, true);
            // The master's device name, used to name the slave DeviceInfo.
            this.hostName = hostName;
            this.collector = collector;
        }

        @Override
        protected void doLogCollect0() throws Exception {
            CliLogCollector collector = this.collector;
            CRT crt = collector.getCrt();
            // Skips connect and login, since the master session is already open and on the master
            // prompt.
            collectSlaveCommands(collector, crt, countCollects(), countCollects());
        }

        private void checkSessionEntered(String ret) throws IOException {
            // Entry needs the session-control banner (case-insensitive); any response line
            // containing "failed" is raised as the error message.
            if (!CharSequenceUtil.containsIgnoreCase(ret, "Enter session control mode")) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_enter_backup_failed"));
            }
            for (String s : ret.split("[\r\n]+")) {
                if (s.contains("failed")) {
                    throw new IOException(s);
                }
            }
        }

        private int collectSlaveCommands(CliLogCollector collector, CRT crt, int total, int count) throws Exception {
            String hostName = RsspCliOnlineTask.STR_HA_SLAVE + "#";
            // Waits up to 10 for "exit", "#" or ">" after asking for the slave session by index.
            String ret = CrtCollectApi.readString(crt, "session " + slaveInfo.index, 10, "exit", "#", ">");
            checkSessionEntered(ret);
            //横向模块，禁用掉prompt的模式
            escapeLcPrompt(crt);

            // 登录到mater的备机
            loginSlave(crt);

            //mock crt主机名称
            Bindings bindings = collector.getBindings();
            if (bindings != null) {
                // Script rules now wait for the "[SLAVE]#" prompt instead of the master's.
                bindings.put("hostName", RsspCliOnlineTask.STR_HA_SLAVE + "#");
            }

            // A random UUID is used as the split line so it does not clash with device output;
            // covertCrtLogToXLog splits on it.
            String mask = UUID.randomUUID().toString();
            slaveInfo.setSplitMask(mask);
            collector.writeLog("\r\n" + mask + "\r\n");

            collector.writeLog("splitter:!---cmd\r\n");
            CrtCollectApi.executeWithSingleTag(crt, hostName, "init", "terminal length 0", "terminal width 256");

            String version = CrtCollectApi.readingWithTag(crt, hostName, "show version");
            //获取备机的设备序列号
            DeviceInfo deviceInfo = CrtUtils.getDeviceInfo(version);
            deviceInfo.setSlots(CrtUtils.getShowVersionSlots(version, deviceInfo.getSerialNumber(), deviceInfo.getSoftwareVersion()));
            deviceInfo.setName(this.hostName + RsspCliOnlineTask.STR_HA_SLAVE);
            this.deviceInfo = deviceInfo;
            //主机保存备机主机信息
            slaveInfo.deviceInfo = deviceInfo;
            CrtCollectApi.executeWithTag(crt, hostName, "show clock");
            CrtCollectApi.executeWithTag(crt, hostName, "show version slot");
            CrtCollectApi.executeWithTag(crt, hostName, "show manuinfo");
            executeShowRun(collector, hostName);
            List<CmdFeature.CmdRule> collects = buildSortedCollects(this.algorithms);
            // Every rule runs here, whatever its suitableDevice value; static type-0 commands are
            // still skipped but counted.
            for (CmdFeature.CmdRule rule : collects) {
                if (this.canceled) {
                    throw new CancellationException();
                }
                if (Objects.equals(rule.getType(), 0) && RsspCliOnlineTask.staticCmds.contains(rule.getCmd())) {
                    // 静态命令跳过
                    count++;
                    continue;
                }
                count = doLogSingleCmdCollect(collector, hostName, total, count, rule);
                collector.eval("checkAndRunIntervalQueue();\n");
            }
            collector.eval("finalCheckAndRunIntervalQueue();\n");
            CrtCollectApi.executeWithSingleTag(crt, hostName, "collection finished", "!---mark " + LocalDateTime.now(), "terminal no length");
            // Sends Ctrl+E, then waits up to 10 for a "#" or ">" prompt before control returns to
            // the master task.
            crt.screen.Send(CrtKeyUtils.ctrlStr('E'));
            crt.screen.WaitForStrings(new Object[]{"#", ">", 10});
            return count;
        }


        private void loginSlave(CRT crt) throws IOException {
            // Tries the login driver with CRLF first, then with a bare CR, and fails only when
            // both attempts fail.
            final String codes = "telnet";
            if (!CrtUtils.login(codes, crt, new User(RsspCliOnlineTask.this.uri), "\r\n")) {
                if (!CrtUtils.login(codes, crt, new User(RsspCliOnlineTask.this.uri), "\r")) {
                    throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_use_login_driver_failed"));
                }
            }
        }

        /**
         * 横向模块进入session时，若提示符为[LC...]，发送Ctrl+X退出该模式
         *
         * @param crt
         * @throws IOException
         */
        private void escapeLcPrompt(CRT crt) throws IOException {
            Pattern promptPattern = Pattern.compile("\\[LC[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
            crt.screen.send("\r");
            String ret = crt.screen.readString(new Object[]{"#", ">", 5});
            if (!promptPattern.matcher(ret).find()) {
                return;
            }
            // If the prompt still matches after Ctrl+X, session entry is treated as failed.
            crt.screen.send(CrtKeyUtils.ctrlStr('X'));
            ret = crt.screen.readString(new Object[]{"#", ">", 10});
            if (promptPattern.matcher(ret).find()) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_enter_backup_failed"));
            }
        }

        @Override
        protected int doLogSingleCmdCollect(CliLogCollector collector, String hostName, int total, int count, CmdFeature.CmdRule rule) throws Exception {
            long t0 = System.currentTimeMillis();
            try {
                this.fireBeginCollectItem(rule);
                if (rule.getType() == null || rule.getType() >= 2) {
                    throw new InvalidParameterException(I18nUtils.getMessage("pctool_riip_ext_crt_un_support_other_algorithm") + rule.getId());
                }
                try {
                    if (rule.getType() == 0) {
                        super.executeStaticAlgorithm(collector, hostName, rule);
                    } else {
                        collector.eval(buildClosuresFunction(rule.getCmd()));
                    }
                } finally {
                    super.cleanMode(hostName, collector.getCrt());
                }
                int rem = ++count;
                // Progress is reported on the outer task, using the outer collection share.
                RsspCliOnlineTask.this.setProgress((int) Math.round(rem * RsspCliOnlineTask.this.collectProgressRatio / total));
                this.fireEndCollectItem(rule, System.currentTimeMillis() - t0, null);
            } catch (Exception e) {
                int rem = ++count;
                RsspCliOnlineTask.this.setProgress((int) Math.round(rem * RsspCliOnlineTask.this.collectProgressRatio / total));
                this.fireEndCollectItem(rule, System.currentTimeMillis() - t0, e);
                // Unlike the master version, failures are rethrown without wrapping;
                // runSlaveCollect then rethrows them from the master task.
                throw e;
            }
            return count;
        }

        @Override
        protected void doLogAnalysis0() throws IOException {
            // Loads the slave XLog from the workspace's "slave" directory, under the same file
            // name as the master log.
            final File dir = new File(RsspCliOnlineTask.this.workspace, RsspCliOnlineTask.STR_SLAVE);
            final File logFile = new File(dir, RsspCliOnlineTask.this.logFile.getName());
            try (final LogMap logMap = LogMapFactory.loadMap(logFile)) {
                doLogMapAnalysis(logMap);
            }
        }
    }
}
