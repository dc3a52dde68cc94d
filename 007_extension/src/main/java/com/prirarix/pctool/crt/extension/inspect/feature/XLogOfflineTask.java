/*
 * Offline analysis task over a log file. After the inherited analysis runs, it copies the log file
 * to outputLogPath, replacing any file already there. A null outputLogPath skips the copy, and the
 * task has no collection phase.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;

/**
 * xlog离线分析任务
 *
 * @param <T>  任务详细信息
 */
public class XLogOfflineTask<T extends BaseTaskInfo>
        extends AbstractOfflineTask<XLogOfflineTask<T>, T> {
    protected final File outputLogPath;

    public XLogOfflineTask(T taskInfo, File logFile, File outputLogPath, boolean sizeRecursivelyReduce) {
        // sizeRecursivelyReduce is passed as the superclass's third constructor argument.
        super(taskInfo, logFile, sizeRecursivelyReduce);
        this.outputLogPath = outputLogPath;
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        // The copy happens only after super.doLogAnalysis0 returns normally; if analysis throws,
        // nothing is copied.
        super.doLogAnalysis0();
        if (outputLogPath != null) {
            Files.copy(this.logFile.toPath(),
                    this.outputLogPath.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public BiConsumer<XLogOfflineTask<T>, DeviceInfo> getDeviceFetchCompletedEvent() {
        // Exposes the inherited deviceFetchCompletedEvent field typed for this class.
        return deviceFetchCompletedEvent;
    }

    @Override
    public void setDeviceFetchCompletedEvent(BiConsumer<XLogOfflineTask<T>, DeviceInfo> deviceFetchCompletedEvent) {
        this.deviceFetchCompletedEvent = deviceFetchCompletedEvent;
    }

    @Override
    public boolean hasCollection() {
        return false;
    }

    public File getOutputLogPath() {
        return outputLogPath;
    }
}
