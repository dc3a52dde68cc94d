/*
 * Builds usage-statistics records and posts them to the tracking server, falling back to local
 * database tables when posting fails. Every public entry point first reads a system-property
 * switch that defaults to on, then hands the real work to ThreadUtils.run. When
 * PerformanceUtils.getModelType() returns "2", env and duration do nothing, while pv and func
 * write only to the local tables. A failed post is recorded through saveFailLog; pv and func also
 * store a local row. GROUP_ID is created once per JVM and stamped on every record, so records from
 * one run can be grouped.
 */
package com.prirarix.pctool.common.service;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dao.StatFailLogDao;
import com.prirarix.pctool.common.dao.StatLocalFuncDao;
import com.prirarix.pctool.common.dao.StatLocalPvDao;
import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.dto.StatFuncDto;
import com.prirarix.pctool.common.dto.StatMonDto;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.entity.StatFailLog;
import com.prirarix.pctool.common.entity.StatLocalFunc;
import com.prirarix.pctool.common.entity.StatLocalPv;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.PerformanceUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 埋点上报统计服务
 *
 */
@Creatable
public class StatisticsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsService.class);

    /**
     * pctool
     */
    private static final String APP_ID = "pctool";
    /**
     * 程序运行周期id
     */
    private static final String GROUP_ID = UUID.randomUUID().toString();

    /**
     * Used as the default for System.getProperty, so each switch is on when its property is
     * absent. Boolean.parseBoolean treats any value other than a case-insensitive "true" as false,
     * so -Dstatistic.pv.enable=no disables pv.
     */
    private static final String TRUE = "true";

    /**
     * 耗时统计开关配置
     */
    private static final String STATISTIC_DURATION_ENABLE = "statistic.duration.enable";
    /**
     * 版本机环境信息统计开关
     */
    private static final String STATISTIC_ENV_ENABLE = "statistic.env.enable";
    /**
     * 版本机PV统计开关
     */
    private static final String STATISTIC_PV_ENABLE = "statistic.pv.enable";
    /**
     * 版本机Func统计开关
     */
    private static final String STATISTIC_FUNC_ENABLE = "statistic.func.enable";

    /**
     * Receives each fallback record written by saveFailLog.
     */
    @Inject
    private StatFailLogDao statFailLogDao;
    /**
     * Stores pv rows locally, both for model "2" and as the fallback when posting fails.
     */
    @Inject
    private StatLocalPvDao statLocalPvDao;
    /**
     * Stores func rows locally, both for model "2" and as the fallback when posting fails.
     */
    @Inject
    private StatLocalFuncDao statLocalFuncDao;

    /**
     * 上传机器环境信息埋点
     *
     * @param version   软件版本号
     * @param netIp     网络IP
     */
    public void env(String version, String netIp, long startupDuration) {
        // Boolean.FALSE.equals on the parsed primitive is simply a negation: only an explicit
        // non-true value returns early.
        if (Boolean.FALSE.equals(Boolean.parseBoolean(System.getProperty(STATISTIC_ENV_ENABLE, TRUE)))) {
            return;
        }
        ThreadUtils.run(() -> {
            String model = PerformanceUtils.getModelType();
            // For model "2", no environment data is collected or sent at all.
            if("2".equals(model)) {
                return;
            }
            String urlSuffix = "/anno/api/pctool/info/upload";
            // 上报失败备份字段值
            String fieldName = "systemInfo";
            // Starts empty so that an exception thrown before serialization leaves it blank, and
            // saveFailLog then stores nothing.
            String fieldValue = "";
            try {
                StatEnvDataDto systemInfo = SystemUtils.getSystemInfo();
                UserDto monUser = UserUtils.get();
                systemInfo.setNetIp(netIp);
                systemInfo.setUsername(monUser.getUserName());
                systemInfo.setUserId(monUser.getUserId());
                systemInfo.setUserType(monUser.getUserType().getValue().toString());
                systemInfo.setStartupDuration(startupDuration);
                String machineUuid = SystemUtils.getMachineUuid();
                String startStr = "machineUUID";
                // A value starting with "machineUUID" is stored as errMsg instead of machineUuid,
                // so machineUuid stays unset in that case.
                if (machineUuid.startsWith(startStr)) {
                    systemInfo.setErrMsg(machineUuid);
                } else {
                    systemInfo.setMachineUuid(machineUuid);
                }
                systemInfo.setVersion(version);
                // Serialized before the post so that a failed post can still store the full JSON
                // in the fail log.
                fieldValue = JsonUtils.toJson(systemInfo);
                PctoolCloudHttpUtils.postForm(Constants.BURIED_BASE_URL + urlSuffix, Collections.singletonMap(fieldName, fieldValue), true);
                // Runs only after the first post returns normally. It catches its own exceptions,
                // so its failures never reach saveFailLog below.
                uploadSystemStartInfo(systemInfo);
            } catch (Exception e) {
                saveFailLog(urlSuffix, fieldName, fieldValue, e);
                LOGGER.info("Error collecting system information：", e);
            }
        });
    }

    /**
     * 机器配置信息单独上传一个接口为了区分不同机器的属性
     * @param systemInfo 机器环境信息
     */
    public void uploadSystemStartInfo(StatEnvDataDto systemInfo) {
        try {
            // A relative path, resolved against the process working directory.
            File fingerprint = new File("workspace/id/fingerprint");
            if (!fingerprint.getParentFile().exists()) {
                fingerprint.getParentFile().mkdirs();
            }
            String json = JsonUtils.toJson(systemInfo);
            // The second endpoint is called only when no fingerprint exists yet or when the stored
            // machine data differs from the current data.
            if (fingerprint.exists()) {
                String fileJson = FileUtils.readFileToString(fingerprint, StandardCharsets.UTF_8.name());
                // 使用fileJson进行后续操作
                StatEnvDataDto fromFile = JsonUtils.toBean(fileJson, StatEnvDataDto.class);
                // Any single differing compared field causes an upload and a rewrite of the
                // fingerprint.
                if (!compareSystemInfo(systemInfo, fromFile)) {
                    handleUpload(fingerprint, json);
                }
            } else {
                handleUpload(fingerprint, json);
            }
        } catch (Exception e) {
            LOGGER.error("Error collecting system information：", e);
        }
    }

    /**
     * Posts first and writes the file second. If the post throws, the fingerprint is not updated,
     * so the next env call compares against the old data and tries again.
     */
    private void handleUpload(File fingerprint, String json) throws IOException {
        PctoolCloudHttpUtils.postJson(Constants.BURIED_BASE_URL + "/anno/api/pctool/info/uploadSystemInfo", json, true);
        FileUtils.writeStringToFile(fingerprint, json, StandardCharsets.UTF_8.name());
    }

    /**
     * 比较配置信息
     * @param systemInfo 最新的机器配置信息
     * @param fromFile   指纹中的机器配置信息
     * @return 结果
     */
    private boolean compareSystemInfo(StatEnvDataDto systemInfo, StatEnvDataDto fromFile) {
        // Compares eleven fields; cpuCoreNum uses ==. Fields outside this list, such as netIp,
        // userId, startupDuration and errMsg, never trigger a re-upload. For example, a run that
        // differs only in startupDuration leaves the stored fingerprint untouched.
        return systemInfo.getTotalMemory().equals(fromFile.getTotalMemory()) &&
                systemInfo.getJvmTotalMemory().equals(fromFile.getJvmTotalMemory()) &&
                systemInfo.getOsName().equals(fromFile.getOsName()) &&
                systemInfo.getOsBits().equals(fromFile.getOsBits()) &&
                systemInfo.getCpuCoreNum() == fromFile.getCpuCoreNum() &&
                systemInfo.getPcIp().equals(fromFile.getPcIp()) &&
                systemInfo.getUsername().equals(fromFile.getUsername()) &&
                systemInfo.getCpuFrequency().equals(fromFile.getCpuFrequency()) &&
                systemInfo.getMachineUuid().equals(fromFile.getMachineUuid()) &&
                systemInfo.getVersion().equals(fromFile.getVersion()) &&
                systemInfo.getCpuModel().equals(fromFile.getCpuModel());
    }

    /**
     * 保存上报失败备份
     *
     * @param url        上报的服务器接口
     * @param fieldName  字段名
     * @param fieldValue 字段值
     * @param e          上报抛出的异常
     */
    protected void saveFailLog(String url, String fieldName, String fieldValue, Exception e) {
        // A blank value writes nothing. This happens when the exception arose before the JSON was
        // built.
        if (StringUtils.isNotBlank(fieldValue)) {
            StatFailLog failLog = new StatFailLog();
            failLog.setUrl(url);
            failLog.setFieldName(fieldName);
            failLog.setFieldValue(fieldValue);
            failLog.setErrorMessage(e.getMessage());
            // errorMessage holds only the exception message, not the stack trace.
            statFailLogDao.insert(failLog);
        }
    }

    /**
     * 记录方法执行时间
     *
     * @param statId   :id,唯一标识不能重复
     * @param statName 方法执行时间前缀
     * @param msTime   毫秒时间
     */
    public void duration(String appId, String statId, String statName, double msTime) {
        // Same default-on switch pattern as env, but under its own property.
        if (Boolean.FALSE.equals(Boolean.parseBoolean(System.getProperty(STATISTIC_DURATION_ENABLE, TRUE)))) {
            return;
        }
        ThreadUtils.run(() -> {
            // Model "2" skips duration reporting completely, with no local fallback.
            String model = PerformanceUtils.getModelType();
            if("2".equals(model)) {
                return;
            }

            if (StringUtils.isNotBlank(statName)) {
                // statName is only logged here; it is not copied into the uploaded record.
                LOGGER.info(" [duration] {} elapsed：{}ms", statName, msTime);
            }

            String urlSuffix = Constants.BASE_API_PREFIX + "/monStat/upload";
            // 上报失败备份字段值
            String fieldName = "monStatData";
            String fieldValue = "";
            try {
                StatMonDto monStatDto = new StatMonDto();
                UserDto user = UserUtils.get();
                monStatDto.setUserId(user.getUserId());
                monStatDto.setUserName(user.getUserName());
                monStatDto.setUserType(user.getUserType().getValue().toString());
                monStatDto.setGroupId(GROUP_ID);
                monStatDto.setSourceIp(SystemUtils.getMachineIp());
                monStatDto.setSourceMac(SystemUtils.ethernet());
                // Each call runs an external script to read the board serial, so every duration
                // event starts a process.
                monStatDto.setMotherBoardSn(getMotherboardSn());
                monStatDto.setMachineUuid(SystemUtils.getMachineUuid());
                // Converts milliseconds to seconds; for example, msTime 1500 is sent as 1.5.
                monStatDto.setElapsedSeconds(msTime / 1000.0);
                monStatDto.setStatId(statId);
                monStatDto.setAppId(appId);
                fieldValue = JsonUtils.toJson(monStatDto);
                PctoolCloudHttpUtils.postFormFast(Constants.BURIED_BASE_URL + urlSuffix, Collections.singletonMap(fieldName, fieldValue), true);
            } catch (Exception e) {
                // Unlike pv and func, a failed duration post only writes the fail log and stores
                // no local row.
                saveFailLog(urlSuffix, fieldName, fieldValue, e);
            }
        });

    }

    /**
     * Reports under the default APP_ID "pctool".
     */
    public void duration(String statId, String statName, double msTime) {
        this.duration(APP_ID, statId, statName, msTime);
    }

    /**
     * 审计日志
     *
     * @param auditLog 日志内容
     */
    private static void auditLog(String auditLog) {
        // Blank text is not logged at all.
        if(StringUtils.isNotBlank(auditLog)) {
            LOGGER.info("[AUDIT] {}", auditLog);
        }
    }

    /**
     * 系统访问量埋点PV
     * @param id  :id,唯一标识不能重复
     * @param auditLog 日志内容
     */
    public void pv(String id, String auditLog) {
        if (Boolean.FALSE.equals(Boolean.parseBoolean(System.getProperty(STATISTIC_PV_ENABLE, TRUE)))) {
            return;
        }
        ThreadUtils.run(() -> {
            // Unlike env and duration, pv does not return early for model "2"; it chooses the
            // local branch below instead.
            String model = PerformanceUtils.getModelType();
            String urlSuffix = Constants.BASE_API_PREFIX + "/monStat/uploadPvData";
            // 上报失败备份字段值
            String fieldName = "pvStatData";
            String fieldValue = "";

            // Logged before any sending, so the audit line appears whether or not storage
            // succeeds.
            auditLog(auditLog);

            StatLocalPv statLocalPv = null;
            // Fetched outside the try, so an exception from UserUtils.get is not handled by the
            // fallback below.
            UserDto user = UserUtils.get();
            try {
                // For model "2", the record goes only to the local table and no HTTP call is made.
                if("2".equals(model)) {
                    statLocalPv = getStatLocalPv(id, auditLog, user);
                    fieldValue = JsonUtils.toJson(statLocalPv);
                    statLocalPvDao.insert(statLocalPv);
                } else {
                    StatMonDto monStatDto = new StatMonDto();
                    monStatDto.setUserId(user.getUserId());
                    monStatDto.setUserName(user.getUserName());
                    monStatDto.setUserType(user.getUserType().getValue().toString());
                    monStatDto.setGroupId(GROUP_ID);
                    monStatDto.setMachineUuid(SystemUtils.getMachineUuid());
                    monStatDto.setStatId(id);
                    monStatDto.setStatName(auditLog);
                    fieldValue = JsonUtils.toJson(monStatDto);
                    PctoolCloudHttpUtils.postFormFast(Constants.BURIED_BASE_URL + urlSuffix, Collections.singletonMap(fieldName, fieldValue), true);
                }
            } catch (Exception e) {
                // Nested try so that a failure while saving the fallback is logged instead of
                // escaping the task. In model "2", a failed first insert leads to a second insert
                // attempt with a freshly built row.
                try {
                    saveFailLog(urlSuffix, fieldName, fieldValue, e);
                    // 上报失败走保存本地逻辑
                    statLocalPv = getStatLocalPv(id, auditLog, user);
                    statLocalPvDao.insert(statLocalPv);
                } catch (Exception ex) {
                    LOGGER.error("Saving tracking data is abnormal: ", ex);
                }
            }
        });
    }

    /**
     * Builds a local pv row stamped with the current time and isUpload 0. Its declared IOException
     * is absorbed by the callers' catch blocks.
     */
    private static StatLocalPv getStatLocalPv(String id, String auditLog, UserDto user) throws IOException {
        StatLocalPv statLocalPv = new StatLocalPv();
        statLocalPv.setUserId(user.getUserId());
        statLocalPv.setUserName(user.getUserName());
        statLocalPv.setUserType(user.getUserType().getValue().toString());
        statLocalPv.setGroupId(GROUP_ID);
        statLocalPv.setMachineUuid(SystemUtils.getMachineUuid());
        statLocalPv.setStatId(id);
        statLocalPv.setStatName(auditLog);
        statLocalPv.setAppVersion(SoftwareContext.VERSION);
        statLocalPv.setAppId(APP_ID);
        statLocalPv.setCreatedDate(new Date());
        statLocalPv.setIsUpload(0);
        return statLocalPv;
    }

    /**
     * 系统功能使用率统计Func
     *
     * @param statId  :id,唯一标识不能重复
     */
    public void func(String statId, String statName) {
        // Sends an empty string as the data content.
        func(APP_ID, statId, "", statName);
    }

    /**
     * Uses the default APP_ID with caller-supplied data.
     */
    public void func(String statId, String data, String statName) {
        func(APP_ID, statId, data, statName);
    }

    /**
     * @param appId    项目ID
     * @param statId   :id,唯一标识不能重复
     * @param data     附加参数
     * @param statName 日志内容
     */
    public void func(String appId, String statId, String data, String statName) {
        // Default-on switch for function statistics.
        if (Boolean.FALSE.equals(Boolean.parseBoolean(System.getProperty(STATISTIC_FUNC_ENABLE, TRUE)))) {
            return;
        }
        ThreadUtils.run(() -> {
            String model = PerformanceUtils.getModelType();
            // The audit line uses statName, not statId or data.
            auditLog(statName);
            // A literal path, unlike the BASE_API_PREFIX-based pv and duration paths. The post and
            // the catch block below repeat the same literals.
            String urlSuffix = "/anno/api/pctool/monStat/uploadFuncData";
            // 上报失败备份字段值
            String fieldName = "funcStatData";
            String fieldValue = "";

            StatLocalFunc statLocalFunc = null;
            UserDto user = UserUtils.get();
            try {
                // Model "2" stores locally only, mirroring pv.
                if("2".equals(model)) {
                    statLocalFunc = getStatLocalFunc(appId, statId, data, statName, user);
                    fieldValue = JsonUtils.toJson(statLocalFunc);
                    statLocalFuncDao.insert(statLocalFunc);
                } else {
                    StatFuncDto funcStatDto = new StatFuncDto();
                    funcStatDto.setUserId(user.getUserId());
                    funcStatDto.setUserName(user.getUserName());
                    funcStatDto.setUserType(user.getUserType().getValue().toString());
                    funcStatDto.setGroupId(GROUP_ID);
                    funcStatDto.setMachineUuid(SystemUtils.getMachineUuid());
                    funcStatDto.setStatId(statId);
                    funcStatDto.setContent(data);
                    funcStatDto.setStatName(statName);
                    funcStatDto.setAppId(appId);
                    funcStatDto.setAppVersion(SoftwareContext.VERSION);
                    fieldValue = JsonUtils.toJson(funcStatDto);
                    // The form carries a single field, funcStatData, holding the JSON.
                    PctoolCloudHttpUtils.postFormFast(Constants.BURIED_BASE_URL + "/anno/api/pctool/monStat/uploadFuncData", Collections.singletonMap(fieldName, fieldValue), true);
                }
            } catch (Exception e) {
                try {
                    // fieldValue may still be empty here, for instance when building the DTO
                    // failed; then only the local row is written.
                    saveFailLog("/anno/api/pctool/monStat/uploadFuncData", "funcStatData", fieldValue, e);
                    // 上报失败走保存本地逻辑
                    statLocalFunc = getStatLocalFunc(appId, statId, data, statName, user);
                    statLocalFuncDao.insert(statLocalFunc);
                } catch (Exception ex) {
                    LOGGER.error("Saving tracking data is abnormal: ", ex);
                }
            }
        });
    }

    /**
     * Same shape as getStatLocalPv, plus appId and the data content, with isUpload 0.
     */
    private static StatLocalFunc getStatLocalFunc(String appId, String statId, String data, String statName, UserDto user) throws IOException {
        StatLocalFunc statLocalFunc = new StatLocalFunc();
        statLocalFunc.setUserId(user.getUserId());
        statLocalFunc.setUserName(user.getUserName());
        statLocalFunc.setUserType(user.getUserType().getValue().toString());
        statLocalFunc.setGroupId(GROUP_ID);
        statLocalFunc.setMachineUuid(SystemUtils.getMachineUuid());
        statLocalFunc.setStatId(statId);
        statLocalFunc.setContent(data);
        statLocalFunc.setAppId(appId);
        statLocalFunc.setStatName(statName);
        statLocalFunc.setAppVersion(SoftwareContext.VERSION);
        statLocalFunc.setCreatedDate(new Date());
        statLocalFunc.setIsUpload(0);
        return statLocalFunc;
    }

    /**
     * Writes a temporary VBScript that queries WMI Win32_BaseBoard, runs it through cscript, and
     * joins its standard-output lines. On any exception it logs and returns whatever was read so
     * far, possibly an empty string, so callers always get a non-null trimmed value.
     */
    private String getMotherboardSn() {
        StringBuilder result = new StringBuilder();
        try {
            // Each call creates a new temporary file; deleteOnExit removes it only when the JVM
            // exits.
            File file = File.createTempFile("realhowto", ".vbs");
            file.deleteOnExit();
            // The writer is closed by try-with-resources before exec, so the script is fully
            // flushed before cscript reads it.
            try (FileWriter writer = new FileWriter(file);) {
                String vbs = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                        + "Set colItems = objWMIService.ExecQuery _ \n"
                        + "   (\"Select * from Win32_BaseBoard\") \n"
                        + "For Each objItem in colItems \n"
                        + "    Wscript.Echo objItem.SerialNumber \n"
                        + "    exit for  ' do the first cpu only! \n" + "Next \n";
                writer.write(vbs);
            }
            // Turns any "%20" sequences in the path into spaces before passing it to cscript.
            String path = file.getPath().replace("%20", " ");
            // 路径作为单独参数传入，避免路径中含空格时被拆分
            Process process = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", path});
            try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))){
                String line;
                // Lines are appended with no separator. The script's exit for limits output to the
                // first board found.
                while ((line = input.readLine()) != null) {
                    result.append(line);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("getMotherboardSn exception", ex);
        }
        // Trimming removes surrounding whitespace from the echoed serial.
        return result.toString().trim();
    }

}
