/*
 * Bridges the embedded browser page to the toolkit back end. Each @CefMethod takes data from
 * JavaScript and hands it to ToolkitService, the two DAOs, DownloadManageService or the dialog
 * helpers, and many of them then record a statistics event. openToolById and download first ask
 * DownloadManageService whether a task is active for the tool id. If one is, they only show that
 * task's state text. Personal tools added here are stored as Toolkit rows with a random UUID tool
 * id and the current user's id, after a lookup on user and URL rejects duplicates. The DAO and
 * service fields are filled by injection, so the instance has to come from the container.
 */
package com.prirarix.pctool.plugins.toolkit.controller.jshandler;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.AddLocalSoftwareInput;
import com.prirarix.pctool.plugins.toolkit.dto.vo.AddWebUrlInput;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ImageUtils;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 工具箱-js事件处理程序
 */
@Singleton
@Creatable
public class ToolkitJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitJsHandler.class);

    /**
     * Prefix for the statistics ids of download, cancel and extension-command events. For example,
     * classification "net" and tool "abc" give
     * "pctool/com.prirarix.pctool.plugins.toolkit/net/abc".
     */
    private static final String PCTOOL = "pctool/com.prirarix.pctool.plugins.toolkit/";

    /**
     * Page loaded into the 832x625 dialog that addMyTool opens.
     */
    private static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/component/add-tool.vue";

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private ToolkitDescDao toolkitDescDao;

    @Inject
    private ToolkitService toolkitService;

    @Inject
    private StatisticsService statisticsService;

    /**
     * 获取所有工具,本地为空则重新初始化
     *
     * @return 所有工具
     */
    @CefMethod
    public List<ToolkitDto> getAllToolkits(@CefParam("param") String param) {
        // When the result is empty or null, reloadInitialize is called with a new empty list. The
        // method still returns the original empty or null result unchanged.
        List<ToolkitDto> toolkitDtoList = toolkitService.listAllToolkits(param);
        if (CollectionUtils.isEmpty(toolkitDtoList)) {
            List<ToolkitDto> list = Lists.newArrayList();
            toolkitService.reloadInitialize(list);
        }
        return toolkitDtoList;
    }

    /**
     * 返回工具箱是否有工具更新
     *
     * @return 是否更新
     */
    @CefMethod
    public boolean checkForToolkitUpdate() {
        return toolkitService.checkForToolkitUpdate();
    }

    /**
     * 返回工具箱是否有新工具出现
     *
     * @return 是否有新工具
     */
    @CefMethod
    public boolean checkForToolkitNew() {
        // Reads a static flag on ToolkitService directly instead of calling the injected instance.
        return ToolkitService.toolBoxHasNew;
    }

    /**
     * 获取园区工具
     *
     * @return 园区工具
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> getProductToolList() {
        // The four category getters differ only in the key passed to getToolList: zoneTool,
        // inspectTool, deviceTool or usualTool.
        return toolkitService.getToolList("zoneTool");
    }

    /**
     * 保存全部工具
     *
     * @return 是否保存成功
     */
    @CefMethod
    public boolean saveAllTools(List<ToolkitDto.Toolkit> toolkitDtoList) {
        // Each incoming object has its sort overwritten with its list position, so the first gets
        // 0 and the third gets 2. True is returned whenever saveAllTools does not throw.
        for (int i = 0; i < toolkitDtoList.size(); i++) {
            toolkitDtoList.get(i).setSort(i);
        }
        toolkitService.saveAllTools(toolkitDtoList);
        return true;
    }

    /**
     * 获取巡检工具
     *
     * @return 巡检工具
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> getInspectToolList() {
        return toolkitService.getToolList("inspectTool");
    }

    /**
     * 获取网络设备工具
     *
     * @return 网络设备工具
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> getDeviceToolList() {
        return toolkitService.getToolList("deviceTool");
    }

    /**
     * 获取常用工具
     *
     * @return 常用工具
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> getUsedToolList() {
        return toolkitService.getToolList("usualTool");
    }

    /**
     * 获取配置的工具
     *
     * @return 配置的工具
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> listConfigTools() {
        return toolkitService.listConfigTools();
    }

    /**
     * 按工具id打开工具
     * 若工具正在下载，提示下载状态；若工具需要安装或更新，提示用户，不打开；否则打开工具
     *
     * @param params 参数
     */
    @CefMethod
    public void openToolById(Map<String, String> params) {
        // A missing or blank toolId ends the call without any message.
        String toolId = params.get("toolId");
        if (StringUtils.isBlank(toolId)) {
            return;
        }
        // While a download task exists for this id, the tool is not opened and the task's state
        // text is shown instead.
        DownloadTask task = DownloadManageService.INSTANCE.getTask(toolId);
        if (Objects.nonNull(task)) {
            CefDialogUtils.showInnerMessage(task.getState().getText(), "info");
            return;
        }
        if (toolkitService.canToolOpenDirectly(toolId)) {
            // The stored description is copied before being opened, and the copy is tagged with
            // source "shortcut". That source is neither "home" nor "home-toolkit", so openTool
            // counts it in its last branch.
            ToolkitDto.Toolkit toolkit = toolkitDescDao.getToolkitByToolId(toolId);
            // If no description is stored for the id, nothing is opened and no message appears.
            if (toolkit != null) {
                ToolkitDto.Toolkit t = new ToolkitDto.Toolkit();
                BeanUtil.copyProperties(toolkit, t);
                t.setSource("shortcut");
                this.openTool(t);
            }
        } else {
            CefDialogUtils.showInnerMessage("工具需要安装或更新，请先安装或更新工具后再使用！", "info");
        }
    }

    /**
     * 创建桌面快捷方式
     *
     * @param toolkit 小组件
     * @return boolean
     */
    @CefMethod
    public boolean createToolShortcut(ToolkitDto.Toolkit toolkit) {
        return toolkitService.createToolShortcut(toolkit);
    }

    /**
     * 打开工具
     *
     * @param toolkitDto 工具数据
     */
    @CefMethod
    public void openTool(ToolkitDto.Toolkit toolkitDto) {
        // The new flag is cleared first, and then the launch is handed to ThreadUtils.run. The
        // statistics branch below runs after that hand-off.
        resetNewFlag(toolkitDto);
        ThreadUtils.run(() -> toolkitService.openTool(toolkitDto));
        if ("home".equals(toolkitDto.getSource())) {
            // Statistics ids depend on source and type; for example a non-personal tool "abc"
            // opened from home gives "pctool/com.prirarix.pctool.home/all-tool/abc".
            String id = "pctool/com.prirarix.pctool.home/";
            if (ToolType.MY_TOOL.getValue().equals(toolkitDto.getToolType())) {
                id += "mine-tool/open-tool";
            } else {
                id += "all-tool/" + toolkitDto.getToolId();
            }
            statisticsService.pv(id, "首页-快捷工具栏-" + toolkitDto.getToolTitle());
        } else if ("home-toolkit".equals(toolkitDto.getSource())) {
            // Same id scheme as the "home" branch, but the label names the toolbox section of the
            // home page.
            String id = "pctool/com.prirarix.pctool.home/";
            if (ToolType.MY_TOOL.getValue().equals(toolkitDto.getToolType())) {
                id += "mine-tool/open-tool";
            } else {
                id += "all-tool/" + toolkitDto.getToolId();
            }
            statisticsService.pv(id, "首页-工具百宝箱-" + toolkitDto.getToolTitle());
        } else {
            // Any other source, including null and "shortcut", is counted under the toolkit plugin
            // prefix. A personal tool always maps to the one id ending in "mine-tool/open-tool",
            // whatever its tool id.
            String id = "pctool/com.prirarix.pctool.toolkit/";
            if (ToolType.MY_TOOL.getValue().equals(toolkitDto.getToolType())) {
                id += "mine-tool/open-tool";
            } else {
                id += "all-tool/" + toolkitDto.getToolId();
            }
            statisticsService.pv(id, "工具百宝箱-全部工具-" + toolkitDto.getToolTitle());
        }

    }

    /**
     * 点击就将new字段改为false
     *
     * @param toolkitDto 小组件
     */
    @CefMethod
    public void resetNewFlag(ToolkitDto.Toolkit toolkitDto) {
        // Only a tool still marked new triggers the flag update, the list reload and the
        // "quickSettingRefresh" event sent to the home page. For any other tool the method does
        // nothing.
        if (toolkitDto.isNew()) {
            toolkitService.setNewByToolId(toolkitDto.getToolId());
            toolkitService.reloadToolkitsList();
            JfxCefUtils.dispatchEvent(new CustomEvent("home", "quickSettingRefresh", ""));
        }
    }

    /**
     * 下载工具
     * 如果正在下载，提示下载状态
     * 如果工具包不存在，去下载工具；如果工具包存在，安装工具
     *
     * @param toolkitDto 工具数据
     */
    @CefMethod
    public void download(ToolkitDto.Toolkit toolkitDto) {
        //如果是新的
        if (toolkitDto.isNew()) {
            // Clears the flag and reloads the list like resetNewFlag, but sends no home refresh
            // event.
            toolkitService.setNewByToolId(toolkitDto.getToolId());
            toolkitService.reloadToolkitsList();
        }
        // The new flag has already been cleared even if an active task stops the call here.
        DownloadTask task = DownloadManageService.INSTANCE.getTask(toolkitDto.getToolId());
        if (Objects.nonNull(task)) {
            CefDialogUtils.showInnerMessage(task.getState().getText(), "info");
            return;
        }
        // An existing package is installed without a statistics event, so only the download path
        // is counted.
        if (toolkitService.isInstallPackageExist(toolkitDto)) {
            toolkitService.install(toolkitDto);
        } else {
            toolkitService.download(toolkitDto);
            String id = PCTOOL + toolkitDto.getShowClassified() + "/" + toolkitDto.getToolId();
            statisticsService.func(id, "用户点击下载" + toolkitDto.getToolTitle());
        }

    }

    /**
     * 取消工具下载
     */
    @CefMethod
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        toolkitService.cancelDownload(toolkitDto);
        // Recorded once cancelDownload returns, without checking whether a task had been running.
        String id = PCTOOL + toolkitDto.getShowClassified() + "/" + toolkitDto.getToolId();
        statisticsService.func(id, "用户取消下载" + toolkitDto.getToolTitle());
    }

    /**
     * 处理工具扩展指令
     *
     * @param toolkit 工具数据
     * @param cmdDto  工具拓展指令
     */
    @CefMethod
    public void handleExtensionCommand(@CefParam("toolkit") ToolkitDto.Toolkit toolkit,
                                       @CefParam("command") ToolKitExCmdDto cmdDto) {
        toolkitService.handleExtensionCommand(toolkit, cmdDto);
        // Recorded after the service call, using the same id scheme as download and cancel.
        String id = PCTOOL + toolkit.getShowClassified() + "/" + toolkit.getToolId();
        statisticsService.func(id, "用户关联工具" + toolkit.getToolTitle());

    }

    /**
     * 添加我的工具
     */
    @CefMethod
    public void addMyTool() {
        CefDialogUtils.openDialog(true, Rect.of(832, 625), "添加我的工具", PAGE);
    }

    /**
     * 删除我的工具
     *
     * @param id 工具id
     */
    @CefMethod
    public void removeMyTool(String id) {
        // Deletes by tool id alone. The add methods, by contrast, scope their lookups to the
        // current user id.
        toolkitDao.createLambdaQuery().andEq(Toolkit::getToolId, id).delete();
    }

    /**
     * 是否需要下载
     *
     * @param toolkits 小组件列表
     * @return Map
     */
    @CefMethod
    public Map<String, Boolean> isNeedDownload(List<ToolkitDto.Toolkit> toolkits) {
        // Keyed by tool id, so when two entries share an id the later result overwrites the
        // earlier one.
        Map<String, Boolean> map = new HashMap<>(toolkits.size());
        for (ToolkitDto.Toolkit toolkit : toolkits) {
            map.put(toolkit.getToolId(), toolkitService.isNeedDownload(toolkit));
        }
        return map;
    }

    /**
     * 列举我的工具
     *
     * @param param 参数
     * @return 我的工具列表
     */
    @CefMethod
    public List<ToolkitDto.Toolkit> listMyTool(String param) {
        return toolkitService.listMyTools(param);
    }

    /**
     * 选择应用程序
     *
     * @return 本地exe应用数据
     */
    @CefMethod
    public AddLocalSoftwareInput chooseSoftware() {
        // Only .exe files are offered. If the dialog is closed without a choice, null goes back to
        // the page.
        File file = FileDialogUtils.openFileDialog("", "选择应用程序",
                Collections.singletonMap("EXE", Lists.newArrayList("*.exe")), JfxCefUtils.getMainWindow());
        if (file == null) {
            return null;
        }
        try {

            //提取exe的应用图标
            BufferedImage bigIcon = ImageUtils.getIconImage(file);
            //把图标文件写到本地
            String filePath = String.format("%s\\%s\\exeIcon\\%d.png",
                    ToolkitPathUtilsEx.getWorkspaceDir(), UserUtils.getUserId(), System.currentTimeMillis());
            File iconFile = new File(filePath);
            // createFile runs only when mkdirs actually made the directory. If the directory
            // already existed, ImageIO.write still writes the file itself.
            if (iconFile.getParentFile().mkdirs()) {
                Files.createFile(iconFile.toPath());
            }
            ImageIO.write(bigIcon, "png", iconFile);
            return new AddLocalSoftwareInput(file.getAbsolutePath(), file.getName(),
                    "file:///" + iconFile.getAbsolutePath());
        } catch (Exception e) {
            // Any failure while extracting or writing the icon is logged and returned as null, the
            // same result as a cancelled dialog.
            LOGGER.error("打开本地exe应用失败", e);
            return null;
        }
    }

    /**
     * 添加本地exe应用工具
     *
     * @param addLocalSoftwareInput 程序路径数据
     */
    @CefMethod
    public void addMyExecutionTool(AddLocalSoftwareInput addLocalSoftwareInput) {
        // Looks for a row with the same user id and executable path. A match means the program is
        // already a personal tool, so the call stops with an error message.
        Toolkit toolkit = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getUserId, UserUtils.getId())
                .andEq(Toolkit::getUrl, addLocalSoftwareInput.getSoftwarePath())
                .single();
        if (toolkit != null) {
            CefDialogUtils.showInnerMessage("已经存在该快捷方式！", "error");
            return;
        }
        // A new row gets a random UUID tool id, the MY_TOOL enum name as type and EXE as ref type.
        // Its user id comes from UserUtils.getId(), while chooseSoftware builds the icon folder
        // from UserUtils.getUserId().
        toolkit = new Toolkit();
        toolkit.setToolId(UUID.randomUUID().toString());
        toolkit.setIconUrl(addLocalSoftwareInput.getIconPath());
        toolkit.setName(addLocalSoftwareInput.getSoftwareName());
        toolkit.setType(ToolType.MY_TOOL.name());
        toolkit.setRefType("EXE");
        toolkit.setUrl(addLocalSoftwareInput.getSoftwarePath());
        toolkit.setUserId(UserUtils.getId());
        toolkitDao.insert(toolkit);
        CefDialogUtils.showInnerMessage("添加成功！", "success");
    }

    /**
     * 添加我的web网址
     *
     * @param addWebUrlInput web网址数据
     */
    @CefMethod
    public void addMyWebTool(AddWebUrlInput addWebUrlInput) {
        // Same duplicate rule as addMyExecutionTool, here keyed on the web URL.
        Toolkit toolkit = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getUserId, UserUtils.getId())
                .andEq(Toolkit::getUrl, addWebUrlInput.getWebUrl())
                .single();
        if (toolkit != null) {
            CefDialogUtils.showInnerMessage("已经存在该快捷方式！", "error");
            return;
        }
        // Web tools are stored without an icon URL and with ref type WEB_URL.
        toolkit = new Toolkit();
        toolkit.setToolId(UUID.randomUUID().toString());
        toolkit.setName(addWebUrlInput.getWebName());
        toolkit.setType(ToolType.MY_TOOL.name());
        toolkit.setRefType("WEB_URL");
        toolkit.setUrl(addWebUrlInput.getWebUrl());
        toolkit.setUserId(UserUtils.getId());
        toolkitDao.insert(toolkit);
        CefDialogUtils.showInnerMessage("添加成功！", "success");
    }

    /**
     * 获取产品信息
     *
     * @return 产品信息
     */
    @CefMethod
    public String getRouterProductionInfo() {
        try {
            // An IOException is turned into an empty string instead of being passed on to the
            // page.
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/tk/getRouterProductionInfo");
            return response.body();
        } catch (IOException e) {
            return "";
        }
    }
}
