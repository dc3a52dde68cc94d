/*
 * Runs inspection rules as compiled scripts against a log map, producing one CmdFeatureResult per
 * rule. The map is either passed in already parsed or loaded from logFile for the duration of
 * doLogAnalysis0. That method first resolves the PreCompiledInspector, lazily through
 * inspectorGetter when the constructor got none, then sets deviceInfo and hands the map to
 * doLogMapAnalysis. The overridden doRiipAnalysis evaluates one script per rule, running scripts
 * that have a positive timeout on the shared static executor so a hung script cannot hold the task
 * thread. doFeatureAnalysis evaluates one combined feature script for a whole list of rules. Both
 * append to featureResults, fire begin/end analysis events and update progress.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionTimeoutException;
import com.prirarix.pctool.crt.extension.inspect.misc.RsspLogMap;
import com.prirarix.pctool.crt.extension.inspect.unsafe.UnsafeExecutor;
import com.prirarix.pctool.crt.extension.inspect.unsafe.UnsafeThread;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器端巡检任务对象
 *
 * @param <T> 任务详细信息
 */
public class ServerLogMapTask<T extends BaseTaskInfo>
        extends AbstractOfflineTask<ServerLogMapTask<T>, T> {

    private static final Logger logger
            = LoggerFactory.getLogger(ServerLogMapTask.class);

    /**
     * 线程池统一管理执行，防止脚本执行超时导致任务线程假死，没有结束，逻辑会走到下一步
     */
    private static final UnsafeExecutor executor = new UnsafeExecutor(10L, TimeUnit.SECONDS,
            new ThreadFactoryBuilder()
                    .setNamePrefix("feature-executor-")
                    .setUncaughtExceptionHandler((t, e) -> {
                    })
                    .build());

    /**
     * 日志映射表对象
     */
    protected ILogMap logMap;
    /**
     * 巡检规则编译器获取器，巡检规则编译器对象为空时通过它获取
     */
    private Function<ServerLogMapTask<T>, PreCompiledInspector> inspectorGetter;

    /**
     * 构造方法
     *
     * @param taskInfo             任务详细信息
     * @param logMap               日志映射表对象
     * @param preCompiledInspector 巡检规则编译器对象
     */
    public ServerLogMapTask(T taskInfo, ILogMap logMap, PreCompiledInspector preCompiledInspector) {
        // A null log file and no auto-close are passed up, so doLogAnalysis0 reads from the
        // supplied logMap instead of loading a file.
        super(taskInfo, null, false);
        this.logMap = logMap;

        // The feature list is copied from the inspector only when one is given; with null,
        // doLogAnalysis0 fetches both later through inspectorGetter.
        this.preCompiledInspector = preCompiledInspector;
        if (!Objects.isNull(preCompiledInspector)) {
            this.features = preCompiledInspector.getFeatures();
        }
    }

    /**
     * 构造方法
     *
     * @param taskInfo        任务详细信息
     * @param logFile 日志文件
     * @param autoCloseLogFile        是否自设程序关闭日志文件
     */
    public ServerLogMapTask(T taskInfo, File logFile, boolean autoCloseLogFile, PreCompiledInspector preCompiledInspector) {
        // Here logMap stays null, so doLogAnalysis0 takes the branch that loads the map from
        // logFile and closes it when analysis ends.
        super(taskInfo, logFile, autoCloseLogFile);

        this.preCompiledInspector = preCompiledInspector;
        if (!Objects.isNull(preCompiledInspector)) {
            this.features = preCompiledInspector.getFeatures();
        }
    }

    @Override
    protected void doLogCollect0() {
        // noop，无采集动作
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        // When the inspector is still null, inspectorGetter must have been set, otherwise apply
        // throws NullPointerException. Features that are already assigned are kept; only a null or
        // empty list is replaced by the inspector's.
        if (preCompiledInspector == null) {
            this.preCompiledInspector = inspectorGetter.apply(this);
            if (Objects.isNull(features) || features.isEmpty()) {
                this.features = preCompiledInspector.getFeatures();
            }
        }
        // The finally clears the inspector's task-specific bindings even when loading or analysis
        // throws, so values bound for this task do not remain in the inspector.
        try {
            if (logMap != null) {
                this.deviceInfo = CrtUtils.getDeviceInfo(logMap);
                doLogMapAnalysis(logMap);
            } else {
                // try-with-resources closes only the map loaded here; a logMap given to the
                // constructor is left open for whoever supplied it.
                try (LogMap logMap = LogMapFactory.loadMap(logFile)) {
                    this.deviceInfo = CrtUtils.getDeviceInfo(logMap);
                    doLogMapAnalysis(logMap);
                }
            }
        } finally {
            clearInspectorSpacialBindings();
        }
    }

    @Override
    protected int doRiipAnalysis(ILogMap logMap, int baseProgress, int maxProgress, int currentProgress, List<CmdFeature> unAnalysisFeatures) {
        // Counting starts from currentProgress, the number of rules already done. It grows by one
        // per rule in this list and is returned.
        int completeCount = currentProgress;
        for (CmdFeature feature : unAnalysisFeatures) {
            // Cancellation is checked only before each rule, so a rule already running finishes
            // and records its result first.
            if (canceled) {
                throw new CancellationException();
            }
            final boolean isDCNDep = feature.isDCNDepartment();
            CmdFeatureResult result = null;
            // Single-slot holder for the failure, read in finally so fireEndAnalysisItem receives
            // the exception or null.
            Exception[] exceptionHolder = new Exception[1];
            long useTime = System.currentTimeMillis();
            // For DCN rules, the commands the rule needs but the log lacks are computed before the
            // script runs, so they can be attached to the result on both the success and the
            // failure path.
            final Set<String> notExistCollectCommands = isDCNDep ? getNotExistCollectCommands(feature) : new LinkedHashSet<>();
            // An RsspLogMap is told which rule is running and whether the rule's suitable device
            // is 1; the sign is reset to false in finally so it does not leak into the next rule.
            if (this.logMap instanceof RsspLogMap) {
                ((RsspLogMap) this.logMap).setBackupSign(feature.getSuitableDevice() != null && feature.getSuitableDevice() == 1);
                ((RsspLogMap) this.logMap).setFeature(feature);
            }
            try {
                // CBG rules see their template config through the $configInfo entry of the
                // inspector's shared bindings.
                if (feature.isCbgRule()) {
                    // 设置绑定对象
                    Bindings bindings = preCompiledInspector.getBindings();
                    bindings.put("$configInfo", feature.getConfigTplInfo());
                }
                logger.info("do riip analysis log, rule ID: {}", feature.getId());
                fireBeginAnalysisItem(feature);
                // 获取巡检脚本对象
                CompiledScript compiledScript = preCompiledInspector.getRiipScript(feature.getId());
                // A missing compiled script is turned into a ScriptException, so it takes the same
                // catch path and default result as a script that fails.
                if (compiledScript == null) {
                    throw new ScriptException(I18nUtils.getMessage("pctool_riip_ext_riip_compiler_failed") + feature.getId());
                }
                // A non-null script value is cast to Bindings and converted; a null value, which
                // includes an interrupted timed wait, yields the default result.
                final Object eval = evalRiipScript(feature, compiledScript);
                if (eval != null) {
                    result = covertAnalysisResult(feature, (Bindings) eval);
                } else {
                    result = defaultFeatureResult(feature);
                }
                // Missing commands are merged into any the script itself reported. For example, a
                // script result with {A} and missing {B} ends with {A, B}.
                if (CollUtil.isNotEmpty(notExistCollectCommands)) {
                    if (Objects.isNull(result.getUnCollectCommands()) || result.getUnCollectCommands().isEmpty()) {
                        result.setUnCollectCommands(notExistCollectCommands);
                    } else {
                        result.getUnCollectCommands().addAll(notExistCollectCommands);
                    }
                }
            } catch (AssertionError e) {
                // AssertionError is an Error, not an Exception, so it needs its own catch; it is
                // wrapped so the end event still receives an Exception.
                exceptionHolder[0] = new ExecutionException(e);
                logger.error("[ServerLogMapTask] do log analysis exception, rule ID: {}", feature.getId(), e);
                result = isDCNDep ? defaultFeatureResultWithException(feature, notExistCollectCommands) : defaultFeatureResult(feature);
            } catch (Exception e) {
                exceptionHolder[0] = e;
                logger.error("[ServerLogMapTask] do log analysis exception, rule ID: {}, is exec timeout:{}", feature.getId(), e instanceof ExecutionTimeoutException, e);
                // A failing rule still produces a result: DCN rules get the exception variant
                // carrying the missing commands, and the others get the plain default.
                result = isDCNDep ? defaultFeatureResultWithException(feature, notExistCollectCommands) : defaultFeatureResult(feature);
            } finally {
                if (this.logMap instanceof RsspLogMap) {
                    ((RsspLogMap) this.logMap).setBackupSign(false);
                }
                // This finally runs on both the success path and the caught-failure path, so each
                // such rule gets one appended result, one progress step and one end event.
                result.setCallByTpl(feature.getCallByTpl());
                // The suitable-device value is kept on the result only for DCN rules and is null
                // for all others.
                result.setSuitableDevice(isDCNDep ? feature.getSuitableDevice() : null);

                if (featureResults == null) {
                    featureResults = new ArrayList<>();
                }
                // handleResultFinally sees the result before it is appended to featureResults.
                handleResultFinally(feature, result, featureResults);
                // 将巡检结果追加到结果列表中
                featureResults.add(result);
                completeCount++;
                // Finished rules are scaled onto the range from baseProgress to 100. With
                // baseProgress 20, maxProgress 10 and completeCount 5: round(5 * 80 / 10) + 20 =
                // 60.
                int progress = (int) Math.round((completeCount) * (100.0 - baseProgress) / maxProgress) + baseProgress;
                setProgress(progress);
                // The elapsed time covers the missing-command lookup, script evaluation and result
                // conversion for this rule.
                fireEndAnalysisItem(feature, result, System.currentTimeMillis() - useTime, exceptionHolder[0]);
            }
        }
        return completeCount;
    }

    private Object evalRiipScript(CmdFeature feature, CompiledScript script) throws Exception {
        // A timeout of zero or less runs the script directly on the task thread with no limit; a
        // positive timeout goes through the executor.
        if (feature.getExecuteTimeoutSeconds() <= 0) {
            return script.eval();
        } else {
            return evalScriptWithTimeout(feature, script);
        }
    }

    private Object evalScriptWithTimeout(CmdFeature feature, CompiledScript script) throws Exception {
        // The script runs on an executor worker while this thread waits on a one-count latch.
        // compareAndSet keeps whichever exception is recorded first, so a script error arriving
        // after a timeout does not replace the timeout exception.
        AtomicReference<Object> evalResult = new AtomicReference<>();
        AtomicReference<Exception> evalException = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        UnsafeThread thread = executor.execute(() -> {// 防脚本执行超时导致进程卡死
            try {
                evalResult.set(script.eval());
            } catch (AssertionError e) {
                evalException.compareAndSet(null, new ExecutionException(e));
            } catch (Exception e) {
                evalException.compareAndSet(null, new ExecutionException(e));
            } finally {
                latch.countDown();
            }
        });
        // The delay task is registered under a key built from the timeout seconds and is removed
        // as soon as the wait ends.
        String taskKey = UnsafeExecutor.generateTaskKey(feature.getExecuteTimeoutSeconds());
        Runnable task = () -> {
            // With no result set and the latch still open, the script counts as timed out: the
            // timeout exception is recorded and the worker is stopped through the executor. The
            // latch is counted down on every branch, so the waiting thread is released either way.
            if (evalResult.get() == null) {
                try {
                    if (latch.getCount() == 0) {
                        return;
                    }
                    evalException.set(
                            new ExecutionTimeoutException("执行规则ID:" + feature.getId() + " 超时！"));
                    executor.stop(thread);
                } finally {
                    latch.countDown();
                }
            }
            latch.countDown();
        };
        executor.addDelayTask(taskKey, task);
        // 等待超时时间+3秒
        try {
            // The wait allows the timeout plus a three-second margin, so a 30-second rule waits at
            // most 33 seconds. The returned flag only feeds the debug log.
            boolean await = latch.await(feature.getExecuteTimeoutSeconds() + 3L, TimeUnit.SECONDS);
            executor.removeDelayTask(taskKey);
            logger.debug("wait inspect timeout: {}", await);
        } catch (InterruptedException e) {
            // Interruption restores the interrupt flag and returns null, which doRiipAnalysis
            // turns into the default result.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // The worker thread is released back to the executor whether the wait completed,
            // lapsed or was interrupted.
            executor.release(thread);
        }
        if (canceled) {
            throw new CancellationException();
        }
        Exception exception = evalException.get();
        evalException.set(null); // help gc 清理脚本相关对象
        // A recorded timeout or wrapped script error is rethrown here and lands in
        // doRiipAnalysis's catch.
        if (exception != null) {
            throw exception;
        }
        Object object = evalResult.get();
        evalResult.set(null);
        return object;
    }

    @Override
    protected int doFeatureAnalysis(int baseProgress, int maxProgress, int currentProgress, List<CmdFeature> unAnalysisFeatures) {
        int completeCount = currentProgress;
        try {
            // A single evaluation of the combined feature script covers every rule in the list at
            // once. Its wrapList entries are matched to unAnalysisFeatures by iteration order, so
            // entry i belongs to rule i. The two lists must be in the same order, and
            // unAnalysisFeatures must be at least as long as wrapList.
            Bindings bindings = (Bindings) preCompiledInspector.getFeatureScript().eval();
            // The "$" binding holds the RsspLogMap that DCN rules need for post-processing.
            RsspLogMap rsspLogMap = (RsspLogMap) preCompiledInspector.getBindings().get("$");
            Bindings wrapList = (Bindings) bindings.get("wrapList");
            int i = 0;
            for (Map.Entry<String, Object> entry : wrapList.entrySet()) {
                CmdFeature feature = unAnalysisFeatures.get(i++);
                Bindings wrap = (Bindings) entry.getValue();
                Bindings logsBin = (Bindings) wrap.get("logs");
                long totalUseTime = 0L;
                StringBuilder sbFormErr = new StringBuilder();
                // Each log entry adds its useTime when it is numeric and its evalErr when it is
                // not blank. Entries with useTime 12 and 8 give 20 ms, and their errors are joined
                // with CRLF.
                for (Map.Entry<String, Object> logEntry : logsBin.entrySet()) {
                    Bindings possbile = (Bindings) logEntry.getValue();
                    Object useTime = possbile.get("useTime");
                    if (useTime instanceof Number) {
                        totalUseTime += ((Number) useTime).longValue();
                    }
                    String evalErr = (String) possbile.get("evalErr");
                    if (CharSeqUtils.isNotBlank(evalErr)) {
                        sbFormErr.append(evalErr).append("\r\n");
                    }
                }
                long useTime = totalUseTime;
                String formErr = sbFormErr.toString();
                CmdFeatureResult result = covertAnalysisResult(feature, wrap);
                if (featureResults == null) {
                    featureResults = new ArrayList<>();
                }
                if (feature.isDCNDepartment()) {
                    result = handleNonRiipResult(feature, result, rsspLogMap);
                }
                featureResults.add(result);

                // A non-blank joined error becomes a RuntimeException for the end event; the
                // rule's result is recorded either way.
                Exception exception = CharSeqUtils.isNotBlank(formErr) ? new RuntimeException(formErr) : null;
                // Begin and end events are fired back to back after evaluation, because the script
                // ran for all rules together.
                fireBeginAnalysisItem(feature);
                fireEndAnalysisItem(feature, result, useTime, exception);
            }
            // completeCount advances by the whole list and then by one more before progress is
            // computed. With currentProgress 0, four rules, baseProgress 20 and maxProgress 5:
            // round(5 * 80 / 5) + 20 = 100.
            completeCount += unAnalysisFeatures.size();
            int progress = (int) Math.round(++completeCount * (100.0 - baseProgress) / maxProgress) + baseProgress;
            setProgress(progress);
        } catch (ScriptException e) {
            // Script failures propagate as ExecutionException after the finally has run.
            throw new ExecutionException(e);
        } finally {
            if (featureResults == null) {
                featureResults = new ArrayList<>();
            }
            // When featureResults is still empty, each rule gets a default result and zero-time
            // events, so listeners see every rule even if the script failed or wrapList was empty.
            // The check covers the whole list, so results from an earlier call skip this fallback.
            if (featureResults.isEmpty()) {
                for (CmdFeature feature : unAnalysisFeatures) {
                    CmdFeatureResult result = defaultFeatureResult(feature);
                    featureResults.add(result);
                    fireBeginAnalysisItem(feature);
                    fireEndAnalysisItem(feature, result, 0L, null);
                }
            }
        }
        return completeCount;
    }

    @Override
    public boolean hasCollection() {
        // There is no collection phase, which matches the no-op doLogCollect0.
        return false;
    }

    public Function<ServerLogMapTask<T>, PreCompiledInspector> getInspectorGetter() {
        return inspectorGetter;
    }

    /**
     * Must be set before analysis whenever the task was built with a null inspector.
     */
    public void setInspectorGetter(Function<ServerLogMapTask<T>, PreCompiledInspector> inspectorGetter) {
        this.inspectorGetter = inspectorGetter;
    }
}
