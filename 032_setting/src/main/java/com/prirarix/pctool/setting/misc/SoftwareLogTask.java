/*
 * Packs diagnostics into a zip as a JavaFX Task: call writes a system info XML, copies the daily
 * log, hs_err_pid crash files and .log files under bin into the temp directory, zips that
 * directory into the target file, then deletes it. succeeded and failed set the final progress and
 * message. toZip, compress and compressDir form a recursive zipper; copyDir with checkDate copies
 * a tree, optionally skipping old top-level entries.
 */
package com.prirarix.pctool.setting.misc;

import com.google.common.io.Files;
import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareLogTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareLogTask.class);

    /**
     * Staging directory filled and then deleted by generateZipFile; its own name becomes the root
     * folder inside the zip.
     */
    private final File tempDir;
    private final File file;
    public CefProgressDialog<Void> dialog;

    public SoftwareLogTask(File tempDir, File file) {
        this.tempDir = tempDir;
        this.file = file;
    }

    @Override
    protected Void call() throws IOException {
        updateMessage(SettingNLSMessage.setting_general_compress_log);
        generateZipFile(tempDir, file);
        return null;
    }


    @Override
    protected void succeeded() {
        // Reached only when call returns normally; forces progress to full and appends the zip's
        // absolute path to the success text.
        updateProgress(1L, 1L);
        updateMessage(SettingNLSMessage.setting_general_compress_log_success + file.getAbsolutePath());
    }

    @Override
    protected void failed() {
        // Resets progress to 0 of 1 so a bar shows empty after an error.
        updateProgress(0, 1);
        updateMessage(SettingNLSMessage.setting_general_compress_log_fail);
    }

    /**
     * 目录日志文件
     */
    private void listDirLogFiles(File dir, List<File> logFiles) {
        // Non-directories add nothing and a null listing is treated as empty; subfolders are
        // walked recursively, so bin/a/b.log is added while bin/a/b.txt is not.
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        files = files == null ? new File[0] : files;
        for (File f : files) {
            if (f.isDirectory()) {
                listDirLogFiles(f, logFiles);
            } else {
                if (f.getName().endsWith(".log")) {
                    logFiles.add(f);
                }
            }
        }
    }

    /**
     * 生成压缩包
     *
     * @param logDir 目录
     * @param file   压缩包对应文件
     */
    private void generateZipFile(File logDir, File file) throws IOException {
        // copy系统环境信息
        generateSysInfoXml(logDir);
        // copy log日志文件
        try {
            // A missing or uncopyable daily.txt is only logged, so the zip is still built without
            // it.
            Files.copy(new File(PathUtils.getWorkspaceDir(), "/public/log/daily.txt"), new File(logDir, "daily.txt"));
        } catch (Exception e) {
            LOGGER.error("Copy log file failed：", e);
        }
        //copy crashFIle文件
        List<File> crashFileList = new ArrayList<>();
        // Only the top level of the working directory is searched for hs_err_pid files, not its
        // subfolders.
        File root = new File(".");
        File[] files = root.listFiles();
        files = files == null ? new File[0] : files;
        for (File temp : files) {
            if (temp.getName().startsWith("hs_err_pid")) {
                crashFileList.add(temp);
            }
        }
        // Log files under bin join the same list; each is copied into logDir by bare name, so two
        // with one name overwrite each other, and a copy error here is not caught.
        listDirLogFiles(new File("bin"), crashFileList);
        if (!crashFileList.isEmpty()) {
            for (File child : crashFileList) {
                Files.copy(child, new File(logDir, child.getName()));
            }
        }
        // finally deletes logDir whether zipping succeeds or throws; the error is logged and
        // rethrown so the task still fails.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            toZip(logDir, fos, true);
        } catch (Exception e) {
            LOGGER.error("Copy log file failed：", e);
            throw e;
        } finally {
            FileUtils.deleteDir(logDir);
        }
    }

    /**
     * 输入目录,输出zip file 或者流
     *
     * @param sourceFile        java.io.File类型的源目录
     * @param out               zip输出流
     * @param keepDirStructure： true 保留源zip源目录结构  false 不保留源目录结构
     * @throws IOException
     */
    public static void toZip(File sourceFile, OutputStream out, boolean keepDirStructure) throws IOException {
        // Entry names start with sourceFile's own name, e.g. a folder "logs" holding a.log yields
        // "logs/a.log"; closing the ZipOutputStream also closes out.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            compress(sourceFile, zos, sourceFile.getName(), keepDirStructure);
        }
    }


    private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
        byte[] buf = new byte[2048];
        if (sourceFile.isFile()) {
            // 压缩单个文件
            // 压缩后的文件名
            zos.putNextEntry(new ZipEntry(name));
            int len;
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
        } else {
            compressDir(sourceFile, zos, name, keepDirStructure);
        }
    }


    private static void compressDir(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
        File[] listFiles = sourceFile.listFiles();
        // An unreadable folder is handled like an empty one: with keepDirStructure it becomes a
        // "name/" entry, otherwise nothing is written.
        if (listFiles == null || listFiles.length == 0) {
            // 需要保留原来的文件结构时,需要对空文件夹进行处理
            if (keepDirStructure) {
                // 空文件夹的处理
                zos.putNextEntry(new ZipEntry(name + "/"));
                // 没有文件，不需要文件的copy
                zos.closeEntry();
            }
        } else {
            for (File file : listFiles) {
                if (keepDirStructure) {
                    // 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
                    // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
                    compress(file, zos, name + "/" + file.getName(), true);
                } else {
                    // Without the parent prefix, same-named files in different folders give
                    // duplicate entry names, and ZipOutputStream throws a ZipException.
                    compress(file, zos, file.getName(), false);
                }
            }
        }
    }

    /**
     * 复制文件夹
     *
     * @param oldPath  原路径
     * @param newPath  新路径
     * @param checkDate 第一个文件夹是否校验日期
     */
    public static void copyDir(String oldPath, String newPath, boolean checkDate) throws IOException {
        // Recursive calls pass false, so the age filter applies only to direct children of
        // oldPath; requireNonNull throws if oldPath cannot be listed, and mkdir creates one level
        // only.
        File file = new File(oldPath);
        //文件名称列表
        String[] filePath = file.list();
        if (!(new File(newPath)).exists()) {
            //如果文件夹不存在 则建立新文件夹
            (new File(newPath)).mkdir();
        }
        for (int i = 0; i < Objects.requireNonNull(filePath).length; i++) {
            File cFile = new File(oldPath + File.separator + filePath[i]);
            if (!checkDate || !checkDate(cFile)) {
                if (cFile.isDirectory()) {
                    copyDir(oldPath + File.separator + filePath[i], newPath + File.separator + filePath[i], false);
                }
                if (new File(oldPath + File.separator + filePath[i]).isFile()) {
                    //如果是文件 则复制文件
                    //复制文件
                    Files.copy(new File(oldPath + File.separator + filePath[i]), new File(newPath + File.separator + filePath[i]));
                }
            }
        }
    }

    /**
     * 校验日期
     */
    private static boolean checkDate(File cFile) {
        long time = cFile.lastModified();
        long current = System.currentTimeMillis();
        // Integer division truncates to whole days: an entry 3.9 days old gives 3 and is copied,
        // one 4 days old gives 4 and is skipped.
        long day = (current - time) / (1000 * 60 * 60 * 24);
        return day > 3;
    }

    /**
     * 生成系统信息xml
     */
    private void generateSysInfoXml(File logDir) {
        // Any failure, such as no current user, is logged and swallowed, so the zip is still made
        // without infomation.xml.
        try {
            File infoFile = new File(logDir, "infomation.xml");
            StatEnvDataDto systemInfo = SystemUtils.getSystemInfo();
            UserDto user = UserUtils.get();
            systemInfo.setUsername(user.getUserName());
            systemInfo.setUserId(user.getUserId());
            systemInfo.setUserType(user.getUserType().getText());
            systemInfo.setMachineUuid(SystemUtils.getMachineUuid());
            systemInfo.setVersion(SoftwareContext.APPLICATION_NAME + SoftwareContext.VERSION);
            StatEnvDataDto.toXmlFile(systemInfo, infoFile);
        } catch (Exception e) {
            LOGGER.error("Failed to generate system xml file：", e);
        }
    }

    public void setDialog(CefProgressDialog<Void> dialog) {
        this.dialog = dialog;
    }

    public CefProgressDialog<Void> getDialog() {
        return dialog;
    }
}
