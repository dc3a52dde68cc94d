/*
 * Drives one device through a batch-opening run over a CLI session. It connects, sets the default
 * password if the device asks for one, logs in, and reads the device info. It then picks a config
 * file through the execute service and sends that file's commands one at a time, checking each
 * reply against known error texts. Lines leaving the simulated screen are copied into a
 * timestamped temp file and a plain temp file, and two UUID separator lines split the capture into
 * the before-config show run, the configuration, and the after-config show run. A session failure
 * is held back until the result files are built, unless a capture file is empty.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.DefaultScreen;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.domain.CrtCollectApi;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SimpleScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskMatchType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningConfigExecuteService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.RuntimeIoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量开局的登录采集任务
 *
 */
public class BatchConfigOpeningCmdTask extends CliOnlineTask<BatchConfigTaskInfoDto> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningCmdTask.class);

    /**
     * Prefix for messages thrown by the status-code checkCommandFailed; the private overload uses
     * the same NLS key with the failing command placed in front.
     */
    private static final String MSG_CMS_EXEC_EXCEPTION = BatchConfigNLSMessage.batch_config_command_execution_exception;

    /**
     * 命令执行失败的提示字符串
     */
    private static final String[] ERROR_TEXTS = {"% Incomplete command.",
            "% Invalid input detected at '^' marker.", "% Unknown command.",
            "% Unrecognized host or address"};

    /**
     * 设置默认密码失败的提示字符串
     */
    public static final String[] DP_ERROR_TEXTS = {"Set the password failed!",
            "Error: The password must contain at least 8 characters",
            "The password must contain at least three of the following four types of characters: "
                    + "uppercase letters, lowercase letters, symbols and numbers"};



    /**
     * 每个命令的间隔毫秒数
     */
    private long intervalMills = 0;
    /**
     * 是否自动保存
     */
    private boolean autoWrite;

    private CefWindow cefWindow;

    /**
     * 配置文件数据列表
     */
    private List<BatchConfigOpeningConfigFileDto> configFileInfoDtos;
    /**
     * 配置文件数据
     */
    private BatchConfigOpeningConfigFileDto configFileInfoDto;
    /**
     * 配置命令列表
     */
    private List<String> commands;
    /**
     * 执行开局的服务类
     */
    private BatchConfigOpeningConfigExecuteService executeService;
    /**
     * 任务配置信息
     */
    private BatchConfigOpeningTaskDto taskDto;


    /**
     * The service and task DTO are used without null checks during collection and matching, so
     * both must be non-null.
     */
    public BatchConfigOpeningCmdTask(BatchConfigTaskInfoDto info, URI uri,
                                     BatchConfigOpeningConfigExecuteService executeService,
                                     BatchConfigOpeningTaskDto taskDto) {
        super(info, uri, null, null, false);
        this.executeService = executeService;
        this.taskDto = taskDto;
    }



    /**
     * 匹配本设备待执行的配置文件
     *
     * @return 配置文件数据
     */
    public BatchConfigOpeningConfigFileDto initCommandsAnDir() {
        // A file already chosen by an earlier call or passed to setConfigFileInfoDto is reused, so
        // matching runs only once per task instance.
        if (Objects.nonNull(configFileInfoDto)) {
            return configFileInfoDto;
        }
        // The list order decides the BY_ORDER result, because the loop returns the first
        // unexecuted entry it reaches.
        List<BatchConfigOpeningConfigFileDto> fileInfoDtos = executeService.listConfigFileInfoByTaskId(taskDto.getId(), false);
        if (taskDto.getMatchMethod().equals(TaskMatchType.BY_ORDER.getText())) {
            for (BatchConfigOpeningConfigFileDto fileInfoDto : fileInfoDtos) {
                // For example, with entries executed, not executed, not executed, the second entry
                // is returned; if every entry is executed, control falls through to the generic
                // no-match exception at the end.
                if (fileInfoDto.getIsExecuted().equals(Boolean.FALSE)) {
                    return fileInfoDto;
                }
            }
        } else if (taskDto.getMatchMethod().equals(TaskMatchType.BY_SN.getText())) {
            // deviceInfo is only set after login in doLogCollectImpl, so BY_SN matching must not
            // run before that.
            String serialNumber = this.deviceInfo.getSerialNumber();
            for (BatchConfigOpeningConfigFileDto fileInfoDto : fileInfoDtos) {
                // The file name must equal the serial number exactly; an already executed file
                // with the right name is skipped like a mismatch.
                if (fileInfoDto.getFileName().equals(serialNumber) &&
                        fileInfoDto.getIsExecuted().equals(Boolean.FALSE)) {
                    return fileInfoDto;
                }
            }
            // BY_SN gets its own serial-number failure message instead of the generic one.
            throw new BusinessException(BatchConfigNLSMessage.batch_config_serial_number_match_failed);
        }
        // Reached when the match method is neither BY_ORDER nor BY_SN, or when BY_ORDER finds no
        // unexecuted file.
        throw new BusinessException(BatchConfigNLSMessage.batch_config_no_matching_config_files);
    }

    @Override
    public void setWorkspace(File workspace) {
        super.setWorkspace(workspace);
        // The collector created in doLogCollectImpl writes to this file, so the workspace must be
        // set before collection starts.
        this.logFile = new File(workspace, "origin-collect.txt");
    }

    /**
     * 执行日志采集
     *
     * @throws Exception 采集过程中的异常
     */
    @Override
    protected void doLogCollect0() throws Exception {
        // A cancelled task skips collection and creates no workspace or files.
        if (canceled) {
            return;
        }
        // The workspace must exist because doLogCollectImpl creates its temp files directly inside
        // it.
        FileUtil.mkdir(workspace);
        doLogCollectImpl();
    }


    /**
     * 构建等待的字符串
     *
     * @param hostname 主机名
     * @return 等待的字符串数组
     */
    protected String[] buildWaitStrings(String hostname) {
        List<String> waitStrings = new ArrayList<>();
        waitStrings.addAll(Arrays.asList(ERROR_TEXTS));
        // The ERROR_TEXTS come first, so 1-based match indexes 1 to 4 are error texts; for
        // hostname "SW1", index 5 is "SW1>" and index 6 is "SW1#".
        waitStrings.addAll(Arrays.asList(hostname + ">", hostname + "#", "~ #", ")#", "]#", "sdk>", "yes/no", "y/n", "]:"));
        return waitStrings.toArray(new String[0]);
    }

    /**
     * 检查命令执行是否失败
     * 匹配到错误字符串或屏幕内容包含错误字符串时抛出异常
     *
     * @param screenSimulate 模拟文本屏幕
     * @param waitStrings    等待的字符串
     * @param res            状态码
     */
    protected void checkCommandFailed(ScreenSimulate screenSimulate, String[] waitStrings, int res) {
        // Relies on the array coming from buildWaitStrings: res 2 maps to waitStrings[1], "%
        // Invalid input detected at '^' marker.", while 0 or any index above 4 passes this check.
        if (res > 0 && res <= ERROR_TEXTS.length) {
            throw new IllegalStateException(MSG_CMS_EXEC_EXCEPTION + waitStrings[res - 1]);
        }

        // The screen is also scanned because an error text can appear without being the matched
        // string, for example when a prompt was matched instead.
        String content = screenSimulate.toString();
        for (int i = 0; i < ERROR_TEXTS.length; i++) {
            if (content.contains(waitStrings[i])) {
                throw new IllegalStateException(MSG_CMS_EXEC_EXCEPTION + waitStrings[i]);
            }
        }
    }

    /**
     * 检查默认密码设置是否失败
     *
     * @param res 状态码
     */
    protected void checkDefaultPwdSetFailed(int res) {
        // Indexes 1 to 3 map to DP_ERROR_TEXTS; 0 or any larger index is not treated as a failure
        // here.
        if (res > 0 && res <= DP_ERROR_TEXTS.length) {
            throw new IllegalStateException(BatchConfigNLSMessage.batch_config_default_password_set_failed + DP_ERROR_TEXTS[res - 1]);
        }
    }

    /**
     * 执行日志收集
     */
    protected void doLogCollectImpl() throws Exception {

        // Holds the first session failure so the capture files can still be built before it is
        // rethrown.
        Exception exception = null;

        String uuid = UUID.randomUUID().toString();
        // The CRLFs on both sides put the UUID on its own line, so the split readers can find it
        // with an exact equals.
        String uuidLine = "\r\n" + uuid + "\r\n";

        // Temp files are created in the workspace, which lets the later moves stay within one
        // directory.
        File timestampFile = File.createTempFile("timestamp", ".log", workspace);
        File trimFile = File.createTempFile("trim", ".log", workspace);

        try (Writer timestampWriter = Files.newBufferedWriter(timestampFile.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedWriter trimWriter = Files.newBufferedWriter(trimFile.toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        ) {

            // All command checks read this screen, and its popped lines feed the two temp files.
            ScreenSimulate screenSimulate = new SynchronizedScreenSimulate(new SimpleScreenSimulate(256, 160, "ANSI"));

            try (CliLogCollector logCollector = new CliLogCollector(uri, agentUri, this.logFile, false)) {
                // Exposes the live collector while the session runs; the finally block clears it
                // again.
                this.collector = logCollector;
                logCollector.setConsole(getConsole());

                this.executeService.refreshProgressState(BatchConfigNLSMessage.batch_config_connecting_device);
                logCollector.connect();

                logCollector.setScreenSimulate(screenSimulate);
                CRT crt = logCollector.getCrt();
                // 设置密码,防止密码未设置到设备，导致登录失败
                setDefaultPassword(crt);
                // Runs after setDefaultPassword, so a password prompt is answered before the
                // common header and login.
                logCollector.eval(RiipJSHeaders.getCommonHeader());
                // A false result ends the session with a login exception, which is then captured
                // by the catch below.
                boolean serial = CrtUtils.login("serial", crt, new User(this.uri));
                if (!serial) {
                    throw new RiipLoginException(BatchConfigNLSMessage.batch_config_login_failed);
                }
                // The serial number from this call is used both for the already-executed check and
                // for BY_SN matching.
                this.deviceInfo = CrtUtils.getDeviceInfo(crt);
                // 设备已经执行开局任务则跳过
                if (executeService.hasExecuted(deviceInfo.getSerialNumber(), taskDto.getId())) {
                    // A device already recorded for this task aborts with this exception, and no
                    // commands are sent.
                    throw new BusinessException(BatchConfigNLSMessage.batch_config_device_already_configured);
                }
                // Sends a show command before matching; any failure here is only logged.
                getDeviceIp(crt);
                // 匹配配置文件
                this.configFileInfoDto = this.initCommandsAnDir();
                // Marks the chosen file as executing before any configuration command is sent.
                this.executeService.updateConfigFileInfo(configFileInfoDto, deviceInfo, TaskBundleState.EXECUTING, "", Boolean.FALSE);
                String configText = "";
                // With no file path, configText stays empty, and the split yields a single empty
                // string.
                if (this.configFileInfoDto.getFilePath() != null) {
                    File file = new File(this.configFileInfoDto.getFilePath());
                    configText = CrtUtils.readAll(file);
                }
                // Lines split on "\n" keep any trailing "\r"; the loop trims each command before
                // sending, but command.txt keeps the raw lines.
                this.setCommands(Arrays.asList(configText.split("\n")));
                if (CollUtil.isEmpty(commands)) {
                    return;
                }
                // 写入配置命令文件
                this.writeCommandToFile();
                // Progress moves to configuring only after the command file is written.
                this.executeService.refreshProgressState(BatchConfigNLSMessage.batch_config_device_connected_configuring);
                // 获取设备主机名
                String hostname = Optional.ofNullable(this.deviceInfo).map(DeviceInfo::getName).orElse("");
                // 是否处于配置模式
                boolean confFlag = hostname.endsWith("(config)");
                // For example, a name "SW1(config)" gives the hostname "SW1", and "end" is sent so
                // the device leaves configuration mode.
                if (confFlag) {
                    hostname = hostname.substring(0, hostname.lastIndexOf("(config)"));
                }
                // Built after the "(config)" suffix is removed, so the prompts match the plain
                // hostname.
                String[] waitStrings = buildWaitStrings(hostname);
                // 确保进入正确提示符
                CrtCollectApi.execute(crt, "", 30, hostname + ">", hostname + "#");


                if (confFlag) {
                    // 如果在配置模式，执行end退出
                    checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "end", 5, waitStrings));
                }


                // 禁止分页
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "terminal length 0", 5, waitStrings));
                // 设置终端宽度
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "terminal width 256", 5, waitStrings));

                // 清屏
                screenSimulate.clear();

                // resume 日志写入
                logCollector.resumeLogWriting();

                // Gives the 21-character prefix "[yyyy-MM-dd HH:mm:ss]" that
                // buildTimestampCollectLog checks for.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                // 监听屏幕输出，保存到文件
                screenSimulate.addPopLineEventListener((screen, charSequence) -> {
                    // The time is taken when a line leaves the screen, not when the device printed
                    // it.
                    LocalDateTime now = LocalDateTime.now();
                    String format = now.format(dateTimeFormatter);
                    try {
                        // The separator line is written without a timestamp so that the split
                        // readers can still match it exactly.
                        if (!uuid.contentEquals(charSequence)) {
                            timestampWriter.append('[').append(format).append(']').append(charSequence).append("\r\n");
                        } else {
                            timestampWriter.append(charSequence).append("\r\n");
                        }
                        // The trim file gets every line without a prefix, so it can be split by
                        // equals on the UUID.
                        trimWriter.append(charSequence).append("\r\n");
                    } catch (IOException ioException) {
                        // The listener cannot throw a checked IOException, so the error is wrapped
                        // as unchecked.
                        throw new RuntimeIoException(ioException);
                    }
                });

                // 确保进入正确提示符
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "", 60, waitStrings));
                // This show run lands before the first separator and becomes
                // collect-result-prev.txt.
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "show run", 60, waitStrings));


                // The first separator goes to both the raw log and the screen stream, marking
                // where the configuration output starts.
                logCollector.writeLog(uuidLine);
                screenSimulate.append(uuidLine);


                // 确保进入正确提示符
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "", 60, waitStrings));
                // Set only when the last line is "write", so the save runs once, after all other
                // commands.
                boolean hasLastWriteCommand = false;
                for (int i = 0, size = commands.size(); i < size; i++) {
                    String command = commands.get(i);
                    // 判断是否是待执行的最后一条命令write
                    String trim = command.trim();
                    // These two lines are skipped because the same settings were already sent
                    // during setup.
                    if (!"terminal length 0".equals(trim) && !"terminal width 256".equals(trim)) {
                        // For example, with ["interface x", "write"] and size 2, index 1 is the
                        // last line and is deferred; a "write" earlier in the list is sent
                        // normally.
                        if (i == size - 1 && "write".equals(trim)) {
                            // 如果最后一条命令是保存，则先执行其他命令，再保存
                            hasLastWriteCommand = true;
                        } else {
                            // 执行命令
                            checkCommandFailed(screenSimulate, waitStrings, crt, trim);
                            // intervalMills of 0 or less sends commands back to back.
                            if (intervalMills > 0) {
                                crt.sleep(intervalMills);
                            }
                        }
                    }
                }
                // autoWrite saves even when the file has no trailing write, and a trailing write
                // together with autoWrite still saves only once.
                if (hasLastWriteCommand || this.autoWrite) {
                    // 执行保存命令
                    String readString = CrtCollectApi.readString(crt, "write", 60, true, "[OK]", "[Fail]");
                    // The match index 2 is "[Fail]", the second wait string; "[OK]" or no match
                    // goes on to the prompt wait.
                    if (((DefaultScreen) crt.screen).MatchIndex == 2) {
                        LOGGER.error(BatchConfigNLSMessage.batch_config_save_failed, readString);
                        throw new IllegalStateException(BatchConfigNLSMessage.batch_config_save_failed_check);
                    }
                    //等待执行完毕
                    CrtCollectApi.execute(crt, "", 5, hostname + ">", hostname + "#");
                }

                // 配置后重新获取设备信息
                this.deviceInfo = CrtUtils.getDeviceInfo(crt);
                // Device info and IP are read again so they reflect the device after
                // configuration.
                getDeviceIp(crt);

                // The second separator closes the configuration section; what follows becomes
                // collect-result-next.txt.
                logCollector.writeLog(uuidLine);
                screenSimulate.append(uuidLine);


                // 确保进入正确提示符
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "", 60, waitStrings));
                // This after-config show run is what fills collect-result-next.txt.
                checkCommandFailed(screenSimulate, waitStrings, CrtCollectApi.execute(crt, "show run", 60, waitStrings));

                // Pauses two seconds before clearing the screen, the same steps the catch block
                // takes on failure.
                crt.sleep(2000);
                screenSimulate.clear();

            } catch (Exception e) {
                // 记录异常，生成采集文件后再抛出
                ThreadUtils.sleep(2000);
                // The collector is already closed here, since try-with-resources closes it before
                // the catch runs.
                screenSimulate.clear();
                // Any failure, including the already-configured and no-match exceptions, is held
                // here instead of being thrown at once.
                exception = e;
            } finally {
                // Runs on both success and failure, so no closed collector stays reachable through
                // the field.
                this.collector = null;
            }
        }
        // 采集文件为空且有异常时直接抛出
        if (timestampFile.length() == 0 || trimFile.length() == 0) {
            // Both writers are closed by this point, so the lengths include all buffered output;
            // with an empty file and no exception, the method goes on to the moves.
            if (exception != null) {
                throw exception;
            }
        }

        // Overwrites results from an earlier run in the same workspace.
        FileUtil.move(timestampFile, new File(workspace, "origin-collect-timestamp.txt"), true);
        FileUtil.move(trimFile, new File(workspace, "origin-collect-trim.txt"), true);

        try {
            buildCollectLog(uuid);
            buildTimestampCollectLog(uuid);
        } catch (Exception e) {
            // When building the results fails, the session exception wins over the file error.
            if (exception != null) {
                throw exception;
            } else
                throw e;
        }
        // Reached after the result files are built, so a failed run still leaves its split capture
        // behind.
        if (exception != null) {
            throw exception;
        }
        // Progress is reported as configured only when no exception was held or thrown.
        this.executeService.refreshProgressState(BatchConfigNLSMessage.batch_config_device_already_configured);
    }

    /**
     * 发送命令，并检查是否执行成功
     *
     * @param screenSimulate 屏幕模拟器
     * @param waitStrings    需要等待的提示字符串
     * @param crt            CRT
     * @param command        命令
     * @throws RiipSendException    发送异常
     * @throws RiipReceiveException 接收异常
     */
    private void checkCommandFailed(ScreenSimulate screenSimulate, String[] waitStrings, CRT crt, String command) throws RiipSendException, RiipReceiveException {
        // The wait strings must come from buildWaitStrings, because indexes 1 to 4 are read as
        // error texts.
        int res = CrtCollectApi.execute(crt, command, 60, waitStrings);
        // Same check as the public overload, but the message starts with the command, for example
        // "interface x " followed by the prefix and the matched error text.
        if (res > 0 && res <= ERROR_TEXTS.length) {
            throw new IllegalStateException(command + ' ' + BatchConfigNLSMessage.batch_config_command_execution_exception + waitStrings[res - 1]);
        }

        // Scans the whole screen content, so an error text still on screen from an earlier command
        // would also fail this one.
        String content = screenSimulate.toString();
        for (int i = 0; i < ERROR_TEXTS.length; i++) {
            if (content.contains(waitStrings[i])) {
                throw new IllegalStateException(command + ' ' + BatchConfigNLSMessage.batch_config_command_execution_exception + waitStrings[i]);
            }
        }
    }

    /**
     * 设置默认密码，防止密码未设置到设备，导致登录失败
     *
     * @param crt CRT
     * @throws RiipSendException    发送异常
     * @throws RiipReceiveException 接收异常
     */
    private void setDefaultPassword(CRT crt) throws RiipSendException, RiipReceiveException {
        // Sends a bare return to get a prompt, since this runs before login.
        crt.screen.Send("\r");
        int index = crt.screen.WaitForStrings(">", 3);
        // Index 1 means ">" was seen within 3 seconds, so "en" is sent to move past it.
        if (index == 1) {
            crt.screen.Send("en\r");
        }

        // Matches a substring, so prompts in either letter case for the first word share this
        // check.
        index = crt.screen.WaitForStrings("et the password", 5);
        // Without the prompt within 5 seconds, nothing is sent and login goes ahead.
        if (index == 1) {
            // 除失败提示外，还等待再次确认密码的提示
            String[] passwordWaitStrings = new String[DP_ERROR_TEXTS.length + 1];
            System.arraycopy(DP_ERROR_TEXTS, 0, passwordWaitStrings, 0, DP_ERROR_TEXTS.length);
            // Gives index 4, which the check below reads as a request to confirm the password.
            passwordWaitStrings[DP_ERROR_TEXTS.length] = "check the password";
            // Uses the task's default password and waits up to 3 seconds for a failure text or the
            // confirm prompt.
            int execute = CrtCollectApi.execute(crt, taskDto.getDefaultPassword(), 3, passwordWaitStrings);
            // The wait list is DP_ERROR_TEXTS plus one more entry, so index passwordWaitStrings.length (4) means
            // the device asked to confirm the password; any other index is checked as a failure
            // text.
            if (execute != passwordWaitStrings.length) {
                checkDefaultPwdSetFailed(execute);
            } else {
                // 需要再次确认时再发送一次密码
                checkDefaultPwdSetFailed(CrtCollectApi.execute(crt, taskDto.getDefaultPassword(), 3, DP_ERROR_TEXTS));
            }
        }
    }

    /**
     * 按分隔行把采集内容拆分为配置前、配置过程、配置后三个文件
     *
     * @throws IOException 文件IO异常
     */
    private void buildCollectLog(String uuid) throws IOException {
        // Reads the moved trim file, so it must run after the move in doLogCollectImpl.
        try (BufferedReader reader = Files.newBufferedReader(new File(workspace, "origin-collect-trim.txt").toPath(), StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(new File(workspace, "collect.txt").toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedWriter prevWriter = Files.newBufferedWriter(new File(workspace, "collect-result-prev.txt").toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedWriter nextWriter = Files.newBufferedWriter(new File(workspace, "collect-result-next.txt").toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        ) {
            // step 0 writes to collect-result-prev.txt, 1 to collect.txt, and 2 to
            // collect-result-next.txt; with two separators the third section ends up in the next
            // file.
            int step = 0;
            // Only a blank first line is dropped; blank lines later in the file are copied.
            boolean isFirstLine = true;
            String line;
            BufferedWriter[] writers = {prevWriter, writer, nextWriter};
            while ((line = reader.readLine()) != null) {
                // 跳过空的首行
                if (isFirstLine) {
                    isFirstLine = false;
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                }
                // 判断是否遇到命令分割行,下一步
                if (line.equals(uuid)) {
                    // The line after a separator is read at once: a blank one is skipped, and any
                    // other goes to the new section; readLine returns null at end of file, which
                    // counts as blank.
                    step++;
                    line = reader.readLine();
                    // 如果是空行,啥都不执行
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    // 如果是正常内容，那么往下执行
                }
                // A third or later separator moves step past 2, and any output after it is
                // dropped.
                if (step < writers.length) {
                    writers[step].append(line);
                    writers[step].newLine();
                }
            }
        }
    }

    /**
     * 生成带时间戳的配置过程采集内容，只保留第一个分隔行与下一个分隔行之间的内容
     *
     * @throws IOException 文件IO异常
     */
    private void buildTimestampCollectLog(String uuid) throws IOException {
        // Reads the moved timestamp file, so it must run after the move in doLogCollectImpl.
        try (BufferedReader reader = Files.newBufferedReader(new File(workspace, "origin-collect-timestamp.txt").toPath(), StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(new File(workspace, "collect-timestamp.txt").toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        ) {
            // 是否处于两个分隔行之间
            boolean isTimestampArea = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // Copies lines until the second separator and stops there, so only the
                // configuration section is kept.
                if (isTimestampArea) {
                    // 判断是否遇到命令分割行，退出
                    if (line.equals(uuid)) {
                        break;
                    }
                    writer.append(line);
                    writer.newLine();
                } else {
                    // 遇到第一个分割行，读取下一行作为输出
                    if (line.equals(uuid)) {
                        isTimestampArea = true;
                        // The first line after the separator is checked on its own, because a bare
                        // timestamp prefix is exactly 21 characters long.
                        line = reader.readLine();
                        // 只有时间戳前缀[yyyy-MM-dd HH:mm:ss]的行视为空行
                        if (StringUtils.isNotBlank(line) && line.length() > 21) {
                            // For example, "[2000-01-01 00:00:00]" is 21 characters and is
                            // dropped, while "[2000-01-01 00:00:00]SW1#" is kept.
                            writer.append(line);
                            writer.newLine();
                        }
                    }
                }
            }
        }
    }

    /**
     * 写入命令到文件
     *
     * @throws IOException 文件IO异常
     */
    public void writeCommandToFile() throws IOException {
        // A null or empty list writes no file and does not create the workspace.
        if (CollUtil.isEmpty(commands)) {
            return;
        }
        FileUtil.mkdir(workspace);
        // Writes each command as its own line and replaces the file from any earlier run.
        Files.write(new File(workspace, "command.txt").toPath(), commands, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Analysis is a no-op, so this task's result is only the collected files.
     */
    @Override
    protected void doLogAnalysis0() {
        // do nothing
    }

    /**
     * 获取设备IP地址
     *
     * @param crt CRT
     */
    private void getDeviceIp(CRT crt) {
        try {
            // Runs before the wait, with no wait-string check, so the reply is read raw.
            crt.Screen.Send("show ip int b\r\n");
            // Reads up to the privileged prompt "<name>#" for 30 seconds; a null deviceInfo or a
            // read error falls into the catch.
            String showIpText = crt.Screen.ReadString(deviceInfo.getName() + "#", 30);
            // Group 1 of PRI_IP_PATTERN is taken as the IP; with no match, the IP already stored
            // stays unchanged.
            Matcher matcher = BatchConfigConstants.PRI_IP_PATTERN.matcher(showIpText);
            if (matcher.find()) {
                deviceInfo.setIp(matcher.group(1).trim());
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a missing IP never stops configuration.
            LOGGER.error(BatchConfigNLSMessage.batch_config_failed_to_get_device_ip, e);
        }
    }


    public void setIntervalMills(long intervalMills) {
        this.intervalMills = intervalMills;
    }

    public void setAutoWrite(boolean autoWrite) {
        this.autoWrite = autoWrite;
    }

    public void setCefWindow(CefWindow cefWindow) {
        this.cefWindow = cefWindow;
    }

    public void setConfigFileInfoDtos(List<BatchConfigOpeningConfigFileDto> configFileInfoDtos) {
        this.configFileInfoDtos = configFileInfoDtos;
    }

    /**
     * Setting this before collection skips matching, because initCommandsAnDir returns the cached
     * value.
     */
    public void setConfigFileInfoDto(BatchConfigOpeningConfigFileDto configFileInfoDto) {
        this.configFileInfoDto = configFileInfoDto;
    }

    /**
     * doLogCollectImpl replaces this list with the lines of the matched file, so a value set here
     * is overwritten during collection.
     */
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public void setExecuteService(BatchConfigOpeningConfigExecuteService executeService) {
        this.executeService = executeService;
    }

    public void setTaskDto(BatchConfigOpeningTaskDto taskDto) {
        this.taskDto = taskDto;
    }

    public long getIntervalMills() {
        return intervalMills;
    }

    public boolean isAutoWrite() {
        return autoWrite;
    }

    public CefWindow getCefWindow() {
        return cefWindow;
    }

    public List<BatchConfigOpeningConfigFileDto> getConfigFileInfoDtos() {
        return configFileInfoDtos;
    }

    public BatchConfigOpeningConfigFileDto getConfigFileInfoDto() {
        return configFileInfoDto;
    }

    public List<String> getCommands() {
        return commands;
    }

    public BatchConfigOpeningConfigExecuteService getExecuteService() {
        return executeService;
    }

    public BatchConfigOpeningTaskDto getTaskDto() {
        return taskDto;
    }

}
