/*
 * Copies the command.txt produced for each task of one batch-config bundle into the bundle's
 * commands folder, giving each copy a readable name, and runs as a JavaFX background Task. call()
 * loads the bundle, its task entries, their devices and those devices' customers, then walks the
 * entries in order. For each one it builds a name from the task name, customer, device IP and
 * name, creation time, user and index. The total and failed counters are shared by call(), the
 * progress helper and succeeded(), which reports failures or passes the finished task to the
 * callback.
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

public class BatchConfigCommandBuildTask extends Task<Void> {

    private final File bundleDir;
    private final String bundleId;
    private final String username;
    private int total = 0;
    /**
     * Counts entries that have no device, no command file or a copy error. Any nonzero value means
     * the callback is never run.
     */
    private int failed = 0;
    /**
     * May be null. It runs only when call() finishes normally with zero failures.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigCommandBuildTask(String bundleId, Consumer<Task<Void>> callbackWhenFinished) {
        // The user name is read when the task is constructed, not when it runs, and goes into
        // every output file name.
        this.username = UserUtils.getUserName();
        this.bundleDir = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);
        this.bundleId = bundleId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(bundleDir, "commands");
        File taskDir = new File(bundleDir, "tasks");

        BatchConfigTaskBundleDao batchConfigTaskBundleDao = DIUtils.get(BatchConfigTaskBundleDao.class);
        BatchConfigTaskInfoDao batchConfigTaskInfoDao = DIUtils.get(BatchConfigTaskInfoDao.class);
        DeviceDao deviceDao = DIUtils.get(DeviceDao.class);
        CustomerDao customerDao = DIUtils.get(CustomerDao.class);

        BatchConfigTaskBundle taskBundle = batchConfigTaskBundleDao.getById(bundleId);
        List<BatchConfigTaskInfo> taskInfos = batchConfigTaskInfoDao.listByBundleId(bundleId);
        List<String> deviceIds = taskInfos.stream().map(BatchConfigTaskInfo::getDeviceId).collect(Collectors.toList());
        List<Device> devices = deviceDao.listByIds(deviceIds);
        // Collectors.toMap throws IllegalStateException if two returned devices share an id.
        Map<String, Device> deviceMap = devices.stream().collect(Collectors.toMap(Device::getId, Function.identity()));
        // A customer id can repeat when several devices belong to the same customer; the list is
        // passed on as it is.
        List<String> customerIds = devices.stream().map(Device::getCustomerId).collect(Collectors.toList());
        List<Customer> customers = customerDao.listByIds(customerIds);
        Map<String, Customer> customerMap = customers.stream().collect(Collectors.toMap(Customer::getId, Function.identity()));

        File[] files = logDir.listFiles();
        // A non-empty commands folder is taken as already generated, so nothing is copied. Because
        // total and failed stay 0 on this path, succeeded() then treats the run as a full success
        // and runs the callback.
        if (logDir.exists() && files != null && files.length > 0) {
            return null;
        }
        Files.createDirectories(logDir.toPath());

        total = taskInfos.size();
        failed = 0;
        int current = 0;

        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);

        // The formatter writes year, month and day, then a dash, then hour and minute. It is
        // created per run and used only on this worker thread.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        for (BatchConfigTaskInfo taskInfo : taskInfos) {
            // Cancellation is checked once per entry, before any copy, so a copy already in
            // progress always completes.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }

            Device device = deviceMap.get(taskInfo.getDeviceId());
            Integer index = taskInfo.getIndex();

            File commandFile = new File(taskDir, String.format("%d/command.txt", index));

            // Nothing is copied for this entry and current does not advance, so the final progress
            // stays below total.
            if (device == null || !commandFile.exists()) {
                failed++;
            } else {
                try {
                    Customer customer = customerMap.get(device.getCustomerId());
                    String dateTime = dateFormat.format(taskInfo.getCreatedTime());
                    String name;
                    // With no customer record, a format string without the customer-name argument
                    // is used.
                    if (customer == null) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt_1, taskBundle.getTaskName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt, taskBundle.getTaskName(), customer.getName(), device.getIp(), device.getName(), dateTime, username, taskInfo.getIndex());
                    }
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // The true flag overwrites a target of the same name, so two entries that
                    // produce one sanitized name leave only the later copy.
                    FileUtil.copy(commandFile, new File(logDir, name), true);
                    current++;
                } catch (Exception e) {
                    // Failures from formatting, a null bundle or the copy are counted here, and
                    // the loop continues with the next entry.
                    failed++;
                }
            }
            // Example: with 4 entries and one missing command file, the run ends showing 3/4 plus
            // a failure count of 1, and progress stays at 3/4.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Overloads Task.updateMessage(String); the failure count is appended only once at least one
     * entry has failed.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(
                    BatchConfigNLSMessage.batch_config_logs_generated_colon
                            + current + "/" + total
                            + BatchConfigNLSMessage.batch_config_failure_count +failed);
        } else {
            updateMessage(
                    BatchConfigNLSMessage.batch_config_logs_generated_colon
                            + current + "/" + total
            );
        }
    }

    @Override
    protected void succeeded() {
        // Runs on the JavaFX application thread after call() returns normally, including the early
        // return. Reporting failures takes precedence over the callback.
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
