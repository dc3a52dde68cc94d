/*
 * Adds a 软件日志 settings entry that exports diagnostics to a zip file the user chooses. open asks
 * for the target, shows a progress dialog and calls generateZipFile on a worker thread.
 * generateZipFile writes a system-info XML, copies daily.txt into a temporary ErrorLogDir, zips
 * that directory with toZip and compress, then deletes it. copyDir and checkDate form a separate
 * copy helper that can skip top-level entries older than three days.
 */
package com.prirarix.pctool.help.extension;

import com.google.common.io.Files;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareLogSettingMenu extends AbstractSettingMenuExtension {
	private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareLogSettingMenu.class);
	@Inject
	@LocalInstance
	private FXMLLoader loader;
	@Inject
	private Stage primaryStage;
	@Inject
	private StatService statService;

	@Override
	public String getName() {
		return "软件日志";
	}

	@Override
	public int getOrder() {
		return 5;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void open() {
		// 选择日志文件存放位置
		File file = FileUtils.openSaveDialog("ErrorLog.zip", "选择日志存放位置",
				FileUtils.getFileTypeMap(new String[] { "*.zip" }, "ZIP"), primaryStage);
		// A null file means the save dialog was cancelled, so nothing is created or recorded.
		if (file == null) {
			return;
		}

		// 显示进度框
		JFXAlert<Void> progress = DialogUtils.progress("正在生成日志压缩文件", loader);
		JFXButton cancelBtn = (JFXButton) progress.getDialogPane().lookup("#cancleBtn");
		// With its cancel button hidden, the progress dialog closes only from the worker below,
		// once zipping ends.
		cancelBtn.setVisible(false);

		// 新建一个temp/ErrorLogDir目录
		File logDir = new File(InspectPathUtilsExt.getWorkspaceDir() + "\\temp\\ErrorLogDir");
		// The directory is created before the worker starts, so the XML and the log copy have
		// somewhere to write.
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		// 加线程
		ThreadUtils.run(() -> {
			try {
				generateZipFile(logDir, file);
			} catch (Exception e) {
				// 关闭进度框
				Platform.runLater(() -> progress.close());
				DialogUtils.error("生成日志文件失败:" + e.getMessage());
				return;
			}
			// 关闭进度框
			Platform.runLater(() -> progress.close());
			DialogUtils.info("日志文件生成成功，文件存放路径为：" + file.getAbsolutePath());
		});
		// The page view is recorded right after the worker starts, without waiting for the zip
		// result.
		String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/software-log";
		statService.pv(id, "用户打开系统设置中的软件日志");

	}

	// 将其新建的ErrorLogDir目录传入，生成压缩文件
	private void generateZipFile(File logDir, File file) throws Exception {

		// Only the zip step can make this method fail; XML and log-copy failures are just logged,
		// and the zip holds whatever reached logDir. The finally block deletes logDir on success
		// and on failure, so each export starts from a fresh directory.
		generateSysInfoXml(logDir);

		// 将工作空间下的daily.txt日志文件拷入logDir目录下
		try {
			Files.copy(new File(PathUtils.getWorkspaceDir() + "\\public\\log\\daily.txt"), new File(logDir + "\\daily.txt"));
		} catch (Exception e) {
			LOGGER.error("拷贝日志文件失败：", e);
		}

		try {
			// 压缩目录
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			toZip(logDir, fileOutputStream, true);
		} catch (Exception e) {
			LOGGER.error("拷贝日志文件失败：",e);
			throw e;
		}finally {
			com.prirarix.pctool.framework.util.file.FileUtils.deleteDir(logDir);
		}
	}

	/**
	 * 将指定的文件或文件夹压缩到指定输出流
	 *
	 * @param sourceFile
	 *            源文件或文件夹
	 * @param out
	 *            输出目标流
	 * @param keepDirStructure
	 *            压缩是否保存源目录
	 * @throws Exception
	 */

	public static void toZip(File sourceFile, OutputStream out, boolean keepDirStructure) throws Exception {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(out);
			// The directory's own name becomes the root entry, so the archive holds
			// ErrorLogDir/daily.txt and ErrorLogDir/infomation.xml. Any failure is rethrown with
			// its cause. Closing zos also closes out, and a failure to close is only logged.
			compress(sourceFile, zos, sourceFile.getName(), keepDirStructure);
		} catch (Exception e) {
			throw new Exception("zip error from ZipUtils", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException exp) {
					LOGGER.error("", exp);
				}
			}
		}
	}

	private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure)
			throws Exception {
		byte[] buf = new byte[2048];
		// Each file becomes one entry under name, copied through a 2048-byte buffer; each
		// directory recurses into its children.
		if (sourceFile.isFile()) {

			// 如果是文件，则直接压缩该文件

			zos.putNextEntry(new ZipEntry(name));

			// copy文件到zip输出流中
			FileInputStream in = new FileInputStream(sourceFile);
			int len;
			while ((len = in.read(buf)) != -1) {
				zos.write(buf, 0, len);
			}
			// Complete the entry
			zos.closeEntry();
			in.close();
		} else {
			File[] listFiles = sourceFile.listFiles();
			// listFiles returns null when a directory cannot be listed, and that case is handled
			// like an empty folder, which gets a trailing-slash entry only when keepDirStructure
			// is true.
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
					// 判断是否需要保留原来的文件结构

					if (keepDirStructure) {
						// 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
						// 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了

						compress(file, zos, name + "/" + file.getName(), keepDirStructure);

					} else {
						// Without directory structure, every file sits at the archive root under
						// its bare name, and empty folders leave no entry.
						compress(file, zos, file.getName(), keepDirStructure);
					}

				}

			}
		}
	}

	/**
	 * 文件批量拷贝
	 * 
	 * @param oldPath
	 * @param newPath
	 * @param checkDate
	 * @throws IOException
	 */
	public static void copyDir(String oldPath, String newPath, boolean checkDate) throws IOException {
		File file = new File(oldPath);
		String[] fileNames = file.list();

		// Only the last path segment is created by mkdir, so newPath's parent must already exist;
		// oldPath must be a listable directory.
		if (!(new File(newPath)).exists()) {
			(new File(newPath)).mkdir();
		}

		for (int i = 0; i < fileNames.length; i++) {
			File cFile = new File(oldPath + File.separator + fileNames[i]);
			// The age filter applies only at this level: recursive calls pass false, so everything
			// inside a copied subdirectory is copied whatever its age.
			if (checkDate && checkDate(cFile)) {
				continue;
			}
			if ((new File(oldPath + File.separator + fileNames[i])).isDirectory()) {
				copyDir(oldPath + File.separator + fileNames[i], newPath + File.separator + fileNames[i], false);
			}

			if (new File(oldPath + File.separator + fileNames[i]).isFile()) {
				Files.copy(new File(oldPath + File.separator + fileNames[i]),
						new File(newPath + File.separator + fileNames[i]));
			}

		}
	}

	/**
	 * 判断日志文件是否超过3天
	 * 
	 * @param cFile
	 * @return
	 */
	private static boolean checkDate(File cFile) {
		long time = cFile.lastModified();
		long current = System.currentTimeMillis();
		// Whole days since the last change, truncated: 3.9 days gives 3 and the file is kept, 4.0
		// days gives 4 and it is skipped.
		long day = (current - time) / (1000 * 60 * 60 * 24);
		if (day > 3) {
			return true;
		}
		return false;
	}

	/**
	 * 生成计算机相关信息的xml文件
	 *
	 * @param logDir
	 */
	private void generateSysInfoXml(File logDir) {
		try {
			File xmlFile = new File(logDir + "//infomation.xml");
			StatEnvDataDto systemInfo = SystemUtils.getSystemInfo();

			// Any exception in this block, including one from reading the logged-in user, is
			// logged and swallowed, so the export goes on without the XML.
			systemInfo.setUsername(UserService.loginUser.getUserName());
			systemInfo.setUserId(UserService.loginUser.getUserId());
			systemInfo.setUserType(UserService.loginUser.getUserType().getText());

			// The version field is taken from the main window's title.
			String title = primaryStage.getTitle();
			systemInfo.setVersion(title);

			StatEnvDataDto.toXmlFile(systemInfo, xmlFile);
		} catch (Exception e) {
			LOGGER.error("生成系统xml文件失败：", e);
		}

	}
}
