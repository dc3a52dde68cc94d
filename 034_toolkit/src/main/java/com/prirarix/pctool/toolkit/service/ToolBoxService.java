/*
 * Manages the toolbox catalogue and the current user's local tool records. It parses the built-in
 * JSON catalogue into DTOs and saves programs and websites through ToolkitService. It checks
 * stored records against the disk, deleting records whose executable is gone, and extracts missing
 * icons into a per-user workspace folder. It also launches programs, resolves redirected download
 * links and fetches icons from the server.
 */
package com.prirarix.pctool.toolkit.service;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.prirarix.pctool.basic.entity.Toolkit;
import com.prirarix.pctool.basic.entity.enums.ToolkitType;
import com.prirarix.pctool.basic.service.ToolkitService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.network.DownloadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.dto.ToolkitDto;
import com.prirarix.pctool.toolkit.entity.enums.ToolSource;
import com.prirarix.pctool.toolkit.util.ToolkitContants;
import cn.hutool.crypto.digest.DigestUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ToolBoxService {
	private Logger LOGGER = LoggerFactory.getLogger(ToolBoxService.class);

	@Inject
	private ToolkitService toolkitService;

	@Inject
	private UserService userService;

	/**
	 * Parses the embedded JSON constant rather than calling a server. Any failure is only logged.
	 * After a parse error it returns the empty list; after a later lookup error it returns the
	 * parsed list with some sources unset.
	 */
	public List<ToolkitDto> getDataFromServer() {
		List<ToolkitDto> dtoList = new ArrayList<>();
		try {
			// 工具列表取自内置的JSON常量
			String toolListJson = ToolkitContants.TOOL_INFO_ARR_STR;
			Gson gson = new Gson();
			// The anonymous TypeToken subclass captures the generic List<ToolkitDto> type, which
			// Gson needs to build typed elements.
			dtoList = gson.fromJson(toolListJson, new TypeToken<List<ToolkitDto>>() {
				private static final long serialVersionUID = 1L;
			}.getType());
			dtoList.forEach((p) -> {
				// Converts the string code into a source, e.g. "5" becomes DOWNLOAD_URL. A
				// non-numeric or unknown code throws, and the catch below takes it.
				p.setToolSource(ToolSource.get(Integer.valueOf(p.getToolType())));
			});
		} catch (Exception e) {
			LOGGER.error("从服务器下载工具列表列表失败", e);
		}

		return dtoList;
	}

	/**
	 * 检测riip平台是否在该电脑是否被安装
	 *
	 * @throws Exception
	 * @throws PctoolException
	 */
	public void checkRiipInstall() throws Exception, PctoolException {

		// Returns early when any stored record already has the platform's exact name, so no second
		// record is created. A null name counts as "".
		List<Toolkit> list = toolkitService.selectAll();
		for (Toolkit tool : list) {
			String toolName = tool.getName() == null ? "" : tool.getName();
			if ("RIIP智能巡检平台".equals(toolName)) {
				return;
			}
		}
		// 获取应用程序的安装地址
		String exeLocation = InspectPathUtilsExt.getRiipInstallPath("App");
		// A blank install path means the platform is absent, and nothing is saved.
		if (StringUtils.isNotBlank(exeLocation)) {
			ToolkitDto toolkitDto = new ToolkitDto();
			toolkitDto.setToolTitle("RIIP智能巡检平台");
			toolkitDto.setToolIcon("riip.png");
			toolkitDto.setToolId("riip");
			toolkitDto.setVersion("");
			try {
				// Save failures are logged and swallowed, so the caller never sees them.
				saveSoftInfo(new File(exeLocation), toolkitDto);
			} catch (PctoolException e) {
				LOGGER.error("保存工具信息到数据库失败：", e);
			}
		}

	}

	/**
	 * 保存软件信息到数据库
	 *
	 * @param file
	 * @param toolkitDto
	 * @throws PctoolException
	 */
	public void saveSoftInfo(File file, ToolkitDto toolkitDto) throws PctoolException {
		// Uses insertOrUpdate, unlike the add methods. When the title is blank the file name is
		// used instead, e.g. C:\a\b.exe becomes "b.exe". A false result is logged and rethrown as
		// PctoolException.
		Toolkit toolkit = new Toolkit();
		String toolName = toolkitDto.getToolTitle();
		if (StringUtils.isBlank(toolName)) {
			toolName = file.getName();
		}

		String exePath = file.getAbsolutePath();

		toolkit.setName(toolName);
		toolkit.setUrl(exePath);
		toolkit.setToolId(toolkitDto.getToolId());
		toolkit.setVersion(toolkitDto.getVersion());
		toolkit.setIconUrl(toolkitDto.getToolIcon());
		boolean suc = toolkitService.insertOrUpdate(toolkit);
		if (!suc) {
			PctoolException pctoolException = new PctoolException("添加失败");
			LOGGER.error("添加数据库失败：", pctoolException);
			throw pctoolException;
		}

	}

	/**
	 * Returns the record only if its url is an existing regular file. A stale record is deleted
	 * and null is returned, and null is also returned when no record exists.
	 */
	public Toolkit getToolkitByToolId(String toolId) {
		Toolkit toolkit = toolkitService.selectByToolId(toolId);
		if (toolkit != null) {
			File file = new File(toolkit.getUrl());
			if (!file.exists() || !file.isFile()) {
				// 物理文件不存在，则删除数据库里的记录
				toolkitService.deleteByPrimaryKey(toolkit.getId());
				return null;
			}
		}
		return toolkit;
	}

	/**
	 * 处理下载地址下载流程url
	 *
	 * @param toolkitDto
	 */
	public void updateDownloadUrl(ToolkitDto toolkitDto) {
		// Only DOWNLOAD_URL entries are rewritten. On IOException the original URL stays in place.
		if (toolkitDto.getToolSource() == ToolSource.DOWNLOAD_URL) {

			try {
				String downloadUrl = DownloadUtils.getRedirectUrl(toolkitDto.getDownloadUrl());
				toolkitDto.setDownloadUrl(downloadUrl);
			} catch (IOException e) {
				LOGGER.error("重定向下载地址失败：", e);
			}

		}
	}

	/**
	 * Blank paths are ignored, and launch failures are only logged.
	 */
	public void startProgram(String programPath) {
		if (StringUtils.isNotBlank(programPath)) {
			try {
				RuntimeUtils.startProgram(programPath);
			} catch (Exception e) {
				LOGGER.error("应用程序：" + programPath + "不存在！" + e);
			}

		}
	}

	public void checkToolKit(Toolkit toolkit) throws IOException {
		File toolFile = new File(toolkit.getUrl());
		// Only EXE records are checked; websites pass through unchanged. A missing executable
		// deletes the record, and a missing icon triggers extraction.
		if (toolkit.getType().equals(ToolkitType.EXE)) {
			if (!toolFile.exists() || !toolFile.isFile()) {
				// 物理文件不存在，则删除数据库里的记录
				toolkitService.deleteByPrimaryKey(toolkit.getId());
				return;
			}
			// 检查图标
			File file = new File(toolkit.getIconUrl());
			if (!file.exists()) {
				// 如果图标不存在，则从本地提取保存
				saveIconFromLocal(toolkit);
			}
		}
	}

	public void saveIconFromLocal(Toolkit toolkit) throws IOException {
		File exeFile = new File(toolkit.getUrl());
		if (exeFile.exists()) {
			// A millisecond timestamp names the icon, giving
			// workspace\<userId>\exeIcon\<millis>.png with Windows separators.
			String name = System.currentTimeMillis() + "";
			String filePath = PathUtils.getWorkspaceDir() + "\\" + userService.getLoginUserOrDefault().getUserId()
					+ "\\exeIcon\\" + name + ".png";
			File iconFile = saveExeIconToLoacl(exeFile, filePath);
			// The new icon path and edit time are written back with updateByPrimaryKey.
			toolkit.setIconUrl(iconFile.getAbsolutePath());// 保存图标路径
			toolkit.setModifedDate(new Date());// 保存本次修改的时间
			// 更新到数据库
			toolkitService.updateByPrimaryKey(toolkit);
		}
	}

	private File saveExeIconToLoacl(File file, String destPath) throws IOException {
		// The cast throws ClassCastException if the extracted icon image is not a BufferedImage.
		BufferedImage bigIcon = (BufferedImage) FileUtils.getBigIcon(file).getImage();
		return FileUtils.saveExeIconToImage(bigIcon, destPath);
	}

	public Toolkit addWebsite(String website, String websiteName) throws PctoolException {
		String websiteIconUrl = "/image/Browser.png";

		// 保存应用信息
		Toolkit toolkit = new Toolkit();
		// The id is the MD5 hex of the URL, so the same address always gives the same id. No
		// duplicate check happens before the insert.
		String websiteId = DigestUtil.md5Hex(website);

		toolkit.setName(websiteName);
		toolkit.setIconUrl(websiteIconUrl);
		toolkit.setUrl(website);
		toolkit.setToolId(websiteId);
		toolkit.setType(ToolkitType.WEBSITE);

		boolean suc = toolkitService.insertByUserId(toolkit);
		if (!suc) {
			throw new PctoolException("添加网页失败");
		}
		return toolkit;
	}

	public Toolkit addSoftware(File file, File iconFile) throws IOException, PctoolException {
		// Rejects the file when a record already carries the same digest id.
		String exeId = FileUtils.getMd5(file);
		Toolkit tool = toolkitService.selectByToolIdAndUid(exeId);
		if (tool != null) {
			throw new PctoolException("已添加过该应用，禁止重复添加！");
		}
		return saveToDatabase(file, iconFile.getAbsolutePath());
	}

	/**
	 * 保存软件信息到数据库
	 * 
	 * @param file
	 * @param iconPath
	 * @throws IOException
	 * @throws PctoolException
	 */
	private Toolkit saveToDatabase(File file, String iconPath) throws IOException, PctoolException {
		Toolkit toolkit = new Toolkit();
		// Recomputes the digest that addSoftware checked. The record's name is the bare file name,
		// and no type is set.
		String toolId = FileUtils.getMd5(file);
		String exeName = file.getName();
		String exePath = file.getAbsolutePath();
		toolkit.setName(exeName);
		toolkit.setIconUrl(iconPath);
		toolkit.setUrl(exePath);
		toolkit.setToolId(toolId);
		boolean status = toolkitService.insertByUserId(toolkit);
		if (!status) {
			throw new PctoolException("添加应用信息到本地失败");
		}
		return toolkit;
	}

	public void getIconFromServer(String toolIcon, File iconFile) throws Exception {
		// Downloads from the base URL plus the icon name and turns a false result into a plain
		// Exception.
		String url = CommonProperties.BASE_URL + "/anno/api/tk/icon/" + toolIcon;
		boolean suc = FileUtils.downloadFile(url, toolIcon, iconFile);
		if (!suc) {
			throw new Exception("从服务器下载图标失败!");
		}
	}

}
