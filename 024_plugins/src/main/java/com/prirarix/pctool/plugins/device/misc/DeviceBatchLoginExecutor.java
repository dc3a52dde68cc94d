/*
 * Runs one batch of device logins or IP-search logins on a fixed-size pool and reports progress
 * and completion to listeners. getInstance builds the object and its two pools. start loads the
 * driver templates once, either from a cached BSON file or from the template store while writing
 * that cache, and groups them. In either of the two modes it then queues one task per device, and
 * all of them share that grouped data. A single-thread scheduled monitor polls the pool's
 * completed and total task counts and sends progress events. When the counts match, or in
 * batch-login mode when a time limit passes, it notifies the finish listener and shuts both pools
 * down.
 */
package com.prirarix.pctool.plugins.device.misc;

import cn.hutool.core.collection.CollUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.BaseEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.pojo.bo.DriverGroupCollect;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.device.service.task.DeviceSearchTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量设备登录任务
 */
public class DeviceBatchLoginExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceBatchLoginExecutor.class);
    public static final String BATCH_LOGIN = "batchLogin";
    public static final String IP_SEARCH_LOGIN = "ipSearchLogin";
    /**
     * Relative path, so it resolves against the process's working directory. Once the file exists,
     * loadDriverList reads it instead of rebuilding from the template store.
     */
    public final static File DRIVER_CACHE = Paths.get("workspace", "public", "__driver.bson").toFile();
    /**
     * Set by start. Only BATCH_LOGIN and IP_SEARCH_LOGIN queue tasks, and dealByCount and
     * openMonitor branch on this value.
     */
    private String mode;
    private List<Device> deviceList;
    public ThreadPoolExecutor executor;
    public ScheduledThreadPoolExecutor monitor;
    private EventListener<ProgressEvent> progressEventEventListener;
    private EventListener<Object> finishListener;
    private DeviceLoginService deviceLoginService;
    private DeviceService deviceService;
    /**
     * Filled by IP-search tasks running on several pool threads at once, hence the synchronized
     * wrapper. Each finished task adds its device's outcome, and the whole map is handed to the
     * finish listener when an IP-search batch ends.
     */
    private final Map<Device, DeviceSearchTask.SearchState> ipSearchResultMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Start time of the batch in milliseconds, used only for the duration that finishTask logs.
     */
    private long start;

    /**
     * Null once the batch has ended and the monitor has been shut down.
     */
    public ExecutorService getMonitor() {
        return monitor;
    }

    private DeviceBatchLoginExecutor() {

    }

    /**
     * Leaves both pools null. Only getInstance follows up with init, and without init start
     * returns at once doing nothing.
     */
    public DeviceBatchLoginExecutor(List<Device> deviceList, DeviceLoginService deviceLoginService, DeviceService deviceService,
                                    EventListener<ProgressEvent> batchLoginProgressListener,
                                    EventListener<Object> finishListener) {
        this.deviceList = deviceList;
        this.deviceLoginService = deviceLoginService;
        this.progressEventEventListener = batchLoginProgressListener;
        this.deviceService = deviceService;
        this.finishListener = finishListener;
    }

    /**
     * Threads are capped by both the configured concurrency and the device count: with a setting
     * of 8 and 3 devices the pool has 3 threads. The queue is unbounded, so every device task is
     * accepted while the pool runs. The device list must be non-empty and the setting positive,
     * because a pool size of 0 makes the ThreadPoolExecutor constructor throw
     * IllegalArgumentException.
     */
    private DeviceBatchLoginExecutor init() {
        int biggestSize = SystemPreferenceUtils.getTestConcurrentCount();
        int poolSize = Math.min(biggestSize, deviceList.size());
        executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(),
                new ThreadFactoryBuilder().setNameFormat("device-login-pool-%d").build(),
                (task, rejectedPool) -> LOGGER.info("拒绝批量任务,直接忽略"));
        monitor = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder().setNameFormat("device-login-pool-monitor-%d").build());
        LOGGER.info("Start batch connectivity test, number of devices: {}, actual number of threads: {}", deviceList.size(), poolSize);
        return this;
    }

    /**
     * @param deviceList                   设备
     * @param deviceLoginService           设备登录服务
     * @param deviceService                设备服务
     * @param batchLoginProgressListener   进度监听器
     * @param batchLoginFinishListener     完成任务监听器
     * @return {@link DeviceBatchLoginExecutor}
     */
    public static DeviceBatchLoginExecutor getInstance(List<Device> deviceList, DeviceLoginService deviceLoginService, DeviceService deviceService,
                                                       EventListener<ProgressEvent> batchLoginProgressListener,
                                                       EventListener<Object> batchLoginFinishListener) {
        return new DeviceBatchLoginExecutor(deviceList, deviceLoginService, deviceService,
                batchLoginProgressListener, batchLoginFinishListener).init();
    }

    /**
     * Meant to be called once per instance. It queues all device tasks, then schedules the monitor
     * to run first after 1 second and every 2 seconds after that. With any other mode value
     * nothing is queued, so the first monitor run sees 0 of 0 tasks done and ends the batch
     * without calling the finish listener.
     */
    public void start(String mode) {
        if (executor == null) return;
        this.mode = mode;
        start = System.currentTimeMillis();
        DriverGroupCollect driverGroupCollect = getDriverGroupCollect();
        // With no driver data no login can be tried, so no task is queued and the batch ends at
        // once, telling the finish listener as a finished batch does.
        if (null == driverGroupCollect) {
            dealByCount(0, 0);
            return;
        }
        switch (mode) {
            case BATCH_LOGIN:
                // Every task shares the same grouped driver data and receives the pool itself,
                // which it passes on to the login service.
                deviceList.forEach(device -> executor.execute(loginDevice(device, driverGroupCollect)));
                break;
            case IP_SEARCH_LOGIN:
                deviceList.forEach(device -> executor.execute(ipSearchLogin(device, driverGroupCollect)));
                break;
            default:
                break;
        }
        if (monitor != null) {
            monitor.scheduleAtFixedRate(openMonitor(), 1000, 2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Loads the driver entries and groups them, logging the time each step took. Returns null when
     * no entries could be loaded, which start treats as nothing to do.
     */
    public static DriverGroupCollect getDriverGroupCollect() {
        long stepStart = System.currentTimeMillis();
        List<DriverEntry> driverEntryList = loadDriverList();
        stepStart = DeviceLoginService.printCostTime(stepStart, DeviceNLSMessage.device_load_driver);
        if (CollUtil.isEmpty(driverEntryList)) return null;
        DriverGroupCollect driverGroupCollect = driverGroupCollect(driverEntryList);
        DeviceLoginService.printCostTime(stepStart, DeviceNLSMessage.device_driver_data_group);
        return driverGroupCollect;
    }

    /**
     * 将驱动模板分组以备使用
     *
     * @param driverEntryList 模板
     */
    private static DriverGroupCollect driverGroupCollect(List<DriverEntry> driverEntryList) {
        // The login service splits the entries into a standard list and an other list, and each
        // list is then indexed by entry id, with entries that share an id kept together. If
        // anything throws, the error is logged and the object is returned with only the setters
        // reached so far applied; an entry with a null id, for instance, makes groupingBy throw.
        // The result is null only if its own construction failed.
        DriverGroupCollect driverGroupCollect = null;
        try {
            driverGroupCollect = new DriverGroupCollect();
            List<DriverEntry> standardDriverEntryList = Lists.newArrayList();
            List<DriverEntry> otherDriverEntryList = Lists.newArrayList();
            DeviceLoginService.buildDriverList(driverEntryList, standardDriverEntryList, otherDriverEntryList);
            Map<String, List<DriverEntry>> standardCollect = standardDriverEntryList.stream().collect(Collectors.groupingBy(BaseEntry::getId));
            Map<String, List<DriverEntry>> otherCollect = otherDriverEntryList.stream().collect(Collectors.groupingBy(BaseEntry::getId));
            driverGroupCollect.setAllDriverEntryList(driverEntryList);
            driverGroupCollect.setStandardDriverEntryList(standardDriverEntryList);
            driverGroupCollect.setOtherDriverEntryList(otherDriverEntryList);
            driverGroupCollect.setStandardCollect(standardCollect);
            driverGroupCollect.setOtherCollect(otherCollect);
        } catch (Exception e) {
            LOGGER.error("Driver grouping failed", e);
        }
        return driverGroupCollect;
    }

    /**
     * If reading an existing cache throws IOException, this yields an empty list.
     * getDriverGroupCollect then returns null and the batch ends without any login.
     */
    public static List<DriverEntry> loadDriverList() {
        List<DriverEntry> driverEntryList;
        if (DRIVER_CACHE.exists()) {
            try {
                driverEntryList = BsonUtils.readFormBsonFile(DRIVER_CACHE, new TypeReference<List<DriverEntry>>() {
                });
            } catch (IOException e) {
                LOGGER.error("Failed to read driver cache");
                driverEntryList = CollUtil.newArrayList();
            }
        } else {
            driverEntryList = getDriverAndBuildCache();
        }
        return driverEntryList;
    }

    /**
     * Loads the template index, takes the driver entry of every template, fills in missing types
     * and writes the list to the cache before returning it.
     */
    private static List<DriverEntry> getDriverAndBuildCache() {
        List<DriverEntry> driverEntryList = null;
        try {
            TemplateBsonDataLoader.getInstance().loadCacheIndexFile();
            List<TemplateDto> all = TemplateBsonDataLoader.getInstance().getAll();
            driverEntryList = all.stream().map(TemplateDto::getDriverEntry).collect(Collectors.toList());
            // The data is written to a temporary file first and only moved into place once the
            // save has completed, so later runs never read an empty or partial cache file.
            File tmpCache = new File(DRIVER_CACHE.getParentFile(), DRIVER_CACHE.getName() + ".tmp");
            if (!tmpCache.exists()) {
                Files.createFile(tmpCache.toPath());
            }
            //未设置类型且非restful/inc的驱动默认为CLI类型,再写入缓存文件
            for (DriverEntry driverEntry : driverEntryList) {
                // Example: an entry with no type named "abc-restful" keeps a null type, while one
                // named "abc" becomes CLI. This runs before the save, so the cache and the
                // returned list agree.
                if (driverEntry.getType() == null) {
                    if ((!driverEntry.getName().contains("restful")) && (!driverEntry.getName().contains("inc"))) {
                        driverEntry.setType(DriverTypeEnum.CLI.getValue());
                    }
                }
            }
            BsonUtils.saveToBsonFile(tmpCache, driverEntryList);
            // ATOMIC_MOVE replaces the cache in one step. If the file system cannot move
            // atomically, the exception lands in the catch below and the entries are still
            // returned, only without a cache.
            Files.move(tmpCache.toPath(), DRIVER_CACHE.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LOGGER.error("Failed to generate cache file", e);
            // A failure after the entries were built keeps them, so a write error still lets this
            // run log in. Only a null or empty list is replaced with a new empty one.
            if (CollUtil.isEmpty(driverEntryList)) {
                driverEntryList = CollUtil.newArrayList();
            }
        }
        return driverEntryList;
    }

    /**
     * 登录设备
     *
     * @param device 设备
     */
    private Runnable loginDevice(Device device, DriverGroupCollect driverGroupCollect) {
        // The early return on a shut-down pool still goes through finally, so updateDevice is then
        // called with a null DeviceInfo, just as it is after any failed login.
        return () -> {
            DeviceInfo deviceInfo = null;
            try {
                if (executor.isShutdown()) return;
                // Renames the pool thread so this login's log lines carry the device address. The
                // name is not restored, so the next task on that thread sets its own.
                Thread.currentThread().setName(device.getIp() + ":" + device.getPort());
                long stepStart = System.currentTimeMillis();
                deviceInfo = deviceLoginService.login(device, null, null, true,false, driverGroupCollect, executor);
                // A null result is turned into an exception, so a failed login is logged through
                // the same catch as other errors.
                if (null == deviceInfo) {
                    throw new BusinessException(DeviceNLSMessage.device_login_failed);
                }
                DeviceLoginService.printCostTime(stepStart, DeviceNLSMessage.device_login_finished);
                LOGGER.error("{}:{}, device login successful, template id:{}", device.getIp(), device.getPort(), device.getPluginId());
            } catch (Exception e) {
                LOGGER.error("{}:{},Device login failed", device.getIp(), device.getPort(), e);
            } finally {
                deviceService.updateDevice(deviceInfo, device);
            }
        };
    }


    /**
     * Records one outcome per device in ipSearchResultMap, set by how far the task got. It is
     * CANCEL if the pool was shut down, EXIST if the device is already known, and NOT_CONNECT if
     * the socket check fails. It is NOT_LOGIN if the login throws or returns null, and ADD if the
     * login returns a DeviceInfo. A device equal to one already in the map replaces its entry.
     */
    private Runnable ipSearchLogin(Device device, DriverGroupCollect driverGroupCollect) {
        return () -> {
            Thread.currentThread().setName(device.getIp() + ":" + device.getPort());
            DeviceSearchTask.SearchState searchState = DeviceSearchTask.SearchState.NOT_CONNECT;
            DeviceInfo deviceInfo = null;
            try {
                if (executor == null || executor.isShutdown()) {
                    searchState = DeviceSearchTask.SearchState.CANCEL;
                    return;
                }
                if (deviceService.deviceIsExist(device)) {
                    searchState = DeviceSearchTask.SearchState.EXIST;
                    return;
                }
                if (SystemPreferenceUtils.getAsBoolean("pctool.device.connect.socket.test", true)) {
                    // Returning here leaves the state at NOT_CONNECT. The check is skipped when
                    // the preference is set to false.
                    if (!DeviceLoginService.truSocketConnect(device,null)) return;
                }
                try {
                    // Set before the login, so a thrown exception or a null result leaves
                    // NOT_LOGIN.
                    searchState = DeviceSearchTask.SearchState.NOT_LOGIN;
                    deviceInfo = deviceLoginService.login(device, null, null, true, false, driverGroupCollect, executor);
                    if (deviceInfo != null) {
                        searchState = DeviceSearchTask.SearchState.ADD;
                    }
                } catch (Exception e) {
                    LOGGER.error("IP search login device failed, ip:{},port:{}", device.getIp(), device.getPort(), e);
                }
            } catch (Exception e) {
                LOGGER.error("Unknown exception occurred during IP search, ip:{},port:{}", device.getIp(), device.getPort(), e);
            } finally {
                // Runs on every path, including the early returns, so the map gets an entry for
                // each task that ran. setDeviceInfo receives null unless a login returned a
                // result.
                deviceService.setDeviceInfo(deviceInfo, device);
                ipSearchResultMap.put(device, searchState);
            }
        };
    }

    /**
     * monitorStart is taken when the monitor is scheduled, not at its first run. The time limit
     * applies only to BATCH_LOGIN and is 120 seconds times the number of rounds the pool needs.
     * For example, 10 devices on 4 threads give ceil(10/4) = 3 rounds and a 360-second limit. On
     * timeout the finish listener is told, as on normal completion, and both pools are shut down.
     */
    private Runnable openMonitor() {
        long monitorStart = System.currentTimeMillis();
        return () -> {
            // Everything is caught because an exception escaping a scheduleAtFixedRate task would
            // suppress all later runs, leaving the batch without an end.
            try {
                // The progress event is sent only while the pool is still running. With 3 of 4
                // tasks done, the event reads "3/4" with progress 75.
                long completedTaskCount = executor.getCompletedTaskCount();
                long taskCount = executor.getTaskCount();
                if (null != progressEventEventListener && !executor.isShutdown()) {
                    progressEventEventListener.handle(new ProgressEvent(completedTaskCount + "/" + taskCount, Math.round(completedTaskCount * 100f / taskCount), completedTaskCount, taskCount));

                }
                dealByCount(completedTaskCount, taskCount);
                if (executor != null && mode.equals(BATCH_LOGIN)) {
                    if (((System.currentTimeMillis() - monitorStart) / 1000.0) > (120 * Math.ceil((deviceList.size() * 1.0) / executor.getCorePoolSize()))) {
                        LOGGER.info("The connectivity test has exceeded the maximum duration, and is forced to end.");
                        if (null != finishListener && !executor.isShutdown()) {
                            finishListener.handle(deviceList.size() == 1 ? deviceList.get(0).getStateRemark() : "");
                        }
                        finishTask();
                        if (monitor != null) {
                            monitor.shutdown();
                            monitor = null;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Batch connectivity test monitor exception", e);
            }

        };
    }

    /**
     * Called from each monitor run and from start when no drivers load, and does nothing until the
     * two counts match. A batch-login finish sends the single device's state remark, or an empty
     * string for several devices. It does so only if the pool is not yet shut down, so a batch
     * already ended by the timeout is not reported twice. An IP-search finish always sends the
     * result map.
     */
    private void dealByCount(long completedTaskCount, long taskCount) {
        if (completedTaskCount == taskCount) {
            LOGGER.info("================connect test success==================");
            if (null != finishListener) {
                // 对于登录设备和IP搜索设备两个不一样的任务，分别实现不同的事件处理逻辑
                switch (mode) {
                    case BATCH_LOGIN:
                        if (!executor.isShutdown()) {
                            finishListener.handle(deviceList.size() == 1 ? deviceList.get(0).getStateRemark() : "");
                        }
                        break;
                    case IP_SEARCH_LOGIN:
                        finishListener.handle(ipSearchResultMap);
                        break;
                    default:
                        break;
                }
            }
            finishTask();
            // Shutting the monitor down also stops its periodic runs. Setting the field to null
            // makes later calls skip this step.
            if (monitor != null) {
                monitor.shutdown();
                monitor = null;
            }
        }
    }

    /**
     * shutdown lets tasks still in the queue run, but each returns at its own shut-down check.
     * loginDevice tasks then update the device with null, and IP-search tasks record CANCEL.
     * Calling this again only logs again.
     */
    public void finishTask() {
        if (executor != null) {
            LOGGER.info("End batch task, mode:{}", mode);
            LOGGER.info("End batch tasks, time consuming:{}", System.currentTimeMillis() - start);
            executor.shutdown();
        }
    }


    public String getMode() {
        return mode;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public EventListener<Object> getFinishListener() {
        return finishListener;
    }
}
