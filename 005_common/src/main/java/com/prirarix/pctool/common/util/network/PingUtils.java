/*
 * Runs the system ping command and passes each output line to a consumer, reading the output as
 * GBK text. pingKeep keeps pinging until the caller's condition stops it, then appends a loss and
 * round-trip summary that pingParse builds from the collected lines. pingReachable tests
 * reachability through InetAddress. trySocketConnect tests whether a TCP connection to a port can
 * be opened within a short time.
 */
package com.prirarix.pctool.common.util.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PingUtils.class);

    /**
     * Captures the ping target from the header line, up to the first run of spaces after it.
     */
    private static final Pattern FIRST_LINE_PATTERN = Pattern.compile("正在 +Ping +(.*?) +");
    /**
     * Groups are: 1 the byte count, 2 the time operator ('=' or '<'), 3 the milliseconds, 4 the
     * TTL.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(".*?=(\\d+) *时间(\\S)(\\d+)ms *TTL\\S(\\d+)");

    public static boolean pingReachable(String ipAddress) {
        // Waits up to 3000 ms; an IOException is logged and yields false, the same result as an
        // unreachable host.
        int timeout = 3000;
        boolean status = false;
        try {
            status = InetAddress.getByName(ipAddress).isReachable(timeout);
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        return status;
    }

    /**
     * ping 命令
     *
     * @param ipAddress
     * @throws Exception
     */
    public static void ping(String ipAddress, Consumer<String> consumer) throws Exception {

        Process pro = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buf = null;

        try {
            String cmdStr[] = {"ping", ipAddress};
            ProcessBuilder pb = new ProcessBuilder(cmdStr);
            // Merging stderr into stdout lets error text reach the consumer too, and leaves a
            // single stream to drain so the process cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            pro = pb.start();

            inputStreamReader = new InputStreamReader(pro.getInputStream(), Charset.forName("GBK"));
            buf = new BufferedReader(inputStreamReader);
            String line;
            // Blocks until ping ends its output and exits.
            while ((line = buf.readLine()) != null) {
                consumer.accept(line + "\n");
            }

        } finally {
            buf.close();
            inputStreamReader.close();
            pro.destroy();
        }

    }

    /**
     * 连续 ping，每秒一次 ping 包
     *
     * @param ipAddress
     * @param consumer
     * @param condition 该对象返回 true 时（即拦截），停止 ping
     * @throws Exception
     */
    public static void pingKeep(String ipAddress, Consumer<String> consumer, Function<Object, Boolean> condition) throws Exception {

        Process pro = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buf = null;

        StringBuilder sb = new StringBuilder();
        try {
            String cmdStr[] = {"ping", "-t", ipAddress};
            ProcessBuilder pb = new ProcessBuilder(cmdStr);
            pb.redirectErrorStream(true);
            pro = pb.start();

            inputStreamReader = new InputStreamReader(pro.getInputStream(), Charset.forName("GBK"));
            buf = new BufferedReader(inputStreamReader);
            String line;
            // The condition is tested only after a line has been read, so the line read when it
            // turns true is dropped, and a silent ping delays the stop until its next line; null
            // is passed as the argument.
            while ((line = buf.readLine()) != null && !condition.apply(null)) {
                consumer.accept(line + "\n");
                sb.append(line + "\n");
            }

            // The summary covers only the lines collected before the loop stopped.
            String parseResult = pingParse(sb.toString());
            consumer.accept(parseResult);

        } finally {
            buf.close();
            inputStreamReader.close();
            pro.destroy();
        }
    }

    /**
     * 解析ping命令结果
     *
     * @param text
     * @return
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
        String ip = "";

        String[] lines = text.split("\n");
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }

            // The header line sets the target and is not counted as a sent packet.
            Matcher matcher1 = FIRST_LINE_PATTERN.matcher(line);
            if (matcher1.find()) {
                ip = matcher1.group(1);
            } else {
                // Every other non-blank line counts as sent, and any line that does not match the
                // reply pattern counts as lost.
                sendCount++;
                Matcher matcher = LINE_PATTERN.matcher(line);
                if (matcher.find()) {
                    receiveCount++;
                    String operator = matcher.group(2);
                    // A "<" reply pins the minimum to 0 but adds nothing to the total or the
                    // maximum, while it still counts as received.
                    if (operator.equals("<")) {
                        minTime = 0;
                    } else {
                        int time = Integer.parseInt(matcher.group(3));
                        if (minTime == -1) {
                            minTime = time;
                        } else {
                            if (time < minTime) {
                                minTime = time;
                            }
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

        }

        // Truncated percentage, e.g. 4 sent and 3 received give 25, and 3 sent with 1 received
        // give 66; with nothing sent, 0/0.0 is NaN, which casts to 0.
        lostRate = (int) ((sendCount - receiveCount) / (double) sendCount * 100);
        String result = MessageFormat.format("\n{0} 的 Ping 统计信息:\n    数据包: 已发送 = {1}，已接收 = {2}，丢失 = {3} ({4}% 丢失)，\n", ip, sendCount, receiveCount, lostCount, lostRate);

        // The timing section appears only when at least one reply was received.
        if (lostRate != 100 && receiveCount > 0) {
            // Integer division drops the fractional milliseconds.
            avgTime = totalTime / receiveCount;
            String timeResult = MessageFormat.format("往返行程的估计时间(以毫秒为单位):\n    最短 = {0}ms，最长 = {1}ms，平均 = {2}ms\n", minTime, maxTime, avgTime);
            result = result + timeResult;
        }

        return result;
    }


    /**
     * 尝试建立 socket 连接
     *
     * @param host
     * @param port
     * @throws IOException
     */
    public static void trySocketConnect(String host, int port) throws IOException {
        // Only opens and closes the connection, sends nothing, and waits at most 2000 ms;
        // try-with-resources closes the socket on success and on failure.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * A manual probe: it throws if the TCP connection cannot be made.
     */
    public static void main(String[] args) throws Exception {

        String ipAddress = "127.0.0.1";
        PingUtils.trySocketConnect("service.example", 80);

    }
}
