/*
 * An event that carries a source plus one flag, telling whether a checked download file was found
 * integral. The setter can still change the flag after the event is built.
 */
package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventObject;

public class DownloadFileCheckedEvent extends  EventObject{

	private static final long serialVersionUID = 9198653222244L;
	
	private boolean isIntegral=false;

	public DownloadFileCheckedEvent(Object source,boolean isIntegral) {
		super(source);
		this.isIntegral=isIntegral;
	}

	public boolean isIntegral() {
		return isIntegral;
	}

	public void setIntegral(boolean isIntegral) {
		this.isIntegral = isIntegral;
	}
}
