/*
 * Converts a batch of log files in parallel and reports progress and results through listeners.
 * convertLogBatch stops any earlier batch, builds a fixed-size pool, loads CLI drivers, queues one
 * convertLog task per file, and starts a single waiter thread that polls until every file has a
 * result. Tasks and waiter share convertingMap, the cancel flag, the script engine and the batch's
 * synchronized result list. finish compares that list with currentResultList, so only the newest
 * batch clears shared state and shuts down the pools.
 */
package com.prirarix.pctool.plugins.logconvert.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.parser.DriverParser;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.misc.EventListener;
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.util.DeviceUtils;
import com.prirarix.pctool.plugins.logconvert.constants.LogConvertConstants;
import com.prirarix.pctool.plugins.logconvert.entity.ConvertResult;
import com.prirarix.pctool.plugins.logconvert.uitl.LogConvertUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Slf4j
@Singleton
@Creatable
public class LogConvertService {

    /**
     * Created per batch in initJsEngine and handed to each conversion; stopConvert sets it to
     * null.
     */
    private ScriptEngine engine;

    /**
     * 线程池
     */
    private ThreadPoolExecutor executor = null;

    /**
     * convertLog checks it before a file starts, so cancelling skips files not yet begun while
     * running conversions carry on.
     */
    private volatile boolean cancel = false;

    /**
     * Maps each queued file to whether it is mid-conversion: false when queued or done, true while
     * convertLog works on it; convertThen reads it to decide whether to publish progress.
     */
    private final Map<File, Boolean> convertingMap = new ConcurrentHashMap<>();

    /**
     * Pool holding the current batch's waiter; shutting it down tells the waiter loop to finish
     * early.
     */
    ExecutorService finishExecutor = null;

    /**
     * Result list of the batch started last; only that batch's finish clears shared state.
     */
    private volatile List<ConvertResult> currentResultList = null;
    /**
     * 当前任务ID
     */
    private String currentTaskId = null;


    /**
     * 批量转换日志（异步）
     *
     * @param logFiles              转换的日志文件
     * @param progressEventListener 转换进度事件监听器
     * @param finishListener        转换完成事件监听器
     */
    public void convertLogBatch(List<File> logFiles,
                                EventListener<ProgressEvent> progressEventListener,
                                EventListener<List<ConvertResult>> finishListener,
                                EventListener<String> finishTimeListener
    ) {
        // A null or empty list returns at once: no earlier batch is stopped and no listener is
        // called.
        if (CollectionUtils.isEmpty(logFiles)) {
            return;
        }
        // 停止之前的转换
        stopConvert();
        // Reset after stopConvert so a cancel from the previous batch does not skip this batch's
        // files.
        cancel = false;
        List<ConvertResult> convertResultList = Collections.synchronizedList(new ArrayList<>());
        // Marks this list as the newest; an older waiter finishing later sees a different list and
        // leaves shared state alone.
        currentResultList = convertResultList;
        log.info("开始转化日志");
        LocalDateTime startTime = LocalDateTime.now();
        int total = logFiles.size();
        int poolSize = initExecutor(total);

        initJsEngine();

        // 初始化进度
        if (null != progressEventListener) {
            // The first event reports 1 percent with nothing done and an estimate based on 4000 ms
            // per file.
            progressEventListener.handle(new ProgressEvent(
                    DeviceUtils.getEstimatedTime(total, 0, poolSize, 4000.0), 1, 0, total));
        }

        List<DriverEntry> standardDriverEntryList = Lists.newArrayList();
        List<DriverEntry> otherDriverEntryList = Lists.newArrayList();
        try {
            Optional<List<DriverEntry>> driverListOptional = DriverParser.getInstance().getDriverByProtocolOnlyStandard(TemplateProtocolEnum.CLI.getValue(), false);
            List<DriverEntry> driverEntryList = driverListOptional
                    .orElseThrow(() -> new BusinessException("日志转换获取驱动失败"));
            DeviceLoginService.buildDriverList(driverEntryList, standardDriverEntryList, otherDriverEntryList);
        } catch (Exception e) {
            log.error("加载驱动失败", e);
            standardDriverEntryList = Lists.newArrayList();
            otherDriverEntryList = Lists.newArrayList();
        }
        log.info("加载驱动耗时:{}", LogConvertUtil.getCostTimeStr(startTime, LocalDateTime.now(), "HH:mm:ss.SSS"));
        startConvert(total, logFiles, standardDriverEntryList, otherDriverEntryList, convertResultList, progressEventListener, poolSize);
        // Returns without waiting; results arrive later through finishListener on the waiter
        // thread.
        waitingAndFinish(convertResultList, total, finishListener, startTime, progressEventListener, poolSize, finishTimeListener);
    }

    /**
     * Pool size is the smaller of the file count and the preference (default 5): 3 files give 3
     * threads and an estimate of 3 * 4000 / 3 = 4000 ms; 12 files give 5 threads and 9600 ms. Core
     * and max sizes match and the queue is unbounded, so surplus files wait instead of being
     * rejected.
     */
    private int initExecutor(int total) {
        int size = SystemPreferenceUtils.getAsInt("pctool.log.convert.pool.size", 5);
        int min = Math.min(total, size);
        executor = new ThreadPoolExecutor(min, min, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(),
                new ThreadFactoryBuilder().setNameFormat("log-convert-pool-%d").build());

        double estimatedTime = total * 4000.0 / min;
        log.info("日志数:{},线程数:{},预估时间:{}ms", total, min, estimatedTime);
        return min;
    }

    private void waitingAndFinish(List<ConvertResult> convertResultList, int total, EventListener<List<ConvertResult>> finishListener, LocalDateTime startTime, EventListener<ProgressEvent> progressEventListener, int poolSize, EventListener<String> finishTimeListener) {
        ExecutorService waiter = Executors.newFixedThreadPool(1,
                new ThreadFactoryBuilder().setNameFormat("log-convert-wait").build());
        finishExecutor = waiter;

        waiter.execute(() -> {
            while (true) {
                // True once stopConvert has run, for example because a newer batch started; finish
                // then reports whatever results exist.
                if (waiter.isShutdown()) {
                    finish(convertResultList, finishListener, startTime, finishTimeListener);
                    break;
                }
                try {
                    // Polls every 200 ms until every file has a result, or until the executor has
                    // been cleared or shut down.
                    if (convertResultList.size() != total && executor != null && !executor.isShutdown()) {
                        ThreadUtils.sleep(200);
                        continue;
                    }
                    // 尝试刷新进度条
                    convertThen(total, progressEventListener, convertResultList, poolSize);
                    finish(convertResultList, finishListener, startTime, finishTimeListener);
                    break;
                } catch (Exception e) {
                    log.error("等待转换任务结束时出现异常", e);
                    finish(convertResultList, finishListener, startTime, finishTimeListener);
                }
                break;
            }
        });
    }

    /**
     * Each task captures this batch's executor; once stopConvert shuts it down, tasks still queued
     * return without converting and add no result.
     */
    private void startConvert(int total, List<File> logFiles, List<DriverEntry> standardDriverEntryList, List<DriverEntry> otherDriverEntryList, List<ConvertResult> convertResultList, EventListener<ProgressEvent> progressEventListener, int poolSize) {
        for (int i = 0; i < total; i++) {
            File logFile = logFiles.get(i);
            convertingMap.put(logFile, false);
            // Read once into a local so each task checks the pool it was queued on, not one a
            // later batch stores.
            ThreadPoolExecutor exec = executor;
            if (exec != null) {
                exec.execute(() -> {
                    if (exec.isShutdown()) {
                        return;
                    }
                    convertLog0(total, standardDriverEntryList, otherDriverEntryList, convertResultList, progressEventListener, poolSize, logFile);
                });
            }
        }
    }

    /**
     * Runs on a pool thread: converts with the current task ID, clears the file's converting flag,
     * records the result, copies a failed log, then publishes progress.
     */
    private void convertLog0(int total, List<DriverEntry> standardDriverEntryList, List<DriverEntry> otherDriverEntryList, List<ConvertResult> convertResultList, EventListener<ProgressEvent> progressEventListener, int poolSize, File logFile) {
        ConvertResult convertResult = convertLog(logFile, standardDriverEntryList, otherDriverEntryList, currentTaskId);
        convertingMap.put(logFile, false);
        convertResultList.add(convertResult);
        // 复制转换失败的日志
        if (!convertResult.isSuccess() && StringUtils.isNotBlank(convertResult.getFailDir())) {
            File failDir = new File(convertResult.getFailDir());
            try {
                if (!failDir.exists()) {
                    Files.createDirectories(failDir.toPath());
                }
                FileUtils.copyFileToDirectory(new File(convertResult.getOriginLogPath()), failDir);
            } catch (IOException e) {
                log.error("日志复制失败,原始路径:{}", convertResult.getOriginLogPath(), e);
            }
        }
        convertThen(total, progressEventListener, convertResultList, poolSize);
    }

    /**
     * 初始化js引擎
     */
    private void initJsEngine() {
        // A fresh engine with empty engine-scope bindings per batch, so no script variables carry
        // over between batches.
        this.engine = new ScriptEngineManager().getEngineByName("javascript");
        Bindings bindings = engine.createBindings();
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Clears converting state, notifies listeners, then stopConvert, which also shuts down the
     * waiter pool this runs on; state is only cleared and stopped for the latest batch.
     */
    private void finish(List<ConvertResult> convertResultList, EventListener<List<ConvertResult>> finishListener, LocalDateTime startTime, EventListener<String> finishTimeListener) {
        // Identity comparison, so an older batch's list never matches even with equal contents.
        boolean current = convertResultList == currentResultList;
        if (current) {
            convertingMap.clear();
        }
        if (finishListener != null) {
            finishListener.handle(convertResultList);
        }
        String costTimeStr = LogConvertUtil.getCostTimeStr(startTime, LocalDateTime.now(), "HH:mm:ss");
        if (finishTimeListener != null) {
            finishTimeListener.handle(costTimeStr);
        }
        if (current) {
            // shutdown lets this running waiter task complete, so the summary logging below still
            // runs.
            stopConvert();
        }
        List<ConvertResult> failList = convertResultList.stream().filter(convertResult -> !convertResult.isSuccess()).collect(Collectors.toList());
        failList.forEach(convertResult -> log.info("转换失败,日志路径:{},原因:{}",
                convertResult.getOriginLogPath(), convertResult.getReason()));
        log.info("转换完成,转换了{}份,成功:{},失败:{},总耗时:{}", convertResultList.size(),
                convertResultList.stream().filter(ConvertResult::isSuccess).count(),
                failList.size(), costTimeStr);
    }

    /**
     * Synchronized so events from pool threads and the waiter go out one at a time. An event is
     * sent while not cancelled and some file is mid-conversion, or when all results are in.
     * Percent is rounded: 3 of 10 gives 30, 1 of 3 gives 33.
     */
    private synchronized void convertThen(int total, EventListener<ProgressEvent> progressEventListener, List<ConvertResult> convertResultList, int poolSize) {
        if (progressEventListener != null && ((!cancel && convertingMap.values().stream().anyMatch(converting -> converting)) || convertResultList.size() == total)) {
            progressEventListener.handle(new ProgressEvent(
                    DeviceUtils.getEstimatedTime(total, convertResultList.size(), poolSize, 4000.0)
                    , Math.round(convertResultList.size() * 100f / total)
                    , convertResultList.size(), total));
        }
    }

    /**
     * Remaining files times 4000 ms over the pool size, split into whole hours and rounded minutes
     * with a one-minute floor: 10 left on 5 threads is 8000 ms, so 0 hours and round(0.13) = 0,
     * shown as 1 minute.
     */
    private String getEstimatedTime(int total, List<ConvertResult> convertResultList, int poolSize) {
        double estimatedTime = (total - convertResultList.size()) * 4000.0 / poolSize;
        int hour = (int) Math.floor(estimatedTime / 3600000.0);
        int minute = (int) Math.round((estimatedTime - hour * 60 * 60 * 1000) / 60000.0);
        if (minute <= 0) {
            minute = 1;
        }
        return CharSequenceUtil.format("{}小时{}分钟", hour, minute);
    }

    /**
     * Reading and conversion errors become a failed result with a reason rather than an exception.
     * Size is stored in whole KB by integer division, so 1500 bytes gives 1.
     */
    public ConvertResult convertLog(File logFile, List<DriverEntry> standardDriverEntryList, List<DriverEntry> otherDriverEntryList, String taskId) {
        ConvertResult result = new ConvertResult();
        LocalDateTime start = LocalDateTime.now();
        try {
            result.setOriginLogPath(logFile.getCanonicalPath());
            result.setOriginLogFileName(logFile.getName());
            result.setOriginLogLength(logFile.length() / 1024L);
            result.setSuccess(false);
        } catch (Exception e) {
            log.error("读取文件失败,{}", logFile.getPath(), e);
            LogConvertUtil.setFailResult(result, "读取文件失败", start);
            return result;
        }
        // Checked after reading file info, so a cancelled result still carries its path, name and
        // size.
        if (cancel) {
            LogConvertUtil.setFailResult(result, "任务已取消", start);
            return result;
        }
        // Set only after the cancel check, so cancelled files never count as in progress.
        convertingMap.put(logFile, true);
        try {
            String now = LocalDateTime.now().format(LogConvertConstants.FILE_DIR_FORMATTER);
            // Builds workspace/<user ID, or the guest label when no user or a
            // guest>/converted-logs/<timestamp>/<task ID>/<failure folder> as a canonical path.
            String failDir = Paths.get("workspace", (UserUtils.get() != null && !UserType.GUEST.equals(UserUtils.getUserType()))
                            ? UserUtils.getUserId() : "游客", "converted-logs", now, taskId, "转换失败")
                    .toFile().getCanonicalPath();
            result.setFailDir(failDir);
            LogConvertUtil.convertLog(logFile, result,
                    start, null, standardDriverEntryList, otherDriverEntryList, engine, (UserUtils.get() != null && !UserType.GUEST.equals(UserUtils.getUserType()))
                            ? UserUtils.getUserId() : "游客", taskId);
        } catch (Exception e) {
            LogConvertUtil.setFailResult(result, "转换时出现未知异常", start);
            log.error("转换时出现未知异常", e);
        }
        return result;
    }

    /**
     * shutdown interrupts nothing: running conversions complete and queued ones see the shut-down
     * pool and return. Clearing the fields ends the waiter's polling and lets the next batch build
     * its own pools.
     */
    public void stopConvert() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (finishExecutor != null) {
            finishExecutor.shutdown();
            finishExecutor = null;
        }
        if (engine != null) {
            engine = null;
        }
    }

    /**
     * Only sets the flag; files already converting finish, and queued files get a cancelled
     * failure result, so the result count still reaches the total and the batch finishes normally.
     */
    public void cancel() {
        cancel = true;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    /**
     * Each task reads it when it starts, so a change mid-batch applies to files not yet started.
     */
    public void setCurrentTaskId(String currentTaskId) {
        this.currentTaskId = currentTaskId;
    }
}
