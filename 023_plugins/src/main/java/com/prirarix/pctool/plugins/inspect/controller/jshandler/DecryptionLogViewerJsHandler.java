/*
 * Backs a dialog that converts encrypted .logx logs to text. The page imports .logx files, or zips
 * of them, into a batch stored through DecryptionLogFileService, then starts decryption on a
 * single background thread. That thread writes each file into a success or failure folder under
 * workspace, user, decryption-log, date and batch. The page polls progress and results from the
 * service counts, can set the shared volatile pause flag that the worker checks before each file,
 * and can upload successful records to the cloud in rounds. A batch id created on the first import
 * ties these calls together.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.util.IdUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.inspect.domain.LogCompleteResult;
import com.prirarix.pctool.plugins.inspect.domain.LogFlieResult;
import com.prirarix.pctool.plugins.inspect.domain.LogPathResult;
import com.prirarix.pctool.plugins.inspect.domain.LogProgressResult;
import com.prirarix.pctool.plugins.inspect.domain.SyncDecryptionLogxRecord;
import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.service.DecryptionLogFileService;
import com.prirarix.pctool.plugins.inspect.service.LogService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量解密日志查看界面交互逻辑
 *
 */
@Creatable
@Singleton
public class DecryptionLogViewerJsHandler extends DefaultCefWindowBinder<CefDialog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptionLogViewerJsHandler.class);

    /**
     * Read and cleared by closeLog when the dialog window is destroyed; the AtomicReference lets
     * that close swap it to null in one step.
     */
    private final AtomicReference<LogMap> logMap = new AtomicReference<>();
    @Inject
    private DecryptionLogFileService decryptionLogFileService;
    @Inject
    private LogService logService;
    /**
     * Shared between UI calls and the worker thread; volatile so the worker's checks in the
     * decryptionLogxFiles loop and in decryption see a pause set by pauseLogxFiles without taking
     * any lock.
     */
    private volatile boolean isPause = false;
    /**
     * Serialises decryption workers: a second run started from the page waits here until the
     * running loop ends.
     */
    private final Object decryptionLock = new Object();
    /**
     * Total milliseconds spent on files of the current batch; importLogx replaces it with a fresh
     * counter when it starts a new batch, and decryption adds each file's duration.
     */
    private AtomicLong consumingTime = new AtomicLong(0L);
    @Inject
    private StatisticsService statisticsService;


    /**
     * 显示解析日志窗口
     */
    @CefMethod
    public void decryptionLogViewer() {
        // Only one viewer dialog is kept: if it is already open, it is brought to the front
        // instead of opening another.
        CefDialog window = getCurrentWindow();
        if (window != null) {
            window.activeWindow();
            return;
        }
        CefDialog dialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 700),
                InspectNLSMessage.inspect_logx_to_txt_conversion,
                "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/decryption-log-viewer.vue", this);
        // Releases the log map when the user closes the window.
        dialog.addWindowDestroyEventHandler(event -> closeLog());
        setCurrentWindow(dialog);
        statisticsService.pv("inspect-page/top-menu/logx-to-txt", "健康体检-logx转txt");
    }

    /**
     * 导入logx文件和logx的zip文件
     *
     * @return 导入结果
     */
    @CefMethod
    public synchronized LogFlieResult importLogx(@CefParam("pageNumber") long pageNumber, @CefParam("pageSize") long pageSize, @CefParam("batch") String batch) {
        LogFlieResult result = new LogFlieResult();
        // A missing batch id means a new import session, so a UUID without dashes is generated and
        // the time counter restarts; otherwise the files join the caller's existing batch.
        if (batch == null || batch.isEmpty()) {
            batch = IdUtil.simpleUUID();
            consumingTime = new AtomicLong(0L);
        }
        List<DecryptionLogFile> decryptionLogFiles = new ArrayList<>();
        // Filter groups for the file dialog: one for .logx files, one for .zip files.
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        extTypeMap.put("1", Lists.newArrayList("*.logx"));
        extTypeMap.put("2", Lists.newArrayList("*.zip"));
        List<File> files = FileDialogUtils.openMultipleFileDialog("", InspectNLSMessage.inspect_import_log,
                extTypeMap, getCurrentWindow());
        // Cancelling the dialog returns an empty result with no batch or list, and nothing is
        // stored.
        if (files == null || files.isEmpty()) {
            return result;
        }
        for (File file : files) {
            // A zip is unpacked only after analysisZipFile accepts it; if that check throws, the
            // whole import stops before anything is saved. Other files are recorded where they
            // are, with the size in whole kilobytes (5000 bytes / 1024 = 4).
            if (isZipFile(file) && Boolean.TRUE.equals(analysisZipFile(file))) {
                decryptionLogFiles.addAll(compressFile(file, batch));
                continue;
            }
            decryptionLogFiles.add(getLogFileData(file.getName(), file.getAbsolutePath(), batch, file.length() / 1024));
        }
        // Duplicate check by name: the values stored for the batch are compared with each new file
        // name, so a file whose name is already in the batch is skipped and reported in repeatList
        // instead of being saved again.
        List<String> saveList = decryptionLogFileService.selectPathListByBatch(batch);
        if (!saveList.isEmpty()) {
            List<DecryptionLogFile> decryptionLogFilesRepeat = decryptionLogFiles.stream().
                    filter(f -> saveList.contains(f.getFileName())).collect(Collectors.toList());
            decryptionLogFiles.removeIf(f -> saveList.contains(f.getFileName()));
            if (!decryptionLogFiles.isEmpty()) {
                decryptionLogFileService.saveBatch(decryptionLogFiles);
            }
            if (!decryptionLogFilesRepeat.isEmpty()) {
                result.setRepeatList(decryptionLogFilesRepeat.stream().map(DecryptionLogFile::getFileName).collect(Collectors.toList()));
            }
        } else {
            decryptionLogFileService.saveBatch(decryptionLogFiles);
        }
        // The page is read back from the store, so it covers earlier imports into the batch as
        // well as this one.
        result.setLogList(decryptionLogFileService.selectPageListByBatch(batch,pageNumber, pageSize));
        result.setBatch(batch);
        return result;
    }
    
    /**
     * Validates a zip before extraction. It must hold an entry matching compressSize-<digits>.txt,
     * and the digits are compared directly with the free bytes on the zip's own drive: an entry
     * compressSize-52428800.txt with 40000000 bytes free throws the insufficient-space error. The
     * first matching entry decides the result, no match throws the illegal-file error, and IO
     * errors are rethrown as PctoolException, so the method either returns true or throws.
     */
    public Boolean analysisZipFile(File file){
        Path tempDir = null;
        try (ZipFile compressedFile = new ZipFile(file)){
            tempDir = Files.createTempDirectory("compressZip");
            // 遍历zip文件中的每个条目
            Enumeration<? extends ZipEntry> entries = compressedFile.entries();
            // 查找记录所需存储空间的 txt 文件并检查磁盘剩余空间
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // find() rather than matches(), so the marker may sit inside a folder or have a
                // prefix in its entry name.
                Pattern pattern = Pattern.compile("compressSize-(\\d+)\\.txt");
                Matcher matcher = pattern.matcher(entryName);
                if (matcher.find()) {
                    long matchSpaceSize = Long.parseLong(matcher.group(1));
                    long freeSpace = file.getParentFile().getFreeSpace();
                    if (freeSpace < matchSpaceSize) {
                        // 磁盘空间不足
                        throw new PctoolException(InspectNLSMessage.inspect_disk_space_insufficient);
                    }
                    return true;
                }
            }
            // 未找到记录所需存储空间的文件
            throw new PctoolException(InspectNLSMessage.inspect_illegal_file);
        } catch (IOException e) {
            throw new PctoolException(e.getMessage());
        }
    }

    /**
     * Extracts every .logx entry of the zip into a new temporary directory, keeping the entry's
     * relative folders, and returns one unsaved record per extracted file. Entries of other types
     * are ignored, so a zip that holds only the size marker yields an empty list.
     */
    public List<DecryptionLogFile> compressFile(File file, String batch){
        Path tempDir = null;
        try (ZipFile compressedFile = new ZipFile(file)) {
            // 创建一个临时目录来存放解压缩出的文件
            tempDir = Files.createTempDirectory("compressZip");
            // 遍历zip文件中的每个条目
            Enumeration<? extends ZipEntry> entries = compressedFile.entries();
            // 遍历所有文件，找到后解压到临时文件中
            List<File> logFiles = new ArrayList<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // 如果条目是 logx 文件，则将其解压缩到临时目录中
                if (entryName.endsWith(".logx")) {
                    // 创建文件路径
                    Path filePath = tempDir.resolve(entryName).normalize();
                    // 跳过指向临时目录之外的条目
                    if (!filePath.startsWith(tempDir)) {
                        continue;
                    }
                    // 创建必要的父目录，如果目录已经存在则不会产生任何影响
                    Files.createDirectories(filePath.getParent());
                    // 打开输入流并将文件内容复制到目标文件中
                    try (InputStream inputStream = compressedFile.getInputStream(entry);
                         OutputStream outputStream = Files.newOutputStream(filePath)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        // Copies in 4 KB chunks until read reports end of stream.
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                    logFiles.add(filePath.toFile());
                }
            }
            // Records point at the temporary copies, so later decryption reads from the temp
            // directory rather than from the zip.
            return logFiles.stream().map(u -> getLogFileData(u.getName(),
                    u.getAbsolutePath(), batch, u.length() / 1024)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new PctoolException(e.getMessage());
        }
    }

    /**
     * @param pageNumber 页码
     * @param pageSize 页大小
     * @param batch 批次id
     * @return 文件分页列表
     */
    @CefMethod
    public PageQuery<DecryptionLogFile> getLogxFileList(@CefParam("pageNumber") long pageNumber, @CefParam("pageSize") long pageSize, @CefParam("batch") String batch) {
        return decryptionLogFileService.selectPageListByBatch(batch,pageNumber, pageSize);
    }

    /**
     * 删除选中的logx文件
     *
     * @param id id
     * @return 剩余文件
     */
    @CefMethod
    public PageQuery<DecryptionLogFile> delLogxFile(@CefParam("pageNumber") long pageNumber, @CefParam("pageSize") long pageSize, @CefParam("id") Integer id, @CefParam("batch") String batch) {
        // Deletes by id alone, without checking the batch, then returns the requested page of what
        // remains in the batch.
        decryptionLogFileService.delbyId(id);
        return decryptionLogFileService.selectPageListByBatch(batch,pageNumber, pageSize);
    }


    /**
     * 清空所有文件
     */
    @CefMethod
    public void cleanLogxFiles(String batch) {
        decryptionLogFileService.delLogxFileByBatch(batch);

    }

    /**
     * 解密文件
     *
     * @return 日志目录
     */
    @CefMethod
    public synchronized LogPathResult decryptionLogxFiles(@CefParam("batch") String batch, @CefParam("dateStr") String dateStr) {
        LogPathResult logPathResult = new LogPathResult();
        String firstPath = "workspace";
        // The output folder is per user: guests and sessions without a user share the localised
        // guest folder name, and signed-in users get their user id.
        String secondPath = UserUtils.get() == null || UserType.GUEST.equals(UserUtils.getUserType())
                ? InspectNLSMessage.inspect_guest : UserUtils.getUserId();
        String thirdPath = "decryption-log";

        // One worker thread. shutdown in the finally block only refuses new tasks, so the loop
        // already submitted keeps running after this method returns.
        ThreadPoolExecutor threadPool = ThreadUtils.createFixedSizeThreadPool(1, "decryption-logx");
        try {
            // An empty dateStr starts a new output folder named with the current time in
            // yyyyMMddHHmm form; a non-empty value from the page reuses that folder.
            if("".equals(dateStr)) {
                LocalDateTime ldt = LocalDateTime.now();
                DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
                dateStr = ldt.format(dtf2);
            }
            // Copied to an effectively final local so the lambda can capture it.
            String finalDateStr = dateStr;
            CompletableFuture.runAsync(() -> {
                synchronized (decryptionLock) {
                    // Each round asks the service for the batch's records and decrypts them; the
                    // loop ends only when that list comes back empty or a pause is seen.
                    while (!isPause) {
                        List<DecryptionLogFile> logFileList = decryptionLogFileService.getListByBatch(batch);
                        if (logFileList.isEmpty()) {
                            break;
                        }
                        decryption(batch, firstPath, secondPath, thirdPath, finalDateStr, logFileList);
                    }
                }
            }, threadPool);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        } finally {
            threadPool.shutdown();
            // Clears the pause flag left by an earlier pauseLogxFiles call.
            isPause = false;
        }
        logPathResult.setDateStr(dateStr);
        // Returned at once while work continues in the background; the path is workspace, user,
        // decryption-log, date, batch resolved against the working directory, and it is the parent
        // of the success and failure folders.
        logPathResult.setRootPath(Paths.get(firstPath, secondPath, thirdPath, dateStr, batch).toAbsolutePath().toString());
        return logPathResult;
    }

    /**
     * Processes the list in order and checks the pause flag before each file, so a pause takes
     * effect between files and never inside one. A file CrtUtils decrypts goes under success with
     * .logx replaced by .txt. On any exception the partial output is deleted, the original is
     * copied unchanged under failure, and the exception message becomes the failure reason. Either
     * way the record gets its final path and duration, is written back through updateLogxFile, and
     * the duration is added to the batch total.
     */
    private void decryption(String batch, String firstPath, String secondPath, String thirdPath, String finalDateStr, List<DecryptionLogFile> logFileList) {
        for (DecryptionLogFile logFile : logFileList) {
            // 判断是否暂停
            if (isPause) {
                break;
            }
            long startTime = System.currentTimeMillis();
            // 解密保存 log 文件
            String path = logFile.getFilePath();
            String absPath = logFile.getFileName();
            Path savePath = Paths.get(firstPath, secondPath, thirdPath, finalDateStr, batch, "success", absPath.replace(".logx", ".txt"));

            try {
                createFile(new File(savePath.toString()));
                // 解密日志文件
                CrtUtils.exportOriginalLog(new File(path), savePath.toFile());
                logFile.setIsSuccess(true);
            } catch (Exception e) {
                try {
                    // 异常 log 文件
                    Files.deleteIfExists(savePath);
                    savePath = Paths.get(firstPath, secondPath, thirdPath, finalDateStr, batch, "failure", absPath).toAbsolutePath();
                    createFile(new File(savePath.toString()));
                    try (OutputStream outputStream = Files.newOutputStream(Paths.get(savePath.toString()))) {
                        Files.copy(Paths.get(path), outputStream);
                    }
                } catch (IOException ex) {
                    // A failed copy is only logged; the record is still marked as failed below.
                    LOGGER.error(InspectNLSMessage.inspect_copy_file_failed, ex);
                }
                logFile.setIsSuccess(false);
                logFile.setFailureReason(e.getMessage());
            }
            long endTime = System.currentTimeMillis();
            logFile.setFileSavePath(savePath.toString());
            logFile.setConsumingTime(endTime - startTime);
            decryptionLogFileService.updateLogxFile(logFile);
            consumingTime.addAndGet(endTime - startTime);
        }
    }

    /**
     * 暂停解析 logx 文件
     */
    @CefMethod
    public synchronized void pauseLogxFiles() {
        // Only sets the flag; the worker finishes the file it is on before it stops.
        isPause = true;
    }

    /**
     * 获取解析logx文件的进度
     * @param batch 批次号
     * @param decryptionTotal 解析日志总数
     * @return 进度信息
     */
    @CefMethod
    public synchronized LogProgressResult getDecryptionProgress(@CefParam("batch") String batch,@CefParam("decryptionTotal") int decryptionTotal) {
        LogProgressResult logProgressResult = new LogProgressResult();
        int progressCount = decryptionLogFileService.getProgressCountByBatch(batch);
        // Integer division truncates the percentage: 3 done of 8 gives 300 / 8 = 37.
        logProgressResult.setProgress(progressCount * 100 / decryptionTotal);
        logProgressResult.setCompletionCount(progressCount);
        logProgressResult.setEstimatedTime(decryptionLogFileService.getEstimatedTime(batch));
        // Elapsed time comes from the in-memory total for the current batch, not from the store.
        logProgressResult.setConsumingTime(consumingTime.get());
        return logProgressResult;
    }

    /**
     * 获取解析日志完成数量、失败日志列表、未解析日志数量
     * @param pageNumber 页码
     * @param pageSize 页大小
     * @param batch 批次号
     * @return 日志解析结果
     */
    @CefMethod
    public LogCompleteResult getDecryptionComplete(@CefParam("pageNumber") long pageNumber, @CefParam("pageSize") long pageSize, @CefParam("batch") String batch) {
        LogCompleteResult result = new LogCompleteResult();
        // Combines one page of failed records with the batch's counts of successful and not yet
        // converted files.
        result.setFailurePage(decryptionLogFileService.selectPageListByBatchAndFailure(batch,pageNumber, pageSize));
        result.setCompleteCount(decryptionLogFileService.getSuccessCountByBatch(batch));
        result.setUnconvertedCount(decryptionLogFileService.getUnconvertedCountByBatch(batch));
        return result;
    }

    /**
     * 打开文件夹
     *
     * @param path 路径
     */
    @CefMethod
    public void openFolder(String path) {
        File file = new File(path);
        // Paths that are not directories are ignored without any message.
        if (file.isDirectory()) {
            RuntimeUtils.openDir(file);
        }
    }

    /**
     * 打开文件
     *
     * @param path 路径
     */
    @CefMethod
    public void openFile(String path) {
        try {
            // Opens the containing folder with the file selected; errors are only logged.
            RuntimeUtils.openDirAndSelect(new File(path));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * 同步云端
     */
    @CefMethod
    public synchronized void syncCloud() {
        // A one-element array so the lambda can change the loop flag it captures.
        boolean[] falg = {true};

        // One worker thread; shutdown lets the upload loop already submitted run to its end.
        ThreadPoolExecutor threadPool = ThreadUtils.createFixedSizeThreadPool(1, "sync-logx-cloud");
        try {
            // Uploads successful records in rounds until none are left. Records are marked as
            // synced only when the server's "count" equals the batch size. If it does not, the
            // upload stops and the records stay unsynced for a later call.
            CompletableFuture.runAsync(() -> {
                while (falg[0]) {
                    List<SyncDecryptionLogxRecord> list = decryptionLogFileService.getSuccessList();
                    if (list.isEmpty()) {
                        falg[0] = false;
                        break;
                    }
                    try {
                        String json = JsonUtils.toJson(list);
                        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/sec/dr/saveSyncDecryptionLogx", json, true);
                        if (response.statusCode() == 200) {
                            // The body is read as a map of strings to integers; a missing count is
                            // taken as 0, which ends the loop unless the list is also empty.
                            Map<String,Integer> stringStringMap = JsonUtils.toMap(response.body(), String.class, Integer.class);
                            Integer count = stringStringMap.getOrDefault("count", 0);
                            // The Integer is unboxed here, so this compares values, not
                            // references.
                            if (count == list.size()) {
                                // Marks the uploaded records by their local ids before the next
                                // round fetches the success list again.
                                decryptionLogFileService.updateLogxFileBatch(list.stream().map(SyncDecryptionLogxRecord::getLocalId).collect(Collectors.toList()));
                            } else {
                                LOGGER.info(response.body());
                                falg[0] = false;
                                break;
                            }
                        } else {
                            LOGGER.info(response.body());
                            falg[0] = false;
                            break;
                        }
                    } catch (IOException e) {
                        // A network or serialisation error ends this run, and the records of this
                        // round stay unmarked.
                        LOGGER.error(e.getMessage());
                        break;
                    }
                }

            }, threadPool);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        } finally {
            threadPool.shutdown();
        }
    }

    /**
     * 获取初始logx文件信息
     * @param name 文件名
     * @param path 文件路径
     * @param batch 批次号
     * @param fileSize 文件大小（KB）
     * @return DecryptionLogFile
     */
    public static DecryptionLogFile getLogFileData(String name, String path, String batch, Long fileSize) {
        // 获取文件信息
        DecryptionLogFile logFile = new DecryptionLogFile();
        // Builds an unsaved record stamped with the current user and time; importLogx saves these
        // records in one batch.
        logFile.setFileName(name);
        logFile.setFilePath(path);
        logFile.setBatch(batch);
        logFile.setCreatBy(UserUtils.getUserId());
        logFile.setCreatByName(UserUtils.getUserName());
        logFile.setCreatTime(new Date());
        logFile.setFileSize(fileSize);
        return logFile;
    }

    /**
     * 创建文件
     *
     * @param file 文件
     */
    public void createFile(File file) {
        // Creates the file, and any missing parent folders, only when it does not exist yet; an
        // existing file is left as it is, and a creation failure is logged, not thrown.
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                Files.createFile(file.toPath());
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * 关闭 log
     */
    private synchronized void closeLog() {
        // Closes quietly, ignoring errors from close, then clears the reference so a second call
        // does nothing.
        LogMap map = logMap.get();
        if (map != null) {
            IOUtils.closeQuietly(map);
            logMap.set(null);
        }
    }

    /**
     * 是否压缩文件
     * @param file 文件
     * @return 布尔值
     */
    private boolean isZipFile(File file) {
        // Decided only by the .zip name suffix, case-sensitively; a renamed non-zip file fails
        // later when ZipFile opens it and is reported as a PctoolException.
        return file.getName().endsWith(".zip");
    }
}
