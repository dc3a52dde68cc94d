/*
 * Probes hosts with the system ping command, InetAddress reachability and plain TCP connects. The
 * process-based methods scan ping output for a TTL= reply line and destroy the process in a
 * finally block. ping and pingKeep stream each line to a consumer. pingKeep then hands the
 * collected text to pingParse, which derives sent, received, lost and round-trip figures.
 */
package com.prirarix.pctool.framework.util.net;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.thread.ThreadUtil;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingUtils {

    private PingUtils() {

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PingUtils.class);

    /**
     * Matches the header line of ping output and captures the target name after "Ping"; the
     * leading word comes from the message bundle.
     */
    private static final Pattern FIRST_LINE_PATTERN =
            Pattern.compile(FrameworkNLSMessage.framework_current + " +Ping +(.*?) +");

    /**
     * Matches a reply line: group 2 is the single character before the time ("=" or "<"), group 3
     * the milliseconds and group 4 the TTL.
     */
    private static final Pattern LINE_PATTERN =
            Pattern.compile(".*?=(\\d+) *" + FrameworkNLSMessage.framework_time + "(\\S)(\\d+)ms *TTL\\S(\\d+)");

    /**
     * Loss percentage at which pingParse leaves out the timing section.
     */
    private static final int LOST_RATE = 100;

    /**
     * Resolves the name and calls isReachable with a three second timeout; lookup and I/O failures
     * are logged and give false.
     */
    public static boolean pingReachable(final String ipAddress) {
        boolean reachable = false;
        final int timeout = 3000;
        try {
            InetAddress address = InetAddress.getByName(ipAddress);
            reachable = address.isReachable(timeout);
        } catch (final IOException e) {
            LOGGER.error("", e);
        }
        return reachable;
    }

    /**
     * Merges stderr into stdout and decodes the output as GBK. The loop blocks until the process
     * closes its output, and each line is forwarded with its newline restored.
     */
    public static void ping(final String ipAddress, Consumer<String> consumer) throws IOException {
        String[] cmdStr = {"ping", ipAddress};
        ProcessBuilder processBuilder = new ProcessBuilder(cmdStr);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        try {
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream(),
                    Charset.forName("GBK"));
                    BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line + "\n");
                }
            }
        } finally {
            process.destroy();
        }
    }

    /**
     * Runs ping -t, which keeps pinging until stopped; the condition is tested with null before
     * each line.
     */
    public static void pingKeep(final String ipAddress, Consumer<String> consumer, Predicate<Object> condition)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        String[] cmdStr = {"ping", "-t", ipAddress};
        ProcessBuilder processBuilder = new ProcessBuilder(cmdStr);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        try {
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream(),
                    Charset.forName("GBK"));
                    BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // 传入一个自定义对象，当需要停止Ping_Keep的命令行时，置位自定义对象的属性值为True，使其与原属性值不同
                    // 并在该if语句中进行判断即可
                    if (condition.test(null)) {
                        // Leaving here means the line just read is neither forwarded nor parsed.
                        break;
                    }

                    consumer.accept(line + "\n");
                    // 每行的输出内容，拼接成整段字符串内容
                    sb.append(line).append("\n");
                }
                // 最后执行pingParse方法，对内容进行解析，输出统计内容即可
                String parseResult = pingParse(sb.toString());
                consumer.accept(parseResult);
            }
        } finally {
            process.destroy();
        }
    }

    /**
     * Skips blank lines, and a header line only sets the target name. Every other line counts as
     * sent, then as received if it matches LINE_PATTERN, or lost otherwise. Throws when nothing
     * counted as sent.
     */
    public static String pingParse(String text) {

        int sendCount = 0;
        int receiveCount = 0;
        int lostCount = 0;
        int lostRate = 0;
        // -1 marks that no timed reply has been seen yet.
        int minTime = -1;
        int maxTime = 0;
        int avgTime = 0;
        int totalTime = 0;
        /** 目标服务器IP或域名 */
        String ip = "";

        String[] lines = text.split("\n");
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            Matcher firstLineMatcher = FIRST_LINE_PATTERN.matcher(line);
            if (firstLineMatcher.find()) {
                ip = firstLineMatcher.group(1);
                continue;
            }
            sendCount++;
            Matcher matcher = LINE_PATTERN.matcher(line);
            if (matcher.find()) {
                receiveCount++;
                String operator = matcher.group(2);
                // A "<" reply sets the minimum to 0 and adds nothing to the total, yet still
                // counts in the receive count used as divisor.
                if ("<".equals(operator)) {
                    minTime = 0;
                } else {
                    int time = Integer.parseInt(matcher.group(3));
                    if (minTime == -1 || time < minTime) {
                        minTime = time;
                    }
                    if (time > maxTime) {
                        maxTime = time;
                    }
                    totalTime += time;
                }
            } else {
                lostCount++;
            }
        }

        if (sendCount == 0) {
            throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_send_pkg_count_zero);
        }

        // The percentage is truncated: 4 sent and 3 received gives (1/4)*100 = 25, while 3 sent
        // and 2 received gives 33.
        lostRate = (int) (((double) (sendCount - receiveCount) / sendCount) * 100);

        String result = MessageFormat.format(
                "\n{0} 的 Ping 统计信息:\n    数据包: 已发送 = {1}，已接收 = {2}，丢失 = {3} ({4}% 丢失)，\n",
                ip, sendCount, receiveCount, lostCount, lostRate);

        // Example: replies of 10, 20 and 30 ms give minimum 10, maximum 30 and average 60 / 3 =
        // 20. At 100% loss this section is left out.
        if (lostRate != LOST_RATE) {
            if (receiveCount == 0) {
                throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_send_pkg_count_zero);
            }
            avgTime = totalTime / receiveCount;
            String timeResult = MessageFormat.format(
                    "往返行程的估计时间(以毫秒为单位):\n    最短 = {0}ms，最长 = {1}ms，平均 = {2}ms\n",
                    minTime, maxTime, avgTime);
            result += timeResult;
        }

        return result;

    }

    /**
     * Returns normally if a TCP connection opens within two seconds and throws IOException
     * otherwise; the socket is closed either way.
     */
    public static void trySocketConnect(String host, int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2_000);
        }
    }

    public static void trySocketConnect(String host, int port, int connectionTimeout) throws IOException {
        try (Socket socket = new Socket()) {
            // A timeout of 0 means waiting without limit, as Socket.connect defines.
            socket.connect(new InetSocketAddress(host, port), connectionTimeout);
        }
    }

    /**
     * 使用命令 ping -n 1 域名 查看控制台输出是否有【TTL=】，判断是否通畅
     */
    public static boolean pingProcess(String ipAddress) {
        return pingProcess(ipAddress, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * 使用命令 ping -n 1 域名 查看控制台输出是否有【TTL=】，判断是否通畅
     */
    public static boolean pingProcess(String ipAddress, long timeout, TimeUnit timeUnit) {
        Process process = null;
        try {
            // Sends one echo request (-n is the Windows count flag).
            process = Runtime.getRuntime().exec("ping -n 1 " + ipAddress);

            AtomicBoolean hasErrorStream = new AtomicBoolean(false);
            AtomicBoolean hasTtlStream = new AtomicBoolean(false);

            Process finalProcess = process;
            CountDownLatch readerDone = new CountDownLatch(1);
            // Reads on a separate thread so waitFor is not stalled by a full output pipe. Stderr
            // is drained fully first, then stdout is scanned up to the first TTL= line.
            ThreadUtil.execute(() -> {
                try {
                    byte[] bytes = IoUtil.readBytes(finalProcess.getErrorStream());
                    hasErrorStream.set(bytes != null && bytes.length > 0);

                    try (BufferedReader reader =
                            new BufferedReader(new InputStreamReader(finalProcess.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.contains("TTL=")) {
                                hasTtlStream.set(true);
                                break;
                            }
                        }
                    } catch (IOException e) {

                    }
                } finally {
                    readerDone.countDown();
                }
            });

            int returnVal = process.waitFor();
            readerDone.await();
            // Success requires exit code 0, no stderr output and a TTL line. The reader thread is
            // awaited after waitFor returns, so its results are complete here.
            return returnVal == 0 && !hasErrorStream.get() && hasTtlStream.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * 获取单个域名的 Ping状态流
     */
    public static boolean pingOneByte(String ip, Integer timeout) {
        Process process = null;
        try {
            // -l 1 sets a one-byte payload and -w the reply wait in milliseconds, e.g. timeout 500
            // builds "ping -n 1 -l 1 -w 500 host".
            process = Runtime.getRuntime().exec("ping -n 1 -l 1 -w " + timeout + " " + ip);
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Returns true at the first TTL= line; output ending without one, or any exception,
            // gives false.
            while ((line = inputStream.readLine()) != null) {
                if (line.contains("TTL=")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
        return false;
    }

    /**
     * Stops at the first decisive line: true on TTL=, false on the request-timed-out text, and
     * false when output ends with neither.
     */
    public static boolean pingOneByte(String ip) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ping -n 1 " + ip);
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = inputStream.readLine()) != null) {
                if (line.contains("TTL=")) {
                    return true;
                } else if (line.contains("请求超时")) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
        return false;
    }

}
