/*
 * Builds configs/old and configs/new folders for a task bundle from the before and after
 * configuration captures of each task entry. Each entry points at a device, and that device's
 * customer, when found, goes into the file name. call() loads the bundle and its entries, resolves
 * devices and customers in two batched lookups keyed by id, creates the output folders, then
 * copies each pair while counting successes and failures. The private updateMessage overload
 * reports those counts as progress. succeeded() picks a failure summary or the finish callback
 * based on the final count.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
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
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

public class BatchConfigTextBuildTask extends Task<Void> {
    /**
     * Every input and output path for the bundle sits under this folder named after the bundle id.
     */
    private final File bundleDir;
    private final String bundleId;
    /**
     * Read once at construction, so all file names in one run share the same user.
     */
    private final String username = UserUtils.getUserName();
    private int total = 0;
    /**
     * Counts entries whose device is unknown, whose captures are missing, or whose copy failed.
     */
    private int failed = 0;
    /**
     * Optional; it is invoked with this task only when no entry failed.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigTextBuildTask(String bundleId, Consumer<Task<Void>> callbackWhenFinished) {
        this.bundleDir = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);
        this.bundleId = bundleId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(bundleDir, "configs");
        File prevDir = new File(logDir, "old");
        File nextDir = new File(logDir, "new");
        File taskDir = new File(bundleDir, "tasks");
        BatchConfigTaskBundleDao batchConfigTaskBundleDao = DIUtils.get(BatchConfigTaskBundleDao.class);
        BatchConfigTaskInfoDao batchConfigTaskInfoDao = DIUtils.get(BatchConfigTaskInfoDao.class);
        DeviceDao deviceDao = DIUtils.get(DeviceDao.class);
        CustomerDao customerDao = DIUtils.get(CustomerDao.class);
        BatchConfigTaskBundle taskBundle = batchConfigTaskBundleDao.getById(bundleId);
        List<BatchConfigTaskInfo> taskInfos = batchConfigTaskInfoDao.listByBundleId(bundleId);
        // Collects device ids in entry order; the same id may appear more than once, and the
        // lookup below receives them as they are.
        List<String> deviceIds = taskInfos.stream().map(BatchConfigTaskInfo::getDeviceId).collect(Collectors.toList());
        List<Device> devices = deviceDao.listByIds(deviceIds);
        // toMap needs unique ids: a repeated id in the returned devices throws, and the whole run
        // ends through failed().
        Map<String, Device> deviceMap = devices.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
        // Customer ids come from the devices that were actually found, not from the entries.
        List<String> customerIds = devices.stream().map(Device::getCustomerId).collect(Collectors.toList());
        List<Customer> customers = customerDao.listByIds(customerIds);
        // Same unique-id rule as the device map; a device whose customer is not returned simply
        // has no entry here.
        Map<String, Customer> customerMap = customers.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

        // Output folders are created before the loop; existing files are kept and may be
        // overwritten by name.
        Files.createDirectories(prevDir.toPath());
        Files.createDirectories(nextDir.toPath());

        total = taskInfos.size();
        int current = 0;
        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

        for (BatchConfigTaskInfo taskInfo : taskInfos) {
            // Checked once per entry, so a cancel keeps the pairs already copied.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }
            Device device = deviceMap.get(taskInfo.getDeviceId());
            Integer index = taskInfo.getIndex();
            // For example, index 7 reads tasks/7/collect-result-prev.txt and
            // tasks/7/collect-result-next.txt under the bundle folder.
            File prevFile = new File(taskDir, String.format("%d/collect-result-prev.txt", index));
            File nextFile = new File(taskDir, String.format("%d/collect-result-next.txt", index));
            // An entry fails without a copy if its device was not found or either capture is
            // missing.
            if (device == null || !prevFile.exists() || !nextFile.exists()) {
                failed++;
            } else {
                try {
                    Customer customer = customerMap.get(device.getCustomerId());
                    // A null creation time makes format throw, and the catch counts the entry as
                    // failed.
                    String dateTime = dateFormat.format(taskInfo.getCreatedTime());
                    String name;
                    // A device with no known customer is named with the IP-only format; otherwise
                    // the customer name comes before the IP.
                    if (customer == null) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format, taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format, taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    }

                    // Characters illegal in file names become underscores, since device, customer
                    // and user names flow into the name.
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // The old copy is made first. If the new copy then throws, the old file stays
                    // and the entry is still counted as failed.
                    FileUtil.copy(prevFile, new File(prevDir, name + "_old.txt"), true); // 复制文件
                    FileUtil.copy(nextFile, new File(nextDir, name + "_new.txt"), true); // 复制文件
                    current++;
                } catch (Exception e) {
                    // Any error is limited to this entry, and the loop continues with the next.
                    failed++;
                }
            }

            // current counts completed pairs only, so 10 entries with 3 failures finish at 7/10
            // with a failure count of 3.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Text is "generated: current/total", with the failure count appended only after the first
     * failure.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total);
        }
    }

    /**
     * Called when call() returns normally, not after a cancel. A nonzero failure count shows
     * failed/total and skips the callback.
     */
    @Override
    protected void succeeded() {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_log_generation_failed + failed + "/" + total);
        } else if (callbackWhenFinished != null) {
            callbackWhenFinished.accept(this);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_log_creation_completed);
        }
    }

    @Override
    protected void cancelled() {
        updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
    }

    /**
     * Handles exceptions that escape call(), such as a missing bundle, a duplicate id in the maps
     * or folder creation errors.
     */
    @Override
    protected void failed() {
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
