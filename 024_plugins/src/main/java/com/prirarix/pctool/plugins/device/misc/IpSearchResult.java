/*
 * Plain holder for six independent int counters, each starting at zero, with a getter and setter
 * per field and no other logic. Nothing here keeps count in step with the other five, so callers
 * that fill it set each value themselves.
 */
package com.prirarix.pctool.plugins.device.misc;

public class IpSearchResult {
    private int count = 0;
    private int existCount = 0;
    private int addCount = 0;
    private int notConnectCount = 0;
    private int notLoginCount = 0;
    private int cancel = 0;

    public IpSearchResult() {
    }

    public int getCount() {
        return this.count;
    }

    public int getExistCount() {
        return this.existCount;
    }

    public int getAddCount() {
        return this.addCount;
    }

    public int getNotConnectCount() {
        return this.notConnectCount;
    }

    public int getNotLoginCount() {
        return this.notLoginCount;
    }

    public int getCancel() {
        return this.cancel;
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

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }
}
