/*
 * Exports subnet split data to a file and reports the outcome as a string. The export runs as a
 * GenerateFileTask on a worker thread, but the caller blocks until it ends. On success the file is
 * selected in its folder. On failure a localized message is returned.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.ipv6.i18n.Ipv6NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv6.task.GenerateFileTask;

import java.io.File;
import java.util.concurrent.Future;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPv6相关工具 Service
 */
@Singleton
@Creatable
public class Ipv6Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(Ipv6Service.class);

    /**
     * 下载子网的子网拆分数据
     */
    public String downSubnetData(File file, String ipv6Val, String subnetPrefix) {
        // An empty result means success; only the failure branch sets text here.
        String res = "";
        Future<String> submit = ThreadUtils.submit(new GenerateFileTask(file, ipv6Val, subnetPrefix));
        try {
            // Blocks the calling thread until the task finishes; a task exception arrives here
            // wrapped by the Future.
            submit.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; res stays empty, so the finally block still opens the
            // folder.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error(Ipv6NLSMessage.ipv6_subnet_data_download_failed, e);
            // Every task failure is reported to the caller with this one message.
            res = Ipv6NLSMessage.ipv6_download_failed_folder_occupied;
        } finally {
            if (CharSequenceUtil.isBlank(res)) {
                RuntimeUtils.openDirAndSelect(file);
            }
        }
        return res;
    }

}
