/*
 * Drives a terminal session over a Connection: commands and encoded key sequences go out through
 * the connection's writer, and reads block on its reader until one of several strings or a cursor
 * condition appears. The constructor registers a callback for when the connection connects. That
 * callback fetches the reader and writer and hooks up forwarding of cursor changes and received
 * text, so send, read, wait and clear depend on it having run. Each read or wait stores its
 * outcome in MatchIndex, and each cursor change updates the public position and size fields.
 * Listener lists are copy-on-write, so listeners can be added or removed while notifications
 * iterate over them.
 */
package com.prirarix.pctool.crt.context;

import com.prirarix.pctool.crt.base.Interrupt;
import com.prirarix.pctool.crt.base.LogRecorder;
import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.event.CursorPositionChangeEvent;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.exception.RiipTimeoutException;
import com.prirarix.pctool.crt.io.ReadUntilStringsResult;
import com.prirarix.pctool.crt.io.RiipInputStreamReader;
import com.prirarix.pctool.crt.io.RiipOutputStreamWriter;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.CrtKeyUtils;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultScreen implements Interrupt, LogRecorder, Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultScreen.class);
    /**
     * Each switch reads a JVM system property once, at class load, and is true only when that
     * property equals "true", ignoring case.
     */
    private static final boolean SEND_LOG_ENABLED = Boolean.getBoolean("riip-crt.log.send-log.enable");
    private static final boolean WAIT_LOG_ENABLED = Boolean.getBoolean("riip-crt.log.wait-log.enable");
    private static final boolean READ_LOG_ENABLED = Boolean.getBoolean("riip-crt.log.read-log.enable");
    /**
     * Index from the last read or wait. It is -1 only before the first one and is set to 0 on
     * timeout or failure.
     */
    public int MatchIndex = -1;
    public Object Synchronous = true;
    /**
     * The cursor position is stored 1-based, converted from the reader's 0-based values in
     * onCursorPositionChanged. Rows and Columns are stored as received.
     */
    public int CurrentColumn = 1;
    public int CurrentRow = 1;
    public int Rows = 1;
    public int Columns = 1;
    private final Connection connection;
    private RiipInputStreamReader reader;
    private RiipOutputStreamWriter writer;

    private CRT crt;
    private final List<BiConsumer<CRT, String>> sendListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<CRT, String>> sendKeysListeners = new CopyOnWriteArrayList<>();
    private final List<CursorPositionChangeEvent> cursorPositionListeners = new CopyOnWriteArrayList<>();
    private final List<StringReceivedListener> stringReceivedListeners = new CopyOnWriteArrayList<>();

    /**
     * Records whether moreHandler is currently attached to the reader, so the setter can skip
     * calls that change nothing.
     */
    private boolean enableAutoSendBSWhenMore = false;

    // Answers a "--More--" pager prompt on the last received line by sending a space
    Consumer<CharSequence> moreHandler = event -> {
        // Only the text after the last CRLF is checked, so for "x\r\n--More--" just "--More--" is
        // tested, and a marker on an earlier line of the chunk is ignored.
        String string = event.toString();
        int index = string.lastIndexOf("\r\n");
        if (index != -1) {
            string = string.substring(index + 2);
        }

        if (string.contains("--More--")) {
            // A Consumer cannot throw the checked send exception, so a failed send is dropped
            // here.
            try {
                sendBS();
            } catch (RiipSendException ignored) {
            }
        }
    };

    public DefaultScreen(Connection connection) {
        this(null, connection);
    }

    public DefaultScreen(CRT crt, Connection connection) {
        this.crt = crt;
        this.connection = connection;
        // The reader and writer exist only once connected, so they are captured inside this
        // callback. Each time it runs, they are replaced and new listeners are attached to that
        // reader.
        this.connection.setConnectedEvent((conn) -> {
            writer = conn.getWriter();
            reader = conn.getReader();
            reader.setCursorPositionChangeEvent(new CursorEventForwarder(DefaultScreen.this));
            // every chunk read from the device goes to the string-received listeners
            reader.addReceivedListener(text -> {
                for (StringReceivedListener listener : stringReceivedListeners) {
                    listener.handle(new StringReceivedEvent(DefaultScreen.this, text.toString()));
                }
            });
        });
    }

    @Override
    public void send(String value) throws RiipSendException {
        if (showSendLog && LOGGER.isInfoEnabled()) {
            LOGGER.info("crt.Screen.Send({})", value.trim());
        }
        try {
            // Input already buffered is discarded before writing, so a following read or wait
            // matches only output that arrives after this command.
            reader.clearBuffer(200L);
            writer.print(value);
            notifySendListeners(value);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // The command text is added to the failure message only when send logging is on.
            if (showSendLog) {
                throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_command_failed_and_command") + value, e);
            }
            throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_command_failed"), e);
        }
    }

    private void notifySendListeners(String value) {
        // The screen simulator, when present, records the command before the send listeners are
        // called with the current crt.
        ScreenSimulate simulate = connection.getScreenSimulate();
        if (simulate != null) {
            simulate.setLastCommand(value);
        }
        for (BiConsumer<CRT, String> listener : sendListeners) {
            listener.accept(crt, value);
        }
    }

    @Override
    public void sendKeys(String value) throws RiipSendException {
        if (showSendLog && LOGGER.isInfoEnabled()) {
            LOGGER.info("crt.Screen.SendKeys({})", value);
        }

        // Each pass encodes one key. encodeKey returns the last index it consumed, and the loop's
        // i++ steps past it, so "^c" yields the single byte 3 and "^[" yields 27.
        List<Byte> keyCodes = new ArrayList<>();
        final int length = value.length();
        for (int i = 0; i < length; i++) {
            i = encodeKey(value, keyCodes, i);
        }
        try {
            // Unboxes the collected codes into the byte array the writer takes.
            byte[] bytes = new byte[keyCodes.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = keyCodes.get(i);
            }
            reader.clearBuffer(100L);
            writer.write(bytes);
            notifySendKeysListeners(value);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            if (showSendLog) {
                throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_command_failed_and_command") + value, e);
            }
            throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_command_failed"), e);
        }
    }

    // Encodes one key at position i; "^x" is a control key, "{...}" a named key. Returns the last consumed index.
    private int encodeKey(String value, List<Byte> keyCodes, int i) {
        char c = value.charAt(i);
        if (c == '{') {
            i = encodeBraceKey(value, keyCodes, i);
        } else if (c == '^') {
            // Lowercase letters map a to 1 through z to 26, and '@' through '_' map to 0 through
            // 31, so ^a and ^A both give 1.
            c = value.charAt(i + 1);
            if (c >= 'a' && c <= 'z') {
                i++;
                keyCodes.add((byte) (c - 'a' + 1));
            } else if (c >= '@' && c <= '_') {
                i++;
                keyCodes.add((byte) (c - '@'));
            } else {
                throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_un_support_command"));
            }
        } else {
            // A plain character is looked up in SEND_KEYS_MAP first. An unmapped character up to
            // U+0080 is sent as its own value cast to a byte, and anything higher is rejected.
            Byte code = CrtKeyUtils.SEND_KEYS_MAP.get(c);
            if (code == null) {
                if (c > '\u0080') {
                    throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_un_support_illege_ascii"));
                }
                code = (byte) c;
            }
            keyCodes.add(code);
        }
        return i;
    }

    private int encodeBraceKey(String value, List<Byte> keyCodes, int i) {
        // The key name includes both braces. For "{ab}c" at i=0, index is 3, the key is "{ab}",
        // and i becomes 3, so the caller's loop resumes at 'c'.
        String substring = value.substring(i);
        int index = substring.indexOf('}');
        if (index == -1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_brace_format_error"));
        }
        String key = substring.substring(0, index + 1);
        Byte code = CrtKeyUtils.SEND_KEYS_MAP_EX.get(key);
        if (code == null) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_un_support_command"));
        }
        i += index;
        keyCodes.add(code);
        return i;
    }

    private void notifySendKeysListeners(String value) {
        ScreenSimulate simulate = connection.getScreenSimulate();
        if (simulate != null) {
            simulate.setLastCommand(value);
        }
        for (BiConsumer<CRT, String> listener : sendKeysListeners) {
            listener.accept(crt, value);
        }
    }

    /**
     * On timeout, the text read so far is returned and MatchIndex is 0. On an unexpected error, an
     * empty string is returned and the error is logged. Receive errors and cancellation propagate
     * after MatchIndex is reset to 0.
     */
    private String readStringsInternal(String[] strings, int timeout, boolean ignoreCase) throws RiipReceiveException {
        if (WAIT_LOG_ENABLED && LOGGER.isInfoEnabled()) {
            LOGGER.info("crt.Screen.ReadString({}, {}, {})", Arrays.toString(strings), timeout, ignoreCase);
        }
        ReadUntilStringsResult result = null;
        try {
            result = reader.readStrings(strings, timeout, ignoreCase);
            MatchIndex = result.getIndex();
        } catch (RiipTimeoutException e) {
            if (WAIT_LOG_ENABLED) {
                LOGGER.info("crt.Screen.ReadString read timeout");
            }
            MatchIndex = 0;
            result = new ReadUntilStringsResult(0, e.getTextRead());
        } catch (RiipReceiveException | CancellationException e) {
            MatchIndex = 0;
            throw e;
        } catch (Exception e) {
            MatchIndex = 0;
            result = new ReadUntilStringsResult(0, "");

            LOGGER.error("receive data failed", e);
        } finally {
            // result is still null here when an exception propagates, hence the check.
            if (READ_LOG_ENABLED && result != null) {
                LOGGER.info("crt.Screen.ReadString = {}", result.getText());
            }
        }

        return result.getText();
    }

    /**
     * Arguments are search targets, optionally followed by a numeric timeout and then a Boolean
     * ignoreCase. For ("#", ">", 5000, true), the targets are "#" and ">", the timeout is 5000 and
     * case is ignored. With no number, the timeout stays Integer.MAX_VALUE.
     */
    @Override
    public String readString(Object... args) throws RiipReceiveException {
        if (args.length < 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_param_error"));
        }

        int num = args.length;
        int timeout = Integer.MAX_VALUE;
        boolean ignoreCase = false;

        // Trailing options are looked for only when there are two or more arguments, so a lone
        // argument is always a search target.
        if (args.length > 1) {
            Object lastObject = args[args.length - 1];
            if (lastObject instanceof Boolean) {
                ignoreCase = (boolean) lastObject;
                lastObject = args[args.length - 2];
                if (lastObject instanceof Number) {
                    timeout = ((Number) lastObject).intValue();
                    num = args.length - 2;
                } else {
                    num = args.length - 1;
                }
            } else if (lastObject instanceof Number) {
                timeout = ((Number) lastObject).intValue();
                num = args.length - 1;
            }
        }

        String[] strings = toStringArray(args, num);
        return readStringsInternal(strings, timeout, ignoreCase);
    }

    /**
     * Like readStringsInternal but returns only the match index, which is 0 on timeout or an
     * unexpected error.
     */
    private int waitForStringsInternal(String[] strings, int timeout, boolean ignoreCase) throws RiipReceiveException {
        if (WAIT_LOG_ENABLED && LOGGER.isInfoEnabled()) {
            LOGGER.info("crt.Screen.WaitForStrings({}, {}, {})", Arrays.toString(strings), timeout, ignoreCase);
        }
        try {
            MatchIndex = reader.waitForStrings(strings, timeout, ignoreCase);
        } catch (RiipTimeoutException e) {
            if (WAIT_LOG_ENABLED) {
                LOGGER.info("crt.Screen.WaitForStrings read timeout");
            }
            MatchIndex = 0;
        } catch (RiipReceiveException | CancellationException e) {
            MatchIndex = 0;
            throw e;
        } catch (Exception e) {
            LOGGER.error("read failed", e);
            MatchIndex = 0;
        } finally {
            if (WAIT_LOG_ENABLED) {
                LOGGER.info("crt.Screen.WaitForStrings = {}", MatchIndex);
            }
        }

        return MatchIndex;
    }

    /**
     * Arguments are parsed exactly as in readString, then only the index is returned.
     */
    @Override
    public int waitForStrings(Object... args) throws RiipReceiveException {
        if (args.length < 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_param_error"));
        }

        int num = args.length;
        int timeout = Integer.MAX_VALUE;
        boolean ignoreCase = false;

        if (args.length > 1) {
            Object lastObject = args[args.length - 1];
            if (lastObject instanceof Boolean) {
                ignoreCase = (boolean) lastObject;
                lastObject = args[args.length - 2];
                if (lastObject instanceof Number) {
                    timeout = ((Number) lastObject).intValue();
                    num = args.length - 2;
                } else {
                    num = args.length - 1;
                }
            } else if (lastObject instanceof Number) {
                timeout = ((Number) lastObject).intValue();
                num = args.length - 1;
            }
        }

        String[] strings = toStringArray(args, num);
        return waitForStringsInternal(strings, timeout, ignoreCase);
    }

    /**
     * Flattens the first num arguments: object arrays and collections contribute each element's
     * toString, maps contribute their values through appendMapValues, and anything else
     * contributes its own toString.
     */
    private String[] toStringArray(Object[] args, int num) {
        List<String> list = new LinkedList<>();
        for (int i = 0; i < num; i++) {
            Object object = args[i];
            Class<?> clazz = object.getClass();
            if (clazz.isArray()) {
                Object[] objects = (Object[]) object;
                for (Object obj : objects) {
                    list.add(obj.toString());
                }
            } else if (Collection.class.isAssignableFrom(clazz)) {
                for (Object obj : (Collection<?>) object) {
                    list.add(obj.toString());
                }
            } else if (Map.class.isAssignableFrom(clazz)) {
                appendMapValues(list, (Map<?, ?>) object);
            } else {
                list.add(object.toString());
            }
        }
        return list.toArray(new String[0]);
    }

    // Map keys are expected to be "0", "1", ...; missing entries become empty strings
    private void appendMapValues(List<String> buffer, Map<?, ?> map) {
        // Looks up string keys "0" up to size-1. For {"0":"a","2":"b"}, the size is 2, so this
        // yields "a" and then "", because "1" is absent and "2" is never reached.
        for (int i = 0; i < map.size(); i++) {
            Object object = map.get(Integer.toString(i));
            if (object != null) {
                buffer.add(object.toString());
            } else {
                buffer.add("");
            }
        }
    }

    /**
     * With no arguments, waits with Integer.MAX_VALUE and true. With two arguments, they give the
     * timeout and a flag that counts only if it is Boolean.TRUE. Any other count uses the first
     * argument as the timeout with false.
     */
    @Override
    public boolean waitForCursor(Object... args) throws RiipReceiveException {
        if (args == null || args.length == 0) {
            return reader.waitForCursor(Integer.MAX_VALUE, true);
        } else if (args.length == 2) {
            return reader.waitForCursor(((Number) args[0]).longValue(), Boolean.TRUE.equals(args[1]));
        } else {
            return reader.waitForCursor(((Number) args[0]).longValue(), false);
        }
    }

    @Override
    public void clear() {
        reader.clear();
    }

    @Override
    public String get(int startRow, int startColumn, int endRow, int endColumn) {
        // Converts the caller's 1-based coordinates to the reader's 0-based ones, so (1,1,24,80)
        // becomes (0,0,23,79).
        return reader.get(startRow - 1, startColumn - 1, endRow - 1, endColumn - 1);
    }

    /**
     * Reached through CursorEventForwarder. Listeners receive the reader's original 0-based row
     * and column, not the converted fields.
     */
    private void onCursorPositionChanged(CharSequence buffer, int rows, int columns, int row, int column) {
        this.Rows = rows;
        this.Columns = columns;
        this.CurrentRow = row + 1;
        this.CurrentColumn = column + 1;

        for (CursorPositionChangeEvent listener : cursorPositionListeners) {
            listener.accept(buffer, rows, columns, row, column);
        }
    }

    @Override
    public void pauseLogWriting() {
        connection.pauseLogWriting();
    }

    @Override
    public void resumeLogWriting() {
        connection.resumeLogWriting();
    }

    /**
     * Either stream may still be null if no connection has completed, hence the checks.
     */
    @Override
    public void interrupt() {
        if (reader != null) {
            reader.interrupt();
        }
        if (writer != null) {
            writer.interrupt();
        }
    }

    @Override
    public CRT getCrt() {
        return crt;
    }

    @Override
    public void setCrt(CRT crt) {
        this.crt = crt;
    }

    @Override
    public void addSendListener(BiConsumer<CRT, String> listener) {
        sendListeners.add(listener);
    }

    @Override
    public void removeSendListener(BiConsumer<CRT, String> listener) {
        sendListeners.remove(listener);
    }

    @Override
    public void addSendKeysListener(BiConsumer<CRT, String> listener) {
        sendKeysListeners.add(listener);
    }

    @Override
    public void removeSendKeysListener(BiConsumer<CRT, String> listener) {
        sendKeysListeners.remove(listener);
    }


    @Override
    public void addCursorPositionChangeListener(CursorPositionChangeEvent listener) {
        cursorPositionListeners.add(listener);
    }

    @Override
    public void removeCursorPositionChangeListener(CursorPositionChangeEvent listener) {
        cursorPositionListeners.remove(listener);
    }


    /**
     * Returning early on no change keeps moreHandler from being added to the reader twice. The
     * interface default also runs before the handler is attached or detached.
     */
    @Override
    public void setEnableAutoSendBSWhenMore(boolean enableAutoSendBSWhenMore) {
        if (this.enableAutoSendBSWhenMore == enableAutoSendBSWhenMore) {
            return;
        }
        this.enableAutoSendBSWhenMore = enableAutoSendBSWhenMore;
        Screen.super.setEnableAutoSendBSWhenMore(enableAutoSendBSWhenMore);

        if (enableAutoSendBSWhenMore) {
            reader.addReadStringListener(moreHandler);
        } else {
            reader.removeReadStringListener(moreHandler);
        }
    }

    // Sends a space followed by a carriage return
    public void sendBS() throws RiipSendException {
        try {
            // Unlike send and sendKeys, this writes without clearing the input buffer and without
            // notifying any listeners.
            writer.write(new byte[]{(byte) 0x20, (byte) 0x0D});

        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            if (showSendLog) {
                throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_space_failed"), e);
            }
            throw new RiipSendException(I18nUtils.getMessage("pctool_riip_core_send_space_failed"), e);
        }
    }

    @Override
    public void addStringReceivedListener(StringReceivedListener listener) {
        stringReceivedListeners.add(listener);
    }

    @Override
    public void removeStringReceivedListener(StringReceivedListener listener) {
        stringReceivedListeners.remove(listener);
    }

    public boolean isShowSendLog() {
        return showSendLog;
    }

    public void setShowSendLog(boolean showSendLog) {
        this.showSendLog = showSendLog;
    }
    /**
     * Given to the reader as its cursor callback, so that cursor updates reach the private
     * onCursorPositionChanged.
     */
    private static class CursorEventForwarder implements CursorPositionChangeEvent {
        private final DefaultScreen screen;

        CursorEventForwarder(DefaultScreen screen) {
            this.screen = screen;
        }

        @Override
        public void accept(CharSequence buffer, int rows, int columns, int row, int column) {
            screen.onCursorPositionChanged(buffer, rows, columns, row, column);
        }

    }

    public void setShowWaitLog(boolean showWaitLog) {
        this.showWaitLog = showWaitLog;
    }

    public boolean isShowWaitLog() {
        return this.showWaitLog;
    }

    /**
     * Instance switches start from the system properties and can be changed through the setters.
     * showSendLog decides both send logging and whether failure messages include the command text.
     */
    private boolean showSendLog = SEND_LOG_ENABLED;
    private boolean showWaitLog = WAIT_LOG_ENABLED;





}
