/*
 * Resolves a download link for one cloud file, then hands the transfer to the parent DownloadTask.
 * run marks the task DOWNLOADING and asks DownloadUrlUtils for a JSON reply for the source, file
 * id and user. It takes the data field as the URL only when the code field equals "ok". It then
 * sets the normal download type and runs the inherited download. A failed lookup sets NOTNETWORK
 * and a non-ok code sets ABORTED; each fires the file exception event and stops.
 */
package com.prirarix.pctool.basic.service.downloader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.util.DownloadUrlUtils;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskState;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudDownloadTask extends DownloadTask {

	private Logger LOGGER = LoggerFactory.getLogger(CloudDownloadTask.class);
	private String source;
	// 下载文件ID
	private String fileId;
	private User user;

	public CloudDownloadTask(String source, String fileId, File file, User user) {
		super();
		this.source = source;
		this.fileId = fileId;
		this.user = user;
		super.setFile(file);
	}

	@Override
	public void run() {
		super.setState(DownloadTaskState.DOWNLOADING);
		// 获取下载链接
		String urlStr = "";
		try {
			urlStr = DownloadUrlUtils.getDocUrl(source, fileId, user);
		} catch (Exception e) {
			// A lookup that throws after cancellation is reported as a cancellation, not as a
			// network failure.
			if (this.isCanceled()) {
				fireCancelledEvent();
				return;
			}
			LOGGER.error("获取下载链接失败：", e);
			setState(DownloadTaskState.NOTNETWORK);
			fileExceptionEvent(this);
			return;
		}
		// 转化成URL
		String url = "";
		Gson gson = new Gson();
		JsonObject urlObj = gson.fromJson(urlStr, JsonObject.class);
		String code = urlObj.get("code").getAsString();
		// For example, a reply whose code is "error" never reaches super.run, so no file transfer
		// starts.
		if ("ok".equals(code)) {
			url = urlObj.get("data").getAsString();
		} else {
			setState(DownloadTaskState.ABORTED);
			fileExceptionEvent(this);
			return;
		}
		// 开始下载
		super.setUrl(url);
		super.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
		super.run();
	}

}
