/*
 * Wraps one tested item of type T; ConnectTestManager's listener reads it as a Device to update
 * its tallies.
 */
package com.prirarix.pctool.plugins.device.service.event;

/**
 * 单个连接测试完成后事件
 *
 * @param <T>
 */
public class SingleTestFinishedEvent<T> {

  private T device;

  public SingleTestFinishedEvent(T device) {
    this.device = device;
  }

  public void setDevice(T device) {
    this.device = device;
  }

  public T getDevice() {
    return device;
  }

}
