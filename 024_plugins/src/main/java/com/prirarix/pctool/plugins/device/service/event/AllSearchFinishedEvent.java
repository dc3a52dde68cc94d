/*
 * Carries the tallies of one batch device search and turns them into a localized summary; every
 * counter starts at zero and is filled through its setter before getSearchResult is read.
 */
package com.prirarix.pctool.plugins.device.service.event;

import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.text.MessageFormat;

/**
 * 批量搜索后事件
 */
public class AllSearchFinishedEvent {
  
  /**
   * 设备总数
   */
  private int count = 0;

  /**
   * 已存在设备数
   */
  private int existCount = 0;

  /**
   * 新增设备数
   */
  private int addCount = 0;

  /**
   * 未连接数
   */
  private int notConnectCount = 0;

  /**
   * 未登陆数
   */
  private int notLoginCount = 0;

  public AllSearchFinishedEvent() {
    count = 0;
    existCount = 0;
    addCount = 0;
    notConnectCount = 0;
    notLoginCount = 0;
  }

  /**
   * Fills the localized pattern with addCount, existCount, notConnectCount and notLoginCount in
   * that positional order, so reordering the arguments changes which number lands in which
   * placeholder; count is not part of the text.
   */
  public String getSearchResult() {
    return MessageFormat.format(DeviceNLSMessage.device_search_result, addCount, existCount,
        notConnectCount, notLoginCount);
  }

  public int getCount() {
    return count;
  }

  public int getExistCount() {
    return existCount;
  }

  public int getAddCount() {
    return addCount;
  }

  public int getNotConnectCount() {
    return notConnectCount;
  }

  public int getNotLoginCount() {
    return notLoginCount;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setExistCount(int existCount) {
    this.existCount = existCount;
  }

  public void setAddCount(int addCount) {
    this.addCount = addCount;
  }

  public void setNotConnectCount(int notConnectCount) {
    this.notConnectCount = notConnectCount;
  }

  public void setNotLoginCount(int notLoginCount) {
    this.notLoginCount = notLoginCount;
  }

}
