/*
 * Pulls metadata out of captured device-session log files and scores log text against reference
 * token lists. The plugin ID comes from the first "_pluginId_:" line, and the IP comes from the
 * file name. getDeviceName tries the file-name regex, then the splitter-and-echo parsing in
 * getDeviceName0, then the first "name#" line, and finally the bare file name. File reading goes
 * through getSimpleReader, whose encoding is chosen by CrtUtils.getSimpleEncoding. The token
 * helpers feed compareLogContent: preDealLogData splits text into word lists and countBraceNum
 * counts bracket groups.
 */
package com.prirarix.pctool.plugins.inspect.util;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.plugins.inspect.domain.SyslogItem;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>日志文件常见工具类</p>
 *
 */
public class CrtLogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrtLogUtils.class);

    private CrtLogUtils() {
    }

    /**
     * Greedy match of at most 128 characters right before a '#', so "R1#display version" gives
     * "R1".
     */
    private static final Pattern DEVICE_NAME_PATTERN = Pattern.compile("(.{1,128})#");
    private static final Pattern LOG_DEVICE_NAME_PATTERN = Pattern.compile(InspectNLSMessage.inspect_device_name_regex);
    /**
     * <p>识别splitter所用正则</p>
     */
    public static final Pattern PATTERN_SPLITTER = Pattern.compile("splitter:(.*)", Pattern.MULTILINE);

    /**
     * <p>日志转换另存时加入的插件ID用正则</p>
     */
    public static final Pattern PATTERN_PLUGIN_ID = Pattern.compile("_pluginId_:(.*)");

    /**
     * <p>用于替换非法字符,压缩zip和下载vcrrt报文有可能提示xml校验失败，很可能是生成的字符串非法字符导致</p>
     */
    public static final Pattern PATTERN_BAD_CHARS = Pattern.compile("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]");

    /**
     * <p>用于替换非法字符,压缩zip和下载vcrrt报文有可能提示xml校验失败，很可能是生成的字符串非法字符导致</p>
     */
    public static final Pattern PATTERN_BAD_CHARS_MULTILINE = Pattern.compile("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]",
            Pattern.MULTILINE);

    /**
     * <p>获取系统运行时间</p>
     */
    public static final Pattern PATTERN_SYSTEM_UPTIME = Pattern.compile("System uptime\\s*:(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * 获取日志文件关联pluginid
     *
     * @param logFile 日志文件
     * @return 插件ID
     * @throws IOException IOException
     */
    public static String getPluginId(File logFile) throws IOException {
        String pluginId;
        try (BufferedReader fileReader = getSimpleReader(logFile)) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                Matcher matcher = PATTERN_PLUGIN_ID.matcher(line);
                if (matcher.find()) {
                    pluginId = matcher.group(1).trim();
                    return pluginId;
                }
            }
        }
        // A missing plugin ID is signalled by NullPointerException, not a null return, so callers
        // must catch it.
        throw new NullPointerException(InspectNLSMessage.inspect_pluginId_not_found_in_log);
    }

    /**
     * <p>获取StringBuffer format的日志关联pluginid</p>
     *
     * @param log  日志信息
     * @return 插件ID
     */
    @SneakyThrows
    public static String getPluginId(String log) {
        // @SneakyThrows lets the rethrown IOException escape without a throws clause.
        try (BufferedReader fileReader = new BufferedReader(new StringReader(log))) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                Matcher matcher = PATTERN_PLUGIN_ID.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1).trim();
                }
            }
        } catch (IOException e) {
            throw e;
        }
        throw new NullPointerException(InspectNLSMessage.inspect_pluginId_not_found_in_log);
    }

    /**
     * <p>读取文件转换为String</p>
     *
     * @param file    文件
     * @param charset 字符编码
     * @return 文件内容
     */
    public static String readAsString(File file, Charset charset) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // 创建合适文件大小的数组
            byte[] bytes = new byte[(int) file.length()];
            // 从文件中按字节读取内容
            int len = inputStream.read(bytes);
            String output = "";
            // Reading into a zero-length array returns 0, not -1, so an empty file gives ""; only
            // len bytes are decoded when read returns fewer than requested.
            if (len != -1) {
                // 按指定字符编码把字节转换为string
                output = new String(bytes, 0, len, charset);
            }
            return output;
        }
    }

    /**
     * <p>获取log设备名称</p>
     *
     * @param logFile 日志文件
     * @return 设备名称
     */
    public static String getDeviceName(File logFile) {
        // 先尝试从日志文件名中提取设备名称
        Matcher matcher = LOG_DEVICE_NAME_PATTERN.matcher(logFile.getName());
        // The localized regex must define group 1.
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        String deviceName = null;
        try {
            // Failures here, including the NullPointerException for a file without a splitter
            // line, are logged and the next strategy is tried.
            deviceName = getDeviceName0(logFile);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_get_device_name_failed, e);
        }
        if (deviceName != null) {
            return deviceName;
        }
        try (BufferedReader fileReader = getSimpleReader(logFile)) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                // DEVICE_NAME_PATTERN 以#结尾 匹配有限个字符
                matcher = DEVICE_NAME_PATTERN.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1).trim();
                }
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_get_device_name_failed, e);
        }
        // Last resort: the whole file name, extension included.
        return logFile.getName();
    }

    /**
     * The first line must be "splitter:<marker>". A line starting with the marker names a command
     * after one separator character, and the next line that ends with "#", ">" or "$" plus that
     * command yields the host name. For example, "splitter:!---cmd", then "!---cmd display
     * version", then "R1#display version" returns "R1".
     */
    private static String getDeviceName0(File logFile) throws IOException {
        String splitterMark = "splitter:";
        boolean firstLine = true;
        String cmd = "";
        String splitter = "!---cmd";
        try (BufferedReader fileReader = getSimpleReader(logFile)) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                if (firstLine) {
                    if (!line.startsWith(splitterMark)) {
                        throw new NullPointerException(InspectNLSMessage.inspect_no_split_char);
                    }
                    firstLine = false;
                    splitter = line.substring(splitterMark.length());
                    continue;
                }
                // 存在cmd = ""
                if (!cmd.isEmpty()) {
                    // 如果当前命令已经执行完成
                    String privilegedPromptCmd = "#" + cmd;
                    String userPromptCmd = ">" + cmd;
                    String shellPromptCmd = "$" + cmd;
                    if (line.endsWith(privilegedPromptCmd) || line.endsWith(userPromptCmd) || line.endsWith(shellPromptCmd)) {
                        // The three prompt forms have the same length, so cutting by
                        // privilegedPromptCmd works for all of them.
                        String hostName = line.substring(0, line.length() - privilegedPromptCmd.length());
                        // An empty host keeps the current command, so the next line is checked
                        // against it too.
                        if (!hostName.isEmpty()) {
                            return hostName;
                        }
                    } else {
                        // Any line that does not echo the command ends it, and only a new marker
                        // line starts another.
                        cmd = "";
                        if (line.startsWith(splitter)) {
                            // The +1 skips one separator character; a line that is exactly the
                            // marker throws StringIndexOutOfBoundsException, which getDeviceName
                            // logs.
                            cmd = line.substring(splitter.length() + 1);
                        }
                    }
                } else {
                    // 如果当前未执行命令
                    if (line.startsWith(splitter)) {
                        cmd = line.substring(splitter.length() + 1);
                    }
                }
            }
        }
        // Null means no echoed prompt was found, and getDeviceName moves on to
        // DEVICE_NAME_PATTERN.
        return null;
    }

    /**
     * 从日志名称取出IP
     *
     * @param logName 日志名称
     * @return 日志名称处IP，没有则为null
     */
    public static String getIpFromLogName(String logName) {
        try {
            Matcher matcher = CrtUtils.PATTERN_IP_FROM_LOG_NAME.matcher(logName);
            if (!matcher.find()) {
                return null;
            }

            String ip = matcher.group(1);
            Matcher ipv4 = CrtUtils.PATTERN_SIMPLE_IPV4.matcher(ip);
            if (ipv4.find()) {
                return ipv4.group(0);
            }

            // ipv6 中有冒号，与Windows系统文件名称中不允许出现的字符冲突，无法正常放在日志名称中，在写入日志的时候换成下划线
            ip = ip.replace("_", ":");
            Matcher ipv6 = CrtUtils.PATTERN_IPV6.matcher(ip);
            if (ipv6.find()) {
                return ipv6.group(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_ip_fetch_failed, e);
            // Any exception gives the same null as no match.
            return null;
        }
    }

    public static BufferedReader getSimpleReader(File file) throws IOException {
         // The caller owns the returned reader and must close it, as the try-with-resources
         // callers here do.
         return new BufferedReader(new InputStreamReader(new FileInputStream(file), CrtUtils.getSimpleEncoding(file)));
    }


    /**
     * 统计方括号个数
     *
     * @param paramStr 参数
     * @return 方括号数量
     */
    public static int countBraceNum(String paramStr) {
        // Non-greedy, so "[a][b]" counts 2 and "[[a]]" counts 1.
        Pattern pattern = Pattern.compile("\\[.*?\\]");
        Matcher matcher = pattern.matcher(paramStr);
        int count = 0;
        while (matcher.find()) {
            ++count;
        }
        return count;
    }

    /**
     * 预处理表数据
     *
     * @param paramStr 参数
     * @return 处理后的参数
     */
    public static List<String> preDealLogData(String paramStr) {
        // Splits on runs of characters other than letters, digits, underscore and dot, so "Port
        // 1/0/1 down!" gives [Port, 1, 0, 1, down]; the leading empty token from a leading
        // separator is filtered out.
        String[] arr = paramStr.split("[^a-zA-Z0-9_\\.]+");
        return Arrays.stream(arr).filter(s -> !s.isEmpty() && !s.trim().isEmpty()).collect(Collectors.toList());
    }

    /**
     * 比较日志获取为的结果
     *
     * @param srcList 待比较日志
     * @param tarList 标准待比较
     * @param threshold 误差值阈值
     * @return 匹配度
     */
    public static double compareLogContent(List<String> srcList, List<String> tarList, double threshold) {
        String[] srcArr = srcList.toArray(new String[0]);
        String[] tarArr = tarList.toArray(new String[0]);
        int srcLength = srcArr.length;
        int tarLength = tarArr.length;
        int totalWords = Math.max(srcLength, tarLength);
        // 数量相差太大时，肯定兼容不了，直接返回0
        if ((Math.abs(srcLength - tarLength) * 1.0 / totalWords) >= (1 - threshold)) {
            return 0.0;
        }
        int matchedWords = 0;
        int len = Math.min(srcLength, tarLength);
        double curThreshold = 0.0;
        for (int i = 0; i < len; i++) {
            String srcWord = srcArr[i];
            String tarWord = tarArr[i];
            if (srcWord.equals(tarWord)) {
                matchedWords++;
            }
            // The score is positional matches over the longer length; the loop stops once it
            // exceeds threshold, so with threshold 0.5 and ten equal tokens it returns 6/10 = 0.6,
            // not 1.0.
            curThreshold = matchedWords * 1.0 / totalWords;
            if (curThreshold > threshold) {
                break;
            }
        }
        return curThreshold;
    }

    /**
     * 比较日志获取为的结果
     *
     * @param srcList 待比较日志
     * @param tarList 标准待比较
     * @param syslogItem    任务明细
     * @param threshold 误差值阈值
     * @return true 超过阈值
     */
    public static boolean compareLogContent(List<String> srcList, List<String> tarList,
                                            SyslogItem syslogItem, double threshold) {
        // Counts source tokens found among the distinct target tokens, duplicates in srcList
        // included, and adds the item's bracket count.
        Set<String> tarSet = new HashSet<>(tarList);
        double count = 0.0;
        for (String str : srcList) {
            if (tarSet.contains(str)) {
                count += 1;
            }
        }
        // 检查项中方括号的数量
        count += syslogItem.getBraceNum();
        // The *100 and /100 cancel. For target {a,b,c,d}, source [a,b,b] and braceNum 1 the score
        // is 4/4 = 1.0; an empty target gives Infinity (true) or NaN (false).
        return ((count * 100.0) / (tarSet.size()) / 100) > threshold;
    }
}
