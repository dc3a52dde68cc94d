/*
 * Gathers the collect.txt output of every task in one batch-config bundle into the bundle's logs
 * folder under readable names. When the bundle enables timestamps, each task's timestamped log is
 * copied alongside it. call() loads the bundle, its task entries, their devices and the devices'
 * customers up front, then copies entry by entry on the Task's worker thread. It counts successes
 * in a local variable and failures in a field. succeeded() reads the failure count to choose
 * between a failure message and the completion callback, so the callback fires only when every
 * entry succeeded.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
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

public class BatchConfigLogBuildTask extends Task<Void> {

    private final File bundleDir;
    private final String bundleId;
    private final String username;
    private int total = 0;
    /**
     * Incremented for an absent device, an absent collect.txt or any exception while naming or
     * copying. It is read by the progress helper and by succeeded().
     */
    private int failed = 0;
    /**
     * Optional. It runs only after a run that had no failures.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigLogBuildTask(String bundleId, Consumer<Task<Void>> callbackWhenFinished) {
        // Captured on whichever thread builds the task, and embedded in each output name.
        this.username = UserUtils.getUserName();
        this.bundleDir = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);
        this.bundleId = bundleId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(bundleDir, "logs");
        File taskDir = new File(bundleDir, "tasks");

        BatchConfigTaskBundleDao batchConfigTaskBundleDao = DIUtils.get(BatchConfigTaskBundleDao.class);
        BatchConfigTaskInfoDao batchConfigTaskInfoDao = DIUtils.get(BatchConfigTaskInfoDao.class);
        DeviceDao deviceDao = DIUtils.get(DeviceDao.class);
        CustomerDao customerDao = DIUtils.get(CustomerDao.class);

        BatchConfigTaskBundle taskBundle = batchConfigTaskBundleDao.getById(bundleId);
        List<BatchConfigTaskInfo> taskInfos = batchConfigTaskInfoDao.listByBundleId(bundleId);
        List<String> deviceIds = taskInfos.stream().map(BatchConfigTaskInfo::getDeviceId).collect(Collectors.toList());
        List<Device> devices = deviceDao.listByIds(deviceIds);
        // toMap throws IllegalStateException on duplicate device ids among the returned devices.
        Map<String, Device> deviceMap = devices.stream().collect(Collectors.toMap(Device::getId, Function.identity()));
        List<String> customerIds = devices.stream().map(Device::getCustomerId).collect(Collectors.toList());
        List<Customer> customers = customerDao.listByIds(customerIds);
        Map<String, Customer> customerMap = customers.stream().collect(Collectors.toMap(Customer::getId, Function.identity()));

        File[] files = logDir.listFiles();
        // If the logs folder already holds files, the logs are treated as generated and call()
        // ends at once. total and failed are then 0, so succeeded() takes the callback branch.
        if (logDir.exists() && files != null && files.length > 0) {
            return null;
        }
        // Creates any missing parent folders and does not fail when the folder already exists.
        Files.createDirectories(logDir.toPath());

        total = taskInfos.size();
        failed = 0;
        int current = 0;

        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);

        // Encodes creation time as year, month, day, a dash, then hour and minute. The formatter
        // stays on this one worker thread.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        for (BatchConfigTaskInfo taskInfo : taskInfos) {
            // Checked before each entry, so the entry being copied when cancel arrives still
            // finishes.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }

            Device device = deviceMap.get(taskInfo.getDeviceId());
            Integer index = taskInfo.getIndex();
            // This line sits outside the try, so an exception here ends call() and routes to
            // failed() instead of counting one entry. Only an explicit TRUE enables timestamps;
            // null counts as false.
            boolean enableTimestamp = Boolean.TRUE.equals(taskBundle.getEnableTimestamp());

            // Source path tasks/<index>/collect.txt; for example, index 7 gives
            // tasks/7/collect.txt.
            File logFile = new File(taskDir, String.format("%d/collect.txt", index));

            // The entry is counted as failed, and current does not move, so progress ends short of
            // total.
            if (device == null || !logFile.exists()) {
                failed++;
            } else {
                try {
                    Customer customer = customerMap.get(device.getCustomerId());
                    String dateTime = dateFormat.format(taskInfo.getCreatedTime());
                    String name;
                    // Without a customer, a format string without the customer name is used.
                    if (customer == null) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format, taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format, taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    }
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // ".txt" is appended here after sanitizing, and an existing file of that name
                    // is overwritten.
                    FileUtil.copy(logFile, new File(logDir, name + ".txt"), true);

                    if (enableTimestamp) {
                        File timestampFile = new File(taskDir, String.format("%d/collect-timestamp.txt", index));
                        // A missing timestamp file is skipped silently. It neither fails the entry
                        // nor stops current from advancing.
                        if (timestampFile.exists()) {
                            FileUtil.copy(timestampFile, new File(logDir, name + BatchConfigNLSMessage.batch_config_timestamped_log), true);
                        }
                    }
                    current++;
                } catch (Exception e) {
                    // Catches exceptions from formatting, a null bundle or either copy. If the
                    // timestamp copy fails, the main log may already have been written, yet the
                    // entry counts as failed.
                    failed++;
                }
            }
            // Example: 10 entries with 2 failures show 8/10 plus a failure count of 2, and
            // progress stops at 8/10.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Shares its name with Task.updateMessage(String) but takes the success count. The failure
     * count is appended only when nonzero.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(
                    BatchConfigNLSMessage.batch_config_logs_generated_colon
                            + current + "/" + total
                            + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
            updateMessage(
                    BatchConfigNLSMessage.batch_config_logs_generated_colon
                            + current + "/" + total
            );
        }
    }

    @Override
    protected void succeeded() {
        // Runs on the JavaFX application thread. Any failure, for example 2 of 10, shows "2/10"
        // after the failure text and skips the callback.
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

    @Override
    protected void failed() {
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
