/*
 * Converts a CRT-format log file into the XLog form that the task's log analysis reads. Collection
 * converts into a temporary file in the workspace and then moves it over the task's log file.
 * Analysis runs the parent analysis first, then rebuilds the log file from the CRT source, passing
 * any data returned by extendDataGetter. Every conversion receives the current lineFormatter, so
 * it must be set before collection or analysis to take effect.
 */
package com.prirarix.pctool.crt.extension.inspect.feature.rssp;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public class RsspCrtLogTask<T extends BaseTaskInfo> extends AbstractOnlineTask<RsspCrtLogTask<T>, T> {

    /**
     * Source CRT file, separate from the inherited logFile, which receives the converted output;
     * the constructor's logFile argument ends up here, while logPath goes to the parent.
     */
    protected final File crtLogPath;
    protected final Charset crtLogCharset;
    /**
     * Optional per-line transform passed unchanged to each conversion; it stays null until
     * setLineFormatter is called.
     */
    protected UnaryOperator<String> lineFormatter;

    public RsspCrtLogTask(T info, File logFile, Charset logCharset, File logPath, boolean invertFileByte) {
        super(info, logPath, invertFileByte);
        this.crtLogPath = logFile;
        this.crtLogCharset = logCharset;
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // Converting into a temporary file and moving it afterwards means the destination is only
        // replaced once conversion finishes; if conversion throws, the earlier log file is left in
        // place.
        File tmp = new File(workspace, "collect-original.bin");
        Path tmp2DestPath = tmp.toPath();
        Path destPath = logFile.toPath();
        Files.createDirectories(destPath.getParent());
        Files.createDirectories(tmp2DestPath.getParent());

        LogMapFactory.covertCrtLogToXLog(crtLogPath, crtLogCharset, tmp, invertFileByte, Collections.emptyMap(), lineFormatter);
        // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException when the target
        // exists, so any earlier output is removed first.
        Files.deleteIfExists(destPath);
        Files.move(tmp2DestPath, destPath);
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        super.doLogAnalysis0();
        Function<RsspCrtLogTask<T>, Map<String, Object>> extendDataGetter = this.extendDataGetter;
        Map<String, Object> extendData = Collections.emptyMap();
        // With no getter installed, the empty map stays in place and the conversion receives no
        // extension data.
        if (extendDataGetter != null) {
            extendData = extendDataGetter.apply(this);
        }

        File destCrtLog = getLogFile();
        Path destPath = destCrtLog.toPath();
        // With extra data the log is rebuilt from the CRT source so the extension functions can
        // run over it; without extra data it is rebuilt the same way with no extension data.
        // Either way Files.delete throws if the file is already gone.
        if (CollUtil.isNotEmpty(extendData)) {
            Files.delete(destPath);
            LogMapFactory.covertCrtLogToXLog(crtLogPath, crtLogCharset, destCrtLog, invertFileByte, extendData, lineFormatter);
        } else {
            Files.delete(destPath);
            LogMapFactory.covertCrtLogToXLog(crtLogPath, crtLogCharset, destCrtLog, invertFileByte, extendData, lineFormatter);
        }
    }

    @Override
    public boolean hasCollection() {
        // Always reports that this task collects logs, so collection runs before analysis.
        return true;
    }

    public File getCrtLogPath() {
        return crtLogPath;
    }

    public Charset getCrtLogCharset() {
        return crtLogCharset;
    }

    public UnaryOperator<String> getLineFormatter() {
        return lineFormatter;
    }

    public void setLineFormatter(UnaryOperator<String> lineFormatter) {
        this.lineFormatter = lineFormatter;
    }
}
