/*
 * Reports how one device search ended, as a SearchState with an optional message and device.
 */
package com.prirarix.pctool.plugins.device.service.event;

import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.service.task.DeviceSearchTask;

/**
 * 单个设备搜索完成后事件
 *
 */
public class SingleDeviceSearchTestFinisherEvent {

  /**
   * SearchState
   */
  private DeviceSearchTask.SearchState searchState;
  
  /**
   * 设备实例
   */
  private Device device;

  private String message;

  /**
   * Leaves message and device null; only the three-argument constructor sets device and no setter
   * exists for it, so readers must handle a null device.
   */
  public SingleDeviceSearchTestFinisherEvent(DeviceSearchTask.SearchState searchState) {
    this.searchState = searchState;
  }

  public SingleDeviceSearchTestFinisherEvent(String message, DeviceSearchTask.SearchState searchState) {
    this.message = message;
    this.searchState = searchState;
  }

  /**
   * The sole way to attach the found device to the event.
   */
  public SingleDeviceSearchTestFinisherEvent(String message, DeviceSearchTask.SearchState searchState, Device device) {
    this.message = message;
    this.searchState = searchState;
    this.device = device;
  }

  public DeviceSearchTask.SearchState getSearchState() {
    return searchState;
  }
  
  public Device getDevice() {
    return device;
  }

  public String getMessage() {
    return message;
  }

  public void setSearchState(DeviceSearchTask.SearchState searchState) {
    this.searchState = searchState;
  }

  public void setMessage(String message) {
    this.message = message;
  }

}
