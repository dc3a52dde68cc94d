/*
 * A callback interface that receives a DownloadExceptionEvent through its single handle method.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventListener;

public interface DownloadExceptionEventListener extends EventListener{

    public abstract void handle(DownloadExceptionEvent event);
}
