package com.prirarix.pctool.framework.util.http;

/**
 * Returning false aborts the transfer in progress.
 */
public interface ProgressCallback {
    /**
     * 进度回调，val数值为0至100 之间的整数百分比
     * @param val 进度值
     * @return 返回false时取消传输
     */
    boolean progress(float val);
}
