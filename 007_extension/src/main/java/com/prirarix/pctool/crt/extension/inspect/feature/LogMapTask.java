/*
 * Runs inspection over a supplied log map with no collection step: collection does nothing,
 * analysis hands the map to doLogMapAnalysis, and inspector bindings are cleared afterwards even
 * if analysis throws.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;

import java.io.IOException;

/**
 * 对输入的日志映射执行巡检，无采集过程
 */
public class LogMapTask<T extends BaseTaskInfo> extends AbstractOfflineTask<LogMapTask<T>, T> {
    
    protected final ILogMap logMap;

    public LogMapTask(T info, ILogMap logMap) {
        // No workspace, and invertFileByte is false.
        super(info, null, false);
        this.logMap = logMap;
    }

    @Override
    protected void doLogCollect0() {
        // empty
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        try {
            doLogMapAnalysis(logMap);
        } finally {
            clearInspectorSpacialBindings();
        }
    }

    @Override
    public boolean hasCollection() {
        return false;
    }
}
