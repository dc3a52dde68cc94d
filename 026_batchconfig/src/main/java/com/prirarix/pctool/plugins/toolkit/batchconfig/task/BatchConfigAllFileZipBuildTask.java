/*
 * Builds one zip archive from the command, log and configuration files of several batch
 * configuration task bundles, as a JavaFX background task. call loads the bundles, asks
 * BatchConfigService to export each bundle's files, then copies the top-level files of the
 * bundle's workspace folders into entries under its sanitized task name. A failing bundle is
 * logged and counted while the loop goes on, and succeeded reads that count to choose between a
 * failure message and the finish callback. Cancellation is checked before each bundle.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchConfigAllFileZipBuildTask extends Task<Void> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigAllFileZipBuildTask.class);

  /**
   * Ids in the order their entries are written; each is looked up in the map of loaded bundles.
   */
  private final List<String> bundleIds;
  private final File outputFile;
  private int total = 0;
  /**
   * Counts bundles whose export threw; any non-zero value makes succeeded skip the callback.
   */
  private int failed = 0;
  /**
   * May be null, in which case succeeded only shows the completion message.
   */
  private final Consumer<Task<Void>> callbackWhenFinished;

  public BatchConfigAllFileZipBuildTask(File outputFile, List<String> bundleIds, Consumer<Task<Void>> callbackWhenFinished) {
    this.outputFile = outputFile;
    this.bundleIds = bundleIds;
    this.callbackWhenFinished = callbackWhenFinished;
  }

  @Override
  protected Void call() throws Exception {
    BatchConfigService batchConfigService = DIUtils.get(BatchConfigService.class);
    BatchConfigTaskBundleDao batchConfigTaskBundleDao = DIUtils.get(BatchConfigTaskBundleDao.class);
    total = bundleIds.size();
    int current = 0;
    updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
    updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);
    List<BatchConfigTaskBundle> taskBundles = batchConfigTaskBundleDao.listByIds(bundleIds);
    // Collectors.toMap throws IllegalStateException if two loaded bundles share an id; ids not
    // found in storage simply have no map entry.
    Map<String, BatchConfigTaskBundle> taskBundleMap = taskBundles.stream().collect(
        Collectors.toMap(BatchConfigTaskBundle::getId, Function.identity()));

    // 创建ZIP输出流
    try (ZipOutputStream zipOutputStream = new ZipOutputStream(
        Files.newOutputStream(outputFile.toPath()), CrtUtils.getOSEncoding())) {
      for (String bundleId : bundleIds) {
        // Returning here closes the zip stream through try-with-resources, which finishes the
        // archive, so entries from earlier bundles stay in the file.
        if (isCancelled()) {
          updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
          return null;
        }
        BatchConfigTaskBundle taskBundle = taskBundleMap.get(bundleId);
        // Missing bundles skip the message and progress updates below, so they count neither as
        // done nor as failed.
        if(taskBundle == null) {
          continue;
        }
        try {
          batchConfigService.exportAllFiles(bundleId);
          String taskName = FileUtils.replaceIllegalChars(taskBundle.getTaskName(),"_");
          File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);
          File commandDir = new File(workspace, "commands");
          File configDir = new File(workspace, "configs");
          File logDir = new File(workspace, "logs");
          File prevDir = new File(configDir, "old");
          File nextDir = new File(configDir, "new");
          // Entries go in the order commands, logs, old configs, new configs, each path starting
          // with the task name, e.g. name/logs/file.
          exportCommands(commandDir, taskName, zipOutputStream);
          exportLogs(logDir, taskName, zipOutputStream);
          exportConfigs(prevDir, taskName, zipOutputStream, nextDir);
          current++;
        } catch (Exception e) {
          // current grows only on success, so with 3 bundles where the second fails the message
          // after it reads 1/3 plus failure count 1, and the last progress update is 2/3.
          failed++;
          LOGGER.error(BatchConfigNLSMessage.batch_config_task_packaging_failed, bundleId, e);
        }
        if(failed > 0) {
          updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
          updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total);
        }
        updateProgress(current,total);
      }
      zipOutputStream.finish();
    }
    return null;
  }

  private static void exportConfigs(File prevDir, String taskName, ZipOutputStream zipOutputStream,
      File nextDir) throws IOException {
    // listFiles returns null for a missing or unreadable folder, so such a folder adds no entries;
    // subfolders are skipped, so only top-level files are packed.
    File[] files = ObjectUtil.defaultIfNull(prevDir.listFiles(), new File[0]);
    for (File file : files) {
      if(!file.isFile()) continue;
      ZipEntry entry = new ZipEntry(taskName+"/configs/old/" + file.getName());
      zipOutputStream.putNextEntry(entry);
      // Copies the file's bytes into the current entry, which closeEntry ends before the next
      // putNextEntry.
      org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
      zipOutputStream.closeEntry();
    }
    files = ObjectUtil.defaultIfNull(nextDir.listFiles(), new File[0]);
    for (File file : files) {
      if(!file.isFile()) continue;
      ZipEntry entry = new ZipEntry(taskName+"/configs/new/" + file.getName());
      zipOutputStream.putNextEntry(entry);
      org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
      zipOutputStream.closeEntry();
    }
  }

  private static void exportLogs(File logDir, String taskName, ZipOutputStream zipOutputStream)
      throws IOException {
    File[] files = ObjectUtil.defaultIfNull(logDir.listFiles(), new File[0]);
    for (File file : files) {
      if(!file.isFile()) continue;
      ZipEntry entry = new ZipEntry(taskName+"/logs/" + file.getName());
      zipOutputStream.putNextEntry(entry);
      org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
      zipOutputStream.closeEntry();
    }
  }

  private static void exportCommands(File commandDir, String taskName,
      ZipOutputStream zipOutputStream) throws IOException {
    File[] files = ObjectUtil.defaultIfNull(commandDir.listFiles(), new File[0]);
    for (File file : files) {
      if(!file.isFile()) continue;
      ZipEntry entry = new ZipEntry(taskName+"/commands/" + file.getName());
      zipOutputStream.putNextEntry(entry);
      org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
      zipOutputStream.closeEntry();
    }
  }

  /**
   * 任务成功完成时调用
   */
  @Override
  protected void succeeded() {
    // UI线程中执行
    if(failed > 0) {
      // Failures win over the callback: with any failed bundle the message shows failed/total and
      // callbackWhenFinished is not called.
      updateMessage(BatchConfigNLSMessage.batch_config_log_generation_failed + failed + "/" + total);
      return;
    }
    if(callbackWhenFinished != null) {
      callbackWhenFinished.accept(this);
    } else {
      updateMessage(BatchConfigNLSMessage.batch_config_log_creation_completed);
    }
  }

  /**
   * 任务被取消时调用
   */
  @Override
  protected void cancelled() {
    // UI线程中执行
    updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
  }

  /**
   * 任务失败时调用
   */
  @Override
  protected void failed() {
    // UI线程中执行
    updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
  }
}
