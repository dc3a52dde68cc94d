/*
 * Static helpers for Windows shell actions and resource checks. Folder and program launches start
 * explorer, cmd or the associated desktop application without waiting for them, and log I/O
 * failures instead of throwing. isContainProcess scans tasklist output. checkCpuAndMemory reads
 * free memory and idle CPU through Sigar and throws BusinessException with a localized message
 * when either falls below its limit. cpuAndMemoryHint hands that check to ThreadUtils.run and
 * shows the exception as a warning dialog.
 */
package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行时工具类
 */
public class RuntimeUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeUtils.class);

    private RuntimeUtils() {

    }

    private static final String EXPLORER = "explorer";

    /***
     * 资源管理器打开文件夹
     *
     * @param dir 要显示的目录
     */
    public static void openDir(File dir) {
        try {
            Properties props = System.getProperties();
            String osName = props.getProperty("os.name");
            // The canonical path resolves relative parts and . or .. segments before it reaches
            // explorer. Resolving it can throw IOException, which is logged.
            File canonicalFile = dir.getCanonicalFile();
            String absolutePath = canonicalFile.getAbsolutePath();
            ProcessBuilder processBuilder = new ProcessBuilder();
            // XP and Server 2003 get the form explorer , <path>, and later systems get explorer
            // /open, <path>. The comma after the switch is part of explorer's syntax.
            if (osName.contains("XP")) {
                //win xp
                processBuilder.command(EXPLORER, ",", absolutePath);
            } else if (osName.contains("2003")) {
                processBuilder.command(EXPLORER, ",", absolutePath);
            } else {
                processBuilder.command(EXPLORER, "/open,", absolutePath);
            }
            processBuilder.inheritIO();
            // start() returns at once; the explorer process is never awaited.
            processBuilder.start();
        } catch (IOException exp) {
            LOGGER.error("open {} has error!", dir, exp);
        }
    }

    /**
     * 资源管理器打开文件夹并选中
     *
     * @param reportsDir 要打开的文件路径
     */
    public static void openDirAndSelect(File reportsDir) {
        try {
            File canonicalFile = reportsDir.getCanonicalFile();
            String absolutePath = canonicalFile.getAbsolutePath();
            ProcessBuilder processBuilder = new ProcessBuilder();
            // /select, opens the parent folder with the given file or folder highlighted.
            processBuilder.command(EXPLORER, "/select,", absolutePath);
            processBuilder.inheritIO();
            processBuilder.start();
        } catch (Exception exp) {
            LOGGER.error("open {} has error!", reportsDir, exp);
        }
    }

    /**
     * 查看进程是否存活
     *
     * @param processName 进程名称
     * @return 是否存活
     */
    public static boolean isContainProcess(String processName) {
        try {
            // Each tasklist line gets a case-sensitive substring test, so "java" also matches
            // "javaw.exe". Any error gives false.
            Process execProcess = Runtime.getRuntime().exec("tasklist");
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(execProcess.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains(processName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error getting process list", e);
        }
        return false;
    }

    /**
     * 启动软件
     *
     * @param programPath 软件安装路径
     */
    @Deprecated
    public static void startProgram(String programPath) {
        try {
            // Expects a drive letter and at least one backslash. For D:\apps\tool.exe, drive is
            // "D:", name is "tool.exe" and path becomes "D:\\apps". Without a backslash, substring
            // throws StringIndexOutOfBoundsException, which the IOException handler does not
            // catch.
            String drive = programPath.substring(0, 2);
            String name = programPath.substring(programPath.lastIndexOf("\\") + 1);
            String path = programPath.substring(0, programPath.lastIndexOf("\\"));
            path = path.replace("\\","\\\\");
            //1、先切换盘符，再cd目录，再运行
            String command = "cmd /c start cmd /c start \"" + drive + " && cd " + path + " && " + name + "\"";
            // Both launches run one after the other: first the cmd start chain, then Desktop.open
            // on the same file.
            Runtime.getRuntime().exec(command);
            // 2、直接运行
            Desktop.getDesktop().open(new File(programPath));
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * 启动程序
     *
     * @param programPath 程序路径
     */
    public static void startProgramV2(String programPath) {
        try {
            // Opens the file with its associated application, so an .exe runs and other files open
            // in their default program. An I/O failure is only logged.
            Desktop.getDesktop().open(new File(programPath));
        } catch (IOException e) {
            LOGGER.error("Failed to launch local application", e);
        }
    }

    /**
     * 检查内存和CPU
     *
     * @param availableMemory 内存
     * @param availableCpu    cpu
     */
    public static void checkCpuAndMemory(int availableMemory, int availableCpu) {
        try {
            // 内存
            Sigar sigar = new Sigar();
            Mem mem = sigar.getMem();
            // Free bytes become whole megabytes, so availableMemory is in MB. Example: 524288000
            // free bytes gives 500, which is below a limit of 1024 and throws.
            long remainMemory = mem.getFree() / 1024L / 1024L;
            if (remainMemory < availableMemory) {
                throw new BusinessException(
                        String.format(FrameworkNLSMessage.framework_error_memory_low, availableMemory));
            }
            //cpu
            CpuPerc cpuPerc = sigar.getCpuPerc();
            // Scales the idle fraction (0 to 1) to a percentage. Example: availableCpu 20 with 15%
            // idle throws and reports usage above 80%. This check runs only after memory has
            // passed.
            double idle = cpuPerc.getIdle() * 100;
            if (idle < availableCpu) {
                throw new BusinessException(String.format(FrameworkNLSMessage.framework_error_cpu_higher,
                        (100 - availableCpu) + "%"));
            }
        } catch (SigarException e) {
            // A Sigar failure is logged and the method returns normally, so the caller sees the
            // check as passed.
            LOGGER.error("Failed to obtain memory information: ", e);
        }
    }

    /**
     * 检查CPU和内存提示
     *
     * @param availableMemory 内存
     * @param availableCpu    cpu
     */
    public static void cpuAndMemoryHint(int availableMemory, int availableCpu) {
        ThreadUtils.run(() -> {
            try {
                checkCpuAndMemory(availableMemory, availableCpu);
            } catch (BusinessException e) {
                // Only BusinessException becomes a warning alert; any other exception from the
                // check is not caught here.
                CefDialogUtils.showInnerAlert(FrameworkNLSMessage.framework_warn,
                        e.getMessage(), "warning");
            }
        });
    }
}
