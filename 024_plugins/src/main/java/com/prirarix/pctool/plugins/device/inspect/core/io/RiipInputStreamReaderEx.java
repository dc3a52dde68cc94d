/*
 * Reads text from a device stream until a literal marker, or one of several markers, appears. It
 * polls every 10 ms and fails on a whole-second timeout or when another thread calls
 * readTimeoutBreak. Both read methods share one loop: check the cancel flag, check the elapsed
 * time, append whatever is ready to one growing buffer, then search that buffer with a pattern
 * built from the escaped markers.
 */
package com.prirarix.pctool.plugins.device.inspect.core.io;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.core.base.ReadTimeoutBreak;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipTimeoutException;
import com.prirarix.pctool.crt.io.ReadUntilStringsResult;
import com.prirarix.pctool.crt.io.RiipInputStreamReader;
import com.prirarix.pctool.crt.misc.RiipReadCache;
import com.prirarix.pctool.crt.misc.RiipSendCache;
import com.prirarix.pctool.crt.utils.EscapeUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可响应超时的流读取
 */
public class RiipInputStreamReaderEx extends RiipInputStreamReader implements ReadTimeoutBreak {
    private static final Logger LOGGER = LoggerFactory.getLogger(RiipInputStreamReaderEx.class);
    /**
     * Threshold in milliseconds above which a finished read is logged.
     */
    private static final long TIME_LIMIT = 500;
    private static final String CANCEL_TASK = DeviceNLSMessage.device_click_cancel_task;
    private static final String CMD_TIMEOUT = DeviceNLSMessage.device_execute_cmd_timeout;
    /**
     * Set by readTimeoutBreak from another thread; volatile so the polling loops see it on their
     * next pass. Nothing here clears it, so once it is set every later read on this reader fails
     * at once.
     */
    protected volatile boolean timeoutBreak = false;
    /**
     * Read once, at class load, from the command-debug system property.
     */
    private static final boolean IS_DEBUG = "debug".equals(System.getProperty("command-debug"));

    public RiipInputStreamReaderEx(InputStream in, Charset charset) {
        super(new BufferedInputStream(in), charset);
    }

    public String readUntil(String endStr, int timeout) throws RiipTimeoutException, RiipReceiveException {
        long begin = System.currentTimeMillis();
        try {
            String escaperEndStr = EscapeUtils.escaperRegex(endStr);
            Pattern pattern = Pattern.compile(escaperEndStr);
            StringBuilder sb = new StringBuilder();
            char[] chars = new char[8196];

            // An interrupt ends the loop without an exception and returns whatever text has
            // arrived so far, which may lack the end marker.
            while (!Thread.currentThread().isInterrupted()) {
                if (timeoutBreak) {
                    throw new RiipTimeoutException(CANCEL_TASK, sb.toString());
                }

                // The timeout is in seconds and is compared after integer division. With timeout
                // 3, 2999 ms elapsed gives 2 and reading continues, while 3000 ms gives 3 and
                // throws. A timeout of 0 or less throws on the first pass.
                if ((System.currentTimeMillis() - begin) / 1000 >= timeout) {
                    throw new RiipTimeoutException(CMD_TIMEOUT, sb.toString());
                }
                try {
                    // Sleeping and rechecking, rather than blocking in read, keeps the cancel flag
                    // and the timeout responsive.
                    if (!super.ready()) {
                        ThreadUtils.sleep(10);
                        continue;
                    }

                    int readCount;
                    if ((readCount = super.read(chars)) != -1) {
                        // 整体数据进行存储
                        sb.append(chars, 0, readCount);
                    }

                    // In debug mode each chunk is also stored in the read cache under the most
                    // recently sent command, with CR and LF written out as escaped text.
                    if (IS_DEBUG) {
                        if (!RiipSendCache.CACHE.isEmpty()) {
                            String cmd = (String) RiipSendCache.CACHE.get(RiipSendCache.CACHE.size() - 1);
                            RiipReadCache.CACHE.put(cmd, new String(Arrays.copyOf(chars, readCount)).replace("\r", "\\\\r")
                                    .replace("\n", "\\\\n"));
                        }
                    }

                    // The whole accumulated text is searched on each pass, so a marker split
                    // across two reads is still found.
                    if (!pattern.matcher(sb).find()) {
                        ThreadUtils.sleep(10);
                        continue;
                    }
                    break;
                } catch (Exception exp) {
                    // Only errors inside this inner block are wrapped as receive errors. The
                    // timeout and cancel exceptions are thrown outside it and reach the caller
                    // unchanged.
                    throw new RiipReceiveException("readUntil receive data error\uff0cendstr" + endStr + " timeout:" + timeout, exp);
                }
            }
            return sb.toString();
        } finally {
            // Runs on return and on every exception, so slow failed reads are logged too.
            long time = System.currentTimeMillis() - begin;
            if (time > TIME_LIMIT) {
                LOGGER.info("Riip stream read timeout: {}s, actual execution time: {}ms, Note: only requests > 500ms are displayed", timeout, time);
            }
        }
    }

    public ReadUntilStringsResult readUntilStrs(String[] endStrs, int timeout) throws RiipTimeoutException, RiipReceiveException {
        long begin = System.currentTimeMillis();
        try {
            // Builds one alternation with a group per escaped marker, such as (A)|(B) for escaped
            // forms A and B. An empty array gives an empty pattern, which matches at once, so code
            // 0 is returned after the first chunk is read.
            StringBuilder regexpStr = new StringBuilder();
            for (int i = 0; i < endStrs.length; i++) {
                String escapeEndStr = EscapeUtils.escaperRegex(endStrs[i]);
                if (i == endStrs.length - 1) {
                    regexpStr.append("(").append(escapeEndStr).append(")");
                } else {
                    regexpStr.append("(").append(escapeEndStr).append(")|");
                }
            }
            Pattern pattern = Pattern.compile(regexpStr.toString());
            StringBuilder sb = new StringBuilder();
            char[] chars = new char[8196];

            while (!Thread.currentThread().isInterrupted()) {
                if (timeoutBreak) {
                    throw new RiipTimeoutException(CANCEL_TASK, sb.toString());
                }

                if ((System.currentTimeMillis() - begin) / 1000 >= timeout) {
                    throw new RiipTimeoutException(CMD_TIMEOUT, sb.toString());
                }
                try {
                    if (!super.ready()) {
                        ThreadUtils.sleep(10);
                        continue;
                    }

                    int readCount;
                    if ((readCount = super.read(chars)) != -1) {
                        // 整体数据进行存储
                        sb.append(chars, 0, readCount);
                    }

                    // After the pattern matches, the marker is identified by a literal indexOf in
                    // array order, so the first listed marker present wins and the code is its
                    // position plus one. With markers ["$", "#"] and text ending in "#" only, the
                    // code is 2.
                    if (pattern.matcher(sb).find()) {
                        for (int i = 0; i < endStrs.length; i++) {
                            if (sb.indexOf(endStrs[i]) != -1) {
                                return new ReadUntilStringsResult(i + 1, sb.toString());
                            }
                        }
                        // If the pattern matched but no marker is found literally, the loop ends
                        // and code 0 is returned.
                        break;
                    } else {
                        ThreadUtils.sleep(10);
                    }
                } catch (Exception exp) {
                    throw new RiipReceiveException("readUntilStrs receive data error\uff0cendstrs" + Arrays.toString(endStrs) + " timeout:" + timeout, exp);
                }
            }
            return new ReadUntilStringsResult(0, sb.toString());
        } finally {
            long time = System.currentTimeMillis() - begin;
            if (time > TIME_LIMIT) {
                LOGGER.info("Riip stream read timeout: {}s, actual execution time: {}ms, Note: only requests > 500ms are displayed", timeout, time);
            }
        }
    }

    /**
     * Only raises the flag; a read in progress notices it on its next loop pass.
     */
    @Override
    public void readTimeoutBreak() {
        this.timeoutBreak = true;
    }
}
