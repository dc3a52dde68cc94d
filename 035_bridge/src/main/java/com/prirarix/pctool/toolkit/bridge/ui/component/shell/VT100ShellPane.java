package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.dto.DeviceFormDto;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;
import com.prirarix.pctool.toolkit.bridge.util.EscapeCharacterUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现vt100的控制符<br>
 * 登陆后处于非特权态(>)时自动发送 en
 */
public class VT100ShellPane extends AbstractShellPane implements CallHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VT100ShellPane.class);

    /** 左/右方向键的控制序列 */
    private static final String LEFT_KEY_CODE = "\u001b[D";
    private static final String RIGHT_KEY_CODE = "\u001b[C";

    private int pwdTryCount = 0;
    private int usernameTryCount = 0;
    private boolean loginEnd = false;
    private boolean loginFailed = false;
    private boolean enIsSent = false;

    private ThreadPoolExecutor controlKeyThreadPool;
    private ThreadPoolExecutor keepAliveThreadPool;

    private SimpleBooleanProperty hideToolbar = new SimpleBooleanProperty(false);

    @Inject
    private BridgeStatService statService;

    /**
     * 构造器
     *
     * @param connectBean
     * @param logFile     ssh日志的文件对象
     */
    public VT100ShellPane(ConnectBean connectBean, File logFile, IEclipseContext context) {
        super(connectBean, logFile);
        // 依赖注入
        ContextInjectionFactory.inject(this, context);
        // behavior
        resetBehavior();
        // 创建申请账户/密码的工具栏
        createTopToolBar(connectBean);
    }

    private void createTopToolBar(final ConnectBean connectBean) {
        ToolBar topToolBar = new ToolBar();
        topToolBar.setStyle("-fx-background-color:#FFF;");
        topToolBar.setPrefHeight(40);
        topToolBar.setPadding(new Insets(0, 10, 0, 10));

        setTop(topToolBar);

        Button requestFormBtn = new Button("申请输入用户名/密码");
        requestFormBtn.setStyle("-fx-text-fill:#FFF;-fx-background-color:#F28888;");
        requestFormBtn.setOnAction(event -> {
            // 统计功能
            statService.func("cli-tab/request-device-form", "cli命令行标签页/请求代理端输入设备账户密码");
            requestDeviceFormHandler(connectBean);
        });
        topToolBar.getItems().add(requestFormBtn);

        hideToolbar.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                topToolBar.setVisible(false);
                topToolBar.setManaged(false);
            } else {
                topToolBar.setVisible(true);
                topToolBar.setManaged(true);
            }
        });
    }

    /**
     * 请求发送事件
     *
     * @param connectBean
     */
    private void requestDeviceFormHandler(final ConnectBean connectBean) {
        // 发送请求
        Stage stage = (Stage) getScene().getWindow();
        try {
            String response = connectBean.getMonitorClient().call("requestDeviceForm", "");
            if (StringUtils.isNotBlank(response)) {
                new Dialog(this).info(response);
            } else {
                new Dialog(this).info("请求发送成功，正在等待被控端输入设备账户密码");
            }
        } catch (IOException e) {
            LOGGER.error("", e);
            NotificationUtils.notification(stage, "请求发送失败，请重试或检查连接是否正常");
        }
    }


    @Override
    void initThreadPool() {
        super.initThreadPool();
        // 命令行控制符的线程池
        ThreadFactory controlKeyThreadFactory = new ThreadFactoryBuilder().setNameFormat("control-key-thread-pool-%d")
            .build();
        controlKeyThreadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            controlKeyThreadFactory);
        controlKeyThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        // 保活线程池
        ThreadFactory keepAliveThreadFactory = new ThreadFactoryBuilder().setNameFormat("control-key-thread-pool-%d")
            .build();
        keepAliveThreadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            keepAliveThreadFactory);
    }

    /**
     * 启动1分钟一次的空格发送
     */
    private void startKeepAlive() {
        keepAliveThreadPool.execute(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (isIsConnected()) {
                    send(" \b");
                }
                ThreadUtils.sleep(60 * 1000);
            }
        });
    }



    @Override
    void resetBehavior() {
        // 屏蔽所有按键的默认处理
        InputMap<Event> preventKey = InputMap.consume(
            EventPattern.anyOf(EventPattern.keyPressed()));
        Nodes.addInputMap(getArea(), preventKey);
        // 使用VT100的按键绑定
        VT100ShellPaneBehavior behavior = new VT100ShellPaneBehavior(this);
        Nodes.addInputMap(getArea(), VT100ShellPaneBehavior.EVENT_TEMPLATE.instantiate(behavior));
    }

    /**
     * 发送左键控制符，设备回显退格时光标左移一位
     */
    @Override
    void leftKeyHandle() {
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send(LEFT_KEY_CODE);
                String str = readUntil("\b", 1000);
                if ("\b".equals(str)) {
                    Platform.runLater(() -> {
                        getArea().displaceCaret(getArea().getCaretPosition() - 1);
                    });
                }
            } finally {
                lock.unlock();
            }
        });
    }

    @Override
    void rightKeyHandle() {
        int caretPosition = getArea().getCaretPosition();
        if (getArea().getLength() == caretPosition) {
            return;
        }
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send(RIGHT_KEY_CODE);
                String exceptStr = getArea().getText(caretPosition, caretPosition + 1);
                String str = readUntil(exceptStr, 1000);
                if (str.length() == 1) {
                    Platform.runLater(() -> {
                        getArea().displaceCaret(getArea().getCaretPosition() + 1);
                    });
                }
            } finally {
                lock.unlock();
            }
        });
    }

    protected void caretPositionToStart() {
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send("\u0001");
                /** 获取退格数量后，用于偏移 caret 需要的位数 */
                String response = read(150, 5).replace("\r", "");
                if (StringUtils.isBlank(response)) {
                    return;
                }
                Platform.runLater(() -> {
                    if (response.contains("\b")) {
                        getArea().displaceCaret(getArea().getCaretPosition() - response.length());
                    } else {
                        int caretPosition = getArea().getText().lastIndexOf(response) + response.length();
                        getArea().displaceCaret(caretPosition);
                    }
                });
            } finally {
                lock.unlock();
            }
        });
    }

    protected void caretPositionToEnd() {
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send("\u0005");
                /** 获取长度后，用于偏移 caret 需要的位数 */
                String response = read(500, 5);
                Platform.runLater(() -> {
                    getArea().displaceCaret(getArea().getCaretPosition() + response.length());
                });
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * ctrl + w<br>
     * 删除光标前的一个词<br>
     * 响应无退格时，从最后一次响应的最后一行定位删除的起始位置<br>
     */
    protected void deleteBeforeWord() {
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send("\u0017");
                String response = read(150, 5);
                if (StringUtils.isBlank(response)) {
                    return;
                }
                Platform.runLater(() -> {
                    System.out.println("response = " + response);
                    if (response.contains("\b")) {
                        EscapeCharacterUtils.backspaceBuild(response, delCount -> {
                            Platform.runLater(() -> {
                                System.out.println("position = " + delCount);
                                int position = getArea().getCaretPosition();
                                getArea().deleteText(position - delCount, position);
                            });
                            return null;
                        });
                    } else {
                        String[] lines = response.split("\r\n?");
                        String prefix = lines[lines.length - 1];
                        int startPosition = getArea().getText().lastIndexOf(prefix) + prefix.length();
                        System.out.println("startPosition = " + startPosition);
                        getArea().deleteText(startPosition, getArea().getCaretPosition());
                    }
                });
            } finally {
                lock.unlock();
            }

        });
    }

    /**
     * ctrl + u<br>
     * 删除光标前的整行文本<br>
     * 响应无退格时，从最后一次响应的最后一行定位删除的起始位置<br>
     */
    protected void deleteBeforeLineText() {
        controlKeyThreadPool.execute(() -> {
            lock.lock();
            try {
                send("\u0015");
                String response = read(150, 5);
                Platform.runLater(() -> {
                    System.out.println("response = " + response);
                    if (response.contains("\b")) {
                        EscapeCharacterUtils.backspaceBuild(response, delCount -> {
                            Platform.runLater(() -> {
                                System.out.println("position = " + delCount);
                                int position = getArea().getCaretPosition();
                                getArea().deleteText(position - delCount, position);
                            });
                            return null;
                        });
                    } else {
                        String[] lines = response.split("\r\n?");
                        String prefix = lines[lines.length - 1];
                        int startPosition = getArea().getText().lastIndexOf(prefix) + prefix.length();
                        System.out.println("startPosition = " + startPosition);
                        getArea().deleteText(startPosition, getArea().getCaretPosition());
                    }
                });
            } finally {
                lock.unlock();
            }
        });
    }

    @Override
    public void connection() throws PctoolException {
        try {
            Platform.runLater(() -> {
                getArea().appendNewLineText("正在连接... ");
            });

            resetLogin(false);

            /* 判断连接的协议 */
            // ssh 协议
            if (applyTunnelOutput.getProtocol().equals(ProtocolEnum.SSH)
                    || applyTunnelOutput.getProtocol().equals(ProtocolEnum.SHELL)) {
                connect2Ssh();
            } else if (connectBean.getApplyTunnelOutput().getProtocol().equals(ProtocolEnum.TELNET)
                    || connectBean.getApplyTunnelOutput().getProtocol().equals(ProtocolEnum.SERIAL)) {
                // telnet或者serial协议
                connect2Telnet();
            }
            // 连接成功
            isConnected.set(true);
        } catch (Exception e) {
            LOGGER.error("", e);
            isConnected.set(false);
            Platform.runLater(() -> {
                area.appendNewLineText("设备连接失败");
            });
            throw new PctoolException("设备连接失败");
        }
    }


    /**
     * 读取输入流的字符，超时或已读到内容且连续多次无输入时返回
     *
     * @param timeout     超时时间
     * @param waitNullCount 输入流为空的最大次数
     */
    private String read(int timeout, int waitNullCount) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] chars = new char[8196];
            int readCount = -1;
            int nullCount = 0;
            long begin = System.currentTimeMillis();
            while ((System.currentTimeMillis() - begin) < timeout) {
                if (streamReader.ready()) {
                    if ((readCount = streamReader.read(chars)) != -1) {
                        sb.append(new String(chars, 0, readCount));
                        nullCount = -1;
                    }
                } else {
                    nullCount++;
                }
                // 内容不为空，并且等待的null输入大于指定值，退出while循环
                if (sb.length() > 0 && nullCount >= waitNullCount) {
                    break;
                }
                ThreadUtils.sleep(10);
            }

        } catch (IOException e) {
            LOGGER.error("", e);
            System.out.println("读取的结果 = " + sb.toString());
        }
        return sb.toString();
    }

    /**
     * 读取到指定str为止
     *
     * @param endStr  读取到字符串
     * @param timeout 超时时间(毫秒)
     */
    private String readUntil(String endStr, int timeout) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] chars = new char[8196];
            int readCount = -1;
            long begin = System.currentTimeMillis();
            while (System.currentTimeMillis() - begin < timeout) {
                try {
                    if (streamReader.ready()) {
                        if ((readCount = streamReader.read(chars)) != -1) {
                            sb.append(new String(chars, 0, readCount));
                        }
                    }
                    if (sb.toString().contains(endStr)) {
                        return sb.toString();
                    }
                    Thread.sleep(10);
                } catch (Exception exp) {
                    throw new IOException("接收异常，endstr" + endStr + " timeout:" + timeout, exp);
                }
            }
        } catch (IOException e) {
            LOGGER.error("", e);
        }
        return sb.toString();
    }

    @Override
    void appendTextHandler(String text) {
        loginDataHandler(text);

        // 处理退格符
        if (-1 != text.indexOf("\b")) {
            text = EscapeCharacterUtils.backspaceBuild(text, delCount -> {
                Platform.runLater(() -> {
                    int position = getArea().getCaretPosition();
                    getArea().deleteText(position - delCount, position);
                });
                return null;
            });
        }

        String appendTemp = text;
        Platform.runLater(() -> {
            getArea().insertText(getArea().getCaretPosition(), appendTemp);
        });
    }


    @Override
    public void close() throws IOException {
        super.close();
        controlKeyThreadPool.shutdownNow();
        keepAliveThreadPool.shutdownNow();
    }

    /**
     * 接收数据时的自动登陆处理<br>
     * 根据设备的提示发送用户名、密码及 en 命令，超过重试次数时清空账户密码并提示
     */
    private void loginDataHandler(String text) {
        if (loginEnd) {
            if (!loginFailed) {
                hideToolbar.set(true);
            }
            return;
        }
        System.out.println("login接收到的字符：" + text);

        if (pwdTryCount > 2 || usernameTryCount > 3) {
            connectBean.setUsername("");
            connectBean.setPassword("");
            connectBean.setSuperPassword("");
            loginEnd = true;
            loginFailed = true;
            new Dialog(this).info("账户或密码错误，请重新输入！");
            return;
        }

        if (text.endsWith("name:") && StringUtils.isNotBlank(connectBean.getUsername())) {
            send(connectBean.getUsername() + "\r\n");
            usernameTryCount++;
        }
        if (text.endsWith("word:")) {
            System.out.println("进入密码输入");
            if (pwdTryCount == 0 && StringUtils.isNotBlank(connectBean.getPassword())) {
                send(connectBean.getPassword() + "\r\n");
            } else if (pwdTryCount == 1 && StringUtils.isNotBlank(connectBean.getSuperPassword())) {
                send(connectBean.getSuperPassword() + "\r\n");
            } else {
                send("\r\n");
            }
            pwdTryCount++;
        }
        if (text.endsWith(">") && !enIsSent) {
            // 防止多次发送 en
            pwdTryCount = 1;
            enIsSent = true;
            send("en\r\n");
        }
        if (text.endsWith("#")) {
            loginEnd = true;
            hideToolbar.set(true);
        }
        if (text.contains("Y/N") || text.contains("change the password(yes/no)")) {
            send("n\r\n");
        }
        if (text.contains("% Unrecognized") || text.contains("% Authorization") || text.contains("% Error")) {
            loginEnd =  true;
            loginFailed = true;
            new Dialog(this).info("设备自动登陆失败，请手动输入账户密码！");
        }

        if (text.contains("Login invalid")) {
            try {
                connection();
            } catch (PctoolException ignore) {
            }
        }
    }

    private void resetLogin(boolean force) {
        hideToolbar.set(false);
        pwdTryCount = 0;
        if (force) {
            usernameTryCount = 0;
        }
        enIsSent = false;
        loginEnd = false;
        loginFailed = false;
        send("\r\n");
        LOGGER.info("重置密码并发送了\r\n");
    }

    @Override
    public String handleCall(String method, String params) {
        // 回复设备账户密码
        if ("responseDeviceForm".equals(method)) {
            if ("cancel".equals(params)) {
                new Dialog(this).info("被控端未输入设备账户密码，请尝试重新发起请求");
                return "";
            }
            DeviceFormDto deviceFormDto = GsonUtils.getGson()
                    .fromJson(params, DeviceFormDto.class);
            connectBean.setUsername(deviceFormDto.getUsername());
            connectBean.setPassword(deviceFormDto.getPassword());
            connectBean.setSuperPassword(deviceFormDto.getSuperPassword());

            resetLogin(true);
        }
        return "";
    }

    public boolean isLoginEnd() {
        return loginEnd;
    }

    public void setLoginEnd(boolean loginEnd) {
        this.loginEnd = loginEnd;
    }
}
