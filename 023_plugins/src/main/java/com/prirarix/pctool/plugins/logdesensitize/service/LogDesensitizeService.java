/*
 * Runs a batch of log files through desensitization on a fixed-size worker pool and reports
 * progress, results and elapsed time through listeners. DesensitizeLogBatch stops any earlier
 * batch, resets the cancel flag, loads CLI driver entries, queues one task per file via
 * startDesensitize, then starts one watcher thread in waitingAndFinish that polls until the batch
 * ends and calls finish. Each worker calls desensitizeLog, which flags its file as converting in
 * desensitizeMap, and adds its result to a synchronized list shared with the watcher.
 * currentResults marks the latest batch, so only that batch's finish clears the map and calls
 * stopConvert. cancel makes files that reach desensitizeLog afterwards fail at once with a
 * cancelled result.
 */
package com.prirarix.pctool.plugins.logdesensitize.service;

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
import com.prirarix.pctool.plugins.logdesensitize.constants.LogDesensitizeConstants;
import com.prirarix.pctool.plugins.logdesensitize.entity.DesensitizeResult;
import com.prirarix.pctool.plugins.logdesensitize.util.LogDesensitizeUtil;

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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：日志脱敏服务
 *
 */
@Creatable
@Singleton
public class LogDesensitizeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogDesensitizeService.class);

    //js引擎
    private ScriptEngine engine;

    /**
     * 日志脱敏线程池
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Set by cancel() and reset at each batch start; read from worker threads, hence volatile.
     */
    private volatile boolean cancel = false;

    /**
     * File to converting flag: true only while desensitizeLog works on the file, false while it is
     * queued or done; desensitizeThen reports in-flight progress only while some entry is true.
     */
    private final Map<File, Boolean> desensitizeMap = new ConcurrentHashMap<>();

    /**
     * Single-thread pool running the latest batch's watcher; stopConvert shuts it down, and the
     * watcher loop reads that as a cancel.
     */
    ExecutorService finishExecutor = null;

    /**
     * Result list of the batch started last; only that batch's finish clears shared state.
     */
    private volatile List<DesensitizeResult> currentResults = null;

    /**
     * Read by each worker when it runs, not when the batch starts, and used as a folder name in
     * the fail directory path.
     */
    private String currentTaskId = null;


    /**
     * 批量处理日志文件
     *
     * @param logFiles               文件列表
     * @param progressEventListener  进度事件监听
     * @param finishListener         最终输出回调
     * @param finishTimeListener     耗时显示
     */
    public void DesensitizeLogBatch(List<File> logFiles, EventListener<ProgressEvent> progressEventListener, EventListener<List<DesensitizeResult>> finishListener, EventListener<String> finishTimeListener) {
        // A null or empty list returns before any pool, engine or listener is touched, so no
        // finish callback fires.
        if (CollectionUtils.isEmpty(logFiles)) {
            return;
        }
        // Stopping the previous batch shuts its watcher pool, so that watcher takes its shutdown
        // branch and delivers its partial results.
        this.stopConvert();
        cancel = false;
        // 脱敏结果
        List<DesensitizeResult> desensitizeResults = Collections.synchronizedList(new ArrayList<>());
        // Publishing the new list before the old watcher reaches finish means the old batch no
        // longer clears the map or stops the pools.
        currentResults = desensitizeResults;
        LOGGER.info("开始脱敏日志");
        // 任务开始时间
        LocalDateTime startTime = LocalDateTime.now();
        // 文件数量
        int total = logFiles.size();
        // 初始化执行器
        int poolSize = initExecutor(total);
        // 初始化js引擎
        initJsEngine();
        // 初始进度
        if (null != progressEventListener) {
            // The opening estimate uses 6000 ms per file, while later updates in desensitizeThen
            // use 4000 ms.
            progressEventListener.handle(new ProgressEvent(DeviceUtils.getEstimatedTimes(total, 0,
                    poolSize, 6000.0), 1, 0L, total));
        }
        List<DriverEntry> standardDriverEntryList = Lists.newArrayList();
        List<DriverEntry> otherDriverEntryList = Lists.newArrayList();

        try {
            // Only standard CLI-protocol drivers are fetched; an empty Optional becomes a
            // BusinessException so it falls into the same catch as other load errors.
            Optional<List<DriverEntry>> driverListOptional = DriverParser.getInstance()
                    .getDriverByProtocolOnlyStandard(TemplateProtocolEnum.CLI.getValue(), false);
            List<DriverEntry> driverEntryList = driverListOptional.orElseThrow(() -> new BusinessException("日志脱敏获取驱动失败"));

            // 构建已加载的设备驱动列表
            DeviceLoginService.buildDriverList(driverEntryList, standardDriverEntryList, otherDriverEntryList);
        } catch (Exception e) {
            // 驱动加载失败时 使用空列表
            LOGGER.error("加载驱动失败", e);
            // Both lists are reset in case buildDriverList threw partway; the batch then runs with
            // no drivers instead of aborting.
            standardDriverEntryList = Lists.newArrayList();
            otherDriverEntryList = Lists.newArrayList();
        }
        LOGGER.info("加载驱动耗时:{}", LogDesensitizeUtil.getCostTimeStr(startTime, LocalDateTime.now(), "HH:mm:ss.SSS"));
        // Only queues the tasks; waitingAndFinish also returns at once, so DesensitizeLogBatch
        // never blocks on the work.
        startDesensitize(total, logFiles, standardDriverEntryList, otherDriverEntryList, desensitizeResults, progressEventListener, poolSize);
        // 等待脱敏完成
        waitingAndFinish(desensitizeResults, total, finishListener, startTime, progressEventListener, poolSize, finishTimeListener);
    }

    private int initExecutor(int total) {
        //初始化脱敏线程池
        int size = SystemPreferenceUtils.getAsInt("pctool.log.desensitize.pool.size", 5);
        // Caps threads at the file count, e.g. a preference of 5 with 3 files gives 3 threads; a
        // preference of 0 or less makes the ThreadPoolExecutor constructor throw
        // IllegalArgumentException.
        size = Math.min(total, size);
        // Core size equals max size with an unbounded queue, so files beyond the pool size wait in
        // the queue instead of adding threads.
        executor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new ThreadFactoryBuilder().setNameFormat("log-desensitize-pool-%d").build());
        // Log-only estimate at 4000 ms per file per thread: 10 files on 5 threads gives 8000 ms.
        double estimatedTime = total * 4000.0 / size;
        LOGGER.info("日志数:{},线程数:{},预估时间:{}ms", total, size, estimatedTime);
        return size;
    }

    /**
     * 等待脱敏完成并执行后续处理
     *
     * @param desensitizeResults    脱敏结果集合
     * @param total                 总文件数
     * @param finishListener        结果回调
     * @param startTime             开始时间
     * @param progressEventListener 进度回调
     * @param poolSize              线程池大小
     * @param finishTimeListener    耗时回调
     */
    private void waitingAndFinish(List<DesensitizeResult> desensitizeResults, int total, EventListener<List<DesensitizeResult>> finishListener,
                                  LocalDateTime startTime, EventListener<ProgressEvent> progressEventListener, int poolSize, EventListener<String> finishTimeListener) {
        // The local copy lets the loop test its own pool even after stopConvert nulls the field or
        // a newer batch replaces it.
        finishExecutor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("log-desensitize-wait").build());
        ExecutorService watcher = finishExecutor;
        watcher.execute(() -> {
            while (true) {
                // 若该线程池已经关闭 代表取消脱敏
                if (watcher.isShutdown()) {
                    // Reaching this branch means stopConvert ran from elsewhere. finish still
                    // delivers the partial results; it calls stopConvert again only for the latest
                    // batch, so a newer batch is left running.
                    finish(desensitizeResults, finishListener, startTime, finishTimeListener);
                    return;
                }
                // Besides every file having a result, a null or shut-down executor field also ends
                // the wait, with progress reported once more before finish.
                try {
                    // 脱敏完成
                    if (desensitizeResults.size() == total || executor == null || executor.isShutdown()) {
                        // 调用完成进度监听
                        desensitizeThen(total, progressEventListener, desensitizeResults, poolSize);
                        finish(desensitizeResults, finishListener, startTime, finishTimeListener);
                        return;
                    }
                    // Polls every 200 ms with no overall time limit.
                    ThreadUtils.sleep(200L);
                } catch (Exception e) {
                    LOGGER.error("等待脱敏任务结束时出现异常", e);
                    // Any exception still reaches finish, so the finish listener is called even
                    // when the wait fails.
                    finish(desensitizeResults, finishListener, startTime, finishTimeListener);
                    return;
                }
            }
        });
    }

    /**
     * 开始脱敏
     *
     * @param total                    总日志数
     * @param logFiles                 日志文件集合
     * @param standardDriverEntryList  标准驱动
     * @param otherDriverEntryList     非标准驱动
     * @param desensitizeResults       脱敏结果集合
     * @param progressEventListener    进度事件监听器
     * @param poolSize                 线程池大小
     */
    private void startDesensitize(int total, List<File> logFiles, List<DriverEntry> standardDriverEntryList,
                                  List<DriverEntry> otherDriverEntryList, List<DesensitizeResult> desensitizeResults, EventListener<ProgressEvent> progressEventListener, int poolSize) {
        for (int i = 0; i < total; i++) {
            final File logFile = logFiles.get(i);
            // Every file is registered as not converting before its task is queued.
            desensitizeMap.put(logFile, false);
            // If stopConvert nulls the field mid-loop, the remaining files are never queued and
            // never get a result.
            ThreadPoolExecutor exec = executor;
            if (exec != null) {
                exec.execute(() -> {
                    // shutdown() still runs tasks already in the queue, so this check turns them
                    // into no-ops after stopConvert.
                    if (exec.isShutdown()) {
                        return;
                    }
                    desensitizeLogStart(total, standardDriverEntryList, otherDriverEntryList,
                            desensitizeResults, progressEventListener, poolSize, logFile);
                });
            }
        }
    }

    /**
     * 异步脱敏处理
     */
    private void desensitizeLogStart(int total, List<DriverEntry> standardDriverEntryList, List<DriverEntry> otherDriverEntryList,
                                     List<DesensitizeResult> desensitizeResults, EventListener<ProgressEvent> progressEventListener, int poolSize, File logFile) {
        // 进行脱敏
        DesensitizeResult desensitizeResult = desensitizeLog(logFile, standardDriverEntryList, otherDriverEntryList,
                currentTaskId);
        // Clears the flag desensitizeLog set; a cancelled file was never flagged and simply stays
        // false.
        desensitizeMap.put(logFile, false);
        // This add is what the watcher counts toward total.
        desensitizeResults.add(desensitizeResult);
        // 脱敏失败时复制原文件到失败目录
        if (!desensitizeResult.isSuccess() && StringUtils.isNotBlank(desensitizeResult.getFailDir())) {
            // Only failures that got as far as setting a fail directory are copied; read errors
            // and cancelled files leave it unset.
            File failDir = new File(desensitizeResult.getFailDir());
            try {
                if (!failDir.exists()) {
                    Files.createDirectories(failDir.toPath());
                }
                // Copies the original file under its own name; an IOException is logged and the
                // other files carry on.
                FileUtils.copyFileToDirectory(new File(desensitizeResult.getOriginLogPath()), failDir);
            } catch (IOException e) {
                LOGGER.error("日志复制失败,原始路径:{}", desensitizeResult.getOriginLogPath(), e);
            }
        }
        // 调用后续执行进度方法
        desensitizeThen(total, progressEventListener, desensitizeResults, poolSize);
    }

    /**
     * 初始化js引擎
     */
    private void initJsEngine() {
        // 创造对应的引擎
        engine = new ScriptEngineManager().getEngineByName("javascript");
        // getEngineByName returns null when the runtime has no JavaScript engine, in which case
        // this line throws NullPointerException before any file is queued.
        Bindings bindings = engine.createBindings();
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * 完成脱敏后续操作
     *
     * @param desensitizeResults 脱敏结果
     * @param finishListener     完成回调
     * @param startTime          开始时间
     * @param finishTimeListener 耗时回调
     */
    private void finish(List<DesensitizeResult> desensitizeResults, EventListener<List<DesensitizeResult>> finishListener, LocalDateTime startTime,
                        EventListener<String> finishTimeListener) {
        // The map is cleared before the listeners run, so desensitizeThen reports nothing unless
        // every file has a result. Only the latest batch clears the map and stops the pools.
        boolean current = desensitizeResults == currentResults;
        if (current) {
            desensitizeMap.clear();
        }
        if (finishListener != null) {
            // The listener gets the live synchronized list; workers of a stopped batch that were
            // already running can still add to it afterwards.
            finishListener.handle(desensitizeResults);
        }
        String costTimeStr = LogDesensitizeUtil.getCostTimeStr(startTime, LocalDateTime.now(), "HH:mm:ss");
        if (finishTimeListener != null) {
            finishTimeListener.handle(costTimeStr);
        }
        //清除掉脱敏线程池并置为null
        if (current) {
            // Shuts this batch's worker and watcher pools and drops the engine; shutdown does not
            // interrupt tasks that are already running.
            stopConvert();
        }
        List<DesensitizeResult> failList = desensitizeResults.stream()
                .filter(desensitizeResult -> !desensitizeResult.isSuccess())
                .collect(Collectors.toList());
        failList.forEach(desensitizeResult -> LOGGER.info("脱敏失败,日志路径:{},原因:{}", desensitizeResult.getOriginLogPath(), desensitizeResult.getReason()));
        LOGGER.info("脱敏完成,脱敏了{}份,成功:{},失败:{},总耗时:{}", desensitizeResults.size(),
                desensitizeResults.stream().filter(DesensitizeResult::isSuccess).count(), failList.size(), costTimeStr);
    }

    /**
     * 更新脱敏进度
     *
     * @param total                 总日志数
     * @param progressEventListener 进度回调
     * @param desensitizeResults    脱敏结果集合
     * @param poolSize              线程池大小
     */
    private synchronized void desensitizeThen(int total, EventListener<ProgressEvent> progressEventListener,
                                              List<DesensitizeResult> desensitizeResults, int poolSize) {
        // Synchronized so workers and the watcher emit events one at a time; e.g. 3 of 4 files
        // done gives Math.round(300/4f) = 75.
        if (progressEventListener != null && ((!cancel && desensitizeMap.values().stream().anyMatch(converting -> converting)) || desensitizeResults.size() == total)) {
            progressEventListener.handle(new ProgressEvent(DeviceUtils.getEstimatedTimes(total, desensitizeResults.size(),
                    poolSize, 4000.0), Math.round((float) desensitizeResults.size() * 100 / total), desensitizeResults.size(), total));
        }
    }

    /**
     * 计算预估时间
     *
     * @param total              文件总数
     * @param desensitizeResults 结果列表
     * @param poolSize           线程池大小
     * @return 预估时间(几小时几分钟)
     */
    private String getEstimatedTime(int total, List<DesensitizeResult> desensitizeResults, int poolSize) {
        // Remaining files times 4000 ms, spread over the pool: 10 files left on 5 threads gives
        // 8000 ms.
        double estimatedTime = (total - desensitizeResults.size()) * 4000.0 / poolSize;
        int hour = (int) Math.floor(estimatedTime / (1000 * 60 * 60));
        // Leftover minutes after whole hours, rounded: 8000 ms gives 0 hours and round(0.133) = 0
        // minutes.
        int minute = (int) Math.round((estimatedTime - hour * 60 * 60 * 1000) / (1000 * 60.0));
        // A zero result is raised to 1, so the 8000 ms example reads 0小时1分钟.
        minute = minute <= 0 ? 1 : minute;
        return CharSequenceUtil.format("{}小时{}分钟", hour, minute);
    }

    /**
     * 执行脱敏
     * <p>
     * 返回结果
     *
     * @param logFile                  日志文件
     * @param standardDriverEntryList  标准驱动列表
     * @param otherDriverEntryList     非标准驱动列表
     * @param taskId                   任务id
     * @return 脱敏结果
     */
    public DesensitizeResult desensitizeLog(File logFile, List<DriverEntry> standardDriverEntryList,
                                            List<DriverEntry> otherDriverEntryList, String taskId) {
        DesensitizeResult result = new DesensitizeResult();
        LocalDateTime start = LocalDateTime.now();
        try {
            // getCanonicalPath can throw IOException, which the catch turns into a read-failure
            // result.
            result.setOriginLogPath(logFile.getCanonicalPath());
            result.setOriginLogFileName(logFile.getName());
            // Size is stored in KiB by integer division, so files under 1024 bytes record 0.
            result.setOriginLogLength(logFile.length() / 1024);
            // Starts as failed so that every early return below reports a failure.
            result.setSuccess(false);
        } catch (Exception e) {
            LOGGER.error("读取文件失败,{}", logFile.getPath(), e);
            LogDesensitizeUtil.setFailResult(result, "读取文件失败", start);
            return result;
        }
        // 看是否触发了取消
        if (cancel) {
            // A cancelled file fails before being flagged as converting, so it never counts as in
            // flight.
            LogDesensitizeUtil.setFailResult(result, "任务已取消", start);
            return result;
        }
        // 设置当前文件状态为转换中
        desensitizeMap.put(logFile, true);
        try {
            // The fail path is workspace, the user id or 游客, desensitize-logs, time, taskId and
            // 脱敏失败 under the working directory; a null taskId makes Paths.get throw
            // NullPointerException, which ends in the unknown-error result with no fail directory.
            String now = LocalDateTime.now().format(LogDesensitizeConstants.FILE_DIR_FORMATTER);
            String failDir = Paths.get("workspace", UserUtils.get() == null || UserType.GUEST.equals(UserUtils.getUserType()) ?
                    "游客" : UserUtils.getUserId(), "desensitize-logs", now, taskId, "脱敏失败").toFile().getCanonicalPath();
            result.setFailDir(failDir);
            // The same guest fallback is repeated so the util receives the user label used in the
            // path.
            LogDesensitizeUtil.desensitizeLog(logFile, result, start, null, standardDriverEntryList,
                    otherDriverEntryList, engine, UserUtils.get() == null || UserType.GUEST.equals(UserUtils.getUserType()) ?
                            "游客" : UserUtils.getUserId(), taskId);
        } catch (Exception e) {
            LogDesensitizeUtil.setFailResult(result, "脱敏时出现未知异常", start);
            LOGGER.error("脱敏时出现未知异常", e);
        }
        return result;
    }

    /**
     * 停止转换
     */
    public void stopConvert() {
        // Each field is nulled after shutdown, so a second call does nothing and the watcher's
        // null-executor check ends its wait.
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

    public void cancel() {
        // Only sets the flag: pools keep running, so each remaining queued file returns a
        // cancelled result quickly and the batch still ends through finish.
        cancel = true;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    public void setCurrentTaskId(String currentTaskId) {
        this.currentTaskId = currentTaskId;
    }
}
