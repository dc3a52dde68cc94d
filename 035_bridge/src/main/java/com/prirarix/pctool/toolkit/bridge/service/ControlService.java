/*
 * Records a line of text both in a local log file and on the agent side. sendDataToAgent works on
 * a worker thread: it prefixes the text with a formatted date and appends it to logFile in UTF-8.
 * It then fills the connection's CliUploadInput template with that line and the tunnel ID, and
 * uploads it through the connection's monitor client.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.util.lang.DateUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ControlService {

   private static final Logger LOGGER = LoggerFactory.getLogger(ControlService.class);

   public void sendDataToAgent(String text, ConnectBean connectBean,
         File logFile) {
      ThreadUtils.run(() -> {
         String logText = DateUtils.getFormatDate() + "：" + text + System.lineSeparator();
         // The file append comes first; if any step throws an IOException, the remaining steps are
         // skipped and the error is only logged.
         try {
            FileUtils.writeStringToFile(logFile, logText, "utf-8", true);
            CliUploadInput cliUploadInputTemplate = connectBean.getCliUploadInputTemplate();
            cliUploadInputTemplate.setData(logText);
            cliUploadInputTemplate.setTunnelId(connectBean.getApplyTunnelOutput().getTunnelId());
            connectBean.getMonitorClient().cliUpload(cliUploadInputTemplate);
         } catch (IOException e) {
            LOGGER.error("", e);
         }
      });
   }
}
