/*
 * Reports uncaught exceptions and records crash logs for upload. config installs one handler both
 * for the UI thread (through JfxCefUtils) and as the JVM default. The handler drops known shutdown
 * and telnet noise and logs every other exception with a random error id. It opens an error dialog
 * at most once per exception class within six seconds. logLocal stores a local crash record with
 * system data and a copy of the daily log, then calls uploadLogs. uploadLogs posts every unsent
 * record and marks the successful ones as sent.
 */
package com.prirarix.pctool.common.service;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dao.UnCatchExceptionLogDao;
import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.entity.UnCatchExceptionLog;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.common.util.runtime.WinInstallRegistryUtils;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jshandler.ErrorJsHandler;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.io.ZipUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.BeetlSQLException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类描述: 非捕获异常逻辑
 */
@Singleton
@Creatable
public class UncaughtExceptionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionService.class);

    /**
     * Holds the last exception class shown in a dialog under "exp" and its show time in
     * milliseconds under "logTime"; the map is shared by every thread that reaches the handler.
     */
    private static final HashMap<String, String> EXP_CACHE = new HashMap<>(2);

    @Inject
    private IEclipseContext context;
    @Inject
    private UnCatchExceptionLogDao unCatchExceptionLogDao;

    /**
     * 配置UI线程及全局默认的非捕获异常处理
     */
    public void config() {
        // The same handler instance serves both the UI thread and all other threads, so both share
        // one suppression window.
        Thread.UncaughtExceptionHandler handler = getHandler();
        JfxCefUtils.setUncaughtExceptionHandler(handler);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private Thread.UncaughtExceptionHandler getHandler() {
        return (t, exp) -> {
            // telnet通信库及数据库关闭引发的异常，不报错
            if (isTelnetBug(exp) || isDBDisposedExp(exp)) {
                return;
            }
            UUID errorId = UUID.randomUUID();
            // Logged before the repeat check, so a suppressed repeat still reaches the log with
            // its own error id; only the dialog is skipped.
            LOGGER.error("Unhandled exception, error code:{}", errorId, exp);
            // 相同类型的异常在6秒内只弹一次错误框
            String expName = exp.getClass().getName();
            long currentTimeMillis = System.currentTimeMillis();
            String expStr = EXP_CACHE.get("exp");
            String logTime = EXP_CACHE.get("logTime");
            // "0" makes the first exception always show, since the current time minus zero far
            // exceeds the window.
            if (null == logTime) logTime = "0";
            long expire = 6000L;
            // The timestamp is not refreshed when a repeat is suppressed. For example, with the
            // same class at 1000, 5000 and 8000 ms: 5000 − 1000 = 4000 < 6000 is suppressed, and
            // 8000 − 1000 = 7000 shows the dialog. A different class always shows and takes over
            // the cache.
            if (expName.equals(expStr) && currentTimeMillis - Long.parseLong(logTime) < expire) {
                return;
            }
            EXP_CACHE.put("exp", expName);
            EXP_CACHE.put("logTime", String.valueOf(currentTimeMillis));
            UserDto user = UserUtils.get();
            LOGGER.info("Do you agree to the user improvement plan:{}", user == null ? FrameworkNLSMessage.framework_no_login_username : user.getJoinImprove());
            ErrorJsHandler.openErrorDialog(errorId.toString(), exp);
            return;
        };
    }

    /**
     * 判断是否为telnet输入流引发的IllegalStateException，此类异常不弹框
     */
    private static boolean isTelnetBug(Throwable exp) {
        // Only IllegalStateException is checked; the match is any stack frame whose class name
        // ends with TelnetInputStream.
        if (exp instanceof IllegalStateException) {
            for (StackTraceElement stack : exp.getStackTrace()) {
                if (stack.getClassName().endsWith("TelnetInputStream")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否为连接池已销毁或数据库已关闭、已被占用导致的异常
     */
    private static boolean isDBDisposedExp(Throwable exp) {
        // Matches only the two exception types and the given message fragments; a null message or
        // any other type returns false, so the exception is reported.
        if (exp instanceof IllegalStateException) {
            // java.lang.IllegalStateException: Connection pool has been disposed.
            String message = exp.getMessage();
            if (message != null) return message.contains("Connection pool has been disposed");
        } else if (exp instanceof BeetlSQLException) {
            // 数据库已关闭或已被占用导致写库失败
            String message = exp.getMessage();
            if (message != null) {
                return message.contains("Database is already closed") || message.contains("Database may be already in use");
            }
        }
        return false;
    }

    /**
     * 把需要上传的信息插入到本地数据库中，网络可用时调接口发数据给服务端，最后更新数据库的是否上传字段
     */
    public void logLocal(String id, String errorMsg, UserDto user) {
        // All work runs inside the task given to ThreadUtils.run, and any exception is only
        // logged, so the caller gets no failure signal.
        ThreadUtils.run(() -> {
            try {
                StatEnvDataDto systemInfo = SystemUtils.getSystemInfo();
                UnCatchExceptionLog unCatchExceptionLog = new UnCatchExceptionLog();
                unCatchExceptionLog.setId(UUID.randomUUID().toString());
                // requireNonNull turns a null machine id into an exception, which the catch below
                // logs, and then no record is stored.
                unCatchExceptionLog.setMachineUuid(Objects.requireNonNull(SystemUtils.getComposite4Id()).toString());
                // 操作系统信息
                unCatchExceptionLog.setOs(systemInfo.getOsName());
                unCatchExceptionLog.setOsBits(systemInfo.getOsBits());
                // 内存信息
                unCatchExceptionLog.setCurrentMemory(systemInfo.getUsedMemory());
                unCatchExceptionLog.setPhysicalMemory(systemInfo.getTotalMemory());
                unCatchExceptionLog.setJvmMax(systemInfo.getJvmMaxMemory());
                unCatchExceptionLog.setJvmTotal(systemInfo.getJvmTotalMemory());
                unCatchExceptionLog.setJvmFree(systemInfo.getJvmFreeMemory());
                // cpu信息
                unCatchExceptionLog.setCpuPercent(systemInfo.getCpuRatio());
                unCatchExceptionLog.setCpuType(systemInfo.getCpuModel());
                unCatchExceptionLog.setCpuCoreNum(systemInfo.getCpuCoreNum());
                unCatchExceptionLog.setCpuFrequency(systemInfo.getCpuFrequency());
                unCatchExceptionLog.setCpuNum(systemInfo.getCpuSer());
                unCatchExceptionLog.setCreateTime(new Date());
                unCatchExceptionLog.setIp(systemInfo.getPcIp());
                // 非捕获异常相关
                unCatchExceptionLog.setErrorId(id);
                unCatchExceptionLog.setErrorMsg(errorMsg);
                // 压缩路径
                String path = compressFile();
                unCatchExceptionLog.setErrorLog(path);
                unCatchExceptionLog.setUserName(user == null ? FrameworkNLSMessage.framework_nothing : user.getUserName());
                unCatchExceptionLog.setUserId(user == null ? FrameworkNLSMessage.framework_nothing : user.getUserId());
                Version bundleVersion = FrameworkUtil.getBundle(WinInstallRegistryUtils.class).getVersion();
                // Only major.minor.micro of the bundle is kept; for example, a bundle version
                // 2.3.1 with a qualifier is stored as "2.3.1".
                String version = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "." + bundleVersion.getMicro();
                unCatchExceptionLog.setVersion(version);
                // 默认未发送
                unCatchExceptionLog.setSend("0");

                // The record is inserted as unsent before any network check. It persists when
                // offline and is sent by a later uploadLogs call.
                unCatchExceptionLogDao.insert(unCatchExceptionLog);
                if (!NetUtils.getNetStatus()) return;
                // Sends every unsent record, including ones stored by earlier calls, not only the
                // record just inserted.
                uploadLogs();
            } catch (Exception e) {
                LOGGER.error("Logging failed", e);
            }
        });
    }

    private String compressFile() throws IOException {
        File logFile = new File("workspace/public/log/daily.txt");
        // 500 × 1024 = 512000 bytes; a log below this size is copied as is, and one at or above it
        // is zipped.
        long max = 500 * 1024L;
        if (max > logFile.length()) {
            // 如果size小于500k不需要压缩，直接上传文件就行
            File tempFile = new File(logFile.getParent(), UUID.randomUUID().toString().replace("-", "") + "daily" + ".txt");
            FileUtils.copyFile(logFile, tempFile);
            return tempFile.getPath();
        }
        File zipFile = new File("workspace/public/log/" + UUID.randomUUID().toString().replace("-", "") + "daily" + ".zip");
        if (!zipFile.exists()) {
            Files.createFile(zipFile.toPath());
        }
        try (ZipOutputStream zip =
                     new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile.toPath())))) {
            ZipUtils.compressToZip(null, logFile, zip);
        } catch (Exception e) {
            LOGGER.error("Compression log exception", e);
            // If zipping fails, the path of the live log itself is returned, so the record then
            // points at the daily log rather than a snapshot.
            return logFile.getPath();
        }
        return zipFile.getPath();
    }

    /**
     * 上传本地未发送的异常日志，上传成功的记录更新为已发送
     */
    public void uploadLogs() {
        // The network state is refreshed here instead of trusting the earlier check, because this
        // method is also public and may be called on its own.
        boolean natStatus = NetUtils.updateNetStatus();
        LOGGER.info("rssp network status:{}", natStatus);
        if (!natStatus) {
            return;
        }
        // 从本地查询出没有上传的Log日志
        List<UnCatchExceptionLog> unsendLogList = unCatchExceptionLogDao.getUnSendLogList();
        int i = unsendLogList.size();
        LOGGER.info("There are {} unuploaded data in the local library", i);
        LOGGER.info("upload url:{}{}", Constants.BASE_URL, "/anno/api/clientException/uploadLog");
        List<String> updateList = Lists.newArrayListWithCapacity(unsendLogList.size());
        for (int j = 0; j < i; j++) {
            UnCatchExceptionLog dto = unsendLogList.get(j);
            String json = JsonUtils.toJson(dto);
            File file = new File(dto.getErrorLog());
            LOGGER.info("Upload record count: {}", j);
            LOGGER.info("Whether the file to be uploaded exists:{}", file.exists());
            // Each record gets up to five attempts; a record that fails all of them stays unsent
            // and is retried on the next call.
            boolean uploadStatus = doUpload(5, json, file);
            if (uploadStatus) {
                updateList.add(dto.getId());
            } else {
                LOGGER.info("id:{}, upload failed", dto.getId());
            }
        }
        if (!updateList.isEmpty()) {
            LOGGER.info("Upload successful, uploaded {} items", updateList.size());
            // The sent flag is updated in one batch after the loop, so an exception during the
            // loop leaves every record unsent.
            unCatchExceptionLogDao.updateSendStatusBatch(updateList);
        }

    }

    private boolean doUpload(int times, String json, File file) {
        int i;
        int status = 0;
        for (i = 0; i < times; i++) {
            try {
                // The one-second wait comes before every attempt, the first included, so five
                // failures take at least five seconds. After an interrupt the flag is restored,
                // and later sleeps in the loop return at once.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            LOGGER.info("upload count: {}", i);
            status = PctoolCloudHttpUtils.pctoolPostFile(Constants.BASE_URL + "/anno/api/clientException/uploadLog",
                    json, file);
            // Only HTTP status 200 counts as success; any other status, including other 2xx codes,
            // leads to a retry.
            if (200 == status) {
                LOGGER.info("上传成功");
                return true;
            }
        }
        LOGGER.info("upload count {} all failed", i);
        return false;
    }
}
