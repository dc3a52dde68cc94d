package com.prirarix.pctool.plugins.toolkit.util;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.DefaultScreen;
import com.prirarix.pctool.crt.context.Screen;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.python.core.Py;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrtUtilsExt {
    /**
     * Private so the class is used only through its static members.
     */
    private CrtUtilsExt() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CrtUtilsExt.class);
    //  fe ff utf-16大尾端模式，把字节序标签转换为\ufeff之类的标签
    private static final String BOM = "\\ufeff";
    /**
     * Matched as the tail of a login name prompt; whenever it is matched the login code sends the
     * user name.
     */
    public static final String NAME = "name:";
    /**
     * Tail of a password prompt; a match makes the login code send a password.
     */
    public static final String WORD = "word:";
    /**
     * A prompt ending in this sign makes the login code send "en" to reach the # prompt.
     */
    public static final String BIG_THEN = ">";
    /**
     * Prompt sign at which login counts as done and up to which command output is read.
     */
    public static final String POUND_KEY = "#";
    public static final String YEW_OR_NO = "Y/N";
    public static final String CHANGE_PASSWORD_YEW_OR_NO = "change the password(yes/no)";
    /**
     * Same text as WORD.
     */
    public static final String WAIT_WORD = "word:";
    public static final String PTL_TELNET = "telnet";
    public static final String PTL_SSH = "ssh";
    public static final String PTL_SERIAL = "serial";


    /**
     * Greedy within one line, so for "sw1#show version" group 1 is "sw1"; on a line with several
     * "#" it runs to the last one.
     */
    private static final Pattern REGEX_DEVICE_NAME = Pattern.compile("(.+)#");
    /**
     * Takes only a dotted number, so "System hardware version : 1.00 rev" gives "1.00".
     */
    private static final Pattern REGEX_DEVICE_HARDWARE_VERSION = Pattern.compile("System hardware version\\s*:\\s*(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the rest of the line; getDeviceInfo cuts it when another "System" field follows on
     * the same line.
     */
    private static final Pattern REGEX_DEVICE_SOFTWARE_VERSION = Pattern.compile("System software version\\s*:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * With CASE_INSENSITIVE the class also accepts upper-case letters; the capture stops at the
     * first other character.
     */
    private static final Pattern REGEX_DEVICE_SERIAL_NUMBER = Pattern.compile("System serial number\\s*:\\s*([0-9a-z]*)", Pattern.CASE_INSENSITIVE);

    //  脚本第一行，两行(language, interface)的正则
    private static final Pattern REGEX_CRT_JS_LABEL = Pattern
            .compile("^# *(?:(\\$language *= *\"[a-z]+\")|(\\$interface *= *\"\\d\\.\\d\"))", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    //  python 头部的Import语句
    private static final Pattern REGEX_PY_IMPORT = Pattern.compile("^import \\S+", Pattern.MULTILINE);
    //  unicode压缩正则
    private static final Pattern REGEX_UNICODE = Pattern.compile("\\\\u([a-f\\d]{4})", Pattern.CASE_INSENSITIVE);

    /**
     * Removes each header label of the form '# $language = "python"' or '# $interface = "1.0"'
     * found at a line start. Only the matched text goes, so the line breaks stay behind as blank
     * lines. The input comes back unchanged when nothing matches.
     */
    public static String removeCrtLabel(String script) {
        //  去掉脚本头部的两个标签的参考信息 第一行
        Matcher matcher = REGEX_CRT_JS_LABEL.matcher(script);
        if (matcher.find()) {
            return matcher.replaceAll("");
        }
        return script;
    }

    /**
     * Removes each "import name" at a line start, leaving an empty line; "from x import y" lines
     * do not start with "import" and are kept.
     */
    public static String removePyImport(String script) {
        //  去掉脚本中的import语句
        Matcher matcher = REGEX_PY_IMPORT.matcher(script);
        if (matcher.find()) {
            return matcher.replaceAll("");
        }
        return script;
    }


    /**
     * 将Java中文字符转换为Unicode:
     */
    public static String nativeToUnicode(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int pointCount = in.codePointCount(0, in.length());
        for (int i = 0; i < pointCount; i = in.offsetByCodePoints(i, 1)) {
            int c = in.codePointAt(i);
            if (c <= 127) {
                out.append((char) c);
            } else if (c > 0xffff) {
                throw new IllegalArgumentException("暂不支持超出2字节编码的UNICODE字符");
            } else {
                out.append("\\u");
                out.append(String.format("%04x", c));
            }
        }
        String result = out.toString();
        // A leading U+FEFF in the input comes out as the escaped text held in BOM, so it is cut
        // off here; isNotBlank lets empty input return "".
        if (StringUtils.isNotBlank(result) && result.startsWith(BOM)) {
            return result.substring(BOM.length());
        }
        return result;
    }

    /**
     * 将Unicode解压缩
     */
    public static String unicodeToNative(String in) {
        // Reverse of nativeToUnicode: text between matches is copied unchanged, and each
        // backslash-u followed by four hex digits becomes one char; other backslashes are kept.
        StringBuilder out = new StringBuilder(in.length());
        Matcher matcher = REGEX_UNICODE.matcher(in);
        int lastIndex = 0;
        while (matcher.find()) {
            int start = matcher.start();
            out.append(in, lastIndex, start);
            String value = matcher.group(1);
            byte[] data = new byte[2];
            for (int i = 0; i < value.length(); i += 2) {
                // Each hex pair becomes one byte, so "00e9" fills data with {0x00, 0xe9}.
                data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4) + Character.digit(value.charAt(i + 1), 16));
            }
            out.append((char) ((data[0] << 8) + (data[1] & 0xff)));
            lastIndex = matcher.end();
        }
        // Appends the tail after the last escape, or the whole input when there was no escape.
        out.append(in, lastIndex, in.length());
        return out.toString();
    }

    /**
     * Sends the password, then expects a prompt; the screen's send log is switched off while the
     * password goes out.
     */
    public static void tryInputPassword(Screen screen, User user) throws IOException {
        try {
            if (screen instanceof DefaultScreen) {
                ((DefaultScreen) screen).setShowSendLog(false);
            }
            screen.Send(user.getPassword() + "\r\n");
            // 验证登录是否成功
            for (int i = 0; i < 3; i++) {
                // The code treats 0 as a 5-second timeout and counts matches from 1 in list order.
                // So 1 means the password prompt came back, and 2 to 5 (">", "#", "~$", "~ $")
                // mean a shell prompt was reached.
                int index = screen.WaitForStrings(new Object[]{new String[]{WORD, BIG_THEN, POUND_KEY,"~$","~ $"}, 5});
                if (index == 0) {
                    throw new IOException("登录失败");
                }
                if (index == 1) {
                    // A repeated password prompt gets the password again, for up to three rounds;
                    // if it is still there after the third, the loop ends and the method returns
                    // without throwing.
                    screen.Send(user.getPassword() + "\r\n");
                } else {
                    return;
                }
            }
        } finally {
            // Runs on success and on failure, so logging is back on even after the IOException.
            if (screen instanceof DefaultScreen) {
                ((DefaultScreen) screen).setShowSendLog(true);
            }
        }
    }

    /**
     * Opens a further hop from an already open session: sends a telnet or ssh command for the host
     * and port in uri, with credentials from a User built from the same uri.
     */
    public static void connectOnAgent(Screen screen, URI uri) throws IOException {
        User user = new User(uri);
        String protocol = uri.getScheme();
        // Serial URIs are also reached with a telnet command.
        if (PTL_TELNET.equals(protocol) || PTL_SERIAL.equals(protocol)) {
            screen.Send(String.format("telnet %s %d\r", uri.getHost(), uri.getPort()));
            int index = screen.waitForStrings(new Object[]{new String[]{"nvalid", "nreachable", "nrecognized", "nknown", NAME, WORD, BIG_THEN, POUND_KEY}, 10});
            // Indexes 1 to 4 are the error fragments and 0 is a 10-second timeout, so any of these
            // fails. A name, password or prompt match is answered only with a line break.
            if (index <= 4) {
                throw new IOException("登录失败");
            }
            screen.Send("\r\n");
        } else if (PTL_SSH.equals(protocol)) {
            // %n in String.format is the platform line separator, unlike the \r used for telnet.
            screen.Send(String.format("ssh %s@%s -p %d%n", user.getUsername(), uri.getHost(), uri.getPort()));
            int index = screen.waitForStrings(new Object[]{new String[]{"nvalid", "nreachable", "nrecognized", "nknown", "connecting (yes/no?", NAME, WORD, BIG_THEN, POUND_KEY}, 10});
            // Same error rule; index 5 here is the host-key question, which is answered "yes".
            if (index <= 4) {
                throw new IOException("登录失败");
            }
            if (index == 5) {
                screen.Send("yes\r\n");
                // After "yes", 1 to 4 stand for NAME, WORD, ">" and "#". Only a password prompt
                // (2) leads to sending the password, and a timeout fails.
                index = screen.waitForStrings(new Object[]{new String[]{NAME, WORD, BIG_THEN, POUND_KEY}, 5});
                if (index == 0) {
                    throw new IOException("登录失败");
                }
                if (index == 2) {
                    tryInputPassword(screen, user);
                }
            } else if (index == 7) {
                // Index 7 is WORD in the longer list; NAME (6), ">" (8) and "#" (9) return with no
                // further input.
                tryInputPassword(screen, user);
            }
        } else {
            // Any other scheme, including a null one, throws.
            throw new NotImplementedException("不支持的协议");
        }
    }

    /**
     * 根据正则表达式, 提取字符串, 如果不存在, 返回null
     *
     * @param p    正则表达式
     * @param line 目标字符串
     * @return 提取的第1个标字符串
     */
    private static String findFirstMatch(Pattern p, String line) {
        // Uses the first match anywhere in line and returns its group 1, trimmed.
        Matcher matcher = p.matcher(line);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * 解析设备信息
     *
     * @param versionText 设备版本字符串
     * @return 设备信息
     */
    public static DeviceInfo getDeviceInfo(String versionText) {
        // Fills a new DeviceInfo from show version text. Name, model and hardware version come
        // from the module patterns, then software version and serial number are read through
        // getText.
        DeviceInfo deviceInfo = new DeviceInfo();
        if (deviceInfo.getName() == null) {
            deviceInfo.setName(findFirstMatch(REGEX_DEVICE_NAME, versionText));
        }
        if (deviceInfo.getModel() == null) {
            deviceInfo.setModel(getDeviceModel(versionText));
        }
        if (deviceInfo.getHardwareVersion() == null) {
            deviceInfo.setHardwareVersion(findFirstMatch(REGEX_DEVICE_HARDWARE_VERSION, versionText));
        }
        // Reads group 1 and cuts it just before the "S" of a following "System" field on the same
        // line. For "V1.2 System serial", "ystem" is at 6, so substring(0, 5) gives "V1.2". The
        // check pos >= 1 keeps the end index from going below zero.
        BiFunction<Pattern, String, String> getText = (regex, text) -> {
            Matcher m = regex.matcher(text);
            if (m.find()) {
                String group = m.group(1);
                int pos = group.indexOf("ystem");
                if (pos >= 1) {
                    group = group.substring(0, pos - 1);
                }
                return group.trim();
            }
            return null;
        };

        deviceInfo.setSoftwareVersion(getText.apply(REGEX_DEVICE_SOFTWARE_VERSION, versionText));
        deviceInfo.setSerialNumber(getText.apply(REGEX_DEVICE_SERIAL_NUMBER, versionText));
        return deviceInfo;
    }

    /**
     * Captures from the first "(" to the last ")" before "By": "System description : Switch
     * (S5750-24GT) By X" gives "S5750-24GT".
     */
    private static final Pattern REG_DEVICE_MODEL = Pattern.compile("System description\\s*:[^\\(]*\\((.*)\\) *By", Pattern.CASE_INSENSITIVE);
    /**
     * Takes the first token after "indoor", for example "X1" from "System description : Prirarix
     * indoor X1 unit By".
     */
    private static final Pattern REGEX_DEVICE_INDOOR_MODEL = Pattern.compile("System description\\s*:\\s*Prirarix\\s*indoor\\s*(\\S*)\\s*.* *By", Pattern.CASE_INSENSITIVE);
    /**
     * Needs a "V" and a digit token after the AP model, so "AP720 V2 x By" gives "AP720 V2" after
     * trimming.
     */
    private static final Pattern REG_DEVICE_MODEL_AP_V = Pattern.compile("System description\\s*:.*((RG\\-AP|AP)\\S*\\s+V\\d\\s+).*By", Pattern.CASE_INSENSITIVE);
    private static final Pattern REG_DEVICE_MODEL_AP= Pattern.compile("System description\\s*:.*((RG\\-AP|AP)\\S*\\s+).*By", Pattern.CASE_INSENSITIVE);
    private static final Pattern REG_DEVICE_MODEL_AM = Pattern.compile("System description\\s*:.*((RG\\-AM|AM)\\S*).*By", Pattern.CASE_INSENSITIVE);
    private static final Pattern REG_DEVICE_MODEL_IBS = Pattern.compile("System description\\s*:.*(IBS\\S*).*By", Pattern.CASE_INSENSITIVE);
    /**
     * Only lines holding this exact case-sensitive text are examined, though the patterns
     * themselves ignore case.
     */
    private static final String SYSTEM_DESCRIPTION = "System description";

    /**
     * 获取设备型号
     *
     * @param lineText show version 输出字符串
     * @return 设备型号
     */
    public static String getDeviceModel(String lineText) {
        // Lines are split on "\r\n" only, so output with bare "\n" breaks is handled as one long
        // line.
        String[] lineOne = lineText.split("\r\n");
        String model = null;
        for (String line : lineOne) {
            // The first model found ends the search here or, when found on the last line, at the
            // final return.
            if (model != null) {
                return model;
            }
            if (line.contains(SYSTEM_DESCRIPTION)) {
                // An "indoor" line is tried only against the indoor pattern; if that fails, the
                // check below skips the line without trying other patterns.
                if (line.toLowerCase().contains("indoor")) {
                    model = findFirstMatch(REGEX_DEVICE_INDOOR_MODEL, line);
                } else if (line.contains("RG-AP")||line.contains("AP")) {
                    model = findFirstMatch(REG_DEVICE_MODEL_AP_V, line);
                    if(null==model){
                        model = findFirstMatch(REG_DEVICE_MODEL_AP, line);
                    }
                }
                // When no AP pattern matches, the IBS, AM and generic patterns are still tried.
                if (model != null || line.toLowerCase().contains("indoor")) {
                    continue;
                }
                // Reached only by non-indoor lines with no model yet; a line holding "IBS" goes to
                // the IBS pattern even if it also holds "AM".
                if(line.contains("IBS")){
                    model = findFirstMatch(REG_DEVICE_MODEL_IBS, line);
                } else if(line.contains("RG-AM")||line.contains("AM")){
                    model = findFirstMatch(REG_DEVICE_MODEL_AM, line);
                } else {
                    model = findFirstMatch(REG_DEVICE_MODEL, line);
                }
            }
        }
        // null when no "System description" line yields a model.
        return model;
    }

    /**
     * 通过crt会话获取设备信息
     *
     * @param crt crt句柄
     * @return 设备信息
     */
    public static DeviceInfo getDeviceInfo(CRT crt) throws IOException {
        DeviceInfo deviceInfo = null;
        //  执行terminal length 0, 指令
        crt.Screen.Send("terminal length 0\r\n");
        // Waits up to 5 seconds for the prompt after "terminal length 0", so later show output is
        // not held back for paging before the "#" prompt.
        crt.Screen.WaitForString(new Object[]{POUND_KEY, 5});
        // The blank line makes the device print its prompt again. The text read up to "#" within
        // 10 seconds is that prompt, which becomes the device name once its line breaks are
        // removed.
        crt.Screen.Send("\r\n");
        //  读取name
        String hName = crt.Screen.ReadString(new Object[]{POUND_KEY, 10});
        if (StringUtils.isNotBlank(hName)) {
            hName = hName.replaceAll("[\r\n]", "");
        }
        crt.Screen.Send("show version\r\n");
        //  show version 命令的输出结果
        String versionText = crt.Screen.ReadString(new Object[]{POUND_KEY, 30});
        // Blank or missing output leaves the result null; otherwise the name parsed from the
        // version text is replaced by the prompt name read above.
        if (StringUtils.isNotBlank(versionText)) {
            deviceInfo = CrtUtilsExt.getDeviceInfo(versionText);
            deviceInfo.setName(hName);
        }
        return deviceInfo;
    }

    /**
     * 根据升级任务中的设备信息构建登录URI
     *
     * @param device 升级任务设备
     * @return 登录URI
     */
    public static String buildUri(PatchUpgradeTaskDTO device) {
      // Delegates to DeviceLoginService.buildUri.
      return DeviceLoginService.buildUri(device);
    }

    /**
     * Reads the file as UTF-8, trims each line, drops lines starting with "#" (the CRT labels and
     * comments), and joins the rest with "\r\n".
     */
    public static String getCrtScript(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            StringBuilder sb = new StringBuilder(256);
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                line = line.trim();
                if (!line.startsWith("#")) {
                    sb.append(line).append("\r\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file or bad UTF-8, is logged, and the method returns
            // "" just as for an empty file.
            LOGGER.error(e.toString());
        }
        return "";
    }

    /**
     * Drives a telnet or serial login through at most 10 prompts of 4 seconds each. Returns 1 at
     * the "#" prompt, and 0 when the rounds run out or an exception is logged.
     */
    private static int loginOnTelnet(CRT crt, User user) {
        boolean passwordFlag = false;
        int result = 0;
        try {
            crt.screen.Send("\r\n");
            int tryCount = 0;
            for (int i = 0; i < 10; i++) {
                // Indexes 1 to 6 follow the list order; 0 (timeout) falls to default, which sends
                // a line break.
                int index = crt.screen.WaitForStrings(new Object[]{NAME, WORD, BIG_THEN, POUND_KEY, YEW_OR_NO, CHANGE_PASSWORD_YEW_OR_NO, 4});
                crt.screen.Clear();
                switch (index) {
                    case 1:
                        crt.screen.Send(user.getUsername() + "\r\n");
                        break;
                    case 2:
                        // tryCount counts every password sent, login and enable together. The
                        // fourth password prompt ends with 0 if ">" was never seen and -1 if it
                        // was.
                        if (tryCount >= 3) {
                            //name，password登录失败返回0
                            if (!passwordFlag) {
                                return 0;
                            }
                            return -1;
                        }
                        // Before ">", a password prompt is for login; after "en" it is the enable
                        // prompt, which gets the super password.
                        if (!passwordFlag) {
                            crt.screen.Send(user.getPassword() + "\r\n");
                        } else {
                            crt.screen.Send(user.getSuperPassword() + "\r\n");
                        }
                        tryCount += 1;
                        break;
                    case 3:
                        // Marks that later password prompts belong to "en".
                        passwordFlag = true;
                        crt.screen.Send("en\r\n");
                        break;
                    case 4:
                        crt.screen.Clear();
                        return 1;
                    case 5:
                    case 6:
                        // Both the Y/N question and the change-password question are declined.
                        crt.screen.Send("n\r\n");
                        break;
                    default:
                        crt.screen.Send("\r\n");
                }
            }
        } catch (Exception e) {
            LOGGER.error("loginOnTelnet--》{}", e.toString());
        }
        return result;
    }

    /**
     * Here a password prompt gets only the super password, because it is taken as the enable
     * prompt after "en". Runs up to 10 rounds of 30 seconds; returns 1 at "#" and 0 otherwise,
     * never -1.
     */
    private static int loginOnSSH(CRT crt, User user) {
        int result = 0;
        try {
            crt.screen.Send("\r\n");
            int tryCount = 0;
            for (int i = 0; i < 10; i++) {
                // Indexes 7 to 9 are error messages; like a timeout they fall to default and a
                // line break is sent.
                int index = crt.screen.WaitForStrings(new Object[]{NAME, WORD, BIG_THEN, POUND_KEY, YEW_OR_NO, CHANGE_PASSWORD_YEW_OR_NO, "% Error", "% Unrecognized", "% Authorization", 30});
                crt.screen.Clear();
                switch (index) {
                    case 1:
                        crt.screen.Send(user.getUsername() + "\r\n");
                        break;
                    case 2:
                        // A second password prompt means the super password was not accepted, and
                        // the method returns 0.
                        if (tryCount == 1) {
                            return 0;
                        }
                        crt.screen.Send(user.getSuperPassword() + "\r\n");
                        tryCount += 1;
                        break;
                    case 3:
                        crt.screen.Send("en\r\n");
                        break;
                    case 4:
                        crt.screen.Clear();
                        return 1;
                    case 5:
                    case 6:
                        crt.screen.Send("n\r\n");
                        break;
                    default:
                        crt.screen.Send("\r\n");
                }
            }
        } catch (Exception e) {
        }
        // Exceptions are dropped without logging and give 0.
        return result;
    }

    /**
     * 登录设备
     *
     * @param crt  crt句柄
     * @param user 用户信息
     * @return -1=登录错误, 0=尚未登录（EXEC模式), 1=登录成功
     */

    public static int login(String protocol, CRT crt, User user) {
        // Send logging stays off for the whole login while credentials are sent. The finally block
        // turns it back on for every outcome, including the NotImplementedException.
        try {
            if (crt.screen instanceof DefaultScreen) {
                ((DefaultScreen) crt.screen).setShowSendLog(false);
            }
            if (PTL_TELNET.equals(protocol)) {
                return loginOnTelnet(crt, user);
            } else if (PTL_SSH.equals(protocol)) {
                return loginOnSSH(crt, user);
            } else if (PTL_SERIAL.equals(protocol)) {
                // Serial consoles use the same prompt sequence as telnet.
                return loginOnTelnet(crt, user);
            } else {
                throw new NotImplementedException("不支持这种协议：" + protocol);
            }
        } finally {
            if (crt.screen instanceof DefaultScreen) {
                ((DefaultScreen) crt.screen).setShowSendLog(true);
            }
        }
    }

    /**
     * 正则模板：提取CPU利用率
     * show cpu 记录cpu利用率  记录 $five sec $min  $10min
     */
    private static final Pattern REGEX_CPU_USE = Pattern.compile("\\s*five seconds:\\s*(\\d*\\.\\d*)%\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Splits on "\r\n", where String.split drops trailing empty pieces, and subtracts one. So
     * "cmd\r\na\r\nb\r\n" gives 3 pieces and a count of 2; fewer than two pieces give 1.
     */
    private static int getConnectNum(String line) {
        int connectCount = 1;
        try {
            String[] lines = line.split("\r\n");
            if (lines.length < 2) {
                return connectCount;
            }
            connectCount = lines.length - 1;
        } catch (NumberFormatException e) {
            LOGGER.error(e.toString());
        }
        return connectCount;
    }

    /**
     * 执行脚本第一步,判断设备可支持的连接数量
     *
     * @param crt crt句柄
     * @throws IOException ex
     */
    public static int getMaxConnect(CRT crt) throws IOException {
        crt.Screen.Send("terminal length 0\r\n");
        crt.Screen.WaitForString(new Object[]{POUND_KEY, 5});
        // The two commands differ only in "all": the first count is taken as the total of vty
        // lines and the second as those in use.
        crt.Screen.Send("show user all | inc vty\r\n");
        String allConnectStr = crt.Screen.ReadString(new Object[]{POUND_KEY, 20});
        int maxNum = getConnectNum(allConnectStr);
        crt.Screen.Send("show user | inc vty\r\n");
        String connectStr = crt.Screen.ReadString(new Object[]{POUND_KEY, 10});
        int connectNum = getConnectNum(connectStr);
        crt.Screen.Send("show cpu\r\n");
        String cpuContent = crt.Screen.ReadString(new Object[]{POUND_KEY, 20});
        // The five-second figure must contain a dot: "five seconds: 12.5%" gives 12, while "12%"
        // does not match and CPU stays 0.
        Matcher matcher = REGEX_CPU_USE.matcher(cpuContent);
        int cpuUseInt = 0;
        if (matcher.find()) {
            String cpuStr = matcher.group(1);
            LOGGER.info("当前cpu使用率:{}", cpuStr);
            cpuUseInt = Double.valueOf(cpuStr).intValue();
        }
        // One more line is held back beyond those in use, with a floor of 1; 16 total and 2 in use
        // give 13.
        int max = maxNum - 1 - connectNum;
        max = max <= 0 ? 1 : max;
        // CPU up to 60 caps the result at 5, 61 to 80 at 3, and above 80 it is set to 2 even when
        // the count was 1. So 13 becomes 5, 3 or 2 at 45, 70 or 90 percent.
        if (cpuUseInt <= 60) {
            if (max > 5) {
                max = 5;
            }
        } else if (cpuUseInt >= 60 && cpuUseInt <= 80) {
            if (max > 3) {
                max = 3;
            }
        } else {
            max = 2;
        }
        LOGGER.info("当前设备可用最大连接数：{},已用连接数：{},cpu使用率{},当前设备开启{}线程", maxNum, connectNum, cpuUseInt, max);
        return max;
    }

    /* 将jython包内的Lib库解压到./bin/jython目录 */
    public static synchronized void installPythonLibrary() throws IOException {
        // Synchronized so that two callers do not extract into the same directory at once.
        Properties pythonProps = new Properties();
        pythonProps.put("python.console.encoding", "UTF-8");
        pythonProps.put("python.security.respectJavaAccessibility", "false"); //don't respect java accessibility, so that protected members can be accessed
        // Stops Jython from importing the site module at startup.
        pythonProps.put("python.import.site", "false");
        //  这句话只能生效一次
        PythonInterpreter.initialize(pythonProps, System.getProperties(), new String[0]);
        // Resolved against the working directory.
        File pythonDir = new File("./bin", "jython");
        File installedMark = new File(pythonDir, "installed");
        // The marker is written only after every file is copied. An interrupted run therefore
        // leaves no marker, and the next call extracts again, overwriting partial files.
        if (installedMark.exists()) {
            return;
        }
        if (!pythonDir.exists()) {
            Files.createDirectories(pythonDir.toPath());
        }
        URL resource = Py.class.getProtectionDomain().getCodeSource().getLocation();
        // The code source location of the Jython Py class becomes a File, so Jython has to be
        // loaded from a jar on the local file system.
        File jarFile = new File(URI.create(resource.toString()));
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            // The ZipInputStream only walks the entry list; the bytes of each entry are read
            // through zipFile.
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(jarFile), StandardCharsets.UTF_8)) {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String fileName = zipEntry.getName();
                    // Only files under "Lib/" are copied and keep their path, so "Lib/os.py" lands
                    // at ./bin/jython/Lib/os.py.
                    if (fileName.startsWith("Lib/") && !zipEntry.isDirectory()) {
                        File file = new File(pythonDir, fileName);
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) {
                            Files.createDirectories(parentFile.toPath());
                        }
                        try (InputStream is = zipFile.getInputStream(zipEntry)) {
                            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        Path installed = installedMark.toPath();
        // The marker's content is not read; the check above looks only at whether it exists.
        Files.createFile(installed);
        Files.write(installed, "2.7.2".getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
    }


    /**
     * With the sample line below, group 1 is "0.23% used rate"; \.+ needs at least one dot, so
     * whole percentages do not match.
     */
    private static final Pattern REGEX_MEMORY_USE = Pattern.compile("(\\d*\\.+\\d*%.*used rate)", Pattern.CASE_INSENSITIVE);
    //    System memory size:          4096 M bytes(DDR   Version : 3)  OK 0.23% used rate


}
