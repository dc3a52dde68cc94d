package com.prirarix.pctool.basic.service.connection.event;

/**
 * 一批连通性测试全部完成：总数、在线数、离线数
 */
public class AllTestsFinishedEvent {

    private final int total;

    private final int onlineCount;

    private final int offlineCount;

    public AllTestsFinishedEvent(int total, int onlineCount, int offlineCount) {
        this.total = total;
        this.onlineCount = onlineCount;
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
