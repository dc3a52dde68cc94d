/*
 * Pushes a list of CLI commands to a network device and records what the device prints before,
 * during and after them. doLogCollect0 hands off to doLogCollectImpl, which retries
 * doLogCollectImpl0 after network failures once a TCP probe reaches the device again.
 * doLogCollectImpl0 runs one session: it captures "show run", a marker line, the configured
 * commands and an optional save, then a second marker and "show run". Output goes to two temporary
 * files, which buildCollectLog and buildTimestampCollectLog split at the markers. The setters for
 * commands, autoSave and the interval must be called before the task runs.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_command_execution_exception;
import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_execution_failed;
import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_network_exception;
import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_save_failed;
import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_save_failed_check;
import static com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage.batch_config_try_device_connection_failed;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;

import com.jcraft.jsch.JSchException;
import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.DefaultScreen;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.domain.CrtCollectApi;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SimpleScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.RuntimeIoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量配置 任务实现类
 *
 */
public class BatchConfigCmdTask extends CliOnlineTask<BatchConfigTaskInfoDto> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigCmdTask.class);

    /**
     * 命令执行异常文本
     */
    private static final String[] ERROR_TEXTS = {"% Incomplete command.", "% Invalid input detected at '^' marker.",
            "% Unknown command.", "% Unrecognized host or address"};

    /**
     * 待下发的命令列表
     */
    private List<String> commands;

    /**
     * 是否自动保存
     */
    private boolean autoSave;

    /**
     * 命令下发间隔
     */
    private int commandExecuteIntervalSeconds = 0;

    /**
     *
     * 构造函数
     *
     * @param info 配置对象
     * @param uri 登录地址
     * @param agentUri 代理地址
     */
    public BatchConfigCmdTask(BatchConfigTaskInfoDto info, URI uri, URI agentUri) {
        super(info, uri, agentUri, null, false);
    }

    /**
     * 设置工作目录，并将原始日志文件指向该目录
     *
     * @param workspace 工作目录
     */
    @Override
    public void setWorkspace(File workspace) {
        super.setWorkspace(workspace);
        // CliLogCollector writes the raw session log to this file, so it always sits in the
        // current workspace.
        this.logFile = new File(workspace, "origin-collect.txt");
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // 如果没有配置命令，则无需获取日志
        if (commands == null || commands.isEmpty()) {
            return;
        }
        // The workspace is created here because the session puts its temporary and result files in
        // it.
        if (!canceled) {
            FileUtil.mkdir(workspace);
            doLogCollectImpl();
        }
    }

    /**
     * 构造需要等待的字符串数组。
     * <p>
     * 此方法根据传入的主机名，组合出一个包含多个等待字符串的数组。这些字符串用于在命令行界面中等待特定的提示符或状态。
     *
     * @param hostname 主机名，用于构造特定的等待字符串。
     * @return 返回一个包含多个等待字符串的数组。该数组包括错误文本和与主机名相关的提示符。
     */
    protected String[] buildWaitStrings(String hostname) {
        // Errors take slots 0 to 3. Prompts follow, for example "R1>" and "R1#" for hostname "R1",
        // plus confirmation prompts such as "yes/no". With an empty hostname, the first two
        // prompts are just ">" and "#".
        List<String> waitList = new ArrayList<>();
        // 添加错误文本到等待列表中
        waitList.addAll(Arrays.asList(ERROR_TEXTS));
        // 构造与主机名相关的等待字符串
        waitList.addAll(Arrays.asList(hostname + ">", hostname + "#", "~ #", ")#", "]#", "sdk>", "yes/no", "y/n", "]:"));
        return waitList.toArray(new String[0]);
    }

    protected void checkCommandFailed(ScreenSimulate screen, String[] waitStrings, int matched) {
        // matched is a 1-based index into waitStrings, so matched 2 means waitStrings[1], "%
        // Invalid input detected at '^' marker.". Values 0 or above ERROR_TEXTS.length mean no
        // error prompt was matched.
        if (matched > 0 && matched <= ERROR_TEXTS.length) {
            throw new IllegalStateException(batch_config_command_execution_exception + waitStrings[matched - 1]);
        }

        // 屏幕内容存在错误文本
        String text = screen.toString();
        for (int i = 0; i < ERROR_TEXTS.length; i++) {
            if (text.contains(waitStrings[i])) {
                throw new IllegalStateException(batch_config_command_execution_exception + waitStrings[i]);
            }
        }
    }

    /**
     * 执行日志收集的具体实现。
     *
     * @throws Exception 如果设备连接或命令执行失败，则抛出异常。
     */
    protected void doLogCollectImpl() throws Exception {
        boolean isPingSuccess = true;
        Exception socketException = new Exception(batch_config_network_exception);

        // 最多尝试4次
        for (int i = 0; i < 4; i++) {
            try {
                if (isPingSuccess) {
                    // 尝试收集日志
                    doLogCollectImpl0();
                    return;
                }
            } catch (Exception e) {
                // Only network-type failures found in the cause chain are retried; any other
                // exception ends the task at once.
                socketException = getSocketException(e);
                if (socketException == null) {
                    throw e;
                }
                LOGGER.error(batch_config_execution_failed, e);
            }

            // 检查是否还有剩余的连接尝试机会
            if (i == 3) {
                // On the fourth pass there is no retry left, so the last network failure is
                // reported instead of probing again.
                throw socketException;
            }

            // 设置任务状态为重连中
            setState(BaseTask.State.RECONNECTING);

            // 尝试ping设备
            Exception exception = retryPingDevice(socketException);
            if (exception == null) {
                // Example: a JSchException on the first pass, then a probe that connects within 30
                // s, lets the second pass open a new session.
                isPingSuccess = true;
            } else {
                socketException = exception;
                isPingSuccess = false;
            }
        }
        throw socketException;
    }

    /**
     * 尝试重连指定的设备，直到超过最大等待时间或成功连接。
     *
     * @param socketException 初始的套接字异常，表示设备之前连接失败。
     * @return 如果重连成功，返回null；如果重连失败，返回最后一个异常对象。
     * @throws Exception 重连过程中可能会抛出其他类型的异常。
     */
    private Exception retryPingDevice(Exception socketException) throws Exception {
        long startTime = System.currentTimeMillis();
        // 尝试重连设备，直到超过最大等待时间或成功连接
        while (true) {
            // 检查当前线程是否被中断，如果是，则抛出异常
            if (Thread.currentThread().isInterrupted()) {
                // An interrupt ends probing and rethrows the most recent failure, so a cancelled
                // task does not wait out the 30 s window.
                throw socketException;
            }
            try (Socket socket = new Socket()) {
                // 尝试连接到设备，超时时间为1000毫秒
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
                return null;
            } catch (Exception ex) {
                LOGGER.error(batch_config_try_device_connection_failed, ex);
                // 如果连接失败，则等待1000毫秒后重试
                ThreadUtils.sleep(1000L);
                socketException = ex;
            }
            // 计算已经等待的时间
            long elapsedTime = System.currentTimeMillis() - startTime;
            // 如果等待时间超过30000毫秒，则停止重连
            if (elapsedTime >= 30_000L) {
                break;
            }
        }
        return socketException;
    }

    /**
     * 从给定的异常中提取套接字异常。
     *
     * @param ex 输入的异常对象，用于检查异常链中是否存在套接字异常。
     * @return 返回异常链中最后一个符合条件的异常对象，如果未找到则返回null。
     */
    protected Exception getSocketException(Exception ex) {
        Throwable throwable = ex;
        Exception retval = null;
        // The whole cause chain is scanned and the deepest match wins. The loop stops when the
        // chain ends or when a cause refers to itself; that self-referencing cause is not checked.
        do {
            // 检查当前异常是否符合提取套接字异常的条件
            if (throwable instanceof SocketException || throwable instanceof JSchException
                    || throwable instanceof RiipReceiveException && getState() != BaseTask.State.CANCELED
                    && getState() != BaseTask.State.CANCELLING) {
                retval = (Exception) throwable;
            }
            // 如果当前异常没有原因或其有自我引用，则终止循环
        } while ((throwable = throwable.getCause()) != null && throwable.getCause() != throwable);
        return retval;
    }

    private void doLogCollectImpl0() throws Exception {
        Exception sessionException = null;
        String uuid = UUID.randomUUID().toString();
        // A random UUID gives a marker line that device output will not contain. Each time it is
        // written, it marks a section boundary in the raw log and the screen output.
        String simpleVersionLine = "\r\n" + uuid + "\r\n";
        File timestampsFile = File.createTempFile("timestamp", ".log", workspace);
        File trimOutFile = File.createTempFile("trim", ".log", workspace);
        try (BufferedWriter timestampsWriter = Files.newBufferedWriter(timestampsFile.toPath(), UTF_8, CREATE,
                TRUNCATE_EXISTING); BufferedWriter trimWriter = Files.newBufferedWriter(trimOutFile.toPath(), UTF_8,
                CREATE, TRUNCATE_EXISTING)) {
            // The synchronized wrapper matters because the line listener below writes files from
            // whatever thread pops screen lines.
            ScreenSimulate screenSimulate = new SynchronizedScreenSimulate(new SimpleScreenSimulate(256, 160, "ANSI"));
            try (CliLogCollector collector = new CliLogCollector(uri, agentUri, logFile, false)) {
                // The field is published so other code can reach the live session, and it is reset
                // to null in finally once the collector is closed.
                this.collector = collector;
                if (CollUtil.isEmpty(commands)) {
                    return;
                }
                collector.setConsole(getConsole());
                collector.connect();
                // A session opened after a reconnect puts the task back to ACTIVE and restarts
                // progress from 0.
                if (getState() == BaseTask.State.RECONNECTING) {
                    setProgress(0);
                    setState(BaseTask.State.ACTIVE);
                }
                collector.login(driverScript);
                this.setProgress(10);

                deviceInfo = collector.getDeviceInfo();

                // If the device info is missing, the hostname is empty and prompts are matched
                // only by their trailing characters.
                String hostname = Optional.ofNullable(deviceInfo).map(DeviceInfo::getName).orElse("");
                CRT crt = collector.getCrt();
                String[] waitStrings = buildWaitStrings(hostname);
                // The empty command waits up to 30 s for the first prompt before the screen
                // simulator is attached, so login output is never captured.
                CrtCollectApi.execute(crt, "", 30, new String[]{hostname + ">", hostname + "#"});
                // 设置屏幕模拟器，用于接收命令输出
                collector.setScreenSimulate(screenSimulate);
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "terminal length 0", 5, waitStrings));
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "terminal width 256", 5, waitStrings));
                // Clearing the screen before the listener is added keeps the terminal setup output
                // out of the temporary files.
                screenSimulate.clear();
                collector.resumeLogWriting();
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Each popped line goes to both temporary files. Only the timestamp file gets the
                // 21-character "[yyyy-MM-dd HH:mm:ss]" prefix, and marker lines are written bare
                // so both builders can find them with equals.
                screenSimulate.addPopLineEventListener((screen, content) -> {
                    final LocalDateTime now = LocalDateTime.now();
                    final String nowStr = now.format(formatter);
                    try {
                        if (!uuid.contentEquals(content)) {
                            timestampsWriter.append('[').append(nowStr).append(']').append(content).append("\r\n");
                        } else {
                            timestampsWriter.append(content).append("\r\n");
                        }
                        trimWriter.append(content).append("\r\n");
                    } catch (IOException ex) {
                        // The lambda cannot throw a checked IOException, so the error is wrapped
                        // and sent to the code that popped the line.
                        throw new RuntimeIoException(ex);
                    }
                });
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "", 60, waitStrings));
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "show run", 60, waitStrings));
                // Everything before this first marker is the "before" configuration dump;
                // everything up to the second marker is the output of the configured commands.
                collector.writeLog(simpleVersionLine);
                screenSimulate.append(simpleVersionLine);
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "", 60, waitStrings));
                boolean writeCommand = false;
                int total = commands.size();
                for (int i = 0; i < total; i++) {
                    String command = commands.get(i);
                    command = command.trim();
                    // Terminal setup commands in the list are skipped because the session already
                    // sent them, and a repeat would show up in the captured output.
                    if (command.equals("terminal length 0")) {
                        continue;
                    }
                    if (command.equals("terminal width 256")) {
                        continue;
                    }
                    // A trailing "write" is deferred to the save step below so its result can be
                    // checked. A "write" anywhere else is sent as an ordinary command.
                    if (i == total - 1 && command.equals("write")) {
                        writeCommand = true;
                        continue;
                    }
                    this.checkCommandFailed(screenSimulate, waitStrings,
                            CrtCollectApi.execute(crt, command, 60, true, waitStrings));
                    if (commandExecuteIntervalSeconds > 0) {
                        // The multiply is done in long, so a large interval cannot overflow int
                        // milliseconds.
                        crt.sleep(commandExecuteIntervalSeconds * 1000L);
                    }
                    // Progress runs from 10 toward 100. With 4 commands, i = 0..3 gives 10, 32, 55
                    // and 77, and 100 is set only after the logs are built. Skipped commands do
                    // not update progress.
                    this.setProgress(10 + (int) ((i * 90) * 1.0 / total));
                }
                if (writeCommand || autoSave) {
                    String writeInfo = CrtCollectApi.readString(crt, "write", 60, true,
                            new String[]{"[OK]", "[Fail]"});
                    // MatchIndex is 1-based, like matched in checkCommandFailed, so 2 means the
                    // device answered "[Fail]".
                    if (((DefaultScreen) crt.screen).MatchIndex == 2) {
                        LOGGER.error(batch_config_save_failed, writeInfo);
                        throw new IllegalStateException(batch_config_save_failed_check);
                    } else {
                        // 保存成功，等待命令结束
                        CrtCollectApi.execute(crt, "", 5, new String[]{hostname + ">", hostname + "#"});
                    }
                }
                collector.writeLog(simpleVersionLine);
                screenSimulate.append(simpleVersionLine);
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "", 60, waitStrings));
                this.checkCommandFailed(screenSimulate, waitStrings,
                        CrtCollectApi.execute(crt, "show run", 60, waitStrings));
                // The pause and the clear come before the writers close, so the last "show run"
                // lines can be popped into the files.
                crt.sleep(2000L);
                screenSimulate.clear();
            } catch (Exception e) {
                // The failure is held rather than thrown, so whatever output was captured can
                // still be turned into result files below.
                sessionException = e;
                ThreadUtils.sleep(2000L);
                screenSimulate.clear();
            } finally {
                collector = null;
            }
        }
        // Result files are built unless the session failed and one of the temporary files is
        // empty; in that case the failure is thrown with nothing moved. A successful run with
        // empty output still builds empty result files.
        if (!((timestampsFile.length() == 0 || trimOutFile.length() == 0) && sessionException != null)) {
            FileUtil.move(timestampsFile, new File(workspace, "origin-collect-timestamp.txt"), true);
            FileUtil.move(trimOutFile, new File(workspace, "origin-collect-trim.txt"), true);
            try {
                buildCollectLog(uuid);
                buildTimestampCollectLog(uuid);
            } catch (Exception e) {
                // If both the session and the log building fail, the session failure is reported
                // because it is the root cause.
                throw sessionException != null ? sessionException : e;
            }

            if (sessionException != null) {
                throw sessionException;
            } else {
                this.setProgress(100);
            }
        } else {
            throw sessionException;
        }
    }

    /**
     * 生成命令行执行结果日志文件
     *
     * @param uuid 分隔标记行
     * @throws IOException
     */
    private void buildCollectLog(String uuid) throws IOException {
        try (BufferedReader bufferedReader = Files.newBufferedReader(
                new File(workspace, "origin-collect-trim.txt").toPath(), UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(new File(workspace, "collect.txt").toPath(), UTF_8, CREATE,
                     TRUNCATE_EXISTING);
             BufferedWriter previous = Files.newBufferedWriter(
                     new File(workspace, "collect-result-prev.txt").toPath(), UTF_8, CREATE, TRUNCATE_EXISTING);
             BufferedWriter next = Files.newBufferedWriter(new File(workspace, "collect-result-next.txt").toPath(),
                     UTF_8, CREATE, TRUNCATE_EXISTING);) {
            int step = 0;
            String line;
            boolean firstLine = true;
            // The step counter counts markers seen: 0 sends lines to collect-result-prev.txt, 1 to
            // collect.txt, 2 to collect-result-next.txt, and lines after a third marker are
            // dropped.
            final BufferedWriter[] bufferedWriters = new BufferedWriter[]{previous, writer, next};
            while ((line = bufferedReader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    // A blank first line is dropped so the "before" file does not start with an
                    // empty line.
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                }
                if (line.equals(uuid)) {
                    step++;
                    // The line after a marker is read at once so a blank line that follows it is
                    // not copied. If the marker is the last line, readLine returns null, isBlank
                    // treats it as blank, and the loop ends.
                    line = bufferedReader.readLine();
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                }
                if (step < bufferedWriters.length) {
                    bufferedWriters[step].append(line);
                    bufferedWriters[step].newLine();
                }
            }
        }
    }

    /**
     * Build the timestamped log of the configured commands' output.
     *
     * @param uuid separator line
     * @throws IOException
     */
    private void buildTimestampCollectLog(String uuid) throws IOException {
        try (BufferedReader bufferedReader = Files.newBufferedReader(
                new File(workspace, "origin-collect-timestamp.txt").toPath(), UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(
                     new File(workspace, "collect-timestamp.txt").toPath(), UTF_8, CREATE, TRUNCATE_EXISTING)) {
            String line;
            // Only the command section is copied: copying starts after the first marker and
            // returns at the second, so both "show run" dumps are left out.
            boolean start = false;
            while ((line = bufferedReader.readLine()) != null) {
                if (start) {
                    if (line.equals(uuid)) {
                        return;
                    }
                    writer.append(line);
                    writer.newLine();
                } else if (line.equals(uuid)) {
                    start = true;
                    line = bufferedReader.readLine();
                    if (StringUtils.isNotBlank(line)) {
                        // Every non-marker line carries the 21-character prefix, so a line of 21
                        // characters or fewer has no content. For example "[2000-01-01 00:00:00]"
                        // alone is dropped.
                        if (line.length() > 21) {
                            writer.append(line);
                            writer.newLine();
                        }
                    }
                }
            }
        }
    }

    /**
     * Write the commands to command.txt in the workspace.
     */
    public void writeCommandToFile() throws IOException {
        if (CollUtil.isEmpty(commands)) {
            return;
        }
        FileUtil.mkdir(workspace);
        // Commands are written as given, one per line, without the trimming or skipping done
        // during execution.
        Files.write(new File(workspace, "command.txt").toPath(), commands, UTF_8, CREATE, TRUNCATE_EXISTING);
    }

    @Override
    protected void doLogAnalysis0() {
        // Do nothing.
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setCommandExecuteIntervalSeconds(int commandExecuteIntervalSeconds) {
        this.commandExecuteIntervalSeconds = commandExecuteIntervalSeconds;
    }

    public List<String> getCommands() {
        return commands;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public int getCommandExecuteIntervalSeconds() {
        return commandExecuteIntervalSeconds;
    }

}
