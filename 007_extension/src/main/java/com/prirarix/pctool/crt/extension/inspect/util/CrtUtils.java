package com.prirarix.pctool.crt.extension.inspect.util;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.DefaultScreen;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;

/**
 * Device helpers of the inspection engine: CLI login, device information from "show version"
 * text, a driver script result or a log, platform from the software version, and log file
 * reading (encoding, BOM, ANSI colours, backspaces, CRT timestamps).
 */
public final class CrtUtils {

    private CrtUtils() {
    }

    public static final String NAME = "name:";
    public static final String WORD = "word:";
    public static final String BIG_THEN = ">";
    public static final String POUND_KEY = "#";
    public static final String YES_OR_NO = "Y/N";
    public static final String CHANGE_PASSWORD_YES_OR_NO = "change the password(yes/no)";

    /**
     * The IP written in a log file name in brackets, e.g. "R1(192.168.1.1)_20240101.log"; IPv6
     * colons are written as underscores there.
     */
    public static final Pattern PATTERN_IP_FROM_LOG_NAME = Pattern.compile("\\(([0-9a-fA-F._:]+)\\)");
    public static final Pattern PATTERN_SIMPLE_IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    public static final Pattern PATTERN_IPV6 = Pattern.compile("[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}");

    private static final Pattern REGEX_DEVICE_NAME = Pattern.compile("(.+)#");
    private static final Pattern REGEX_DEVICE_HARDWARE_VERSION = Pattern.compile("System hardware version\\s*:\\s*(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGEX_DEVICE_SOFTWARE_VERSION = Pattern.compile("System software version\\s*:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGEX_DEVICE_SERIAL_NUMBER = Pattern.compile("System serial number\\s*:\\s*([0-9a-z]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGEX_DEVICE_UPTIME = Pattern.compile("System uptime\\s*:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGEX_DEVICE_START_TIME = Pattern.compile("System start time\\s*:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REG_DEVICE_MODEL = Pattern.compile("System description\\s*:[^\\(]*\\((.*)\\) *By", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGEX_PLATFORM = Pattern.compile("RGOS\\s*(\\d+\\.\\d+)");
    private static final Pattern REGEX_SLOT = Pattern.compile("Slot(?:-|\\s+)[a-zA-Z0-9]+/[a-zA-Z0-9]+");
    private static final Pattern REGEX_ANSI = Pattern.compile("\u001B\\[[0-9;?]*[A-Za-z]");
    private static final String SYSTEM_DESCRIPTION = "System description";

    // ---------------------------------------------------------------- login

    public static boolean login(String protocol, CRT crt, User user) throws IOException {
        return login(protocol, crt, user, "\r\n");
    }

    /**
     * Answers the login prompts of a telnet, SSH or serial session with the user's names and
     * passwords (enable mode with the super password) until the privileged prompt "#" shows.
     *
     * @param eol line end sent after each answer
     * @return true when the "#" prompt was reached
     */
    public static boolean login(String protocol, CRT crt, User user, String eol) throws IOException {
        try {
            setShowSendLog(crt, false);
            if ("ssh".equals(protocol)) {
                return loginOnSsh(crt, user, eol);
            } else if ("telnet".equals(protocol) || (protocol != null && protocol.contains("serial"))) {
                return loginOnTelnet(crt, user, eol);
            }
            throw new UnsupportedOperationException("protocol: " + protocol);
        } finally {
            setShowSendLog(crt, true);
        }
    }

    /**
     * Logs in on the standby unit after "session device ..." was sent; it asks like a telnet login.
     */
    public static boolean backupLogin(CRT crt, User user, String eol) throws IOException {
        try {
            setShowSendLog(crt, false);
            return loginOnTelnet(crt, user, eol);
        } finally {
            setShowSendLog(crt, true);
        }
    }

    private static void setShowSendLog(CRT crt, boolean show) {
        if (crt.screen instanceof DefaultScreen) {
            ((DefaultScreen) crt.screen).setShowSendLog(show);
        }
    }

    private static boolean loginOnTelnet(CRT crt, User user, String eol) throws IOException {
        boolean enable = false;
        int tryCount = 0;
        crt.screen.send(eol);
        for (int i = 0; i < 10; i++) {
            int index = crt.screen.waitForStrings(NAME, WORD, BIG_THEN, POUND_KEY, YES_OR_NO, CHANGE_PASSWORD_YES_OR_NO, 4);
            switch (index) {
                case 1:
                    crt.screen.send(user.getUsername() + eol);
                    break;
                case 2:
                    // after three passwords the login (or enable) password is taken as wrong
                    if (tryCount >= 3) {
                        return false;
                    }
                    crt.screen.send((enable ? user.getSuperPassword() : user.getPassword()) + eol);
                    tryCount++;
                    break;
                case 3:
                    enable = true;
                    tryCount = 0;
                    crt.screen.send("enable" + eol);
                    break;
                case 4:
                    return true;
                case 5:
                case 6:
                    crt.screen.send("n" + eol);
                    break;
                default:
                    crt.screen.send(eol);
            }
        }
        return false;
    }

    private static boolean loginOnSsh(CRT crt, User user, String eol) throws IOException {
        int tryCount = 0;
        crt.screen.send(eol);
        for (int i = 0; i < 10; i++) {
            int index = crt.screen.waitForStrings(NAME, WORD, BIG_THEN, POUND_KEY, YES_OR_NO, CHANGE_PASSWORD_YES_OR_NO, 10);
            switch (index) {
                case 1:
                    crt.screen.send(user.getUsername() + eol);
                    break;
                case 2:
                    // the SSH handshake already checked the login password: a prompt here asks
                    // for the enable password
                    if (tryCount >= 1) {
                        return false;
                    }
                    crt.screen.send(user.getSuperPassword() + eol);
                    tryCount++;
                    break;
                case 3:
                    crt.screen.send("enable" + eol);
                    break;
                case 4:
                    return true;
                case 5:
                case 6:
                    crt.screen.send("n" + eol);
                    break;
                default:
                    crt.screen.send(eol);
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- device information

    /**
     * Reads the host name from the prompt and the rest from "show version" on a logged-in session.
     *
     * @return null when "show version" printed nothing
     */
    public static DeviceInfo getDeviceInfo(CRT crt) throws IOException {
        crt.screen.send("terminal length 0\r\n");
        crt.screen.waitForStrings(POUND_KEY, 5);
        crt.screen.send("\r\n");
        String hostName = crt.screen.readString(POUND_KEY, 10);
        if (CharSeqUtils.isNotBlank(hostName)) {
            hostName = hostName.replaceAll("[\r\n]", "").trim();
        }
        crt.screen.send("show version\r\n");
        String versionText = crt.screen.readString(POUND_KEY, 30);
        if (CharSeqUtils.isBlank(versionText)) {
            return null;
        }
        DeviceInfo deviceInfo = getDeviceInfo(versionText);
        deviceInfo.setName(hostName);
        return deviceInfo;
    }

    /**
     * Parses "show version" output.
     */
    public static DeviceInfo getDeviceInfo(String versionText) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(findFirstMatch(REGEX_DEVICE_NAME, versionText));
        deviceInfo.setModel(getDeviceModel(versionText));
        deviceInfo.setHardwareVersion(findFirstMatch(REGEX_DEVICE_HARDWARE_VERSION, versionText));
        // the capture runs to the line end and may take in a following "System ..." field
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
        deviceInfo.setUpTime(getText.apply(REGEX_DEVICE_UPTIME, versionText));
        deviceInfo.setStartTime(getText.apply(REGEX_DEVICE_START_TIME, versionText));
        return deviceInfo;
    }

    private static String getDeviceModel(String versionText) {
        for (String line : versionText.split("\r?\n")) {
            if (line.contains(SYSTEM_DESCRIPTION)) {
                String model = findFirstMatch(REG_DEVICE_MODEL, line);
                if (model != null) {
                    return model;
                }
            }
        }
        return null;
    }

    private static String findFirstMatch(Pattern p, String line) {
        Matcher matcher = p.matcher(line);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Device information from the object a driver script returns (getDeviceInfo(),
     * convert2DeviceInfo(), getDeviceInfoOffline()): its fields carry DeviceInfo's names.
     */
    public static DeviceInfo getDeviceInfo(Bindings bindings) {
        if (bindings == null) {
            return null;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(text(bindings.get("name")));
        deviceInfo.setModel(text(bindings.get("model")));
        deviceInfo.setIp(text(bindings.get("ip")));
        deviceInfo.setHardwareVersion(text(bindings.get("hardwareVersion")));
        deviceInfo.setSoftwareVersion(text(bindings.get("softwareVersion")));
        deviceInfo.setSerialNumber(text(bindings.get("serialNumber")));
        deviceInfo.setUpTime(text(bindings.get("upTime")));
        deviceInfo.setStartTime(text(bindings.get("startTime")));
        deviceInfo.setVendorId(text(bindings.get("vendorId")));
        deviceInfo.setPatchVersion(text(bindings.get("patchVersion")));
        deviceInfo.setTemplateId(text(bindings.get("templateId")));
        Object type = bindings.get("type");
        if (type instanceof Number) {
            deviceInfo.setType(((Number) type).intValue());
        }
        Object slots = bindings.get("slots");
        if (slots instanceof Bindings && !((Bindings) slots).isEmpty()) {
            List<DeviceInfo.Slot> slotList = new ArrayList<>();
            for (Object value : ((Bindings) slots).values()) {
                if (value instanceof Bindings) {
                    Bindings s = (Bindings) value;
                    DeviceInfo.Slot slot = new DeviceInfo.Slot();
                    slot.setLocation(text(s.get("location")));
                    slot.setName(text(s.get("name")));
                    slot.setSerialNumber(text(s.get("serialNumber")));
                    slot.setHardwareVersion(text(s.get("hardwareVersion")));
                    slot.setSoftwareVersion(text(s.get("softwareVersion")));
                    slot.setMark(text(s.get("mark")));
                    slotList.add(slot);
                }
            }
            deviceInfo.setSlots(slotList);
        }
        return deviceInfo;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Device information of a collected log map: the JSON block under "deviceInfo" (REST and SQL
     * devices), else the "show version" output.
     */
    public static DeviceInfo getDeviceInfo(ILogMap logMap) {
        String json = logMap.get("deviceInfo");
        if (CharSeqUtils.isNotBlank(json)) {
            return GsonUtils.toBean(json.trim(), DeviceInfo.class);
        }
        String version = logMap.get("show version");
        return version == null ? null : getDeviceInfo(version);
    }

    /**
     * Device information of a plain CRT log file; the charset found for the file is kept in it.
     */
    public static DeviceInfo getDeviceInfo(File logFile) throws IOException {
        Charset charset = getEncoding(logFile);
        String text = removeBom(new String(Files.readAllBytes(logFile.toPath()), charset));
        DeviceInfo deviceInfo = getDeviceInfo(text);
        deviceInfo.setCharset(charset.name());
        return deviceInfo;
    }

    /**
     * The slots listed in "show version" (stacked or redundant units): one per "Slot x/y" line,
     * marked "master" or "backup" from the line's state text.
     */
    public static List<DeviceInfo.Slot> getShowVersionSlots(String versionText, String serialNumber, String softwareVersion) {
        List<DeviceInfo.Slot> slots = new ArrayList<>();
        if (versionText == null) {
            return slots;
        }
        for (String line : versionText.split("\r?\n")) {
            Matcher matcher = REGEX_SLOT.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            DeviceInfo.Slot slot = new DeviceInfo.Slot();
            slot.setLocation(matcher.group());
            String rest = line.substring(matcher.end()).replaceFirst("^\\s*:", "").trim();
            slot.setName(rest.isEmpty() ? null : rest.split("\\s+")[0]);
            String lower = line.toLowerCase();
            if (lower.contains("backup") || lower.contains("standby") || lower.contains("slave")) {
                slot.setMark("backup");
            } else if (lower.contains("master") || lower.contains("active")) {
                slot.setMark("master");
            }
            slot.setSerialNumber(serialNumber);
            slot.setSoftwareVersion(softwareVersion);
            slots.add(slot);
        }
        return slots;
    }

    /**
     * The platform version in a software version text: "RGOS 11.4(1)B12" gives "11.4".
     *
     * @return null when the text names no platform
     */
    public static String getPlatform(String softwareVersion) {
        if (softwareVersion == null) {
            return null;
        }
        Matcher matcher = REGEX_PLATFORM.matcher(softwareVersion);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String getIpFromLogName(String logName) {
        Matcher matcher = PATTERN_IP_FROM_LOG_NAME.matcher(logName);
        if (!matcher.find()) {
            return null;
        }
        String ip = matcher.group(1);
        Matcher ipv4 = PATTERN_SIMPLE_IPV4.matcher(ip);
        if (ipv4.find()) {
            return ipv4.group(0);
        }
        Matcher ipv6 = PATTERN_IPV6.matcher(ip.replace("_", ":"));
        return ipv6.find() ? ipv6.group(0) : null;
    }

    /**
     * The command names of a collected log map, in log order.
     */
    public static List<String> getCommands(File logMapFile) throws IOException {
        try (LogMap logMap = LogMapFactory.loadMap(logMapFile)) {
            return new ArrayList<>(logMap.keySet());
        }
    }

    /**
     * Writes the plain log text held in a log map file.
     */
    public static void exportOriginalLog(File logMapFile, File output) throws IOException {
        try (LogMap logMap = LogMapFactory.loadMap(logMapFile)) {
            exportOriginalLog(logMap, output);
        }
    }

    public static void exportOriginalLog(LogMap logMap, File output) throws IOException {
        logMap.exportLog(output);
    }

    // ---------------------------------------------------------------- log text

    /**
     * The charset of a text file: the BOM's, else UTF-8 when all bytes decode as UTF-8, else GBK
     * (devices and Windows tools of the product's users write GBK).
     */
    public static Charset getEncoding(File file) throws IOException {
        return detect(Files.readAllBytes(file.toPath()));
    }

    public static Charset getEncoding(Path path) throws IOException {
        return getEncoding(path.toFile());
    }

    /**
     * Like {@link #getEncoding(File)}, judged on the first 64 KiB only.
     */
    public static Charset getSimpleEncoding(File file) throws IOException {
        byte[] head = new byte[64 * 1024];
        int len;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            len = in.readNBytes(head, 0, head.length);
        }
        // a cut multi-byte character at the end must not count against UTF-8
        int end = len;
        while (end > 0 && len == head.length && (head[end - 1] & 0xC0) == 0x80) {
            end--;
        }
        if (end > 0 && len == head.length && (head[end - 1] & 0x80) != 0) {
            end--;
        }
        return detect(Arrays.copyOf(head, end));
    }

    private static Charset detect(byte[] bytes) {
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        try {
            StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            return Charset.forName("GBK");
        }
    }

    /**
     * The charset of the system's file names and text files (GBK on a Chinese Windows).
     */
    public static Charset getOSEncoding() {
        String name = System.getProperty("sun.jnu.encoding");
        return name != null && Charset.isSupported(name) ? Charset.forName(name) : Charset.defaultCharset();
    }

    public static BufferedReader getReader(File file) throws IOException {
        return new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), getEncoding(file)));
    }

    public static BufferedReader getReader(Path path) throws IOException {
        return getReader(path.toFile());
    }

    /**
     * The whole text of a file in its own charset, without a BOM.
     */
    public static String readAll(File file) throws IOException {
        return removeBom(new String(Files.readAllBytes(file.toPath()), getEncoding(file)));
    }

    public static String removeBom(String line) {
        return line != null && !line.isEmpty() && line.charAt(0) == '\uFEFF' ? line.substring(1) : line;
    }

    /**
     * Removes ANSI escape sequences (colours, cursor moves) that devices put into their output.
     */
    public static String removeAnsiColor(String line) {
        return line.indexOf('\u001B') < 0 ? line : REGEX_ANSI.matcher(line).replaceAll("");
    }

    /**
     * Applies the backspaces in a line: each one removes the character before it.
     */
    public static String doBackspace(String line) {
        if (line.indexOf('\b') < 0) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\b') {
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Cuts a timestamp of fixed width off the start of a line.
     */
    public static String removeFixedLengthOnLineStart(String line, int length) {
        return line.length() <= length ? "" : line.substring(length);
    }

    public static String removeFirstByRegexOnLine(String line, Pattern pattern) {
        return pattern.matcher(line).replaceFirst("");
    }

    /**
     * A pattern for the timestamps SecureCRT puts before each log line, from its format text:
     * %Y %M %D %h %m %s %t stand for digits, everything else is literal. The pattern is anchored
     * at the line start, e.g. "[%h:%m:%s] " matches "[10:20:30] ".
     */
    public static Pattern buildCrtTimestamp(String formatter) {
        StringBuilder regex = new StringBuilder("^");
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < formatter.length(); i++) {
            char c = formatter.charAt(i);
            if (c == '%' && i + 1 < formatter.length() && "YMDhmst".indexOf(formatter.charAt(i + 1)) >= 0) {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append("\\d+");
                i++;
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString());
    }
}
