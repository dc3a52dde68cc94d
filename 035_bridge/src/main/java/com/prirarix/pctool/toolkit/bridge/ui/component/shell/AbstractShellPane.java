/*
 * Base console pane for a telnet or SSH command-line session reached through a tunnel server host
 * and forwarded port. Subclasses supply resetBehavior, connection and appendTextHandler.
 * connect2Telnet or connect2Ssh opens the character streams and sets isConnected, whose listener
 * posts status text on the FX thread and starts a single-thread reader. The reader pumps remote
 * output through outputDataHandler into the log and the view. Typed commands leave through send,
 * every logged piece is also forwarded to the monitor client when one is set, and close clears
 * isConnected, tears down both transports and closes the log writer.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.console.ConsolePane;
import com.prirarix.pctool.common.util.lang.DateUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.util.EscapeCharacterUtils;
import com.prirarix.pctool.toolkit.bridge.util.LogBufferedWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.KeyCode;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * telnet/ssh执行命令行公共父类
 */
public abstract class AbstractShellPane extends ConsolePane {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractShellPane.class);
    TelnetClient telnet;

    JSch jsch = new JSch();
    Session sshSession = null;
    ChannelShell sshChannel = null;
    InputStreamReader streamReader;
    OutputStreamWriter streamWriter;

    /**
     * Stays null if the log file cannot be opened, in which case writeToLog silently skips
     * logging.
     */
    LogBufferedWriter logBufferdWriter;

    /**
     * Central connection state; every change fires the listener in initListener, and the reader
     * loop runs only while it is true.
     */
    final BooleanProperty isConnected = new SimpleBooleanProperty(false);
    final ConnectBean connectBean;
    final ApplyTunnelOutput applyTunnelOutput;
    ScheduledThreadPoolExecutor receiveThreadPool;
    /**
     * The reader takes this lock around each read and skips reading while stopReceiveData is true,
     * so holding the lock or setting the flag elsewhere pauses output consumption.
     */
    final Lock lock = new ReentrantLock();
    volatile boolean stopReceiveData = false;


    public AbstractShellPane(ConnectBean connectBean, File logFile) {
        this.connectBean = connectBean;
        this.applyTunnelOutput = connectBean.getApplyTunnelOutput();

        resetBehavior();

        // The pool and log writer must exist before the listener is installed, because a connect
        // event starts a reader task on the pool and writes to the log.
        initThreadPool();
        initLogBufferdWriter(logFile);
        initListener();
    }

    private void appendHelpText() {
        area.appendText(
                "操作快捷键：\n" +
                        "    Ctrl+Shift+C 复制选中内容\n" +
                        "    Ctrl+Shift+V 黏贴选择内容\n" +
                        "    Ctrl+A 光标移到最前\n" +
                        "    Ctrl+E 光标移到最后\n" +
                        "    Ctrl+U 撤销整行输入\n" +
                        "    Ctrl+W 按单词撤销输入\n" +
                        "\n"
        );
    }

    /**
     * 重新绑定 area 的一些行为
     */
    abstract void resetBehavior();

    private void initListener() {
        area.setOnKeyPressed(event -> {
            // Enter only triggers a connection attempt while disconnected, and connection runs off
            // the FX thread; a PctoolException is just logged.
            if (!isIsConnected() && event.getCode().equals(KeyCode.ENTER)) {
                ThreadUtils.run(() -> {
                    try {
                        connection();
                    } catch (PctoolException e) {
                        LOGGER.error("", e);
                    }
                });
            }
        });
        isConnected.addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                if (newValue) {
                    // Example text: "<date>：已通过<protocol>方式连接 <agentHost>", appended to the view
                    // and also written to the log with a line separator.
                    String afterMsg = DateUtils.getFormatDate() + "：已通过" + applyTunnelOutput.getProtocol() + "方式连接 " + connectBean.getAgentLocalHost();
                    area.appendNewLineText(afterMsg);
                    area.setEditable(true);
                    area.requestFocus();
                    writelnToLog(afterMsg);
                } else {
                    String msg = DateUtils.getFormatDate() + "：连接已断开";
                    area.appendNewLineText(msg);
                }
            });
            // Runs on both transitions; after a disconnect the new task sees isConnected false and
            // exits at once.
            receiveDataThread();
        });
    }

    /**
     * 连接逻辑
     */
    abstract void connection() throws PctoolException;

    /**
     * 重新连接
     */
    public void reconnection() throws Exception {
    }

    void initThreadPool() {
        ThreadFactory receiveThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("receive-thread-pool-%d").build();

        // One core thread and a maximum of one, so reader tasks run strictly one after another on
        // threads named receive-thread-pool-0 and so on.
        receiveThreadPool = new ScheduledThreadPoolExecutor(1, receiveThreadFactory);
        receiveThreadPool.setMaximumPoolSize(1);
    }

    void receiveDataThread() {
        // Each reader task gets its own 4096-char buffer, so one read hands at most 4096 chars to
        // outputDataHandler.
        char[] buffer = new char[4096];
        receiveThreadPool.execute(() -> {
            while (isConnected.get()) {
                lock.lock();
                try {
                    if (!stopReceiveData) {
                        // ready() keeps the loop from blocking on read, so it can notice
                        // isConnected turning false.
                        if (streamReader.ready()) {
                            int len = streamReader.read(buffer);
                            String str = new String(buffer, 0, len);
                            outputDataHandler(str);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading or handling output clears isConnected, which
                    // ends this loop and shows the disconnect message.
                    LOGGER.error("", e);
                    // 若出现异常，则代表链接已断开
                    isConnected.set(false);
                } finally {
                    lock.unlock();
                }
                // With nothing ready the loop polls about every 10 ms.
                ThreadUtils.sleep(10L);
            }
        });
    }

    void outputDataHandler(String text) {
        if (text.equals("")){
            return;
        }
        // The converted text goes to both the log and the view, so they always match.
        text = EscapeCharacterUtils.lfBuild(text);
        writeToLog(text);
        appendTextHandler(text);
    }

    abstract void appendTextHandler(String text);

    void leftKeyHandle() {
    }

    void rightKeyHandle() {
    }


    public void connect2Telnet() throws IOException {
        telnet = new TelnetClient();
        telnet.setConnectTimeout(5000);
        // The connection targets the tunnel server and its forwarded port, not the agent host
        // directly; it gives up after 5000 ms.
        telnet.connect(applyTunnelOutput.getTunnelServerHost(), applyTunnelOutput.getForwardPort());

        this.streamReader = new InputStreamReader(telnet.getInputStream(), connectBean.getAgentEncoding());
        this.streamWriter = new OutputStreamWriter(telnet.getOutputStream(), connectBean.getAgentEncoding());

        // An initial CRLF is sent before marking the session connected; setting isConnected then
        // starts the reader.
        streamWriter.write("\r\n");
        streamWriter.flush();
        isConnected.set(true);
    }

    public void connect2Ssh() throws IOException, JSchException {
        LOGGER.info("ssh 命令行协助连接中..");
        // The session timeout is 15000 ms, and the channel connect below waits up to 5000 ms.
        sshSession = jsch.getSession(connectBean.getUsername(), applyTunnelOutput.getTunnelServerHost(), applyTunnelOutput.getForwardPort());
        sshSession.setPassword(connectBean.getPassword());
        sshSession.setConfig("StrictHostKeyChecking", "no");
        sshSession.setTimeout(15000);
        sshSession.connect();

        sshChannel = (ChannelShell) sshSession.openChannel("shell");
        sshChannel.setPtyType("vt100");

        // The streams are wrapped in the agent's encoding before the channel connects, and that
        // encoding is used for both directions.
        this.streamReader = new InputStreamReader(sshChannel.getInputStream(), connectBean.getAgentEncoding());
        this.streamWriter = new OutputStreamWriter(sshChannel.getOutputStream(), connectBean.getAgentEncoding());

        sshChannel.connect(5000);

        streamWriter.write("\r\n");
        streamWriter.flush();
        isConnected.set(true);
    }

    /**
     * Close errors are ignored so that the channel and session are still disconnected after a
     * stream fails to close.
     */
    public void disconnectSsh() {
        if (streamReader != null) {
            try {
                streamReader.close();
            } catch (IOException e) {
            }
        }
        if (streamWriter != null) {
            try {
                streamWriter.close();
            } catch (IOException e) {
            }
        }
        if (sshChannel != null) {
            sshChannel.disconnect();
        }
        if (sshSession != null) {
            sshSession.disconnect();
        }

    }

    public void disconnectTelnet() {
        if (streamReader != null) {
            try {
                streamReader.close();
            } catch (IOException e) {
            }
        }
        if (streamWriter != null) {
            try {
                streamWriter.close();
            } catch (IOException e) {
            }
        }
        if (telnet != null) {
            try {
                telnet.disconnect();
            } catch (Exception e) {
            }
        }
    }

    private void sendDataToAgent(String text) throws IOException {
        // Forwarding happens only when a monitor client is set; the one template object is reused
        // and overwritten with this text and the tunnel id on every call.
        if (connectBean.getMonitorClient() != null){
            CliUploadInput cliUploadInputTemplate = connectBean.getCliUploadInputTemplate();
            cliUploadInputTemplate.setData(text);
            cliUploadInputTemplate.setTunnelId(connectBean.getApplyTunnelOutput().getTunnelId());
            connectBean.getMonitorClient().cliUpload(cliUploadInputTemplate);
        }
    }

    private void initLogBufferdWriter(File logFile) {
        try {
            File dir = logFile.getParentFile();
            if (!dir.exists()) {
                // mkdir creates only the immediate parent; if a higher directory is absent,
                // FileWriter throws and the writer stays null.
                dir.mkdir();
            }
            // The file is opened in append mode, so reconnecting to the same file keeps earlier
            // output.
            FileWriter fileWriter = new FileWriter(logFile, true);
            this.logBufferdWriter = new LogBufferedWriter(fileWriter);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }

    private void writelnToLog(String text) {
        writeToLog(text + System.lineSeparator());
    }

    private void writeToLog(String text) {
        // Each log write runs on its own background thread, and the monitor upload is attempted
        // before the file write.
        ThreadUtils.run(()->{
            if (logBufferdWriter != null) {
                try {
                    // If the upload throws IOException, the file write for this text is skipped.
                    sendDataToAgent(text);
                    logBufferdWriter.write(text);
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
        });
    }


    /**
     * Commands are dropped while disconnected or when empty.
     */
    void send(String command) {
        if (!isIsConnected()) {
            return;
        }
        if ("".equals(command)) {
            return;
        }

        ThreadUtils.run(() -> {
            try {
                streamWriter.write(command);
                streamWriter.flush();
                // The log buffer is flushed with each command so the file keeps up with the
                // session.
                logBufferdWriter.flush();
            } catch (IOException e) {
                LOGGER.error("", e);
                // 若出现异常，则代表链接已断开
                isConnected.set(false);
            }

        });
    }

    public void close() throws IOException {
        // Clearing the flag first stops the reader loop before the streams it reads are closed;
        // both disconnect methods are called because each skips transports that were never opened.
        isConnected.set(false);
        disconnectSsh();
        disconnectTelnet();

        logBufferdWriter.close();
    }


    public boolean isIsConnected() {
        return isConnected.get();
    }

    public BooleanProperty isConnectedProperty() {
        return isConnected;
    }

    public ConnectBean getConnectBean() {
        return connectBean;
    }
}
