package com.prirarix.pctool.plugins.toolkit.util;

import cn.hutool.core.map.MapUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.handle.PatchUpgradeHandle;
import com.prirarix.pctool.plugins.toolkit.misc.PatchConstants;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 补丁批量升级的公共状态与路径：一批任务的失败数、各任务进度、事件派发（发到补丁升级窗口），
 * 以及 workspace/&lt;用户&gt;/patch-batch-upgrade/&lt;批次创建时间&gt;/logs|reports 下的日志与报告文件名
 */
public class PatchUpgradeUtils {

    private static final String WORKSPACE = "./workspace";
    private static final String DATE_PATTERN = "yyyyMMdd-HHmmssSSS";

    /**
     * 当前批次失败的任务数
     */
    public static final AtomicInteger FAIL_NUM = new AtomicInteger(0);

    /**
     * 当前批次各任务（结果 id）的进度 0-100
     */
    public static final Map<String, Integer> taskPercentMap = new ConcurrentHashMap<>();

    /**
     * 当前批次运行中时为 true，updateHistoryPercent 据此循环
     */
    public static volatile boolean RUN_NOTIFY = false;

    private static volatile String taskPId;

    private PatchUpgradeUtils() {
    }

    /**
     * 新批次开始：清零失败数与进度
     */
    public static void init(String pId) {
        taskPId = pId;
        FAIL_NUM.set(0);
        taskPercentMap.clear();
        RUN_NOTIFY = true;
    }

    /**
     * 把事件派发到补丁升级窗口；窗口未打开时丢弃
     */
    public static void dispatchEvent(CustomEvent event) {
        JfxCefUtils.dispatchEvent(PatchUpgradeHandle.getBaseDialog(), event);
    }

    /**
     * 批次运行期间每秒把各任务进度的平均值作为批次进度通知页面
     */
    public static void updateHistoryPercent() {
        while (RUN_NOTIFY) {
            dispatchEvent(new CustomEvent(PatchConstants.MODULE_NAME, "updateHistoryPercent",
                    MapUtil.builder("taskPId", (Object) taskPId).put(PatchConstants.PERCENT, historyPercent()).build()));
            ThreadUtils.sleep(1000);
        }
    }

    static int historyPercent() {
        return (int) taskPercentMap.values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    /**
     * 批次目录下的日志（type 1）或报告（其它）目录，不存在时创建
     */
    public static File getFolderByType(Date packageCreateDate, int type) {
        File folder = Paths.get(WORKSPACE, UserUtils.getUserId(), PatchConstants.LOCAL_FOLDER_NAME,
                DateFormatUtils.format(packageCreateDate, DATE_PATTERN),
                type == 1 ? PatchConstants.LOG_FOLDER : PatchConstants.REPORT_FOLDER).toFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * 批次日志目录中该设备 IP 的日志文件（文件名含 "(ip)"）
     */
    public static Optional<File> getLogFileByIp(String ip, Date packageCreateDate) {
        File[] files = getFolderByType(packageCreateDate, 1).listFiles();
        if (files == null) {
            return Optional.empty();
        }
        return Arrays.stream(files).filter(f -> f.getName().contains("(" + ip + ")")).findFirst();
    }

    /**
     * 设备日志文件名：序号_任务类型_设备名(ip).log
     */
    public static String buildTaskLogName(PatchUpgradeTaskDTO taskDTO, int index) {
        return String.format("%d_%s_%s(%s).log", index, taskDTO.getType().getText(),
                legal(StringUtils.defaultString(taskDTO.getDeviceName())), taskDTO.getDeviceIp());
    }

    /**
     * 报告文件名：任务名_客户_时间_用户.xls（空的部分省略）
     */
    public static String buildTaskReportName(String taskName, String customerName, String time, String userName) {
        StringBuilder builder = new StringBuilder(legal(taskName));
        for (String part : new String[]{customerName, time, userName}) {
            if (StringUtils.isNotBlank(part)) {
                builder.append('_').append(legal(part));
            }
        }
        return builder.append(".xls").toString();
    }

    private static String legal(String name) {
        return StringUtils.defaultString(name).replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
