/*
 * Turns progress callbacks from a crt process into "patchUpgrade" UI events. The task key is split
 * on "@" into pid, id and type, and the decoded info text either marks a device reconnect or
 * carries a percent. Numeric percents are also stored per task id in
 * PatchUpgradeUtils.taskPercentMap.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.listener;

import com.google.common.collect.Maps;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.plugins.toolkit.util.CrtUtilsExt;
import com.prirarix.pctool.plugins.toolkit.util.PatchUpgradeUtils;

import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessListener  implements BiFunction<String, String, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessListener.class);

    public static final String DEVICE_RECONNECT = "重连设备中";


    @Override
    public Void apply(String taskId, String info) {

        // Unicode escapes are converted first so that the Chinese reconnect marker can be found by
        // the contains check below.
        info = CrtUtilsExt.unicodeToNative(info);

        // taskId 格式: taskPid@taskId@taskType
        String[] taskIdArr = taskId.split("@");

        // A key with fewer than three "@" parts throws ArrayIndexOutOfBoundsException here or when
        // taskType is read.
        LOGGER.info("监听crt回调进度条和名称:taskPid-->{}, taskId-->{},info-->{}", taskIdArr[0], taskIdArr[1], info);

        Map<String, Object> map = Maps.newHashMap();

        map.put("taskPId", taskIdArr[0]);

        map.put("taskId", taskIdArr[1]);

        map.put("taskType", taskIdArr[2]);

        // Any occurrence of the marker counts, e.g. "重连设备中..." sends a reconnect event with the
        // text as msg.
        if (info.indexOf(DEVICE_RECONNECT) != -1) {
            map.put("msg", info);
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade","reconnect").setDetail(map));
        } else {
            map.put("percent", info);
            //记录taskid的进度条
            try {
                // The text is trimmed before parsing, e.g. " 45 " stores 45. Non-numeric text is
                // only logged here, but it is still dispatched as the percent.
                PatchUpgradeUtils.taskPercentMap.put(taskIdArr[1], Integer.valueOf(info.trim()));
            } catch (NumberFormatException e) {
                LOGGER.warn("crt回调信息非数字进度:taskId-->{}, info-->{}", taskIdArr[1], info);
            }
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade","updateProgress").setDetail(map));
        }
        return null;
    }
}
