/*
 * Runs at most one batch login test over chosen devices and reports progress and the final result
 * to a browser view as custom events. The executor field is the shared state: non-null means a
 * test is running, and every method that reads or writes it is synchronized on this instance, so
 * starting, cancelling and both callbacks never run at the same time. Either a cancel or the
 * finish callback clears the field, which lets a new test start.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.misc.DeviceBatchLoginExecutor;
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.device.util.DeviceUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class DeviceConnectTestService {

  /**
   * Null when idle, otherwise the running executor; the progress handler also reads its thread
   * pool size.
   */
  private DeviceBatchLoginExecutor executor = null;

  @Inject
  private DeviceDao deviceDao;

  @Inject
  private DeviceService deviceService;

  @Inject
  private DeviceLoginService deviceLoginService;

  public synchronized boolean hasConnectionTask() {
    return executor != null;
  }

  /**
   * A second request while a test runs fails with a business exception instead of waiting. Ids
   * with no stored device are simply absent from the query result, so later steps only see the
   * devices found.
   */
  public synchronized void batchConnectionTest(long browserId, List<String> ids) {
    if (executor != null) {
      throw new BusinessException(BatchConfigNLSMessage.batch_config_pending_test_tasks);
    }
    List<Device> deviceList = deviceDao.createLambdaQuery()
      .andIn(BaseEntity::getId, ids).select();
    // Both callbacks capture browserId so events go back to the requesting view, and the finish
    // callback also captures deviceList, whose last states it reads when the run ends.
    executor = DeviceBatchLoginExecutor.getInstance(deviceList, deviceLoginService, deviceService,
      (v) -> handleBatchLoginProgressChange(browserId, (ProgressEvent) v),
      (msg) -> handleBatchLoginFinish(browserId, deviceList));
    executor.start("batchLogin");
  }

  public synchronized void cancelBatchConnectionTest() {
    if (executor != null) {
      executor.finishTask();
      executor = null;
    }
  }

  /**
   * A progress callback that arrives after a cancel finds executor null and is dropped.
   */
  protected synchronized void handleBatchLoginProgressChange(long browserId, ProgressEvent progressEvent) {
    if (executor == null) {
      return;
    }
    Map<String, Object> map = new HashMap<>();
    map.put("percent", progressEvent.getProgress());
    // Total and current are narrowed to int and combined with the pool size to estimate the
    // remaining time.
    map.put("time", DeviceUtils.getEstimatedTime((int) progressEvent.getTotal(),
        (int) progressEvent.getCurrent(), executor.getExecutor().getPoolSize(),
        20000.0));
    CustomEvent event = new CustomEvent("batch-config", "statusRefreshProcess", map);
    JfxCefUtils.dispatchEvent(browserId, event);
  }

  protected synchronized void handleBatchLoginFinish(long browserId, List<Device> devices) {
    // A null last state also counts as not online; for example, 5 devices with 1 offline gives
    // count 1 and the some-offline message, while only count 0 picks the all-online one.
    long count = devices.stream()
      .filter(device -> !Objects.equals(device.getLastState(), DeviceState.ONLINE)).count();
    Map<String, Object> map = new HashMap<>();
    map.put("batch", true);
    map.put("finish", true);
    map.put("percent", 100);
    map.put("msg", count == 0 ? BatchConfigNLSMessage.batch_config_all_devices_online : BatchConfigNLSMessage.batch_config_some_devices_offline);
    CustomEvent event = new CustomEvent("batch-config", "statusRefreshProcess", map);
    JfxCefUtils.dispatchEvent(browserId, event);
    List<String> deviceIds = devices.stream().map(BaseEntity::getId).collect(Collectors.toList());
    notifyDeviceRefresh(browserId, deviceIds);
    // Cleared only after the events are sent, so hasConnectionTask stays true until the view has
    // been told.
    executor = null;
  }

  private void notifyDeviceRefresh(long browserId, List<String> deviceIds) {
    // Nothing is sent when the query found no device.
    if (CollUtil.isEmpty(deviceIds)) {
      return;
    }
    JfxCefUtils.dispatchEvent(browserId, new CustomEvent("batch-config", "refreshDeviceList"));
    JfxCefUtils.dispatchEvent(new CustomEvent("device", "dataRefresh",
      Collections.singletonMap("type", "deviceData")));
  }
}
