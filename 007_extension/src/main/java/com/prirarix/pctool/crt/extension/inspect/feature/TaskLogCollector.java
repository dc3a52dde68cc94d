/*
 * Listens to inspection task events and writes per-task error and result records into files in the
 * task's workspace. Online tasks get collect-error.bin when collection begins, and offline tasks
 * get analysis-error.bin and rule-result.bin when analysis begins. Each of these files is deleted
 * and recreated empty when it is set up. The writers are kept per task in a synchronized weak map,
 * written to as items end, closed in the before-end callbacks and dropped in afterEndLogAnalysis.
 * Each record is one GsonUtils.toJson object followed by CRLF and flushed at once.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.util.ExceptionUtils;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.FileLockWriter;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务日志采集器
 */
public class TaskLogCollector implements InspectPointEvent {

    private static final Logger logger
            = LoggerFactory.getLogger(TaskLogCollector.class);

    /**
     * 和任务一对一的日志写入器映射关系
     */
    private final Map<BaseTask, WriterHolder> taskWriters = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public void beginLogCollect(BaseTask task) {
        // Only AbstractOnlineTask instances get a collect writer; every other task is ignored
        // here.
        if (!(task instanceof AbstractOnlineTask)) {
            return;
        }
        AbstractOnlineTask baseInspectTask = (AbstractOnlineTask) task;
        // The holder is stored even if file setup fails. Its collect writer then stays null, and
        // endCollectItem writes nothing for this task.
        WriterHolder writerHolder = new WriterHolder();
        try {
            File collectErrorFile = new File(baseInspectTask.workspace, "collect-error.bin");
            prepareOutputFile(collectErrorFile);// 创建采集错误的bin文件
            // The writer is opened with the task's isInvertFileByte setting and buffered; each
            // record is flushed explicitly.
            FileLockWriter compressWriter = new FileLockWriter(collectErrorFile, StandardCharsets.UTF_8, task.isInvertFileByte());
            writerHolder.setCollectWriter(new BufferedWriter(compressWriter));
        } catch (Exception e) {
            TaskLogCollector.logger.error(I18nUtils.getMessage("pctool_riip_ext_set_error_file_failed"), e);
        }
        // put replaces any holder already stored for this task.
        this.taskWriters.put(task, writerHolder);
    }

    @Override
    public void beforeEndLogCollect(BaseTask task) {
        // Only the collect writer is closed. The holder stays in the map so that beginLogAnalysis
        // can reuse it.
        Optional.ofNullable(this.taskWriters.get(task))
                .map(WriterHolder::getCollectWriter)
                .ifPresent(IoUtil::close);
    }

    @Override
    public void endCollectItem(BaseTask task, CmdFeature.CmdRule cmdRule, long useTime, Exception exception) {
        // Only failed collection items are recorded; successful ones write nothing.
        if (exception == null) {
            return;
        }
        Optional.ofNullable(this.taskWriters.get(task))
                .map(WriterHolder::getCollectWriter)
                .ifPresent(writer -> {
                    try {
                        CollectionErrorData data = new CollectionErrorData();
                        data.algorithmId = cmdRule.getId();
                        data.algorithmVersion = cmdRule.getVer();
                        data.errorMessage = exception.getMessage();
                        data.errorStackTrace = ExceptionUtils.buildErrorInfo(exception, false);
                        GsonUtils.toJson(data, writer);
                        writer.write("\r\n");
                        writer.flush();
                    } catch (Exception e) {
                        logger.error("write to error log exception", e);
                    }
                });
    }

    @Override
    public void beginLogAnalysis(BaseTask task) {
        // Only AbstractOfflineTask instances get analysis writers.
        if (!(task instanceof AbstractOfflineTask)) {
            return;
        }
        AbstractOfflineTask baseInspectTask = (AbstractOfflineTask) task;
        WriterHolder writerHolder = this.taskWriters.get(task);
        // The holder from the collection phase is reused when one exists, so both phases share a
        // single map entry.
        if (writerHolder == null) writerHolder = new WriterHolder();
        // The two files are set up in separate try blocks, so a failure on the error file still
        // leaves the result writer usable, and the reverse.
        try {
            // 1、创建分析日志错误的bin文件
            File analysisErrorFile = new File(baseInspectTask.workspace, "analysis-error.bin");
            prepareOutputFile(analysisErrorFile);
            FileLockWriter compressWriter = new FileLockWriter(analysisErrorFile, StandardCharsets.UTF_8, task.isInvertFileByte());
            writerHolder.setAnalysisErrorWriter(new BufferedWriter(compressWriter));
        } catch (Exception e) {
            TaskLogCollector.logger.error("setAnalysisErrorLogWriter exception", e);
        }
        try {
            // 2、创建规则分析结果 bin 文件
            File resultFile = new File(baseInspectTask.workspace, "rule-result.bin");
            prepareOutputFile(resultFile);
            FileLockWriter compressWriter = new FileLockWriter(resultFile, StandardCharsets.UTF_8, task.isInvertFileByte());
            writerHolder.setAnalysisResultWriter(new BufferedWriter(compressWriter));
        } catch (Exception e) {
            TaskLogCollector.logger.error("setAnalysisResultWriter exception", e);
        }
        this.taskWriters.put(task, writerHolder);
    }

    @Override
    public void beforeEndLogAnalysis(BaseTask task) {
        WriterHolder writerHolder = this.taskWriters.get(task);
        if (writerHolder != null) {
            // Both analysis writers are closed here; the collect writer was already closed in
            // beforeEndLogCollect.
            IoUtil.close(writerHolder.analysisErrorWriter);
            IoUtil.close(writerHolder.analysisResultWriter);
        }
    }

    @Override
    public void endAnalysisItem(BaseTask task, CmdFeature feature, CmdFeatureResult result, long useTime, Exception exception) {
        // Every ended analysis item writes its result. The error file receives a record only when
        // an exception accompanies the item.
        Optional<WriterHolder> writerHolder = Optional.ofNullable(this.taskWriters.get(task));
        writerHolder.map(WriterHolder::getAnalysisResultWriter)
                .ifPresent(writer -> {
                    try {
                        GsonUtils.toJson(result, writer);
                        writer.write("\r\n");
                        writer.flush();
                    } catch (Exception e) {
                        logger.error("write analysis result exception", e);
                    }
                });

        if (exception != null) {
            writerHolder.map(WriterHolder::getAnalysisErrorWriter)
                    .ifPresent(writer -> {
                        try {
                            FeatureErrorData data = new FeatureErrorData();
                            data.featureId = feature.getId();
                            data.featureVersion = feature.getVersion();
                            data.errorMessage = exception.getMessage();
                            data.errorStackTrace = ExceptionUtils.buildErrorInfo(exception, false);
                            GsonUtils.toJson(data, writer);
                            writer.write("\r\n");
                            writer.flush();
                        } catch (Exception e) {
                            logger.error("writer error log exception", e);
                        }
                    });
        }
    }

    @Override
    public boolean afterEndLogAnalysis(BaseTask task) {
        // Dropping the entry ends tracking for the task. The method always returns true.
        this.taskWriters.remove(task);
        return true;
    }

    //--------------------private method-------------
    private void prepareOutputFile(File outputFile) throws IOException {
        // mkdirs returns false when the directory already exists, so the exists check that follows
        // is the real test. An existing file is then deleted and recreated empty, so earlier
        // records are discarded.
        File outputDir = outputFile.getParentFile();
        logger.debug("mkdir: {}", outputDir.mkdirs());
        if (!outputDir.exists()) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_can_not_mkdir_dist"));
        }

        Path path = outputFile.toPath();
        if (outputFile.exists()) {// 已存在则先删除
            Files.delete(path);
        }

        Files.createFile(path);
    }

    //--------------------inner class---------------
    private static class WriterHolder {
        /**
         * Each writer stays null until its phase's file is set up, and the Optional chains skip
         * null writers.
         */
        Writer collectWriter;
        Writer analysisErrorWriter;
        Writer analysisResultWriter;

        public Writer getCollectWriter() {
            return collectWriter;
        }

        public Writer getAnalysisErrorWriter() {
            return analysisErrorWriter;
        }

        public Writer getAnalysisResultWriter() {
            return analysisResultWriter;
        }

        public void setCollectWriter(Writer collectWriter) {
            this.collectWriter = collectWriter;
        }

        public void setAnalysisErrorWriter(Writer analysisErrorWriter) {
            this.analysisErrorWriter = analysisErrorWriter;
        }

        public void setAnalysisResultWriter(Writer analysisResultWriter) {
            this.analysisResultWriter = analysisResultWriter;
        }
    }

    /**
     * 采集错误的信息封装对象
     */
    public static class CollectionErrorData {
        /**
         * Filled from the CmdRule's getId and getVer.
         */
        private Integer algorithmId;
        private Integer algorithmVersion;
        private String errorMessage;
        private String errorStackTrace;

        public Integer getAlgorithmId() {
            return algorithmId;
        }

        public Integer getAlgorithmVersion() {
            return algorithmVersion;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorStackTrace() {
            return errorStackTrace;
        }

        public void setAlgorithmId(Integer algorithmId) {
            this.algorithmId = algorithmId;
        }

        public void setAlgorithmVersion(Integer algorithmVersion) {
            this.algorithmVersion = algorithmVersion;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setErrorStackTrace(String errorStackTrace) {
            this.errorStackTrace = errorStackTrace;
        }
    }

    /**
     * 巡检错误特征错误封装对象
     */
    public static class FeatureErrorData {
        /**
         * Filled from the feature's getId and getVersion.
         */
        private String featureId;

        private Integer featureVersion;

        private String errorMessage;

        private String errorStackTrace;

        public String getFeatureId() {
            return featureId;
        }

        public Integer getFeatureVersion() {
            return featureVersion;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorStackTrace() {
            return errorStackTrace;
        }

        public void setFeatureId(String featureId) {
            this.featureId = featureId;
        }

        public void setFeatureVersion(Integer featureVersion) {
            this.featureVersion = featureVersion;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setErrorStackTrace(String errorStackTrace) {
            this.errorStackTrace = errorStackTrace;
        }
    }

}
