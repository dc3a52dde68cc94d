/*
 * Carries the totals of one batch connection test; ConnectTestManager posts it once its listener
 * decides the round is over.
 */
package com.prirarix.pctool.plugins.device.service.event;

/**
 * 批量连接测试完成后事件
 *
 */
public class AllTestsFinishedEvent {
  /**
   * 总数
   */
  private int total;
  
  /**
   * 在线数
   */
  private int onlineCount;
  
  /**
   * 离线数
   */
  private int offlineCount;

  /**
   * Total counts every finished report, so online plus offline can be less than total when a
   * device ended in some other state.
   */
  public AllTestsFinishedEvent(int total, int onlineCount, int offlineCount) {
    this.total = total;
    this.onlineCount = onlineCount;
    this.offlineCount = offlineCount;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void setOnlineCount(int onlineCount) {
    this.onlineCount = onlineCount;
  }

  public void setOfflineCount(int offlineCount) {
    this.offlineCount = offlineCount;
  }

  public int getTotal() {
    return total;
  }

  public int getOnlineCount() {
    return onlineCount;
  }

  public int getOfflineCount() {
    return offlineCount;
  }
  
}
