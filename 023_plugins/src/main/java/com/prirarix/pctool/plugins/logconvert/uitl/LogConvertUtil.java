/*
 * Converts a captured device CLI session log (.txt or .log) into a marked-up UTF-8 copy, where
 * each recognised prompt-plus-command line is preceded by a "!---cmd" marker line. The main
 * convertLog overload reads the log's charset and hostname first, then can run JavaScript driver
 * scripts on the "show version" output to pick a template id. It then picks or creates the target
 * file and rewrites the log into it line by line. Progress, failure reasons and timing are all
 * recorded on one ConvertResult that every step mutates and the entry point returns. The public
 * overloads only check their own arguments, create the result and start time, and delegate.
 */
package com.prirarix.pctool.plugins.logconvert.uitl;

import cn.hutool.core.text.CharSequenceUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.template.entity.BaseEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.parser.TemplateParser;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.logconvert.constants.LogConvertConstants;
import com.prirarix.pctool.plugins.logconvert.entity.ConvertResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 日志转换工具
 */
public class LogConvertUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogConvertUtil.class);

    /**
     * Used both as the log message and as the BusinessException text when a template cannot be
     * loaded.
     */
    private static final String TEMPLATE_PARSE_FAILED = "模板解析失败";

    /**
     * Holds only static helpers, so no instances are created.
     */
    private LogConvertUtil(){}

    /**
     * Requires an explicit target file; passes null driver lists and engine, so no template
     * matching is attempted and no template mark line is written.
     */
    public static ConvertResult convertLog(File logFile,File targetFile){
        if (targetFile == null){
            throw new NullPointerException("targetFile为空时请使用convertLog(File logFile, String usernameDir)");
        }
        LocalDateTime start = LocalDateTime.now();
        ConvertResult result = new ConvertResult();
        return convertLog(logFile,result,start,targetFile,null,null,null,null,null);
    }

    /**
     * Without a target file, the output location is built under a workspace folder from
     * usernameDir and taskId; a blank usernameDir is rejected with NullPointerException before any
     * work starts.
     */
    public static ConvertResult convertLog(File logFile,String usernameDir,String taskId){
        if (StringUtils.isBlank(usernameDir)){
            throw new NullPointerException("需要提供用户名生成默认保存位置,否则请使用重载方法convertLog(File logFile, File targetFile)");
        }
        LocalDateTime start = LocalDateTime.now();
        ConvertResult result = new ConvertResult();
        return convertLog(logFile,result,start,null,null,null,null,usernameDir,taskId);
    }

    /**
     * Supplies driver lists and a script engine so a template id can be matched, but writes to the
     * caller's file instead of a generated path.
     */
    public static ConvertResult convertLog(File logFile, File targetFile,
                                           List<DriverEntry> standardDriverEntryList,List<DriverEntry> otherDriverEntryList,
                                           ScriptEngine engine) {
        if (targetFile == null){
            throw new NullPointerException("targetFile为空");
        }
        LocalDateTime start = LocalDateTime.now();
        ConvertResult result = new ConvertResult();
        return convertLog(logFile,result,start,targetFile,standardDriverEntryList,otherDriverEntryList,engine,null,null);
    }

    /**
     * Combines template matching with a generated output path; the file name then reflects whether
     * a model was read and whether a template matched.
     */
    public static ConvertResult convertLog(File logFile, String usernameDir,
                                           List<DriverEntry> standardDriverEntryList,List<DriverEntry> otherDriverEntryList,
                                           ScriptEngine engine,String taskId) {
        if (StringUtils.isBlank(usernameDir)){
            throw new NullPointerException("需要提供用户名生成默认保存位置,否则请提供目标文件targetFile");
        }
        LocalDateTime start = LocalDateTime.now();
        ConvertResult result = new ConvertResult();
        return convertLog(logFile,result,start,null,standardDriverEntryList,otherDriverEntryList,engine,usernameDir,taskId);
    }

    /**
     * Each failure stops at the first failing step, records a reason via setFailResult and returns
     * the same result. The steps run in order: extension check, charset detection, hostname,
     * optional template match, target file, rewrite. The extension test is case-sensitive, so
     * "a.LOG" is rejected.
     */
    public static ConvertResult convertLog(File logFile, ConvertResult result, LocalDateTime start, File targetFile,
                                           List<DriverEntry> standardDriverEntryList,List<DriverEntry> otherDriverEntryList,
                                           ScriptEngine engine, String usernameDir,String taskId) {
        if (result == null || start == null) {
            throw new NullPointerException("如果不关心耗时与转换结果,请调用重载方法convertLog(File logFile, File targetFile)");
        }
        if (!logFile.getName().endsWith(".txt")
                && !logFile.getName().endsWith(".log")){
            setFailResult(result,"文件类型不正确",start);
            return result;
        }

        //获取原日志信息
        Charset charset;
        try {
            result.setOriginLogPath(logFile.getCanonicalPath());
            // Size is stored in whole kilobytes by integer division, e.g. 1500 bytes becomes 1 and
            // 900 bytes becomes 0.
            result.setOriginLogLength(logFile.length() / 1024);
            // Marked unsuccessful up front; only generateNewLog sets success to true after the
            // whole file is written.
            result.setSuccess(false);
            // 获取文件编码
            charset = CrtUtils.getEncoding(logFile);
        }catch (Exception e){
            LOGGER.error("读取文件失败,{}", logFile.getPath(),e);
            setFailResult(result,"读取文件失败",start);
            return result;
        }
        // 获取主机名
        String hostname = getHostname(logFile,charset);
        // The hostname is needed for the prompts used by getCommand and by generateNewLog, so
        // conversion cannot go on without one.
        if (StringUtils.isBlank(hostname)){
            setFailResult(result,"主机名获取失败",start);
            return result;
        }
        // 匹配模板ID
        String templateId = null;
        DeviceInfo deviceInfo = null;
        // Driver scripts are only run when at least one driver list has entries; otherwise
        // deviceInfo and templateId stay null.
        if (CollectionUtils.isNotEmpty(standardDriverEntryList) || CollectionUtils.isNotEmpty(otherDriverEntryList)) {
            // Falls back from "show version" to "show ver" to "show version detail", keeping the
            // first non-blank output.
            String showVersion = getCommand(logFile, "show version",hostname,charset);
            if (StringUtils.isBlank(showVersion)){
                showVersion = getCommand(logFile, "show ver",hostname,charset);
            } if (StringUtils.isBlank(showVersion)){
                showVersion = getCommand(logFile, "show version detail",hostname,charset);
            }
            // Optional manufacturer output, used only to fill slot details when a driver script
            // defines getSlots.
            String showManuInfo = getCommand(logFile, "show manuinfo",hostname,charset);
            if (StringUtils.isNotBlank(showVersion)){
                deviceInfo = matchTemplateId(showVersion,standardDriverEntryList,otherDriverEntryList,engine,showManuInfo);
                if (deviceInfo != null){
                    templateId = deviceInfo.getTemplateId();
                }
            }
        }
        //获取目标文件
        if (targetFile == null) {
            targetFile = getTargetFile(deviceInfo,logFile,usernameDir,standardDriverEntryList,otherDriverEntryList,
                    taskId);
        }
        if (null == targetFile) {
            setFailResult(result,"日志文件创建失败",start);
            return result;
        }
        //生成转换后日志
        generateNewLog(hostname, result, logFile, start, templateId,targetFile,charset);
        // Cleared on every path that reaches the rewrite, whether generateNewLog succeeded or
        // recorded a failure.
        result.setFailDir(null);
        return result;
    }

    // 获取主机名
    private static String getHostname(File logFile,Charset charset) {
        // Returns null if no line qualifies or the file cannot be read; a value found before a
        // read error is still returned.
        String hostname = null;
        // Captures everything before the first "#" that is followed by optional spaces and "show",
        // e.g. "SW1#show run" gives "SW1".
        Pattern pattern = Pattern.compile("(.*?)#\\s*show");
        Matcher matcher;
        try (FileInputStream in = new FileInputStream(logFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            //判断编码方式是否是带BOM的UTF-8，如果带BOM的UTF-8，需要将BOM首行替换
            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (i == 0) {
                    // Only the first line can carry a byte order mark, so it is stripped once
                    // before any matching.
                    line = CrtUtils.removeBom(line);
                    i++;
                }
                // A prompt-only line such as "SW1#" gives a candidate, with every "#" removed;
                // later such lines overwrite it, and the scan goes on.
                if (line.trim().endsWith("#")) {
                    hostname = line.trim().replace("#", "");
                }
                matcher = pattern.matcher(line);
                // The first prompt followed by a "show" command is final and ends the scan;
                // without one, the last prompt-only line's value is returned.
                if (matcher.find()){
                    hostname = matcher.group(1);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取主机名失败,{}",logFile.getPath(),e);
        }
        return hostname;
    }

    // 获取命令对应的输出
    private static String getCommand(File logFile,String command,String hostname,Charset charset) {
        // Returns an empty string when the command is not found; on a read error it returns
        // whatever was collected before it.
        StringBuilder log = new StringBuilder();
        boolean isCommandStart = false;
        boolean isCommand = false;
        // Spaces are removed from both sides of every comparison. With hostname "SW1" and "show
        // version", the target is "SW1#showversion", which also matches the line "SW1# show
        // version".
        command = command.trim().replace(" ","");
        try (FileInputStream in = new FileInputStream(logFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            hostname = hostname + "#";
            String searchRulePlus = (hostname + command).trim().replace(" ","");

            while ((line = reader.readLine()) != null) {
                String trimLine = line.trim().replace(" ","");
                // A bare command line without a prompt also starts collection; only the first
                // occurrence counts.
                if (!isCommand && (searchRulePlus.equals(trimLine) || command.equals(trimLine))) {
                    isCommand = true;
                    isCommandStart = true;
                    continue;
                }
                if (isCommandStart){
                    // Output ends at the next line that contains the prompt "hostname#", so the
                    // next command's prompt is excluded.
                    if (line.contains(hostname)){
                        break;
                    }else {
                        log.append(line).append("\n");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("查找命令:{}失败",logFile.getPath(),e);
        }
        return log.toString();
    }

    // 生成转换后日志
    private static void generateNewLog(String hostname, ConvertResult result,
                                       File logFile, LocalDateTime start, String templateId,
                                       File targetFile,Charset charset) {
        // Holds a prompt seen alone on a line, so it can be joined with the command on the
        // following line.
        String tempMode = null;
        try (FileInputStream in = new FileInputStream(logFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
             BufferedWriter bufferedWriter = Files.newBufferedWriter(targetFile.toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

            String line;
            List<String> modeList = buildModeList(hostname);
            // The output always starts with the splitter header, and if a template matched, a
            // "hostname#!---mark _pluginId_:id" line follows it.
            bufferedWriter.write("splitter:!---cmd\n");
            if (StringUtils.isNotBlank(templateId)){
                bufferedWriter.write(CharSequenceUtil.format("{}#{}{}\n",
                        hostname,
                        "!---mark _pluginId_:",templateId));
            }
            String preLine = "";
            Matcher matcher;
            while ((line = reader.readLine()) != null) {
                // Lines that already contain marker text are copied unchanged, and any pending
                // prompt is dropped. The CMD_PATTERN capture is kept in preLine so the command
                // line that follows is not marked a second time.
                if (line.contains("!---cmd ".trim())
                    || line.contains("!---mark _pluginId_:".trim())
                        || line.contains("splitter:!---cmd\n".trim())) {
                    tempMode = null;
                    bufferedWriter.write(line + "\n");
                    matcher = LogConvertConstants.CMD_PATTERN.matcher(line);
                    if (matcher.find()){
                        preLine = matcher.group(1);
                    }
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                String currentMode;
                if (StringUtils.isNotBlank(tempMode)){
                    // The pending prompt is joined directly in front of the next line. For "SW1#"
                    // followed by "show ver", the line becomes "SW1#show ver".
                    line = tempMode + line;
                    currentMode = tempMode;
                } else {
                    // Picks the first prompt in modeList order that the trimmed line starts with,
                    // or null for plain output lines.
                    currentMode = modeAnalysis(line, modeList);
                }
                //续行情况：仅有提示符的行，命令在下一行
                if (StringUtils.isBlank(tempMode) && onlyMode(line, modeList)){
                    tempMode = currentMode;
                    continue;
                }
                tempMode = null;
                if (StringUtils.isNotBlank(currentMode)){
                    // Removes every occurrence of the prompt, not just the leading one, to get the
                    // command text.
                    String command = line.replace(currentMode,"").trim();
                    // These flags only record whether the log contains these commands; their case
                    // and spacing do not matter.
                    if (command.replace(" ","").equalsIgnoreCase("showversion")){
                        result.setShowVersionExist(true);
                    } if (command.replace(" ","").equalsIgnoreCase("showver")){
                        result.setShowVerExist(true);
                    }
                    // When an existing marker named this command, the line is written as is, and
                    // preLine is cleared so it applies to one line only.
                    if (!preLine.isEmpty() && line.trim().endsWith(preLine)){
                        preLine = "";
                        sb.append(line).append("\n");
                    }else {
                        // Otherwise a marker line is added first. For example, "SW1#show clock" is
                        // written as "SW1#!---cmd show clock" followed by "SW1#show clock".
                        sb.append(currentMode).append("!---cmd ").append(command).append("\n")
                                .append(line).append("\n");
                    }
                    bufferedWriter.write(sb.toString());
                }else {
                    sb.append(line).append("\n");
                    bufferedWriter.write(sb.toString());
                }
            }
            // Success and the elapsed time are set only after every line has been written without
            // an exception.
            result.setConvertedLogPath(targetFile.getCanonicalPath());
            result.setSuccess(true);
            String costTimeStr = getCostTimeStr(start);
            result.setConvertTime(costTimeStr);
        } catch (Exception e) {
            LOGGER.error("转换日志失败", e);
            // On failure the target file may already exist, truncated or partly written.
            setFailResult(result, "未识别异常", start);
        }
    }

    /**
     * Fixed prompts come first, then prompts built from the hostname. The matching is
     * prefix-based, so "SW1(config)#" is not taken as "SW1#".
     */
    private static List<String> buildModeList(String hostname){
        List<String> modeList = Lists.newArrayList("~ #","sdk.0>","at-cli>");
        modeList.add(hostname+"#");
        modeList.add(hostname+"(support)#");
        modeList.add(hostname+"(config)#");
        return modeList;
    }

    /**
     * True only when the trimmed line equals a prompt exactly, with nothing after it.
     */
    private static boolean onlyMode(String line,List<String> modeList){
        for (String mode: modeList) {
            if (line.trim().equals(mode)){
                return true;
            }
        }
        return false;
    }

    /**
     * On failure, convertTime holds the start timestamp formatted with TIME_FORMATTER, not an
     * elapsed duration as on success.
     */
    public static void setFailResult(ConvertResult result,String reason, LocalDateTime start){
        result.setReason(reason);
        result.setSuccess(false);
        result.setConvertTime(start.format(LogConvertConstants.TIME_FORMATTER));
    }

    private static String getCostTimeStr(LocalDateTime start){
        LocalDateTime end = LocalDateTime.now();
        Duration duration = Duration.between(start, end);
        // The duration is expressed as a time of day after midnight. For example, 90.5 seconds
        // formats as "00:01:30.500", and durations of 24 hours or more wrap around.
        LocalTime timeOfDay = LocalTime.MIDNIGHT.plus(duration);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
        return timeOfDay.format(dtf);
    }

    /**
     * Same midnight-offset formatting as above, but with caller-chosen end time and pattern.
     */
    public static String getCostTimeStr(LocalDateTime start,LocalDateTime end,String pattern){
        Duration duration = Duration.between(start, end);
        LocalTime timeOfDay = LocalTime.MIDNIGHT.plus(duration);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern);
        return timeOfDay.format(dtf);
    }

    private static String modeAnalysis(String line,List<String> modeList){
        for (String mode: modeList) {
            if (line.trim().startsWith(mode)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Builds workspace/<username or 游客>/converted-logs/<date folder>/[taskId/]<name> relative to
     * the working directory, creating directories and an empty file. It returns null if any step
     * throws.
     */
    private static File getTargetFile(DeviceInfo deviceInfo,File logFile,String username,List<DriverEntry> standardDriverEntryList,
                                      List<DriverEntry> otherDriverEntryList,
                                      String taskId) {
        File targetFile;
        try {
            // The folder name and the file-name timestamp come from two separate now() calls, each
            // with its own formatter.
            String now = LocalDateTime.now().format(LogConvertConstants.FILE_DIR_FORMATTER);
            String timeNow = LocalDateTime.now().format(LogConvertConstants.FILE_TIME_FORMATTER);
            String filename;
            // The prefix depends on the match outcome. With drivers supplied but no model read,
            // the name carries a not-supported prefix. With a model read but no template, it
            // carries the model and software version. Otherwise only the timestamp and the
            // original name are used.
            if (deviceInfo == null && (CollectionUtils.isNotEmpty(standardDriverEntryList)
                    || CollectionUtils.isNotEmpty(otherDriverEntryList))) {
                filename = CharSequenceUtil.format("(未读取到型号_不支持巡检)_{}_{}", timeNow, logFile.getName());
            } else if (deviceInfo != null && StringUtils.isBlank(deviceInfo.getTemplateId())){
                filename = CharSequenceUtil.format("(型号_{}_平台_{}_不支持巡检)_{}_{}",
                        deviceInfo.getModel(),deviceInfo.getSoftwareVersion(),timeNow, logFile.getName());
            } else {
                filename = CharSequenceUtil.format("{}_{}", timeNow, logFile.getName());
            }
            if (StringUtils.isNotBlank(taskId)){
                targetFile = Paths.get("workspace", StringUtils.isBlank(username) ? "游客" : username,
                        "converted-logs",now , taskId, filename).toFile();
            }else {
                targetFile = Paths.get("workspace", StringUtils.isBlank(username) ? "游客" : username,
                        "converted-logs",now , filename).toFile();
            }
            File parentFile = targetFile.getParentFile();
            if (!parentFile.exists()) {
                Files.createDirectories(parentFile.toPath());
            }
            // An existing file is kept here; generateNewLog later truncates it when it opens the
            // writer.
            if (!targetFile.exists()) {
                Files.createFile(targetFile.toPath());
            }
            return targetFile;
        } catch (Exception e) {
            LOGGER.error("转换后日志文件创建失败", e);
            return null;
        }
    }

    /**
     * Returns the template id if any product entry matches the device. Models are compared in
     * lower case with every "rg-" removed, so "RG-X1" and "x1" match. The software version must
     * also fully match the regex derived from the product platform.
     */
    private static String matchTemplate(DeviceInfo deviceInfo,TemplateEntry templateEntry){
        boolean matched = templateEntry.getProductInfo().stream().anyMatch(productInfo -> {
            String productModel = productInfo.getProductModel().toLowerCase().replace("rg-", "");
            String deviceModel = deviceInfo.getModel().toLowerCase().replace("rg-", "");
            if (!productModel.equals(deviceModel)) {
                return false;
            }
            String softwareVersion = deviceInfo.getSoftwareVersion();
            String regex = TemplateUtil.getVersionRegex(productInfo.getProductPlatform());
            if (softwareVersion.matches(regex)) {
                return true;
            }
            LOGGER.info("型号:{},软件版本:{}匹配regex:{}失败", deviceModel, softwareVersion, regex);
            return false;
        });
        return matched ? templateEntry.getId() : null;
    }

    /**
     * Standard drivers are tried first. The other list is consulted only if they gave no device or
     * no template id, and its result then replaces the standard one. Any exception ends with null.
     */
    private static DeviceInfo matchTemplateId(String showVersion,
                                              List<DriverEntry> standardDriverEntryList,List<DriverEntry> otherDriverEntryList,
                                              ScriptEngine engine,String showManuInfo) {
        DeviceInfo deviceInfo = null;
        try {

            if (CollectionUtils.isNotEmpty(standardDriverEntryList)) {
                //按driverId分组
                Map<String, List<DriverEntry>> standardCollect = standardDriverEntryList.stream().
                        collect(Collectors.groupingBy(BaseEntry::getId));
                //优先匹配精简
                deviceInfo = matchByDriver(standardCollect, showVersion, engine, showManuInfo);
            }
            if (CollectionUtils.isNotEmpty(otherDriverEntryList) && (deviceInfo == null || StringUtils.isBlank(deviceInfo.getTemplateId()))) {
                //匹配其他
                //按driverId分组
                Map<String, List<DriverEntry>> otherCollect = otherDriverEntryList.stream().
                        collect(Collectors.groupingBy(BaseEntry::getId));
                deviceInfo = matchByDriver(otherCollect, showVersion, engine, showManuInfo);
            }
            return deviceInfo;
        }catch (Exception e){
            LOGGER.error("匹配模板失败,show version回显:{}", showVersion,e);
            return null;
        }
    }

    /**
     * Drivers run in case-insensitive order of the first entry's name. The first template that
     * matches ends the search. If none match, the DeviceInfo from the last driver run is returned
     * with a blank template id.
     */
    private static DeviceInfo matchByDriver(Map<String, List<DriverEntry>> collect, String showVersion, ScriptEngine engine,String showManuInfo) throws Exception {
        List<String> driverIdList = new ArrayList<>(collect.keySet());
        //按照驱动名升序
        driverIdList = driverIdList.stream().sorted((o1, o2) -> collect.get(o1).get(0).getName().
                compareToIgnoreCase(collect.get(o2).get(0).getName())).collect(Collectors.toList());
        DeviceInfo deviceInfo = null;
        for (String driverId : driverIdList) {
            List<DriverEntry> driverList = collect.get(driverId);
            String driverScript = driverList.get(0).getScript();
            // The engine scope is cleared so functions from the previously evaluated driver script
            // cannot be found when the next script runs.
            Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            if (CollectionUtils.isNotEmpty(bindings.keySet())) {
                bindings.clear();
            }
            // Each driver script must define convert2DeviceInfo; its returned bindings are
            // converted into the DeviceInfo.
            engine.eval(driverScript);
            Invocable invocable = (Invocable) engine;
            Bindings deviceBindings = (Bindings) invocable.invokeFunction("convert2DeviceInfo", showVersion);
            deviceInfo = CrtUtils.getDeviceInfo(deviceBindings);
            // getSlots is called only when the just-evaluated script defined it and manufacturer
            // output is available.
            if (bindings.containsKey("getSlots") && StringUtils.isNotBlank(showManuInfo)) {
                Bindings slots = (Bindings) invocable.invokeFunction("getSlots", showManuInfo);
                if (slots != null && !slots.isEmpty()) {
                    List<DeviceInfo.Slot> slotList = new ArrayList<>(slots.size());
                    for (Map.Entry<String, Object> stringObjectEntry : slots.entrySet()) {
                        // Each slot entry is read as a nested bindings object with string fields.
                        Bindings value = (Bindings) stringObjectEntry.getValue();
                        DeviceInfo.Slot slot = new DeviceInfo.Slot();
                        slot.setName((String) value.get("name"));
                        slot.setSerialNumber((String) value.get("serialNumber"));
                        slot.setHardwareVersion((String) value.get("hardwareVersion"));
                        slot.setSoftwareVersion((String) value.get("softwareVersion"));
                        slotList.add(slot);
                    }
                    deviceInfo.setSlots(slotList);
                }
            }
            // Each DriverEntry in the group points to one template, and they are tried in list
            // order.
            for (DriverEntry driverEntry : driverList) {
                TemplateEntry templateEntry = getTemplateEntry(driverEntry.getTemplateId());
                String templateId = matchTemplate(deviceInfo, templateEntry);
                if (StringUtils.isNotBlank(templateId)) {
                    deviceInfo.setTemplateId(templateId);
                    return deviceInfo;
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Makes up to 10 attempts with no delay. Only BusinessException is retried, including the one
     * raised when the parser finds no template for the id; any other exception propagates at once.
     */
    public static TemplateEntry getTemplateEntry(String templateId) throws Exception {
        int i = 0;
        while (i < 10) {
            try {
                return TemplateParser.getInstance().getTemplateById(templateId)
                        .orElseThrow(() -> new BusinessException(TEMPLATE_PARSE_FAILED));
            } catch (BusinessException e) {
                LOGGER.error(TEMPLATE_PARSE_FAILED,e);
                i++;
            }
        }
        LOGGER.error("连续10次解析模板都失败,模板id:{}", templateId);
        // Reached after the tenth failure, so callers see the same exception as a single failed
        // lookup.
        throw new BusinessException(TEMPLATE_PARSE_FAILED);
    }
}
