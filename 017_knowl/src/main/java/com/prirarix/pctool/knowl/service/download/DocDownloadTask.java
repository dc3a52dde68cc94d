/*
 * Downloads one document whose real address is looked up first. run asks DownloadUrlUtils for a
 * JSON reply using the source, file id and user. If the reply's code is "ok", it stores the data
 * field as the URL and hands off to the base DownloadTask's run. A failed lookup or any other code
 * posts an unsuccessful SingleDownloadFinishedEvent instead of downloading.
 */
package com.prirarix.pctool.knowl.service.download;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.util.DownloadUrlUtils;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.knowl.service.download.event.SingleDownloadFinishedEvent;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocDownloadTask  extends DownloadTask {

    private Logger LOGGER = LoggerFactory.getLogger(DocDownloadTask.class) ;

    private String source;

    private String fileId;

    //下载用到的user
    private User user;

    public DocDownloadTask(String source, String fileId, File file, User user) {
        this.source = source;
        this.fileId = fileId;
        this.user = user;
        // The target file is kept by the base class, and listeners read it back through getFile.
        super.setFile(file);
    }

    @Override
    public void run() {
        String urlStr = "";
        try {
            urlStr = DownloadUrlUtils.getDocUrl(source, fileId, user);
        }catch (Exception e){
            LOGGER.error("获取下载链接失败：",e);
            EventBusUtils.getEventBus().post(new SingleDownloadFinishedEvent(false));
            return ;
        }

        String url = "";
        Gson gson = new Gson();
        // The reply must be JSON with a code field. If the field is missing, get returns null and
        // getAsString throws, and that exception is not caught here.
        JsonObject urlObj = gson.fromJson(urlStr, JsonObject.class);
        String code = urlObj.get("code").getAsString();
        if ("ok".equals(code)) {
            url = urlObj.get("data").getAsString();
            // The URL and task type must be set before super.run, which performs the transfer with
            // them.
            super.setUrl(url);
            super.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
            //下载
            super.run();
        } else {
            EventBusUtils.getEventBus().post(new SingleDownloadFinishedEvent(false));
        }
    }

}
