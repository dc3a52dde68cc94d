/*
 * Runs a batch of connection test tasks on a fixed-size pool and tallies their results from the
 * event bus. Tasks are queued with addConnectionTest and dispatched by start; each finished test
 * is expected to post a SingleTestFinishedEvent, which the listener counts as online or offline.
 * When the count reaches the number of queued tasks, or the pool has been shut down, the listener
 * posts an AllTestsFinishedEvent with the totals. shutdown removes the listener before forcing the
 * pool down, and waitCanceled can follow it to wait for running tasks.
 */
package com.prirarix.pctool.plugins.device.service.manager;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.service.event.AllTestsFinishedEvent;
import com.prirarix.pctool.plugins.device.service.event.SingleTestFinishedEvent;
import com.prirarix.pctool.plugins.device.service.task.ConnectTestTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量连接测试管理类
 *
 */
public class ConnectTestManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectTestManager.class);
  private static final String EVENT_ID = "com.prirarix.pctool.basic.batchConnectTestfinishHandle";
  public ExecutorService threadPool;
  protected List<ConnectTestTask<?, ?>> connectionTests = new ArrayList<>();
  protected AtomicInteger count = new AtomicInteger(0);
  protected AtomicInteger offlineCount = new AtomicInteger(0);
  protected AtomicInteger onlineCount = new AtomicInteger(0);
  protected Object batchConnectTestfinishHandle;
  
  /**
   * initData must run before addListener because it nulls batchConnectTestfinishHandle; the
   * reverse order would register a handler and then lose the reference that shutdown needs to
   * unregister it.
   */
  public ConnectTestManager() {
    createThreadPool();
    initData();
    addListener();
  }
  // 注册监听
  protected void addListener() {
    batchConnectTestfinishHandle = new Object() {
      // The handler is synchronized and sleeps while holding the lock, so reports are handled one
      // at a time and each non-final report delays the next by the configured period. Example:
      // with three queued tests the first two reports sleep, and the third, with count 3, posts
      // the totals.
      @Subscribe
      public synchronized void handleTaskPackageEndEvent(SingleTestFinishedEvent<Device> event) {
        count.incrementAndGet();
        if (event.getDevice().getLastState().equals(DeviceState.OFFLINE)) {
          offlineCount.incrementAndGet();
        } else if (event.getDevice().getLastState().equals(DeviceState.ONLINE)) {
          onlineCount.incrementAndGet();
        }
        String state = event.getDevice().getLastState().name();
        LOGGER.info("single device{} test completed， status：{}", event.getDevice().getIp(), state);
        // 如果线程池没有关，并且不是一轮的最后一次向设备发起连接测试，则继续等待系统设定的时间
        if (!threadPool.isShutdown() && connectionTests.size() > count.get()) {
          try {
            TimeUnit.SECONDS.sleep(SystemPreferenceUtils.getTestConcurrentPeriod());
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          return;
        }
        EventBusUtils.post(
            new AllTestsFinishedEvent(count.get(), onlineCount.get(), offlineCount.get()));
      }
    };
    // 注册监听
    EventBusUtils.register(EVENT_ID, batchConnectTestfinishHandle);
  }

  private void initData() {
    count.set(0);
    offlineCount.set(0);
    onlineCount.set(0);
    connectionTests.clear();
    batchConnectTestfinishHandle = null;
  }

  /**
   * Core and maximum size are equal and the queue is unbounded, so at most getTestConcurrentCount
   * tests run at once and the rest wait in submission order.
   */
  private void createThreadPool() {
    // 线程数配置
    int concurrentNumbers = SystemPreferenceUtils.getTestConcurrentCount();
    // 创建线程池
    threadPool = new ThreadPoolExecutor(concurrentNumbers, concurrentNumbers, 0L,
        TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new ThreadFactoryBuilder()
            .setNameFormat("connect-test-pool-%d").build());
  }

  public void addConnectionTest(ConnectTestTask<?, ?> connectionTest) {
    connectionTests.add(connectionTest);
  }

  /**
   * 下发任务
   */
  public void start() {
    // Tasks added after start are never submitted.
    for (ConnectTestTask<?, ?> connectionTest : connectionTests) {
      threadPool.execute(connectionTest);
    }
  }

  /**
   * 取消任务
   */
  public void cancel() {
    shutdown();
  }


  /**
   * 取消任务
   */
  public void shutdown() {
    // 卸载监听
    EventBusUtils.unregister(EVENT_ID, batchConnectTestfinishHandle);
    // 立即强制结束连接测试任务
    threadPool.shutdownNow();
    PluginLoaderUtils.cleanup();
  }

  /**
   * 等待连接测试线程池的任务处理完成，最多等待10秒
   */
  public void waitCanceled() {
    try {
      threadPool.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOGGER.error("", e);
      Thread.currentThread().interrupt();
    }
  }

}
