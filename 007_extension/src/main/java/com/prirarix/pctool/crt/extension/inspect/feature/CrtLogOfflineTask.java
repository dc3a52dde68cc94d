/*
 * Analyses a log that CRT has already written, with no device session: the log is converted into
 * the xLog format at the task's log file and the parent class analyses that. If the extended-data
 * getter returns a non-empty map after analysis, the xLog is deleted and built again with that
 * data, so the conversion can run twice.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * crt 生成的log 日志
 * <p>
 * 此类用作于后台解析；
 *
 */
public class CrtLogOfflineTask<T extends BaseTaskInfo> extends AbstractOfflineTask<CrtLogOfflineTask<T>, T> {
    protected final File crtLogPath;
    protected final Charset crtLogCharset;
    /**
     * 行格式化器，用来针对crt 日志每行的文本做格式化处理，如替换特殊字符等；
     */
    protected UnaryOperator<String> lineFormatter;

    public CrtLogOfflineTask(T taskInfo, File crtLogPath, Charset crtLogCharset, File logFile, boolean async) {
        super(taskInfo, logFile, async);
        this.crtLogPath = crtLogPath;
        this.crtLogCharset = crtLogCharset;
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        File tempXLog = getLogFile();
        // The parent directory must exist before the conversion writes the xLog.
        Files.createDirectories(Paths.get(tempXLog.getParent()));
        // 生成xLog日志
        LogMapFactory.covertCrtLogToXLog(this.crtLogPath, this.crtLogCharset, tempXLog, invertFileByte, Collections.emptyMap(), lineFormatter);
        // 后续处理
        super.doLogAnalysis0();
        // 解析完成回调
        Map<String, Object> extData = Collections.emptyMap();
        // The getter sees the task after analysis, which is why adding its data means rebuilding
        // the xLog.
        if (this.extendDataGetter != null) {
            // 获取扩展数据
            extData = (Map) this.extendDataGetter.apply(this);
        }
        // A null or empty map keeps the first xLog as it is.
        if (CollUtil.isNotEmpty(extData)) {
            // 存在扩展数据需要重新生成
            Files.delete(tempXLog.toPath());
            // 重新生成一次带扩展数据的xLog
            LogMapFactory.covertCrtLogToXLog(this.crtLogPath, this.crtLogCharset, tempXLog, invertFileByte, extData, lineFormatter);
        }
    }

    @Override
    public boolean hasCollection() {
        return false;
    }

    public File getCrtLogPath() {
        return this.crtLogPath;
    }

    public Charset getCrtLogCharset() {
        return this.crtLogCharset;
    }

    public UnaryOperator<String> getLineFormatter() {
        return this.lineFormatter;
    }

    /**
     * May stay null; it is passed to each conversion unchanged.
     */
    public void setLineFormatter(UnaryOperator<String> lineFormatter) {
        this.lineFormatter = lineFormatter;
    }
}
