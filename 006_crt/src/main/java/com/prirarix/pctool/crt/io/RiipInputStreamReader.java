/*
 * Decodes a byte stream into characters and builds timed waits on top of it. The readString and
 * waitForString families poll ready(), read into readBuffer, append to an accumulating buffer, and
 * search it with CharSeqUtils.findStrings for any of the given end strings. Every read overload
 * passes what it returns to the log writer, the received listeners and the screen simulation with
 * its cursor event. Text after a matched end string is kept in pendingText, and the next wait
 * searches it first; waitForCursor adds what it reads there too. Failed waits empty pendingText,
 * and so does a clearBuffer that runs to its end.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.base.Interrupt;
import com.prirarix.pctool.crt.base.LogRecorder;
import com.prirarix.pctool.crt.event.CursorPositionChangeEvent;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipTimeoutException;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 该类提供{@link InputStream}字节流转Reader字符流的功能，并对命令执行之后的结果进行处理
 * </pre>
 */
public class RiipInputStreamReader extends InputStreamReader implements Interrupt, LogRecorder {
    private static final Logger LOG = LoggerFactory.getLogger(RiipInputStreamReader.class);

    private static final String cancelTaskMessage = I18nUtils.getMessage("pctool_riip_core_cancel_task");
    private static final String timeoutMessage = I18nUtils.getMessage("pctool_riip_core_execute_cmd_timeout");

    // 超时时间小于该值时，超时后直接抛超时异常；否则再通过ready方法继续等待可读
    private static final long readTimeoutCheckLimit = Long.getLong("riip-crt.stream.read-timeout-check-limit", 30 * 1000L);

    /**
     * 超时后继续等待可读的最长时间（毫秒），超过后抛超时异常
     * 仅在超时时间不小于{@link #readTimeoutCheckLimit}时生效
     */
    private static final int readTimeoutWaitLimit = Integer.getInteger("riip-crt.stream.read-timeout-wait-limit", 5 * 1000);

    /**
     * This scratch buffer belongs to one instance, so draining one reader never overwrites data
     * that another reader is still passing to its log writer, listeners or screen simulation.
     */
    private final char[] discardBuffer = new char[8192];

    /**
     * Sleep between polls of ready(); it also bounds how finely timeouts and cancellation are
     * noticed.
     */
    private static final int pollIntervalMillis = 10;

    /**
     * Set by interrupt(), and nothing in this class clears it: once set, each wait throws
     * CancellationException, waitForCursor returns false and clearBuffer stops at once.
     */
    protected volatile boolean isInterrupted = false;

    private static final int readBufferSize = 100 * 1024;
    private static final int waitBufferSize = 150 * 1024;

    /**
     * Shared by every wait method; each copies what it reads out of this array before the next
     * read.
     */
    private final char[] readBuffer = new char[readBufferSize];

    /**
     * Reused by waitForStringsMills, which clears it on entry, so its contents belong only to the
     * call in progress.
     */
    protected final CircularBuffer waitBuffer = new CircularBuffer(waitBufferSize);

    protected ScreenSimulate screenSimulate;

    // 上次匹配到结束字符串之后未处理的内容
    private String pendingText = "";

    /**
     * Receives every char read while logWriting is true; it is flushed after each read and closed
     * by close().
     */
    private Writer logWriter;

    private volatile boolean closed = false;

    /**
     * Starts false, so nothing is logged until resumeLogWriting is called.
     */
    private volatile boolean logWriting;

    private CursorPositionChangeEvent cursorPositionEvent;

    /**
     * Given the whole accumulated wait buffer after every search that found no end string, so a
     * listener sees the same text again plus whatever was added.
     */
    private List<Consumer<CharSequence>> readStringListeners = new ArrayList<>();

    /**
     * Told of every chunk of text read from the stream, as it is read.
     */
    private final List<Consumer<CharSequence>> receivedListeners = new CopyOnWriteArrayList<>();

    public RiipInputStreamReader(InputStream in, Charset charset) {
        super(in, charset);
    }

    /**
     * Same as the two-argument form but keeps logWriter; logging still waits for resumeLogWriting.
     */
    public RiipInputStreamReader(InputStream in, Charset charset, Writer logWriter) {
        super(in, charset);
        this.logWriter = logWriter;
    }

    /**
     * 等待输入流是否包含指定字符串
     *
     * @param text            要等待的字符串
     * @param timeout         超时时间，单位秒
     * @param ignoreTextEmpty 是否忽略字符串中的空字符
     */
    public String readString(String text, int timeout, boolean ignoreTextEmpty) throws RiipReceiveException, RiipTimeoutException {
        return readStringMills(text, timeout * 1000L, ignoreTextEmpty);
    }

    /**
     * 等待输入流是否包含指定字符串
     *
     * @param strs            要等待的字符串
     * @param timeout         超时时间，单位秒
     * @param ignoreTextEmpty 是否忽略字符串中的空字符
     */
    public ReadUntilStringsResult readStrings(String[] strs, int timeout, boolean ignoreTextEmpty) throws RiipReceiveException, RiipTimeoutException {
        return readStringsMills(strs, timeout * 1000L, ignoreTextEmpty);
    }

    /**
     * 等待输入流是否包含指定字符串
     *
     * @param text            要等待的字符串
     * @param timeout         超时时间，单位毫秒
     * @param ignoreTextEmpty 是否忽略字符串中的空字符
     */
    public String readStringMills(String text, long timeout, boolean ignoreTextEmpty) throws RiipTimeoutException, RiipReceiveException {
        // Index 0 only comes back when the thread's interrupt flag ended the wait before any
        // match. That case yields an empty string, just like a match with no text before it.
        ReadUntilStringsResult readUntilStringsResult = readStringsMills(new String[]{text}, timeout, ignoreTextEmpty);
        if (readUntilStringsResult.getIndex() == 0) {
            return "";
        } else {
            return readUntilStringsResult.getText();
        }
    }

    /**
     * Grace wait for long timeouts that have run out. It polls super.ready() every
     * pollIntervalMillis and returns once data is readable. After readTimeoutWaitLimit ms (5000 by
     * default) it throws RiipTimeoutException carrying the text so far. If the thread's interrupt
     * flag is set it returns quietly and the caller's loop ends.
     */
    private void awaitReadable(CharSequence buffer) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        Thread currentThread = Thread.currentThread();

        while (!currentThread.isInterrupted()) {
            if (isInterrupted) {
                throw new CancellationException(cancelTaskMessage);
            }
            Thread.sleep(pollIntervalMillis);
            if (super.ready()) {
                break;
            }

            // 超过等待上限仍不可读则抛超时异常
            if ((System.currentTimeMillis() - start) >= readTimeoutWaitLimit) {
                throw new RiipTimeoutException(timeoutMessage, buffer.toString());
            }
        }
    }

    /**
     * 等待输入流是否包含指定的多个字符串中的一个
     *
     * @param strs            要等待的字符串，返回包含第一个出现的下标
     * @param timeout         超时时间，单位毫秒
     * @param ignoreTextEmpty 是否忽略字符串中的空字符
     */
    protected ReadUntilStringsResult readStringsMills(String[] strs, long timeout, boolean ignoreTextEmpty) throws RiipTimeoutException, RiipReceiveException {
        final Thread currentThread = Thread.currentThread();
        final long start = System.currentTimeMillis();
        // Returned only when the loop ends because the thread's interrupt flag is set; every other
        // exit returns a match or throws.
        final ReadUntilStringsResult errorRet = new ReadUntilStringsResult(0, "");
        boolean skipReady = false;

        try {
            // Seeding with pendingText lets an end string already received in an earlier call be
            // found without new data.
            StringBuilder buffer = new StringBuilder(Math.max(pendingText.length(), 128));
            buffer.append(pendingText);
            skipReady = !pendingText.isEmpty();

            while (!currentThread.isInterrupted()) {
                // 如果流被关闭，所有操作抛异常
                if (isClosed()) {
                    throw new RiipReceiveException(I18nUtils.getMessage("pctool_riip_core_stream_closed"));
                }
                if (isInterrupted) {
                    throw new CancellationException(cancelTaskMessage);
                }

                if (!ready()) {
                    // The timeout only counts while nothing is readable. With the 30 s default
                    // limit, a 10 s wait throws here. A 60 s wait calls awaitReadable and keeps
                    // looping if data arrives; start is never reset, so each later idle moment
                    // gets another grace window of up to 5 s.
                    if ((System.currentTimeMillis() - start) >= timeout) {
                        if (timeout < readTimeoutCheckLimit) {
                            throw new RiipTimeoutException(timeoutMessage, buffer.toString());
                        }
                        awaitReadable(buffer);
                    } else {
                        Thread.sleep(pollIntervalMillis);
                    }
                    // 有上次未处理的内容时，即使没有新数据也先查找一次
                    if (!skipReady) {
                        continue;
                    }
                    skipReady = false;
                } else {
                    int len;
                    // A -1 from read adds nothing, and polling continues until close, interrupt or
                    // timeout.
                    if ((len = read(readBuffer)) != -1) {
                        buffer.append(readBuffer, 0, len);
                        if (skipReady) {
                            skipReady = false;
                        }
                    }
                }

                // position.number is the 0-based index into strs and position.index is where the
                // match starts. For buffer abc$ def and end string "$ ", index 3 gives endIndex 5,
                // pendingText def, text abc and a result index of 1.
                CharSeqUtils.Position position = CharSeqUtils.findStrings(buffer, strs, ignoreTextEmpty);
                if (position != null) {
                    String str = strs[position.number];
                    int endIndex = position.index + str.length();
                    if (endIndex == buffer.length()) {
                        pendingText = "";
                    } else {
                        pendingText = buffer.substring(endIndex);
                    }
                    String text = buffer.substring(0, position.index);
                    return new ReadUntilStringsResult(position.number + 1, text);
                }

                notifyReadStringListeners(buffer);

                // Each unmatched pass sleeps pollIntervalMillis before polling again.
                Thread.sleep(pollIntervalMillis);
            }

        } catch (RiipTimeoutException | RiipReceiveException ex) {
            // Every failure empties pendingText, so a later wait does not search text left from
            // the failed one.
            pendingText = "";
            throw ex;
        } catch (InterruptedException e) {
            pendingText = "";
            // Restores the thread's interrupt flag before the exception is wrapped, so callers up
            // the stack can still see it.
            currentThread.interrupt();
            throwReceiveError(strs, timeout, e);
        } catch (IOException e) {
            pendingText = "";
            throwReceiveError(strs, timeout, e);
        } finally {
            // Runs on every exit, a match included, and logs only when the call outlasted timeout.
            long actualTimeMillis = System.currentTimeMillis() - start;
            if (actualTimeMillis > timeout) {
                LOG.debug("Riip stream read timeout: {}s,  Actual execution time:{}ms", timeout, actualTimeMillis);
            }
        }

        return errorRet;
    }

    /**
     * 等待指定字符串出现在字符串流中，如果要读取的字符串里包含空白，需要将最后一个参数设置为true
     *
     * <pre>
     * 如果读取到指定的字符串，该方法会将该字符串及之前的内容全部清除，并将字符流中的字符移动到该字符串之后及未读取的数据之后形成一个新的字符流
     * </pre>
     *
     * @param text             要检查的字符串
     * @param timeout          超时时间，单位秒
     * @return 如果在指定的时间内监测到指定字符串，返回从外界接收到该字符串的下标（从1开始），否则抛{@link RiipTimeoutException}
     */
    public int waitForString(String text, int timeout, boolean ignoreWhiteSpace)
            throws RiipReceiveException, RiipTimeoutException {
        return waitForStringsMills(new String[]{text}, timeout * 1000L, ignoreWhiteSpace);
    }

    /**
     * 等待指定的其中一个字符串出现在字符串流中，如果要读取的字符串里包含空白，需要将最后一个参数设置为true
     *
     * @param strs             要检查的字符串
     * @param timeout          超时时间，单位秒
     * @return 如果在指定的时间内监测到指定字符串，返回该字符串所在数组的下标（从1开始），否则抛{@link RiipTimeoutException}
     */
    public int waitForStrings(String[] strs, int timeout, boolean ignoreWhiteSpace)
            throws RiipReceiveException, RiipTimeoutException {
        return waitForStringsMills(strs, timeout * 1000L, ignoreWhiteSpace);
    }

    /**
     * 等待指定的其中一个字符串出现在字符串流中，如果要读取的字符串里包含空白，需要将最后一个参数设置为true
     *
     * @param strs             要检查的字符串
     * @param timeout          超时时间，单位毫秒
     * @return 如果在指定的时间内监测到指定字符串，返回该字符串所在数组的下标（从1开始），否则抛{@link RiipTimeoutException}
     */
    protected int waitForStringsMills(String[] strs, long timeout, boolean ignoreWhiteSpace)
            throws RiipTimeoutException, RiipReceiveException {
        Thread currentThread = Thread.currentThread();
        long start = System.currentTimeMillis();
        boolean skipReady = false;

        try {
            // Mirrors readStringsMills but accumulates in the shared waitBuffer and returns only
            // the index. Clearing first drops the previous call's contents, leaving pendingText as
            // the only carry-over.
            CircularBuffer buffer = waitBuffer;
            buffer.clear();
            buffer.append(pendingText);
            skipReady = !pendingText.isEmpty();

            while (!currentThread.isInterrupted()) {
                // 如果流被关闭，所有操作抛异常
                if (isClosed()) {
                    throw new RiipReceiveException(I18nUtils.getMessage("pctool_riip_core_stream_closed"));
                }
                if (isInterrupted) {
                    throw new CancellationException(cancelTaskMessage);
                }

                if (!ready()) {
                    // Same timeout rule as readStringsMills: only a timeout of at least
                    // readTimeoutCheckLimit gets the awaitReadable grace window.
                    if ((System.currentTimeMillis() - start) >= timeout) {
                        if (timeout < readTimeoutCheckLimit) {
                            throw new RiipTimeoutException(timeoutMessage, buffer.toString());
                        }
                        awaitReadable(buffer);
                    } else {
                        Thread.sleep(pollIntervalMillis);
                    }
                    // 有上次未处理的内容时，即使没有新数据也先查找一次
                    if (!skipReady) {
                        continue;
                    }
                    skipReady = false;
                } else {
                    int len;
                    if ((len = read(readBuffer)) != -1) {
                        buffer.addLast(readBuffer, 0, len);
                        if (skipReady) {
                            skipReady = false;
                        }
                    }
                }

                CharSeqUtils.Position position = CharSeqUtils.findStrings(buffer, strs, ignoreWhiteSpace);
                if (position != null) {
                    String str = strs[position.number];
                    int endIndex = position.index + str.length();
                    if (endIndex == buffer.length()) {
                        pendingText = "";
                    } else {
                        pendingText = buffer.substring(endIndex);
                    }
                    return position.number + 1;
                }

                notifyReadStringListeners(buffer);

                Thread.sleep(pollIntervalMillis);
            }
        } catch (RiipTimeoutException | RiipReceiveException ex) {
            pendingText = "";
            throw ex;
        } catch (InterruptedException e) {
            pendingText = "";
            currentThread.interrupt();
            throwReceiveError(strs, timeout, e);
        } catch (IOException e) {
            pendingText = "";
            throwReceiveError(strs, timeout, e);
        } finally {
            long actualTimeMillis = System.currentTimeMillis() - start;
            if (actualTimeMillis > timeout) {
                LOG.debug("Riip stream read timeout: {}s,  Actual execution time:{}ms", timeout, actualTimeMillis);
            }
        }
        // Reached only when the thread's interrupt flag ends the loop; matches count from 1, so 0
        // never names a string.
        return 0;
    }

    /**
     * 等待输入流中出现新的数据
     *
     * @param timeout 超时时间
     * @param millis  指定超时时间的单位，如果为true，timeout为毫秒，否则为秒
     * @return 如果在指定时间内读取到数据就返回true，否则返回false
     */
    public boolean waitForCursor(long timeout, boolean millis) throws RiipReceiveException {
        Thread currentThread = Thread.currentThread();
        long start = System.currentTimeMillis();
        // Holds the chunk read on success; the finally block appends it to pendingText, so the
        // next wait searches it instead of losing it.
        StringBuilder readBuilder = new StringBuilder();

        try {
            while (!currentThread.isInterrupted()) {
                // Cancellation is reported here as false rather than as CancellationException.
                if (isInterrupted) {
                    return false;
                }

                if (ready()) {
                    int len;
                    // The first successful read ends the wait, however few chars it held.
                    if ((len = read(readBuffer)) != -1) {
                        readBuilder.append(readBuffer, 0, len);
                        return true;
                    }
                } else if (((System.currentTimeMillis() - start) / (millis ? 1 : 1000)) >= timeout) {
                    break;
                }

                Thread.sleep(pollIntervalMillis);
            }
        } catch (InterruptedException e) {
            currentThread.interrupt();
            throw new RiipReceiveException(e);
        } catch (IOException e) {
            // An IOException discards pendingText before being wrapped, while the
            // InterruptedException path above keeps it.
            pendingText = "";
            throw new RiipReceiveException(e);
        } finally {
            if (readBuilder.length() > 0) {
                pendingText = pendingText + readBuilder.toString();
            }
        }
        return false;
    }

    /**
     * Always throws, putting the end strings and timeout into the message and keeping the cause.
     */
    private void throwReceiveError(String[] strs, long timeout, Exception e) throws RiipReceiveException {
        throw new RiipReceiveException(I18nUtils.getMessage("pctool_riip_core_receive_error") + ", endstrs"
                + Arrays.toString(strs) + " timeout:" + timeout, e);
    }

    @Override
    public int read() throws IOException {
        // A returned char is logged, sent to received listeners as a one-char string and appended
        // to the screen simulation; at end of stream (-1) nothing is passed on.
        int ret = super.read();
        if (ret != -1) {
            if (logWriter != null && logWriting) {
                logWriter.write(ret);
                logWriter.flush();
            }
            for (Consumer<CharSequence> listener : receivedListeners) {
                listener.accept(String.valueOf((char) ret));
            }

            // The field is read once into a local, so a concurrent setScreenSimulate cannot swap
            // objects between append and the cursor notification.
            ScreenSimulate screenSimulate = this.screenSimulate;
            if (screenSimulate != null) {
                screenSimulate.append((char) ret);
                notifyCursorPositionForChar((char) ret);
            }
        }
        return ret;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Only the ret chars actually read, starting at off, are passed on. The log writer is
        // flushed per chunk so the log keeps pace with the stream.
        int ret = super.read(cbuf, off, len);
        if (ret != -1) {
            if (logWriter != null && logWriting) {
                logWriter.write(cbuf, off, ret);
                logWriter.flush();
            }
            for (Consumer<CharSequence> listener : receivedListeners) {
                listener.accept(new String(cbuf, off, ret));
            }

            ScreenSimulate screenSimulate = this.screenSimulate;
            if (screenSimulate != null) {
                // The cursor event is raised after append, so the row and column it reports are
                // read once this chunk is in the screen.
                CharsView charsView = new CharsView(cbuf, off, ret);
                screenSimulate.append(charsView);
                notifyCursorPosition(charsView);
            }
        }
        return ret;
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        // Routing through read(char[], int, int) gives CharBuffer reads the same logging, listener
        // and screen handling. The temporary array is sized to target.remaining(), and only n > 0
        // chars are copied, so a -1 leaves target untouched.
        int len = target.remaining();
        char[] cbuf = new char[len];
        int n = read(cbuf, 0, len);
        if (n > 0) {
            target.put(cbuf, 0, n);
        }
        return n;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        // Delegates so whole-array reads get the same side effects.
        return this.read(cbuf, 0, cbuf.length);
    }

    /**
     * 关闭流
     */
    @Override
    public void close() throws IOException {
        // The drain goes through read, so leftover output is still logged and shown. Each step has
        // its own try, so a failure in one does not skip the next.
        try {
            // 超时时间500毫秒，这里的目的主要是尽量清理缓冲区里的垃圾数据
            clearBuffer(500);
        } catch (Exception e) {
        }

        try {
            super.close();
        } catch (Exception e) {
        }

        try {
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
        } catch (Exception e) {
        }

        // isClosed() turns true only here, so waits on other threads keep running while the drain
        // and the closes above are in progress.
        closed = true;
    }

    /**
     * 清除流缓冲区里的数据
     *
     * @param timeout 超时时间，单位毫秒
     */
    public void clearBuffer(long timeout) {
        Thread currentThread = Thread.currentThread();
        long start = System.currentTimeMillis();
        // Reads whenever data is ready, without sleeping, until timeout ms pass, either interrupt
        // flag is set or an exception occurs. A stream that never goes quiet is therefore drained
        // for the full timeout.
        while (!currentThread.isInterrupted() && !isInterrupted && System.currentTimeMillis() - start < timeout) {
            try {
                if (ready()) {
                    // Discarded text still passes through read, so it is logged, given to received
                    // listeners and shown in the screen simulation.
                    read(discardBuffer);
                    continue;
                }
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
                currentThread.interrupt();
                return;
            } catch (Exception ex) {
                return;
            }
        }

        // Reached only on the loop's normal exit; the early returns in the catch blocks leave
        // pendingText as it was.
        pendingText = "";
    }

    /**
     * 清除屏幕模拟里的数据
     */
    public void clear() {
        // Drains for up to 1000 ms first, so output still arriving reaches the screen before it is
        // cleared rather than after.
        clearBuffer(1000);
        ScreenSimulate screenSimulate = this.screenSimulate;
        if (screenSimulate != null) {
            screenSimulate.clear();
        }
    }

    /**
     * 获取屏幕模拟指定区域数据
     */
    public String get(int rowStart, int colStart, int rowEnd, int colEnd) {
        ScreenSimulate screenSimulate = this.screenSimulate;
        if (screenSimulate != null) {
            return screenSimulate.get(rowStart, colStart, rowEnd, colEnd);
        }
        // Without a screen simulation there is no data to return, so the result is null.
        return null;
    }

    @Override
    public void interrupt() {
        isInterrupted = true;
    }

    @Override
    public void pauseLogWriting() {
        logWriting = false;
    }

    @Override
    public void resumeLogWriting() {
        logWriting = true;
    }

    // ------------------------------- internal method ----------------------------------- //

    private void notifyCursorPosition(CharSequence data) {
        CursorPositionChangeEvent event = cursorPositionEvent;
        ScreenSimulate screenSimulate = this.screenSimulate;
        // Passes the chunk with the screen's height, width and current cursor row and column;
        // nothing happens unless both an event and a screen are set.
        if (event != null && screenSimulate != null) {
            event.accept(data, screenSimulate.getHeight(), screenSimulate.getWidth(),
                    screenSimulate.getRow(), screenSimulate.getCol());
        }
    }

    private void notifyCursorPositionForChar(char ch) {
        CursorPositionChangeEvent event = cursorPositionEvent;
        ScreenSimulate screenSimulate = this.screenSimulate;
        if (event != null && screenSimulate != null) {
            // Wraps the single char so the event receives the same CharSequence form as chunked
            // reads.
            event.accept(new CharsView(new char[]{ch}), screenSimulate.getHeight(),
                    screenSimulate.getWidth(), screenSimulate.getRow(), screenSimulate.getCol());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void notifyReadStringListeners(CharSequence data) {
        if (readStringListeners.isEmpty()) {
            return;
        }
        for (Consumer<CharSequence> listener : readStringListeners) {
            listener.accept(data);
        }
    }

    public void addReadStringListener(Consumer<CharSequence> listener) {
        readStringListeners.add(listener);
    }

    public void addReceivedListener(Consumer<CharSequence> listener) {
        receivedListeners.add(listener);
    }

    public void removeReceivedListener(Consumer<CharSequence> listener) {
        receivedListeners.remove(listener);
    }

    public void removeReadStringListener(Consumer<CharSequence> listener) {
        readStringListeners.remove(listener);
    }

    // -------------------------- getter and setter --------------------------- //

    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        this.screenSimulate = screenSimulate;
    }

    public ScreenSimulate getScreenSimulate() {
        return screenSimulate;
    }

    public void setCursorPositionChangeEvent(CursorPositionChangeEvent cursorPositionChangeEvent) {
        this.cursorPositionEvent = cursorPositionChangeEvent;
    }

    public CursorPositionChangeEvent getCursorPositionChangeEvent() {
        return cursorPositionEvent;
    }
}
