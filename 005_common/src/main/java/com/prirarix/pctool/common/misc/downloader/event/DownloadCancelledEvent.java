/*
 * An event that carries only its source and is sent to listeners when a download is cancelled.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventObject;

public class DownloadCancelledEvent extends EventObject{

	private static final long serialVersionUID = 13998122228L;

	public DownloadCancelledEvent(Object source) {
		super(source);
	}
}
