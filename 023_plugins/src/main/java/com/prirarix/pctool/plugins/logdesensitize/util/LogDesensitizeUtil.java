package com.prirarix.pctool.plugins.logdesensitize.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.plugins.logconvert.entity.ConvertResult;
import com.prirarix.pctool.plugins.logconvert.uitl.LogConvertUtil;
import com.prirarix.pctool.plugins.logdesensitize.constants.LogDesensitizeConstants;
import com.prirarix.pctool.plugins.logdesensitize.entity.DesensitizeResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志脱敏工具：把日志中的口令、密钥、团体名等敏感值替换为 ******，把 IPv4 地址和 MAC 地址按出现顺序一一替换为
 * 虚拟地址（同一地址在一份日志中替换结果相同，掩码不替换）。.logx 先解密为文本；未按 "!---cmd" 分割的日志在给出
 * 驱动时先转换为巡检格式（识别设备与模板），以便脱敏后的日志可直接离线巡检。
 */
public final class LogDesensitizeUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogDesensitizeUtil.class);

    private static final String MASK = "******";

    /**
     * 口令类关键字之后的值（可带加密类型数字或类型词，如 "password 7 xxx"、"secret 5 xxx"、"password cipher xxx"）
     */
    private static final Pattern SECRET_PATTERN = Pattern.compile(
            "(?i)\\b(password|passwd|pwd|secret|cipher|key-string|authentication-key|md5-key|pre-shared-key"
                    + "|community|auth-password|priv-password)"
                    + "(\\s+(?:(?:\\d|cipher|irreversible-cipher|simple|plain)\\s+)?)(\\S+)");

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "(?<![\\d.])((?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3})(?![\\d.])");

    private static final Pattern MAC_PATTERN = Pattern.compile(
            "(?i)(?<![0-9a-f.:-])([0-9a-f]{4}\\.[0-9a-f]{4}\\.[0-9a-f]{4}|[0-9a-f]{2}(?:[:-][0-9a-f]{2}){5})(?![0-9a-f.:-])");

    private LogDesensitizeUtil() {
    }

    /**
     * 脱敏一份日志
     *
     * @param logFile                 原日志（.txt/.log/.logx）
     * @param result                  脱敏结果
     * @param start                   开始时间
     * @param targetFile              输出文件，为空时输出到 workspace/用户/desensitize-logs/日期/任务id/
     * @param standardDriverEntryList 标准驱动
     * @param otherDriverEntryList    非标准驱动
     * @param engine                  执行驱动脚本的 js 引擎
     * @param usernameDir             用户目录名
     * @param taskId                  任务id
     * @return 脱敏结果
     */
    public static DesensitizeResult desensitizeLog(File logFile, DesensitizeResult result, LocalDateTime start, File targetFile,
                                                   List<DriverEntry> standardDriverEntryList, List<DriverEntry> otherDriverEntryList,
                                                   ScriptEngine engine, String usernameDir, String taskId) {
        String name = logFile.getName();
        boolean logx = name.endsWith(".logx");
        if (!logx && !name.endsWith(".txt") && !name.endsWith(".log")) {
            setFailResult(result, "文件类型不正确", start);
            return result;
        }
        String user = StringUtils.isBlank(usernameDir) ? "游客" : usernameDir;
        String day = LocalDateTime.now().format(LogDesensitizeConstants.FILE_DIR_FORMATTER);
        String time = LocalDateTime.now().format(LogDesensitizeConstants.FILE_TIME_FORMATTER);
        String targetName = time + "_" + (logx ? name.substring(0, name.length() - ".logx".length()) + ".txt" : name);
        Path workDir = taskDir(Paths.get(LogDesensitizeConstants.WORKSPACE, user,
                LogDesensitizeConstants.DESENSITIZE_DECRYPTION_LOG_DIR, day), taskId);
        try {
            File source = logFile;
            Files.createDirectories(workDir);
            // .logx 先解密为文本
            if (logx) {
                source = workDir.resolve(time + "_" + name + ".txt").toFile();
                CrtUtils.exportOriginalLog(logFile, source);
            }
            Charset charset = logx ? StandardCharsets.UTF_8 : CrtUtils.getEncoding(source);
            // 未分割的日志先转换为巡检格式
            if (!isSplitLog(source, charset)
                    && (CollectionUtils.isNotEmpty(standardDriverEntryList) || CollectionUtils.isNotEmpty(otherDriverEntryList))) {
                File converted = workDir.resolve(time + "_converted_" + source.getName()).toFile();
                ConvertResult convertResult = LogConvertUtil.convertLog(source, converted, standardDriverEntryList,
                        otherDriverEntryList, engine);
                if (convertResult.isSuccess()) {
                    source = converted;
                    charset = StandardCharsets.UTF_8;
                } else {
                    LOGGER.info("日志未转换为巡检格式,按原文脱敏:{},{}", logFile.getPath(), convertResult.getReason());
                }
            }
            if (targetFile == null) {
                targetFile = taskDir(Paths.get(LogDesensitizeConstants.WORKSPACE, user,
                        LogDesensitizeConstants.DESENSITIZE_LOG_DIR, day), taskId).resolve(targetName).toFile();
            }
            Files.createDirectories(targetFile.getAbsoluteFile().getParentFile().toPath());
            writeDesensitizedLog(source, charset, targetFile, result);
            result.setDesensitizeLogPath(targetFile.getCanonicalPath());
            result.setSuccess(true);
            result.setReason(null);
            result.setFailDir(null);
            LocalDateTime end = LocalDateTime.now();
            result.setDesensitizeTime(getCostTimeStr(start, end, "HH:mm:ss.SSS"));
            result.setDesensitizeTimeLong(Duration.between(start, end).toMillis());
        } catch (Exception e) {
            LOGGER.error("脱敏日志失败,{}", logFile.getPath(), e);
            setFailResult(result, "未识别异常", start);
        }
        return result;
    }

    private static Path taskDir(Path dir, String taskId) {
        return StringUtils.isBlank(taskId) ? dir : dir.resolve(taskId);
    }

    /**
     * 日志首个非空行为 "splitter:" 分割符声明时为已分割的巡检格式日志
     */
    private static boolean isSplitLog(File file, Charset charset) {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = CrtUtils.removeBom(line).trim();
                if (!line.isEmpty()) {
                    return line.startsWith("splitter:");
                }
            }
        } catch (Exception e) {
            LOGGER.error("读取日志失败,{}", file.getPath(), e);
        }
        return false;
    }

    private static void writeDesensitizedLog(File source, Charset charset, File targetFile, DesensitizeResult result)
            throws Exception {
        Map<String, String> ipMap = new HashMap<>();
        Map<String, String> macMap = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(source.toPath(), charset);
             BufferedWriter writer = Files.newBufferedWriter(targetFile.toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    line = CrtUtils.removeBom(line);
                    first = false;
                }
                // 分割符声明和模板标记原样保留
                if (line.startsWith(LogDesensitizeConstants.FIRST_LINE.trim())
                        || line.contains(LogDesensitizeConstants.SECOND_LINE)) {
                    writer.write(line);
                    writer.write('\n');
                    continue;
                }
                Matcher cmd = LogDesensitizeConstants.CMD_PATTERN.matcher(line);
                if (cmd.find()) {
                    String command = cmd.group(1).replace(" ", "");
                    if ("showversion".equalsIgnoreCase(command)) {
                        result.setShowVersionExist(true);
                    }
                    if ("showver".equalsIgnoreCase(command)) {
                        result.setShowVerExist(true);
                    }
                }
                writer.write(desensitizeLine(line, ipMap, macMap));
                writer.write('\n');
            }
        }
    }

    /**
     * 脱敏一行：敏感值替换为 ******，IPv4/MAC 按映射替换（同一份日志共用映射）
     */
    static String desensitizeLine(String line, Map<String, String> ipMap, Map<String, String> macMap) {
        Matcher secret = SECRET_PATTERN.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (secret.find()) {
            secret.appendReplacement(sb, Matcher.quoteReplacement(secret.group(1) + secret.group(2) + MASK));
        }
        secret.appendTail(sb);
        line = sb.toString();

        Matcher ip = IPV4_PATTERN.matcher(line);
        sb = new StringBuffer();
        while (ip.find()) {
            String address = ip.group(1);
            String replacement = isMaskOrReserved(address) ? address
                    : ipMap.computeIfAbsent(address, k -> fakeIp(ipMap.size() + 1));
            ip.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        ip.appendTail(sb);
        line = sb.toString();

        Matcher mac = MAC_PATTERN.matcher(line);
        sb = new StringBuffer();
        while (mac.find()) {
            String address = mac.group(1);
            String replacement = macMap.computeIfAbsent(address.toLowerCase(), k -> fakeMac(address, macMap.size() + 1));
            mac.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        mac.appendTail(sb);
        return sb.toString();
    }

    /**
     * 掩码（255.x.x.x 等）与 0.0.0.0、回环地址不属于敏感信息
     */
    private static boolean isMaskOrReserved(String address) {
        return address.startsWith("255.") || "0.0.0.0".equals(address) || address.startsWith("127.");
    }

    /**
     * 第 n 个地址映射为 10.255.x.y
     */
    private static String fakeIp(int n) {
        return CharSequenceUtil.format("10.255.{}.{}", (n / 254) % 256, n % 254 + 1);
    }

    /**
     * 第 n 个 MAC 映射为同样格式的 0000.0000.xxxx / 00:00:00:00:xx:xx
     */
    private static String fakeMac(String original, int n) {
        String hex = String.format("%04x", n & 0xffff);
        if (original.indexOf('.') > 0) {
            return "0000.0000." + hex;
        }
        String separator = original.indexOf('-') > 0 ? "-" : ":";
        return String.join(separator, "00", "00", "00", "00", hex.substring(0, 2), hex.substring(2));
    }

    public static void setFailResult(DesensitizeResult result, String reason, LocalDateTime start) {
        result.setReason(reason);
        result.setSuccess(false);
        // 失败时记录开始时间
        result.setDesensitizeTime(start.format(LogDesensitizeConstants.TIME_FORMATTER));
    }

    public static String getCostTimeStr(LocalDateTime start, LocalDateTime end, String pattern) {
        Duration duration = Duration.between(start, end);
        LocalTime timeOfDay = LocalTime.MIDNIGHT.plus(duration);
        return timeOfDay.format(DateTimeFormatter.ofPattern(pattern));
    }
}
