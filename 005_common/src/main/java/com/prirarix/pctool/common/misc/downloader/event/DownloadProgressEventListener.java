/*
 * A callback interface that receives a DownloadProgressEvent through its single handle method.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventListener;

public interface DownloadProgressEventListener extends EventListener{

    public abstract void handle(DownloadProgressEvent event);
}
