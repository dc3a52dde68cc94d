/*
 * A Runnable that hands one device to a supplied consumer, so the consumer runs on whatever thread
 * runs the task; the file also declares the possible outcomes of a device search.
 */
package com.prirarix.pctool.plugins.device.service.task;

import com.prirarix.pctool.plugins.device.entity.Device;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 搜索设备任务.
 *
 */
public class DeviceSearchTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTask.class);

    private final Device device;
    private final Consumer<Device> consumer;

    public DeviceSearchTask(Device device, Consumer<Device> consumer) {
        this.device = device;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        // Any exception from the consumer propagates to the thread running the task.
        consumer.accept(device);
    }

    public enum SearchState {
        /**
         * 添加成功.
         */
        ADD,
        /**
         * 设备已存在.
         */
        EXIST,
        /**
         * 连接失败.
         */
        NOT_CONNECT,
        /**
         * 登陆失败.
         */
        NOT_LOGIN,
        /**
         * 取消.
         */
        CANCEL,
    }
}
