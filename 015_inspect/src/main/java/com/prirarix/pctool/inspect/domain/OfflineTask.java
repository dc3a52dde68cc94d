/*
 * Runs an inspection task against a device log file already on disk. collect() converts the UTF-8
 * log text into collect-result.xml in the task directory and fills taskResult's device details
 * from it through the plugin's driver script. The overridden run() then goes straight on to the
 * inherited runRule() in the same call. Unlike the base class's two-call flow, it neither sets
 * collectFinished nor posts CollectFinishedEvent. When collection fails it posts TaskEndEvent
 * without writing task-result.xml.
 */
package com.prirarix.pctool.inspect.domain;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.event.TaskEndEvent;
import com.prirarix.pctool.inspect.util.CrtLogUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.template.plugin.service.OfflineDeviceInfoService;
import com.prirarix.pctool.crt.extension.inspect.enums.DeviceType;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineTask extends AbstractTask
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineTask.class);


    private File logFile;

    /**
     * super throws if the plugin is unknown. logFile's path is kept as the task-type additional
     * info, so logFile must be non-null.
     */
    public OfflineTask(String taskId, String pluginId, TaskOptions taskOptions, File logFile)
    {
        super(taskId, pluginId, taskOptions);
        this.logFile = logFile;
        this.taskResult.setTaskTypeAdditionalInfo(logFile.toString());
    }

    /**
     * 执行单个任务 该方法在任务采集失败,或采集成功但规则执行失败时都不会抛出异常
     */
    @Override
    public void run()
    {
        state = TaskState.ACTIVE;
        beginTime = new Date();

        // 创建任务目录
        createTaskDir();
        try
        {
            // 该方法有可能因采集失败抛出异常
            collect();
        }
        catch (CancellationException exp)
        {
            state = TaskState.CANCELED;
            endTime = new Date();
            EventBusUtils.getEventBus().post(
                    new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, "手动取消"));
            LOGGER.info("{}任务完成，发送任务完成事件", taskId);
            // Returning here skips rule evaluation, which would need the collect-result.xml that
            // collection did not finish.
            return;
        }
        catch (Exception exp)
        {
            LOGGER.error("执行任务异常", exp);
            abortReason = exp.getMessage();
            state = TaskState.ABORTED;
            endTime = new Date();
            EventBusUtils.getEventBus().post(
                    new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
            LOGGER.info("{}任务完成，发送任务完成事件", taskId);
            return;
        }
        
        // 执行规则任务异常,任务结果中的状态为相应失败
        try
        {
            runRule();
            state = TaskState.COMPLETED;
            endTime = new Date();
        }
        catch (CancellationException exp)
        {
            state = TaskState.CANCELED;
            endTime = new Date();
        }
        catch (Exception exp)
        {
            LOGGER.error("执行任务异常", exp);
            abortReason = exp.getMessage();
            state = TaskState.ABORTED;
            endTime = new Date();
        }

        // 任务结束保存任务结果文件
        if (state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED)
        {
            taskResult.setTaskId(taskId);
            taskResult.setTaskPackageId(taskPackageId);
            taskResult.setTaskType(taskPackageType.getText());
            taskResult.setTaskCreatedDate(beginTime);

            taskResult.setTaskEndState(state.getText());
            taskResult.setTaskAbortReason(abortReason);
            taskResult.setTaskElapsedSeconds(this.getElapsedSeconds());

            try
            {
                File outputFile = new File(taskDir + "/task-result.xml");
                TaskResult.toXmlFile(taskResult, outputFile);
            }
            catch (Exception exp)
            {
                LOGGER.error("保存任务结果失败" + exp);
            }
        }

        // Posted for every rule-phase outcome, after the result file has been attempted, so
        // receivers can read task-result.xml.
        EventBusUtils.getEventBus().post(
                new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));

    }
    
    @Override
    public void collect() throws Exception
    {
        // 取消标志
        if (canceled)
        {
            // Checked only once, before the log is read; a cancel during conversion takes effect
            // at the first rule in runRule().
            throw new CancellationException("取消");
        }
        
        //转换日志文件到xml
        String rawLogText = Files.toString(logFile, Charsets.UTF_8);
        // Written under the exact name runRule() reads from taskDir, so collect() must run after
        // createTaskDir() has set taskDir.
        File xmlFile = new File(taskDir.getPath() + "/" + "collect-result.xml");
        CrtLogUtils.convert2XmlFile(rawLogText, xmlFile);
        
        // 填充任务结果：设备信息部分
        DeviceInfo deviceInfo = getDeviceInfo(xmlFile);
        taskResult.setDeviceName(taskResult.getDeviceName());
        // Model, versions and serial number taken from the log replace the values the base
        // constructor copied from taskOptions.
        taskResult.setDeviceModel(deviceInfo.getModel());
        taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
        taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        taskResult.setSerialNumber(deviceInfo.getSerialNumber());
        
        DeviceType deviceType = PluginLoaderUtils.getPluginLoaderExt().getPlugin(pluginId)
                .getSupportedDeviceType();
        // Device type comes from the plugin's supported type, not from taskOptions.
        taskResult.setDeviceType(deviceType.getText());

        taskResult.setDeviceIp(taskOptions.getDeviceIp());
        taskResult.setDeviceRegion(taskOptions.getDeviceRegion());

        // 80 is where runRule()'s progress scale begins, so progress does not jump back when the
        // rules start.
        progress = 80;
    }

    private DeviceInfo getDeviceInfo(File xmlFile) throws Exception
    {
        // Parses the XML just written into a map. The rule header script is loaded into the
        // service before the plugin driver's script runs to extract the DeviceInfo.
        Map<String, String> map = CrtLogUtils.readAsMap(xmlFile);
        OfflineDeviceInfoService offlineDeviceInfoService = new OfflineDeviceInfoService(map);
        // 从插件获取脚本
        String ruleHeaderScript = PluginLoaderUtils.getPluginLoaderExt().getRuleHeaderScript(pluginId);
        String driverScript = PluginLoaderUtils.getPluginLoaderExt().getDriver(pluginId).getScript();

        // 注入规则头脚本
        offlineDeviceInfoService.loadHeaderScript(ruleHeaderScript);
                
        return offlineDeviceInfoService.getDeviceInfo(driverScript);
    }
}
