/*
 * Exports a batch-config task bundle's working files into folders for hand-off. It loads the
 * bundle, its task rows, the devices those rows name and those devices' customers, and indexes
 * devices and customers by id. Then, for each task, it copies tasks/<index>/command.txt into
 * commands and collect.txt into logs. When the bundle enables timestamps it also copies
 * collect-timestamp.txt into logs, and it copies the prev/next result pair into configs/old and
 * configs/new. Every copy is named from bundle name, customer, device IP and name, creation time,
 * current user and index, with illegal file-name characters replaced.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskInfoDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskInfo;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 批量配置Service
 */
@Singleton
@Creatable
public class BatchConfigService {

    @Inject
    private BatchConfigTaskInfoDao batchConfigTaskInfoDao;

    @Inject
    private BatchConfigTaskBundleDao batchConfigTaskBundleDao;

    @Inject
    private DeviceDao deviceDao;

    @Inject
    private CustomerDao customerDao;

    /**
     * 将导出的文件夹关联文件导出到指定目录
     *
     * @param bundleId 任务集ID
     */
    public void exportAllFiles(String bundleId) {
        String username = UserUtils.getUserName();

        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);

        File taskDir = new File(workspace, "tasks");

        File commandDir = new File(workspace, "commands");
        File configDir = new File(workspace, "configs");
        File logDir = new File(workspace, "logs");

        File prevDir = new File(configDir, "old");
        File nextDir = new File(configDir, "new");

        BatchConfigTaskBundle taskBundle = batchConfigTaskBundleDao.getById(bundleId);
        List<BatchConfigTaskInfo> taskInfos = batchConfigTaskInfoDao.listByBundleId(bundleId);
        // Several tasks can point to the same device, so this list may repeat ids.
        List<String> deviceIds = taskInfos.stream().map(BatchConfigTaskInfo::getDeviceId).collect(Collectors.toList());
        List<Device> devices = deviceDao.listByIds(deviceIds);
        // Collectors.toMap throws IllegalStateException if two returned devices share an id.
        Map<String, Device> deviceMap = devices.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

        // Devices of the same customer repeat its id in this list.
        List<String> customerIds = devices.stream().map(Device::getCustomerId).collect(Collectors.toList());
        List<Customer> customers = customerDao.listByIds(customerIds);

        Map<String, Customer> customerMap = customers.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

        // A null timestamp flag on the bundle counts as disabled.
        boolean enableTimestamp = Boolean.TRUE.equals(taskBundle.getEnableTimestamp());

        // 时间字符串转换格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        for (BatchConfigTaskInfo taskInfo : taskInfos) {
            Device device = deviceMap.get(taskInfo.getDeviceId());
            Integer index = taskInfo.getIndex();
            // A task whose device is not found is skipped entirely, and none of its files are
            // exported.
            if (device == null) {
                continue;
            }

            File commandFile = new File(taskDir, String.format("%d/command.txt", index));
            // The customer is null when the device's customer id has no loaded customer, and every
            // name below then uses the format without a customer argument.
            Customer customer = customerMap.get(device.getCustomerId());
            String dateTime = dateFormat.format(taskInfo.getCreatedTime());
            if (commandFile.exists()) {
                String name;
                // The _1 variant takes one fewer argument because no customer name is available.
                if (customer == null) {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt_1,
                            taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                } else {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt,
                            taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(),
                            dateTime, username, taskInfo.getIndex());
                }
                name = FileUtils.replaceIllegalChars(name, "_");
                // The command file is copied under the formatted name with no suffix added here,
                // while the log copies below get ".txt" appended.
                FileUtil.copy(commandFile, new File(commandDir, name), true);
            }

            File logFile = new File(taskDir, String.format("%d/collect.txt", index));
            if (logFile.exists()) {
                String name;
                if (customer == null) {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format,
                            taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                } else {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format,
                            taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(),
                            dateTime, username, taskInfo.getIndex());
                }

                name = FileUtils.replaceIllegalChars(name, "_");
                // The true flag overwrites an existing file with the same name, so repeated
                // exports replace earlier copies.
                FileUtil.copy(logFile, new File(logDir, name + ".txt"), true);

                // 时间戳文件
                if (enableTimestamp) {
                    File timestampFile = new File(taskDir, String.format("%d/collect-timestamp.txt", index));
                    if (timestampFile.exists()) {
                        FileUtil.copy(timestampFile, new File(logDir, name + BatchConfigNLSMessage.batch_config_timestamped_log), true);
                    }
                }
            }

            File prevFile = new File(taskDir, String.format("%d/collect-result-prev.txt", index));
            File nextFile = new File(taskDir, String.format("%d/collect-result-next.txt", index));

            // Old and new configs are exported only as a pair, so a task with just one result file
            // contributes no config copies.
            if (!prevFile.exists() || !nextFile.exists()) {
                continue;
            }

            // These are the same format and arguments as the log name above, so a task's log, old
            // and new files share one base name.
            String name;
            if (customer == null) {
                name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format,
                        taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
            } else {
                name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format,
                        taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(),
                        dateTime, username, taskInfo.getIndex());
            }
            name = FileUtils.replaceIllegalChars(name, "_");
            FileUtil.copy(prevFile, new File(prevDir, name + "_old.txt"), true);
            FileUtil.copy(nextFile, new File(nextDir, name + "_new.txt"), true);
        }
    }

}
