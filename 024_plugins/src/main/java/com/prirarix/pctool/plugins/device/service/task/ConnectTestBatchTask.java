/*
 * Runs a batch connectivity test as a JavaFX background task. call queues one per-device test with
 * the connection test manager and starts it. It then polls until every test has reported, all
 * tests are declared finished, the task is cancelled or a timeout fires. An event-bus subscriber,
 * registered only while call runs, counts finished tests, collects the reported devices and
 * dispatches progress events to the UI; the subscriber, the timeout timer and the polling loop
 * share the completion count and flag. After call returns, succeeded persists the collected
 * devices, requests a delayed sync and sends the final status, while cancelled and failed stop the
 * timer and the manager.
 */
package com.prirarix.pctool.plugins.device.service.task;

import com.beust.jcommander.internal.Maps;
import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.service.DataRoamingService;
import com.prirarix.pctool.plugins.device.service.event.AllTestsFinishedEvent;
import com.prirarix.pctool.plugins.device.service.event.SingleTestFinishedEvent;
import com.prirarix.pctool.plugins.device.service.manager.ConnectTestManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectTestBatchTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectTestBatchTask.class);
    private static final String CONNECT_TEST_PROGRESS_EVENT_ID = "com.prirarix.pctool.basic.connectTestProgress";
    private static final String LINK_STATUS = "linkStatus";
    private static final String STATUS = "status";
    /**
     * Count of finished tests: the subscriber increments it, the timeout timer forces it to total,
     * and the polling loop compares it with total.
     */
    private int completeCount = 0;

    List<Device> checkedList;

    private final MachineAgentDao machineAgentDao;
    private final ConnectTestManager connectionTestManager;
    private final StatisticsService statisticsService;
    private final DeviceDao deviceDao;
    private final DataRoamingService dataRoamingService;
    /**
     * Size of checkedList, fixed at construction; it is both the target of the completion count
     * and the denominator of the progress percentage.
     */
    private final int total;
    List<Device> changeList;
    /**
     * Set by the timeout timer or by the all-finished event; volatile so the polling loop sees the
     * change from another thread.
     */
    private volatile boolean isComplete = false;
    /**
     * Stays null until call schedules the timeout timer.
     */
    ScheduledFuture<Void> schedule = null;

    public ConnectTestBatchTask(List<String> deviceId, List<Device> checkedList, MachineAgentDao machineAgentDao,
            ConnectTestManager connectionTestManager, StatisticsService statisticsService, DeviceDao deviceDao,
            DataRoamingService dataRoamingService) {
        this.checkedList = checkedList;
        this.machineAgentDao = machineAgentDao;
        this.connectionTestManager = connectionTestManager;
        this.statisticsService = statisticsService;
        this.deviceDao = deviceDao;
        this.dataRoamingService = dataRoamingService;
        this.total = checkedList.size();
        // Collects each device reported by a finished test. It is synchronized because the
        // subscriber appends to it and succeeded reads it later, and the size of deviceId serves
        // only as its initial capacity.
        changeList = Collections.synchronizedList(new ArrayList<>(deviceId.size()));
    }

    @Override
    protected Void call() throws Exception {

        // Registered before any test is queued or started, so no finished event can be missed.
        EventBusUtils.register(CONNECT_TEST_PROGRESS_EVENT_ID, connectTestProgress);

        for (Device device : checkedList) {
            MachineAgent machineAgent = null;
            // An agent is looked up only for devices with a non-blank agent id; other devices are
            // tested with a null agent.
            if (StringUtils.isNotBlank(device.getMachineAgentId())) {
                machineAgent = machineAgentDao.getAgentById(device.getMachineAgentId());
            }
            connectionTestManager.addConnectionTest(
                    new ConnectTestTask<>(device, machineAgent, connectionTestManager.threadPool));
        }
        // 启动连接测试线程
        connectionTestManager.start();

        long timeout;
        //后台配置的并发数
        int testConcurrentCount = SystemPreferenceUtils.getTestConcurrentCount();

        // The timeout is 120 seconds when all tests fit in one concurrent round, otherwise 120
        // seconds per round, counted fractionally: 10 devices at a concurrency of 4 give 10 / 4 *
        // 120 = 300 seconds.
        if (total <= testConcurrentCount) {
            timeout = 60 * 2;
        } else {
            // 预估任务完成时长: 需要分组数 *2分钟
            timeout = (long)(total * 1.0 / testConcurrentCount * 60 * 2);
        }

        LOGGER.info("Total number of threads configured for batch connectivity test: {}, timeout: {}",
            testConcurrentCount, timeout);

        // When the timer fires it marks the batch complete and sets the count to total, which ends
        // the polling loop even if some tests never reported.
        schedule = ThreadUtils.schedule(() -> {
            isComplete = true;
            completeCount = total;
        }, timeout, TimeUnit.SECONDS);

        try {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device")
                    .setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                    .setDetail(Maps.newHashMap("type", "linkMsg", "msg", "正在测试中...")));

            // Polls every 100 ms, and an empty batch leaves at once because its count of 0 already
            // equals a total of 0. An interrupt makes the sleep throw, which skips the audit
            // record but still unregisters the subscriber.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(100);
                if (isCancelled()
                        || isComplete || completeCount == total) {
                    break;
                }
            }
            // The audit record is written once, whichever condition ended the loop, and it carries
            // the batch size rather than the number of tests that reported.
            String auditMsg = MessageFormat.format(DeviceNLSMessage.device_connect_test_num, total);
            statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/connect-test", auditMsg);

        } finally {
            // Unregistered in finally so the subscriber never outlives call, whether call exits
            // normally or by exception.
            EventBusUtils.unregister(CONNECT_TEST_PROGRESS_EVENT_ID, connectTestProgress);
        }

        return null;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        connectionTestManager.shutdown();
        schedule.cancel(true);
        // Each reported device is marked unsynced, given a fresh millisecond version and written
        // back by id; the delayed sync is requested only when at least one device was reported.
        if (CollectionUtils.isNotEmpty(changeList)) {
            changeList.stream().forEach(e -> {
                e.setIsSync(0);
                e.setVersion(System.currentTimeMillis());
                deviceDao.createLambdaQuery().andEq(Device::getId, e.getId())
                        .update(e);
            });
            dataRoamingService.syncDataDelay(5000);
        }
        JfxCefUtils.dispatchEvent(
                new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH
                        .getText()).setDetail(Maps.newHashMap("type", "linkPercent", "percent", 100)));
        LOGGER.info("================check success==================");
        // For a single-device batch, the status event carries that device's state remark, or an
        // empty string when it has none; any other batch gets status 0 alone.
        if (CollectionUtils.isNotEmpty(changeList) && checkedList.size() == 1) {

            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(
                    DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                    Maps.newHashMap("type", "linkStatus", STATUS, 0, "msg",
                            changeList.get(0).getStateRemark() == null ? "" : changeList.get(0).getStateRemark())));

        } else {

            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(
                    DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                    Maps.newHashMap("type", "linkStatus", STATUS, 0)));

        }
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        // 任务可能在启动前被取消，此时尚未创建定时器
        if (schedule != null) {
            schedule.cancel(true);
        }
        connectionTestManager.shutdown();
    }

    @Override
    protected void failed() {
        super.failed();
        // 任务可能在创建定时器之前失败
        if (schedule != null) {
            schedule.cancel(true);
        }
        connectionTestManager.shutdown();
        // A failure reports status 1 with the fixed failure message, whereas succeeded always
        // reports status 0.
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(
                DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                Maps.newHashMap("type", "linkStatus", STATUS, 1, "msg", DeviceConstants.CONNECT_FAIL_MSG)));
    }

    /**
     * Held in a field so that call can register and unregister the same listener instance.
     */
    private final Object connectTestProgress = new Object() {
        @Subscribe
        synchronized public void handleTaskPackageEndEvent(SingleTestFinishedEvent<Device> event) {
            completeCount++;
            changeList.add(event.getDevice());
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(
                    DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                    Maps.newHashMap("type", "linkMsg", "msg",
                            DeviceNLSMessage.device_already_test_num + completeCount + "/" + total)));
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(
                    DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                    Maps.newHashMap("type", "linkPercent", "percent",
                            Math.round(completeCount * 100f / total))));
        }

        @Subscribe
        public void handleTaskPackageEndEvent(AllTestsFinishedEvent event) {
            // Ends the polling loop at its next check without changing the count.
            isComplete = true;
        }
    };

}
