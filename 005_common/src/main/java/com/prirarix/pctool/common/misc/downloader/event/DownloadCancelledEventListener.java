/*
 * A callback interface that receives a DownloadCancelledEvent through its single handle method.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventListener;

public interface DownloadCancelledEventListener extends EventListener{

	public abstract void handle(DownloadCancelledEvent event);
}
