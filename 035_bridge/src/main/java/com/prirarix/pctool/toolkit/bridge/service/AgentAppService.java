/*
 * Launches the agent program, downloading its installer first when the fixed executable is
 * missing. When the exe exists, start runs it through cmd start. Otherwise, on a worker thread, it
 * fetches an XML update descriptor, derives the installer name from its version and runs a JavaFX
 * Task that downloads from the descriptor's location while a progress dialog is shown. It waits
 * for that task and then starts the installer. agentSetupFile is written by downloadAgent and read
 * by start after the future completes. The public downloadAgent does the same non-silently, ending
 * with a prompt to open the file location.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskState;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.bridge.dto.GupDto;
import com.prirarix.pctool.toolkit.bridge.util.BridgeProperties;

import java.io.File;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class AgentAppService {

   private static final Logger LOGGER = LoggerFactory.getLogger(AgentAppService.class);

   /**
    * The existence of this fixed path alone decides between launching directly and downloading.
    */
   private static final File AGENT_EXE_FILE = new File("C:\\Ruijie\\bridge\\小锐云桥.exe");
   @Inject
   @LocalInstance
   private FXMLLoader loader;
   /**
    * Set on every downloadAgent call to the versioned installer path of the most recent download.
    */
   private File agentSetupFile;

   public void start(StackPane parent) {
      if (AGENT_EXE_FILE.exists()) {
         try {
            Runtime.getRuntime().exec(new StringBuilder("cmd /k start ").append(AGENT_EXE_FILE.getAbsolutePath()).toString());
         } catch (Exception e) {
            LOGGER.error("", e);
            new Dialog(parent).error("小锐云桥打开失败！");
         }
      } else {
         // Waiting on the download future blocks, so this branch runs on a ThreadUtils worker
         // rather than on the caller's thread.
         ThreadUtils.run(() -> {
            File saveDir = new File("workspace/public/download/software");
            Future<?> future = downloadAgent(parent, saveDir, true);
            try {
               future.get();
               // The task reports failure and cancellation through dialogs rather than through the
               // future, so the presence of the file is the check that an installer was actually
               // produced.
               if (!agentSetupFile.exists()) {
                  return;
               }
               Runtime.getRuntime().exec(new StringBuilder("cmd /k start ").append(agentSetupFile).toString());
            } catch (Exception e1) {
               LOGGER.error("", e1);
               new Dialog(parent).error("小锐云桥打开失败！");
            }
         });
      }
   }

   public Future<?> downloadAgent(StackPane parent, File saveDir) {
      return downloadAgent(parent, saveDir, false);
   }

   /**
    * Returns null when the descriptor cannot be fetched or parsed, otherwise the future of the
    * download task. For example, version 2.1 with the default save directory gives a file under
    * workspace/public/download/software whose name ends in _v2.1.exe.
    */
   private Future<?> downloadAgent(StackPane parent, File saveDir, boolean silent) {
      GupDto gupDto;
      try {
         String xmlStr = HttpClientUtils.get(BridgeProperties.AGENT_UPDATE_URL);
         gupDto = GupDto.fromXml(xmlStr);
      } catch (Exception e) {
         LOGGER.error("", e);
         return null;
      }
      agentSetupFile = new File(saveDir + "/小锐云桥_v" + gupDto.getVersion() + ".exe");
      Task<Void> task = createTask(gupDto, agentSetupFile, parent, silent);
      // The progress dialog is built on the FX thread and bound to the task, while the task itself
      // runs on a ThreadUtils worker.
      Platform.runLater(() -> new Dialog(parent).progress("下载进度", loader, task));
      return ThreadUtils.run(task);
   }

   private Task<Void> createTask(GupDto gupDto, File agentSetup, StackPane parent, boolean silent) {
      return new Task<Void>() {

         // Records a terminal download failure so that succeeded skips its completion handling;
         // call still returns normally, so Task itself ends in the succeeded path.
         boolean isFail;

         @Override
         protected Void call() throws Exception {
            updateProgress(0, 100);
            DownloadTask downloadTask = new DownloadTask(gupDto.getLocation(), agentSetup);
            downloadTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
            downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {
               @Override
               public void handle(DownloadProgressEvent event) {
                  // Progress events are forwarded through runLater and scaled against 100, so each
                  // event's progress is treated as a percentage.
                  Platform.runLater(() -> updateProgress(event.getProgress(), 100));
               }
            });
            downloadTask.run();
            DownloadTaskState state = downloadTask.getState();
            // ABORTED, FILENOTFOUND and NOTNETWORK count as failure and CANCELLED as cancellation;
            // any other final state returns normally and leads to succeeded.
            if (state.equals(DownloadTaskState.ABORTED) || state.equals(DownloadTaskState.FILENOTFOUND)
                  || state.equals(DownloadTaskState.NOTNETWORK)) {
               failed();
            } else if (downloadTask.getState().equals(DownloadTaskState.CANCELLED)) {
               cancelled();
            }
            return null;
         }

         @Override
         protected void succeeded() {
            // Skips the completion prompt when a failure or cancellation was already handled
            // inside call.
            if (isCancelled() || isFail) {
               return;
            }
            super.succeeded();
            // In silent mode start launches the installer itself, so no prompt is shown.
            if (silent) {
               return;
            }
            new Dialog(parent).confirmWithCallback("提示", "代理端下载完成", "打开文件位置", alert -> {
               RuntimeUtils.openDirAndSelect(agentSetup);
               alert.close();
            });
         }

         @Override
         protected void cancelled() {
            super.cancelled();
            // Shown as the task message in the bound progress dialog.
            updateMessage("取消中...");
         }

         @Override
         protected void failed() {
            super.failed();
            isFail = true;
            new Dialog(parent).info("下载失败");
         }

      };
   }
}
