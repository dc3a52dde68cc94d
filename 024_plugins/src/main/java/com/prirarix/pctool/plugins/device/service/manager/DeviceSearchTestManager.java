/*
 * Holds device search tasks and runs them on a pool sized at five threads per available processor;
 * tasks are added first, then start submits them all, and shutdownNow stops the pool and raises
 * the cancel flag.
 */
package com.prirarix.pctool.plugins.device.service.manager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.plugins.device.service.task.DeviceSearchTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备搜索管理类
 *
 */
public class DeviceSearchTestManager {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTestManager.class);
  
  /**
   * 完成数量
   */
  private final int count = 0;
  /**
   * 取消
   */
  private boolean cancel = false;
  
  private final ExecutorService threadPool; 

  /**
   * 搜索后发起的连接测试列表
   */
  private final List<DeviceSearchTask> deviceSearchTests = new ArrayList<>();

  /**
   * The scheduled executor is only used through plain execute, so tasks run at once with no delay.
   */
  public DeviceSearchTestManager() {
    threadPool = new ScheduledThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors() * 5,
        new ThreadFactoryBuilder().setNameFormat("device-search-pool-%d").build());
  }
  
  /**
   * 下发任务
   */
  public void start() {
    // An exception from execute, for example a rejection after shutdownNow, is logged and stops
    // submission of the remaining tasks.
    try {
      for (DeviceSearchTask deviceSearchTest : deviceSearchTests) {
        threadPool.execute(deviceSearchTest);
      }
    } catch (final Exception exp) {
      LOGGER.error("thread start error", exp);
    }
  }

  /**
   * 取消任务
   */
  public void shutdownNow() {
    threadPool.shutdownNow();
    cancel = true;
  }

  /**
   * count is final and zero, so this always returns 0.
   */
  public int getCompleteCount() {
    return count;
  }
  
  public int getTotalTestCount() {
    return deviceSearchTests.size();
  }
  
  public void addConnectionTest(DeviceSearchTask deviceSearchTest) {
    this.deviceSearchTests.add(deviceSearchTest);
  }

  public boolean isCancel() {
    return cancel;
  }

}
