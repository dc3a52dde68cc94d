package com.prirarix.pctool.crt.extension.inspect.handle;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.ReportExportInfo;

import java.util.Map;

@FunctionalInterface
public interface ReportRowConsumer<T extends BaseTaskInfo, S extends BaseTask<S, T>> {

    /**
     * Receives one report row as a map, together with the task, the export info, the sheet and the
     * row number.
     */
    void accept(S task, ReportExportInfo info, ReportExportInfo.Sheet sheet, int rowNum, Map<String, String> row);
}
