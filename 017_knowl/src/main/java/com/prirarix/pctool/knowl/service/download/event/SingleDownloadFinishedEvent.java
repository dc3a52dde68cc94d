/*
 * Event marking that a single file download has finished, carrying the boolean suc fixed at
 * construction.
 */
package com.prirarix.pctool.knowl.service.download.event;

/***
 * 单个文件完成事件
 *
 */

public class SingleDownloadFinishedEvent {

    private boolean suc;

    public SingleDownloadFinishedEvent(boolean suc) {

        this.suc = suc;
    }

    public boolean getSuc() {

        return suc;
    }

}
