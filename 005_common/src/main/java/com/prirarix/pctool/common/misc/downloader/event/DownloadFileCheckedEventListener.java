/*
 * A callback interface that receives a DownloadFileCheckedEvent through its single handle method.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventListener;

public interface DownloadFileCheckedEventListener extends EventListener{

	public abstract void handle(DownloadFileCheckedEvent event);
}
